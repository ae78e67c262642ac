// Stand-in for the phone's USB host side with Fox:bit boards on the cable: Robolectric's UsbManager
// shadow, plus the system's permission dialog (which grants) and a CDC-ACM board behind each
// opened connection. Bytes to the board arrive through the shadow's outgoing pipe; the board's lines
// go back as whole packets padded with '\r', as the shadow's UsbRequest waits for full packets.
package org.jalsazo.foxbitpoc.host

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.UsbRequest
import java.io.ByteArrayOutputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import kotlin.concurrent.thread
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowUsbManager
import org.robolectric.util.ReflectionHelpers

@Implements(UsbManager::class)
class UsbBoardPlug : ShadowUsbManager() {

    @Implementation
    protected fun requestPermission(device: UsbDevice, pi: PendingIntent) {
        grantPermission(device)
        pi.send(RuntimeEnvironment.getApplication(), 0,
            Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
    }

    @Implementation
    override fun openDevice(device: UsbDevice): UsbDeviceConnection =
        super.openDevice(device).also { c -> boards[device.deviceName]?.let { connections[device.deviceName] = c; serve(c, it) } }

    companion object {
        private const val PACKET = 64
        private val boards = HashMap<String, FoxbitBoard>()
        private val connections = HashMap<String, UsbDeviceConnection>()

        /** Plugs [board] in, with or without the app's permission already granted. */
        fun plug(board: FoxbitBoard, granted: Boolean): UsbDevice {
            val data = UsbInterface(0, 0, "CDC data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0)
            data.setEndpoints(arrayOf(
                UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET, 0),
                UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET, 0)))
            val config = UsbConfiguration(1, "serial", 0x80, 50).apply { setInterfaces(arrayOf(data)) }
            val name = "/dev/bus/usb/001/00${boards.size + 2}"
            val device = UsbDevice.Builder(name, 0x0d28, 0x0204, 0, 0, 0, "Fox:bit", board.name, "1.0",
                arrayOf(config), null, false, false, false, false, false)
                .build(object : IUsbSerialReader.Stub() { override fun getSerial(pkg: String) = board.name })
            boards[name] = board
            val manager = RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE) as UsbManager
            shadowOf(manager).addOrUpdateUsbDevice(device, granted)
            return device
        }

        /** Pulls [device]'s cable: the app's pending read fails. Gives the connection the app had opened to it. */
        fun unplug(device: UsbDevice): UsbDeviceConnection = connections.getValue(device.deviceName).also { c ->
            val request = ReflectionHelpers.callInstanceMethod<UsbRequest>(ReflectionHelpers.getField(shadowOf(c), "dataListener"), "getUsbRequest")
            ReflectionHelpers.getField<PipedOutputStream>(Shadow.extract(request), "incomingDataPipedOutputStream").close()
        }

        /** The board's side of one opened connection, until the app closes its read request. */
        private fun serve(c: UsbDeviceConnection, board: FoxbitBoard) = thread(isDaemon = true, name = "UsbBoard") {
            val sc = shadowOf(c)
            var listener: Any? = null
            while (listener == null) { Thread.sleep(5); listener = ReflectionHelpers.getField<Any?>(sc, "dataListener") }
            val request = ReflectionHelpers.callInstanceMethod<UsbRequest>(listener, "getUsbRequest")
            val pipe = ReflectionHelpers.getField<PipedInputStream>(Shadow.extract(request), "incomingDataPipedInputStream")
            board.out = { line ->
                val bytes = (line + "\n").toByteArray()
                val packet = bytes.copyOf((bytes.size + PACKET - 1) / PACKET * PACKET)
                for (i in bytes.size until packet.size) packet[i] = '\r'.code.toByte()
                try { sc.writeIncomingData(packet) } catch (_: IllegalStateException) { /* the app closed its port */ }
                synchronized(pipe) { (pipe as Object).notifyAll() }
            }
            val input = sc.outgoingDataStream
            val line = ByteArrayOutputStream()
            while (ReflectionHelpers.getField<Any?>(sc, "dataListener") === listener) {
                if (input.available() == 0) { Thread.sleep(5); continue }
                val b = input.read()
                if (b == '\n'.code) { board.receive(line.toString(Charsets.UTF_8).trim()); line.reset() } else line.write(b)
            }
        }
    }
}
