// Stand-in for usb-serial-for-android's prober, which no reachable registry serves: only what
// UsbLink calls. Every attached device with a bulk IN and OUT endpoint pair counts as a CDC-ACM board.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbManager

class UsbSerialProber private constructor() {

    fun findAllDrivers(usbManager: UsbManager): List<UsbSerialDriver> =
        usbManager.deviceList.values.mapNotNull { device ->
            (0 until device.interfaceCount).map(device::getInterface)
                .firstOrNull { UsbSerialPort.bulkEndpoints(it) != null }
                ?.let { UsbSerialDriver(device, it) }
        }

    companion object {
        @JvmStatic fun getDefaultProber() = UsbSerialProber()
    }
}
