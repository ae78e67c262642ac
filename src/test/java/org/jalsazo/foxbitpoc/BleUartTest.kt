/*
 * Checks BleUart against a simulated BLE board. After connecting, the main looper is run so the
 * board's posted connection completes. A 400-character line must then leave in MTU-sized writes,
 * and the board's longer reply must arrive as one line.
 */
package org.jalsazo.foxbitpoc

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.jalsazo.foxbitpoc.host.BleBoardPlug
import org.jalsazo.foxbitpoc.host.FoxbitBoard
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class BleUartTest {
    @Test fun longLinesGoInMtuChunksAndComeBackWhole() {
        val device = BleBoardPlug.plug(FoxbitBoard("B"), "F0:0B:17:00:00:09", 9)
        val ble = BleUart(RuntimeEnvironment.getApplication())
        val lines = LinkedBlockingQueue<String>()
        ble.lineSink = { lines.put(it) }
        ble.connect(device.address)
        // Runs the connection notification that the simulated board posts to the main looper.
        // Without it, sendLine would run before the link is up.
        ShadowLooper.idleMainLooper()
        val long = "X".repeat(400)
        ble.sendLine(long)
        // 401 bytes with the '\n' go as 182 + 182 + 37 at the granted MTU of 185.
        assertEquals(37, shadowOf(shadowOf(device).bluetoothGatts.last()).latestWrittenBytes.size)
        // The board's 413-byte reply comes back in three notifications.
        assertEquals("ERR:UNKNOWN:$long", lines.poll(5, TimeUnit.SECONDS))
    }
}
