/*
 * Runs each user task end to end. FoxbitHost starts the car, a USB board and a BLE board, then
 * launches MainActivity. The tests tap buttons by label, type into fields by hint, and read the
 * log TextView. Results that arrive later are waited for with await, which counts how often a text
 * appears, or with tapUntil, which repeats a tap until the log ends with the wanted line.
 */
package org.jalsazo.foxbitpoc

import android.bluetooth.BluetoothManager
import android.content.Context
import org.jalsazo.foxbitpoc.host.CarAccessPoint
import org.jalsazo.foxbitpoc.host.FoxbitHost
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** One test a job, through MainActivity on the stand-in boards, radios and car. */
@RunWith(RobolectricTestRunner::class)
class FoxbitJobsTest {
    private val host = FoxbitHost()

    /** Taps [button] until the screen's last line is [line]. */
    private fun tapUntil(button: String, line: String): Boolean {
        // At most 50 taps with 100 ms idle between, about 5 s. Only the log's last line counts, so
        // older matches are ignored.
        repeat(50) { host.tap(button); if (host.screen().endsWith(line + "\n")) return true; host.idle(100) }
        return false
    }

    private fun read(sensor: String, value: String): Boolean { host.type("센서 이름", sensor); return tapUntil("센서 읽기", "$sensor = $value") }

    @Test fun startShowsTheControlsAndConnectsAnAttachedUsbBoard() {
        // With permission already granted, USB connects at start without the permission request.
        host.start(usbGranted = true)
        assertTrue(host.buttons().containsAll(listOf("USB 연결", "BLE 스캔", "연결 끊기", "상태", "센서 읽기", "명령 보내기",
            "무선 상태", "무선 이벤트", "자동차 연결", "자동차 상태", "자동차 해제")))
        assertTrue(host.await("✅ 연결됨: USB"))
    }

    @Test fun usbAsksForPermissionThenConnectsAndDisconnects() {
        host.start(usbGranted = false)
        assertTrue(host.await("✅ 연결됨: USB"))
        host.tap("연결 끊기")
        assertTrue(host.await("연결 끊김"))
        host.tap("USB 연결")
        // times = 2 because the first connect's line is still in the log.
        assertTrue(host.await("✅ 연결됨: USB", times = 2))
    }

    @Test fun bleScansConnectsAndReconnectsAfterADrop() {
        host.start()
        host.tap("BLE 스캔")
        host.idle()
        host.tap("FoxBit_1 (${FoxbitHost.BLE_MAC})")
        assertTrue(host.await("✅ 연결됨: FoxBit_1"))
        assertTrue(tapUntil("상태", "연결: true, 링크: BLE, 보드: FoxBit_1, 펌웨어: IAM:FOXBIT:BLE_1:1.0.3:SUPERBIT, 보드 타입: SUPERBIT"))
        // Splitting on the text and subtracting one gives how many times it appears so far.
        val drops = host.screen().split("연결 끊김").size - 1   // USB, which connected at start, was let go
        val adapter = (RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // Makes the GATT connection report a drop, as if the board went out of range.
        shadowOf(shadowOf(adapter.getRemoteDevice(FoxbitHost.BLE_MAC)).bluetoothGatts.last()).notifyDisconnection(FoxbitHost.BLE_MAC)
        assertTrue(host.await("연결 끊김", times = drops + 1))
        // Advances past the reconnect delay so the BLE link can connect again.
        host.idle(BleUart.RECONNECT_DELAY_MS)
        assertTrue(host.await("✅ 연결됨: FoxBit_1", times = 2))
        host.tap("연결 끊기")
        assertTrue(host.await("연결 끊김", times = drops + 2))
    }

    @Test fun handshakeGivesFirmwareAndBoardType() {
        // A NAME=value line sets board state before start, so the handshake reports ROBOTBIT.
        host.usbBoard.hand("BOARD=ROBOTBIT")
        host.start(usbGranted = true)
        assertTrue(tapUntil("상태", "연결: true, 링크: USB, 보드: USB, 펌웨어: IAM:FOXBIT:USB_1:1.0.3:ROBOTBIT, 보드 타입: ROBOTBIT"))
    }

    @Test fun sensorsAreReadFromThePolledBoard() {
        host.start(usbGranted = true)
        assertTrue(read("TEMP", "24"))
        // A sensor the board has no entry for comes back as the ERR line itself.
        assertTrue(read("ADC1", "ERR:NO_SENSOR:ADC1"))
    }

    @Test fun boardCommandSetsTheBoardType() {
        host.start(usbGranted = true)
        assertTrue(host.await("✅ 연결됨: USB"))
        host.type("명령", "BOARD:ROBOTBIT")
        host.tap("명령 보내기")
        host.tap("상태")
        // The status is checked right after the tap, without idling.
        assertTrue(host.screen().endsWith("보드 타입: ROBOTBIT\n"))
        host.idle(500)
        host.tap("연결 끊기")
        host.tap("USB 연결")
        // After reconnecting, the handshake still says ROBOTBIT, because the board kept the type
        // set by the command.
        assertTrue(tapUntil("상태", "연결: true, 링크: USB, 보드: USB, 펌웨어: IAM:FOXBIT:USB_1:1.0.3:ROBOTBIT, 보드 타입: ROBOTBIT"))
    }

    @Test fun radioStatusOrNoReply() {
        host.start(usbGranted = true)
        assertTrue(host.await("✅ 연결됨: USB"))
        host.tap("무선 상태")
        assertTrue(host.await("무선 상태: GROUP=7,POWER=6"))
        host.tap("연결 끊기")
        host.tap("무선 상태")
        // With no link, the radio status is null and shown as "응답 없음".
        assertTrue(host.await("무선 상태: 응답 없음"))
    }

    @Test fun radioEventsAreQueuedAndDrained() {
        host.start(usbGranted = true)
        assertTrue(host.await("✅ 연결됨: USB"))
        // A line not in NAME=value form is sent by the board unasked.
        host.usbBoard.hand("EVT:RAD:hello")
        assertTrue(tapUntil("무선 이벤트", "무선 이벤트: [hello]"))
        host.tap("무선 이벤트")
        // The first drain emptied the queue.
        assertTrue(host.screen().endsWith("무선 이벤트: []\n"))
    }

    @Test fun carWifiJoinsReadsTheSerialAndShowsARefusal() {
        // The car reports a lower-case serial; the log must show it upper-cased.
        host.start(carSerial = "f7")
        host.tap("자동차 연결")
        assertTrue(host.await("""자동차 연결: {"ok":true,"id":"F7","ssid":"GFEA-Car-F7","ip":"192.168.4.1"}"""))
        host.tap("자동차 상태")
        assertTrue(host.screen().endsWith("""자동차 상태: {"ok":true,"connected":true,"id":"F7","ssid":"GFEA-Car-F7","ip":"192.168.4.1"}""" + "\n"))
        host.tap("자동차 해제")
        assertTrue(host.await("🚗 자동차 연결 끊김"))
        // The next network request is refused.
        CarAccessPoint.approve = false
        host.type("자동차 ID", "F7")
        host.tap("자동차 연결")
        assertTrue(host.await("""자동차 연결: {"ok":false,"error":"denied"}"""))
    }
}
