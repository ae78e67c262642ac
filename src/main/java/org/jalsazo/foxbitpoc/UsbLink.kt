/*
 * Opens the first USB serial device found at 115200 bps, 8 data bits, 1 stop bit and no parity,
 * and passes each received text line to lineSink. connect() either opens the port at once or first
 * asks the user for USB permission; a granted reply calls connect() again. open() configures the
 * port and starts a background thread that splits incoming bytes into lines. disconnect() and read
 * errors both end that loop, and a drop is reported through stateSink only while connected is
 * still true. sendLine() writes on the caller's thread, serialized by the object's lock.
 */
package org.jalsazo.foxbitpoc

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.Log
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import java.io.ByteArrayOutputStream
import kotlin.concurrent.thread
import android.hardware.usb.UsbManager

/**
 * USB 시리얼 링크 (usb-serial-for-android).
 *
 * 첫 번째로 탐지된 USB 시리얼 장치를 115200bps 로 열고,
 * 줄 단위('\n')로 수신한 문자열을 lineSink 로 전달한다.
 */

class UsbLink(private val context: Context) : FoxbitLink {

    override val linkType = "USB"
    @Volatile override var connected = false
        private set
    @Volatile override var deviceName: String? = null
        private set
    override var lineSink: ((String) -> Unit)? = null
    override var stateSink: ((connected: Boolean, label: String?) -> Unit)? = null

    private val usbManager: UsbManager get() = context.getSystemService(Context.USB_SERVICE) as UsbManager
    private var port: UsbSerialPort? = null
    /**
     * Keeps the read thread running; disconnect() clears it so the loop stops at its next check.
     */
    @Volatile private var reading = false
    /**
     * Kept so the permission receiver is registered only once, however many times permission is
     * requested.
     */
    private var permissionReceiver: BroadcastReceiver? = null

    /** USB 시리얼 장치(칩셋 무관)를 자동 탐지. 없으면 false. */
    fun hasDevice(): Boolean {
        val drivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager)
        return drivers.isNotEmpty()
    }

    fun connect() {
        if (connected) return
        val drivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager)
        if (drivers.isEmpty()) { Log.i(TAG, "USB 보드 없음"); return }
        // Only the first driver is used, even when several devices are attached.
        val driver = drivers[0]
        val device = driver.device
        if (!usbManager.hasPermission(device)) {
            Log.i(TAG, "USB 권한 요청")
            // Returns without opening; the receiver's granted reply re-enters connect(), which
            // then finds permission and opens.
            requestPermission(driver); return
        }
        open(driver)
    }

    private fun requestPermission(driver: UsbSerialDriver) {
        if (permissionReceiver == null) {
            permissionReceiver = object : BroadcastReceiver() {
                override fun onReceive(c: Context, i: Intent) {
                    if (i.action != ACTION_USB_PERMISSION) return
                    val granted = i.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                    Log.i(TAG, "USB 권한 응답: $granted")
                    // On denial nothing else happens and the link stays disconnected.
                    if (granted) connect()
                }
            }
            val filter = IntentFilter(ACTION_USB_PERMISSION)
            if (Build.VERSION.SDK_INT >= 33)
                context.registerReceiver(permissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            else @Suppress("UnspecifiedRegisterReceiverFlag")
                 context.registerReceiver(permissionReceiver, filter)
        }
        // FLAG_MUTABLE lets the system add EXTRA_PERMISSION_GRANTED to this intent on API 31 and
        // above; setPackage limits the broadcast to this app.
        val flags = if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
        val pi = PendingIntent.getBroadcast(context, 0,
            Intent(ACTION_USB_PERMISSION).setPackage(context.packageName), flags)
        usbManager.requestPermission(driver.device, pi)
    }

    private fun open(driver: UsbSerialDriver) {
        try {
            val usbConn = usbManager.openDevice(driver.device) ?: run {
                Log.e(TAG, "USB openDevice 실패"); return
            }
            val p = driver.ports[0]
            // The port is stored before it is opened, so the catch block's disconnect() can close
            // it if open or setParameters throws.
            port = p
            p.open(usbConn)
            p.setParameters(BAUD, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE)
            // DTR/RTS 활성화 (실패해도 계속 진행)
            try { p.setDTR(true); p.setRTS(true) } catch (e: Exception) { /* 미지원 무시 */ }

            connected = true
            deviceName = "USB"
            // Must be true before the thread starts, or the loop would exit on its first check.
            reading = true
            startReadLoop()
            Log.i(TAG, "✅ USB 연결 (${driver.device.deviceName}, ${BAUD}bps)")
            stateSink?.invoke(true, deviceName)
        } catch (e: Exception) {
            Log.e(TAG, "USB 연결 실패: ${e.message}")
            disconnect()
        }
    }

    private fun startReadLoop(): Thread = thread(name = "UsbRead") {
        val chunk = ByteArray(1024)
        val line = ByteArrayOutputStream()
        while (reading) {
            val p = port ?: break
            // A 200 ms timeout returns zero bytes when idle, so the loop rechecks reading and port
            // at least that often.
            val n = try { p.read(chunk, 200) /* 200ms 타임아웃 */ } catch (e: Exception) {
                Log.w(TAG, "USB 읽기 오류 — 연결 종료: ${e.message}")
                // A read error (e.g. the board unplugged) closes this loop's own port, which nothing
                // else would close; after disconnect() it is already closed.
                try { p.close() } catch (_: Exception) { /* ignore */ }
                break
            }
            for (i in 0 until n) {
                val b = chunk[i]
                // For the bytes "OK\r\n", '\r' is dropped, 'O' and 'K' are buffered, and '\n'
                // emits "OK". Blank or whitespace-only lines are trimmed to nothing and not sent.
                if (b == '\n'.code.toByte()) {
                    val s = line.toByteArray().toString(Charsets.UTF_8).trim()
                    line.reset()
                    if (s.isNotEmpty()) lineSink?.invoke(s)
                } else if (b != '\r'.code.toByte()) {
                    line.write(b.toInt())
                    // A run of more than 4096 bytes without a newline is discarded, so only the
                    // tail after the reset reaches lineSink.
                    if (line.size() > 4096) line.reset() // 줄 길이 제한
                }
            }
        }
        // After disconnect() has already cleared connected, this reports nothing, which avoids a
        // second notice.
        if (connected) { connected = false; stateSink?.invoke(false, null) }
    }

    @Synchronized
    override fun sendLine(cmd: String): Boolean {
        // Returns false when no port is open or the link is down. Otherwise the command is
        // trimmed, one '\n' is appended, and the write waits up to 2000 ms.
        val p = port ?: return false
        if (!connected) return false
        return try {
            p.write((cmd.trim() + "\n").toByteArray(Charsets.UTF_8), 2000)
            true
        } catch (e: Exception) {
            Log.w(TAG, "USB 쓰기 실패: ${e.message}"); false
        }
    }

    override fun disconnect() {
        reading = false
        try { port?.close() } catch (e: Exception) { /* ignore */ }
        // With port null, the read loop breaks at its next pass and sendLine() refuses to write.
        port = null
        if (connected) {
            connected = false
            stateSink?.invoke(false, null)
        }
    }

    companion object {
        const val TAG = "FoxBitPoC"
        const val BAUD = 115200
        const val ACTION_USB_PERMISSION = "org.jalsazo.foxbitpoc.USB_PERMISSION"
    }
}
