// Stand-in for usb-serial-for-android's driver type, which no reachable registry serves: one
// CDC-ACM port on the device's data interface.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface

class UsbSerialDriver internal constructor(val device: UsbDevice, dataInterface: UsbInterface) {
    val ports: List<UsbSerialPort> = listOf(UsbSerialPort(device, dataInterface))
}
