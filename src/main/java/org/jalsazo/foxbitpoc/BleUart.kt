/*
 * Finds nearby devices whose advertised name starts with the prefix and keeps a line-based link
 * over GATT to the chosen one. After the device connects, four steps run in a fixed order: the MTU
 * request, service discovery, enabling notifications on TX, and the descriptor-write callback.
 * Only that last step reports the link as connected. Notification bytes build up in lineBuf and
 * are split on newlines before going to lineSink. sendLine adds a newline to each command and
 * writes it to RX in MTU-sized chunks. An unexpected disconnect schedules a reconnect until
 * disconnect() is called.
 */
package org.jalsazo.foxbitpoc

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.UUID

/**
 * BLE Nordic UART Service (NUS) GATT 클라이언트.
 * NUS: RX(write) + TX(NOTIFY).
 * 쓰기는 줄 단위로 끝에 '\n' 붙이고 MTU-3 바이트로 분할 전송.
 * NOTIFY로 받는 데이터는 lineBuf에서 \n 단위로 재조립.
 */
@SuppressLint("MissingPermission")
class BleUart(private val context: Context) : FoxbitLink {

    companion object {
        val SVC = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E")
        val RX  = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E") // write
        val TX  = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E") // notify
        val CCCD= UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        const val NAME_PREFIX = "FoxBit_"
        const val SCAN_DURATION_MS = 10_000L
        const val RECONNECT_DELAY_MS = 1500L
        const val TAG = "FoxBitPoC"
    }

    private val main = Handler(Looper.getMainLooper())
    /**
     * The BluetoothManager is looked up again on every access; a null adapter makes scanning and
     * connecting return early.
     */
    private val adapter: BluetoothAdapter? get() = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private var scanner: BluetoothLeScanner? = null
    private var gatt: BluetoothGatt? = null
    private var rxChar: BluetoothGattCharacteristic? = null
    // 수신 데이터를 \n 단위로 재조립하는 버퍼.
    private val lineBuf = StringBuilder()

    var onScanResult: ((List<Pair<String, String>>) -> Unit)? = null   // (name, mac)
    override var lineSink: ((String) -> Unit)? = null
    override var stateSink: ((Boolean, String?) -> Unit)? = null

    @Volatile private var isConnected = false
    @Volatile private var currentDeviceName: String? = null

    override val connected: Boolean get() = isConnected
    override val deviceName: String? get() = currentDeviceName
    override val linkType: String get() = "BLE"

    private var wantReconnect = true
    private var targetMac: String? = null
    /**
     * Starts at the default ATT MTU of 23, so writes go in 20-byte chunks until onMtuChanged
     * replaces it.
     */
    private var mtu = 23
    /**
     * Keyed by MAC address with insertion order kept, so repeated advertisements from one device
     * don't add entries and reports list devices in the order they were found.
     */
    private val found = linkedMapOf<String, String>()

    fun startScan() {
        found.clear()
        val sc = adapter?.bluetoothLeScanner ?: run { Log.e(TAG, "블루투스 꺼짐"); return }
        scanner = sc
        sc.startScan(null, ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCb)
        // The scan stops itself after SCAN_DURATION_MS even if no device is picked.
        main.postDelayed({ stopScan() }, SCAN_DURATION_MS)
        Log.i(TAG, "BLE 스캔 시작 (FoxBit_* 필터)")
    }
    fun stopScan() { try { scanner?.stopScan(scanCb) } catch (_: Exception) {} }

    private val scanCb = object : ScanCallback() {
        override fun onScanResult(ct: Int, r: ScanResult) {
            // Falls back from the advertised name to the device's cached name; results with
            // neither are skipped.
            val name = r.scanRecord?.deviceName ?: r.device.name ?: return
            // 광고명 접두어 필터
            if (!name.startsWith(NAME_PREFIX)) return
            // put returns null only for a MAC not seen before, so the callback fires once per new
            // device with the whole list as (name, mac) pairs.
            if (found.put(r.device.address, name) == null) {
                onScanResult?.invoke(found.entries.map { it.value to it.key })
            }
        }
        override fun onScanFailed(e: Int) { Log.e(TAG, "BLE 스캔 실패: $e") }
    }

    fun connect(mac: String) {
        // Turns reconnecting back on, since disconnect() clears it.
        wantReconnect = true
        targetMac = mac
        stopScan()
        doConnect()
    }

    private fun doConnect() {
        val mac = targetMac ?: return
        // Closes any earlier client first so only one GATT connection is held.
        try { gatt?.close() } catch (_: Exception) {}
        val dev = adapter?.getRemoteDevice(mac) ?: return
        Log.i(TAG, "BLE 연결 시도: $mac")
        gatt = dev.connectGatt(context, false, gattCb, BluetoothDevice.TRANSPORT_LE)
    }

    /**
     * wantReconnect is cleared before closing, so no reconnect is scheduled for this disconnect.
     */
    override fun disconnect() { wantReconnect = false; try { gatt?.close() } catch (_: Exception) {}; gatt = null; setState(false, null) }

    private fun setState(c: Boolean, name: String?) { isConnected = c; currentDeviceName = name; stateSink?.invoke(c, name) }

    private val gattCb = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    // Starts the setup chain; services are discovered only once onMtuChanged
                    // arrives.
                    g.requestMtu(185)  // 기본 MTU 23보다 큰 MTU 요청
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    Log.i(TAG, "BLE 끊김 (status=$status)"); setState(false, null)
                    try { g.close() } catch (_: Exception) {}
                    // The flags are checked again when the delay ends, so a disconnect() or a new
                    // connection in the meantime cancels the retry.
                    if (wantReconnect && targetMac != null) main.postDelayed({ if (wantReconnect && !connected) doConnect() }, RECONNECT_DELAY_MS)
                }
            }
        }
        override fun onMtuChanged(g: BluetoothGatt, newMtu: Int, status: Int) { mtu = newMtu; g.discoverServices() }
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            val svc = g.getService(SVC) ?: run { Log.e(TAG, "NUS 서비스 없음 — 펌웨어 확인"); return }
            rxChar = svc.getCharacteristic(RX)
            val tx = svc.getCharacteristic(TX) ?: return
            g.setCharacteristicNotification(tx, true)
            val d = tx.getDescriptor(CCCD) ?: return
            d.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            g.writeDescriptor(d)
        }
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            // Clears leftover bytes from an earlier link so they are not joined onto the first new
            // line.
            lineBuf.setLength(0)
            setState(true, g.device.name ?: targetMac)
            Log.i(TAG, "BLE 연결 완료: $deviceName (MTU $mtu)")
        }
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            val bytes = c.value ?: return
            lineBuf.append(String(bytes))
            // A line may span several notifications. For example, a buffer holding "ok\nv=3\npa"
            // sends "ok" and "v=3" and keeps "pa" for later; trim also drops a trailing '\r'.
            while (true) {
                val idx = lineBuf.indexOf("\n")
                if (idx < 0) break
                val line = lineBuf.substring(0, idx).trim()
                lineBuf.delete(0, idx + 1)
                if (line.isNotEmpty()) lineSink?.invoke(line)
            }
        }
    }

    // 쓰기 — 펌웨어로 명령 전송 (줄 단위 + MTU-3 분할).
    // writeCharacteristic이 실패하면 잠시 대기 후 재시도.
    override @Synchronized fun sendLine(cmd: String): Boolean {
        val g = gatt ?: return false
        val c = rxChar ?: return false
        if (!connected) return false
        // For example, " PING " becomes "PING\n", which is 5 bytes.
        val data = (cmd.trim() + "\n").toByteArray()
        // The 3 bytes are ATT header overhead. With MTU 23, a 45-byte payload goes as 20, 20 and 5
        // bytes; with MTU 185 the chunks are 182 bytes.
        val chunk = mtu - 3
        var off = 0
        while (off < data.size) {
            val end = minOf(off + chunk, data.size)
            c.value = data.copyOfRange(off, end)
            c.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            var ok = g.writeCharacteristic(c)
            // 실패 시 10ms 간격으로 최대 10회 재시도
            var tries = 0
            // tries++ < 10 allows up to 10 retries after the first attempt, about 100 ms in all.
            while (!ok && tries++ < 10) {
                Thread.sleep(10)
                ok = g.writeCharacteristic(c)
            }
            if (!ok) { Log.w(TAG, "BLE write 실패 (재시도 초과): $cmd"); return false }
            // 다음 청크 전에 잠시 대기
            if (end < data.size) Thread.sleep(8)
            off = end
        }
        return true
    }
}
