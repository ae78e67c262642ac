// Stand-in for usb-serial-for-android's port, which no reachable registry serves: a CDC-ACM port
// over Android's USB host API with only the members UsbLink calls.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbRequest
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeoutException

/**
 * Drives one CDC-ACM board through Android's USB host API: open claims the interfaces and bulk
 * endpoints, then line settings go out as class control requests and data moves over the bulk
 * pair.
 */
class UsbSerialPort internal constructor(private val device: UsbDevice, private val data: UsbInterface) {

    private var connection: UsbDeviceConnection? = null
    private var control: UsbInterface = data
    private lateinit var inEndpoint: UsbEndpoint
    private lateinit var outEndpoint: UsbEndpoint
    private var request: UsbRequest? = null
    private var pending: ByteBuffer? = null
    private var lineState = 0

    fun open(connection: UsbDeviceConnection) {
        this.connection = connection
        control = (0 until device.interfaceCount).map(device::getInterface)
            .firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_COMM } ?: data
        for (i in setOf(control, data))
            if (!connection.claimInterface(i, true)) throw IOException("claimInterface ${i.id} failed")
        val (inEp, outEp) = bulkEndpoints(data) ?: throw IOException("no bulk endpoints")
        inEndpoint = inEp
        outEndpoint = outEp
        request = UsbRequest().also {
            if (!it.initialize(connection, inEp)) throw IOException("UsbRequest initialize failed")
        }
    }

    fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
        // Writes the arguments straight into the seven-byte line coding without range checks,
        // unlike the library's CDC-ACM driver, which rejects invalid settings.
        val coding = ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(baudRate).put(stopBits.toByte()).put(parity.toByte()).put(dataBits.toByte())
        classRequest(SET_LINE_CODING, 0, coding.array())
    }

    fun setDTR(value: Boolean) = setLine(1, value)
    fun setRTS(value: Boolean) = setLine(2, value)

    private fun setLine(bit: Int, on: Boolean) {
        lineState = if (on) lineState or bit else lineState and bit.inv()
        classRequest(SET_CONTROL_LINE_STATE, lineState, null)
    }

    private fun classRequest(code: Int, value: Int, body: ByteArray?) {
        val c = connection ?: throw IOException("port not open")
        if (c.controlTransfer(REQUEST_TYPE_CLASS_OUT, code, value, control.id, body, body?.size ?: 0, 5000) < 0)
            throw IOException("control request $code failed")
    }

    /** Reads at most one packet; returns 0 when nothing came within [timeoutMs]. */
    fun read(dest: ByteArray, timeoutMs: Int): Int {
        val c = connection ?: throw IOException("port not open")
        val r = request ?: throw IOException("port not open")
        val buf = pending ?: ByteBuffer.allocate(minOf(dest.size, inEndpoint.maxPacketSize)).also {
            if (!r.queue(it)) throw IOException("read request failed")
            pending = it
        }
        try {
            if (c.requestWait(timeoutMs.toLong()) !== r) throw IOException("read request failed")
        } catch (e: TimeoutException) {
            return 0
        }
        pending = null
        val n = buf.position()
        System.arraycopy(buf.array(), 0, dest, 0, n)
        return n
    }

    fun write(src: ByteArray, timeoutMs: Int) {
        val c = connection ?: throw IOException("port not open")
        if (c.bulkTransfer(outEndpoint, src, src.size, timeoutMs) < 0) throw IOException("write failed")
    }

    fun close() {
        // Closing a port that is not open returns quietly here, whereas the library throws an
        // IOException.
        val c = connection ?: return
        connection = null
        request?.close()
        request = null
        pending = null
        for (i in setOf(control, data)) c.releaseInterface(i)
        c.close()
    }

    companion object {
        // CDC line coding values: bCharFormat 0 is one stop bit, bParityType 0 is no parity.
        const val STOPBITS_1 = 0
        const val PARITY_NONE = 0
        private const val REQUEST_TYPE_CLASS_OUT = 0x21
        private const val SET_LINE_CODING = 0x20
        private const val SET_CONTROL_LINE_STATE = 0x22

        internal fun bulkEndpoints(i: UsbInterface): Pair<UsbEndpoint, UsbEndpoint>? {
            val bulk = (0 until i.endpointCount).map(i::getEndpoint).filter { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
            val inEp = bulk.firstOrNull { it.direction == UsbConstants.USB_DIR_IN } ?: return null
            val outEp = bulk.firstOrNull { it.direction == UsbConstants.USB_DIR_OUT } ?: return null
            return inEp to outEp
        }
    }
}
