/*
 * Drives CarWifiLink against a simulated access point, whose approve flag decides how the OS
 * network request is answered: granted, refused, or left unanswered.
 */
package org.jalsazo.foxbitpoc

import org.jalsazo.foxbitpoc.host.CarAccessPoint
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CarWifiLinkTest {
    private val car = CarWifiLink(RuntimeEnvironment.getApplication())

    @Test fun idIsCleanedAndALiveConnectionReused() {
        CarAccessPoint.start("F1")
        System.setProperty("foxbit.car.address", "127.0.0.1:1")   // no status API: the id comes from the request
        assertEquals("""{"ok":true,"id":"F1","ssid":"GFEA-Car-F1","ip":"192.168.4.1"}""", car.connect(" gfea-car-f1 ", 1000).toJson())
        CarAccessPoint.approve = false
        // approve is now false, yet the same car still returns F1, so the live connection is
        // reused instead of being requested again.
        assertEquals("F1", car.connect("f1", 1000).id)
        // A null ID does not reuse the connection here: a new request is made and refused.
        assertEquals("denied", car.connect(null, 1000).error)
    }

    @Test fun anUnansweredRequestTimesOut() {
        CarAccessPoint.start("F1")
        CarAccessPoint.approve = null
        assertEquals("timeout", car.connect("F1", 10).error)
    }
}
