// Stand-in for a Fox:bit board on the air: an enabled adapter in Robolectric's Bluetooth shadows, a
// `FoxBit_<n>` device that a scan finds, and for each GATT connection the Nordic UART service,
// whose writes reach the board and whose replies come back as notifications of MTU-3 bytes.
package org.jalsazo.foxbitpoc.host

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.jalsazo.foxbitpoc.BleUart
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Fakes a Fox:bit board over BLE. Each GATT connection gets the UART service through a wrapped
 * callback that passes newline-ended RX writes to the board and sends its replies as TX
 * notifications of MTU-3 bytes. Unlike a real peripheral, it notifies whether or not the CCCD was
 * written, and it never calls the app's onCharacteristicWrite.
 */
object BleBoardPlug {

    /** Makes [board] discoverable as `FoxBit_<n>` at [mac]; returns the device. */
    fun plug(board: FoxbitBoard, mac: String, n: Int): BluetoothDevice {
        val adapter: BluetoothAdapter = (RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(mac)
        shadowOf(device).setName("${BleUart.NAME_PREFIX}$n")
        shadowOf(device).setGattConnectionInterceptor { gatt -> serve(gatt, board, mac) }
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, null, -50, 0L))
        return device
    }

    private fun serve(gatt: BluetoothGatt, board: FoxbitBoard, mac: String) {
        val sg = shadowOf(gatt)
        val rx = BluetoothGattCharacteristic(BleUart.RX, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE)
        val tx = BluetoothGattCharacteristic(BleUart.TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        tx.addDescriptor(BluetoothGattDescriptor(BleUart.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
        sg.addDiscoverableService(BluetoothGattService(BleUart.SVC, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(rx); addCharacteristic(tx)
        })
        val app = sg.gattCallback
        var mtu = 23
        val written = StringBuilder()
        sg.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) = app.onConnectionStateChange(g, status, newState)
            override fun onMtuChanged(g: BluetoothGatt, newMtu: Int, status: Int) { mtu = newMtu; app.onMtuChanged(g, newMtu, status) }
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = app.onDescriptorWrite(g, d, status)
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                written.append(String(c.value))
                var end = written.indexOf("\n")
                while (end >= 0) {
                    val line = written.substring(0, end).trim()
                    written.delete(0, end + 1)
                    board.receive(line)
                    end = written.indexOf("\n")
                }
            }
        })
        board.out = { line ->
            synchronized(tx) {
                for (chunk in (line + "\n").toByteArray().asIterable().chunked(mtu - 3)) {
                    tx.value = chunk.toByteArray()
                    app.onCharacteristicChanged(gatt, tx)
                }
            }
        }
        // The board accepts the connection a moment later, as a radio would.
        Handler(Looper.getMainLooper()).post { sg.notifyConnection(mac) }
    }
}
