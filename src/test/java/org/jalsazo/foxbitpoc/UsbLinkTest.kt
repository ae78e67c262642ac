/*
 * Checks UsbLink against a simulated USB board, which pads each line with '\r' to whole 64-byte
 * packets. The first test expects only trimmed, non-empty lines, reassembled across reads. The
 * second pulls the cable and expects a disconnect state and the released read request.
 */
package org.jalsazo.foxbitpoc

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.jalsazo.foxbitpoc.host.FoxbitBoard
import org.jalsazo.foxbitpoc.host.UsbBoardPlug
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class UsbLinkTest {
    @Test fun linesAreFramedAcrossReads() {
        val board = FoxbitBoard("U")
        UsbBoardPlug.plug(board, granted = true)
        val usb = UsbLink(RuntimeEnvironment.getApplication())
        val lines = LinkedBlockingQueue<String>()
        usb.lineSink = { lines.put(it) }
        usb.connect()
        usb.sendLine("WHO_AM_I")
        assertEquals("IAM:FOXBIT:U:1.0.3:SUPERBIT", lines.poll(5, TimeUnit.SECONDS))
        // With its '\n' the line is 99 bytes, sent as two 64-byte packets.
        val korean = "EVT:RAD:" + "가나다".repeat(10)   // 98 bytes: a character is split between two 64-byte reads
        // "ONE\r" must arrive as "ONE", and the empty and blank lines must yield nothing, so the
        // Korean line is the next one read.
        for (line in listOf("ONE\r", "", "  ", korean)) board.hand(line)
        assertEquals("ONE", lines.poll(5, TimeUnit.SECONDS))
        assertEquals(korean, lines.poll(5, TimeUnit.SECONDS))
        usb.disconnect()
    }

    @Test fun aReadErrorClosesThePort() {
        val device = UsbBoardPlug.plug(FoxbitBoard("U"), granted = true)
        val usb = UsbLink(RuntimeEnvironment.getApplication())
        val states = LinkedBlockingQueue<Boolean>()
        usb.stateSink = { c, _ -> states.put(c) }
        usb.connect()
        assertEquals(true, states.poll(5, TimeUnit.SECONDS))
        // Unplugging closes the pipe behind the app's pending read, so that read fails.
        val connection = UsbBoardPlug.unplug(device)
        assertEquals(false, states.poll(5, TimeUnit.SECONDS))
        assertNull(ReflectionHelpers.getField(shadowOf(connection), "dataListener"))   // the read request went with the port
    }
}
