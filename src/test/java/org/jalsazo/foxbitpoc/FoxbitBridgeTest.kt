/*
 * Tests FoxbitBridge over an in-memory link. Its sendLine answers synchronously through lineSink,
 * so replies reach the bridge inside the send call. The bridge is attached and told the link is up
 * when the test class is built. Sensor values only show up in sensorRequest after polling, so the
 * tests retry with polled(). Each map lookup in answer returns null for unlisted commands, and
 * then no reply line is sent.
 */
package org.jalsazo.foxbitpoc

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** FoxbitBridge's reply rules, over a link that answers the handshake, and other command lines with [answer]'s line. */
@RunWith(RobolectricTestRunner::class)
class FoxbitBridgeTest {
    private var answer: (String) -> String? = { null }

    private val link = object : FoxbitLink {
        override val linkType = "TEST"
        override var connected = false
        override val deviceName = "T"
        override var lineSink: ((String) -> Unit)? = null
        override var stateSink: ((Boolean, String?) -> Unit)? = null
        override fun sendLine(cmd: String): Boolean {
            (if (cmd == "WHO_AM_I") "IAM:T:1:2:SUPERBIT" else answer(cmd))?.let { lineSink?.invoke(it) }
            return true
        }
        override fun disconnect() { connected = false; stateSink?.invoke(false, null) }
    }

    /**
     * The connect is fired by hand through stateSink, because this link has no connect step of its
     * own.
     */
    private val bridge = FoxbitBridge().also { it.attach(link); link.connected = true; link.stateSink?.invoke(true, "T") }

    private fun polled(name: String, value: String): Boolean {
        // Gives up after 60 tries 50 ms apart, about 3 s.
        repeat(60) { if (bridge.sensorRequest(name) == value) return true; Thread.sleep(50) }
        return false
    }

    @Test fun repliesAreMatchedToTheirSensor() {
        // TEMP is answered with a HUM value, so TEMP must still read "" below: replies are filed
        // by the sensor they name, not by the request.
        answer = { mapOf("SEN:REQ:TEMP" to "VAL:HUM:50", "SEN:REQ:IMU" to "VAL:IMU:1.5:-2:90")[it] }
        bridge.sensorRequest("TEMP")
        assertTrue(polled("IMU", "1.5:-2:90"))
        // The IMU reply's three fields become PITCH, ROLL and YAW.
        assertEquals(listOf("1.5", "-2", "90", ""), listOf("PITCH", "ROLL", "YAW", "TEMP").map(bridge::sensorRequest))
        // BTN_A reads "0" without any reply, while the unknown NOPE reads "".
        assertEquals("0", bridge.sensorRequest("BTN_A"))
        assertEquals("", bridge.sensorRequest("NOPE"))
    }

    @Test fun errRepliesReachOnlyKitSensors() {
        answer = { if (it.startsWith("SEN:REQ:")) "ERR:NO_SENSOR" else null }
        bridge.sensorRequest("LIGHT")
        // PIN2 shows the ERR reply, while LIGHT, asked the same way, still reads "".
        assertTrue(polled("PIN2", "ERR:NO_SENSOR"))
        assertEquals("", bridge.sensorRequest("LIGHT"))
    }

    @Test fun shakeIsLatchedUntilReadOrDisconnect() {
        var shakes = 1
        // The board answers 1 once and 0 after that. shakes goes to 0 and then to -1.
        answer = { if (it == "SEN:REQ:SHAKE") "VAL:SHAKE:${if (shakes-- > 0) 1 else 0}" else null }
        assertTrue(polled("SHAKE", "1"))
        // Reading the latched 1 clears it.
        assertEquals("0", bridge.sensorRequest("SHAKE"))
        shakes = 1
        // Waits until the board has sent its 1 and then a 0. This leaves a fresh 1 latched, which
        // the disconnect must clear.
        while (shakes >= 0) Thread.sleep(10)
        link.disconnect()
        assertEquals("0", bridge.sensorRequest("SHAKE"))
    }

    @Test fun radioEventsKeepTheNewest50() {
        // 55 events go into a queue that keeps 50, so events 0 to 4 are dropped.
        repeat(55) { link.lineSink!!("EVT:RAD:$it") }
        val events = bridge.drainRadioEvents()
        assertEquals((5..54).map { "$it" }, events)
        assertEquals(emptyList<String>(), bridge.drainRadioEvents())
    }
}
