/*
 * Builds a single-column screen in code: buttons, text fields and one TextView log at the top, to
 * which every result and state change is appended. The activity owns one FoxbitBridge plus USB,
 * BLE and car Wi-Fi links. USB and BLE go through attach, which disconnects the previous link
 * before the bridge takes the new one, while the car link is called directly. Callbacks and worker
 * threads post back with runOnUiThread before touching the log. Views appear in the order onCreate
 * adds them.
 */
package org.jalsazo.foxbitpoc

import android.Manifest
import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.concurrent.thread

/**
 * 앱 시작 화면: 링크(USB/BLE) 연결, 센서·명령·무선, 자동차 Wi-Fi 조작.
 * 결과와 상태 변화는 한 텍스트 뷰에 차례로 쌓인다.
 */
class MainActivity : Activity() {

    private val bridge = FoxbitBridge()
    private lateinit var usb: UsbLink
    private lateinit var ble: BleUart
    private lateinit var car: CarWifiLink
    private lateinit var root: LinearLayout
    private lateinit var log: TextView
    /**
     * The link last attached to the bridge. It is null until the first USB or BLE connect, and is
     * used by "연결 끊기" and by attach to release the previous link.
     */
    private var link: FoxbitLink? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        usb = UsbLink(this)
        ble = BleUart(this)
        car = CarWifiLink(this)
        // root must exist before button() and field() run, because both add to it. The log is
        // added first, so it stays above every control.
        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        log = TextView(this)
        root.addView(log)

        button("USB 연결") { attach(usb); usb.connect() }
        button("BLE 스캔") { ble.startScan() }
        // Holds one button per scanned board and is refilled by onScanResult. It sits right after
        // the scan button because views are added in call order.
        val found = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(found)
        button("연결 끊기") { link?.disconnect() }
        button("상태") {
            show("연결: ${bridge.connected}, 링크: ${bridge.linkType}, 보드: ${bridge.boardName}, " +
                "펌웨어: ${bridge.firmwareVersion}, 보드 타입: ${bridge.boardType}")
        }
        val sensor = field("센서 이름")
        button("센서 읽기") { val name = sensor.text.toString().trim(); show("$name = ${bridge.sensorRequest(name)}") }
        val command = field("명령")
        button("명령 보내기") { bridge.sendCommand(command.text.toString()); show("명령 보냄: ${command.text}") }
        button("무선 상태") {
            // radioStatus is called off the UI thread and its result posted back. A null result is
            // shown as "응답 없음", as happens after a disconnect.
            thread { val s = bridge.radioStatus(); runOnUiThread { show("무선 상태: ${s ?: "응답 없음"}") } }
        }
        button("무선 이벤트") { show("무선 이벤트: ${bridge.drainRadioEvents()}") }
        val carId = field("자동차 ID")
        button("자동차 연결") {
            // A blank ID field passes null. The jobs test shows the car's ID is then taken from
            // the car itself ("f7" becomes "F7").
            val id = carId.text.toString().ifBlank { null }
            // 30000 is the time limit in milliseconds given to connect. CarWifiLinkTest shows that
            // an unanswered request with a 10 ms limit ends in error "timeout".
            thread { val r = car.connect(id, 30000); runOnUiThread { show("자동차 연결: ${r.toJson()}") } }
        }
        button("자동차 상태") { show("자동차 상태: ${car.statusJson()}") }
        button("자동차 해제") { car.disconnect() }
        setContentView(ScrollView(this).apply { addView(root) })

        // Both state callbacks post to the UI thread, so the log is touched only there, whatever
        // thread reports the change.
        bridge.onStateChanged = { c, name -> runOnUiThread { show(if (c) "✅ 연결됨: $name" else "연결 끊김") } }
        car.onStateChanged = { c, id -> runOnUiThread { show(if (c) "🚗 자동차 연결됨: $id" else "🚗 자동차 연결 끊김") } }
        ble.onScanResult = { boards ->
            runOnUiThread {
                // Each scan result replaces the whole list, so a board seen again does not get a
                // second button.
                found.removeAllViews()
                for ((name, mac) in boards) found.addView(Button(this).apply {
                    text = "$name ($mac)"
                    // attach runs before connect, so a connected USB link is dropped first. The
                    // jobs test counts that "연결 끊김" line.
                    setOnClickListener { attach(ble); ble.connect(mac) }
                })
            }
        }
        // API 31 and up need the Bluetooth scan and connect permissions; older versions need fine
        // location for BLE scans.
        requestPermissions(
            if (Build.VERSION.SDK_INT >= 31) arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
            else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1)
        // A board already on the cable is connected at start without a tap.
        if (usb.hasDevice()) { attach(usb); usb.connect() }
    }

    /** 브릿지는 링크 1개만 든다: 다른 링크로 바꾸면 이전 링크를 먼저 끊어 폴링을 멈춘다. */
    private fun attach(l: FoxbitLink) {
        // Identity check: attaching the same link again, such as tapping "USB 연결" twice, does not
        // disconnect it.
        if (link !== l) link?.disconnect()
        link = l
        bridge.attach(l)
    }

    private fun show(line: String) { log.append(line + "\n") }

    private fun button(label: String, onClick: () -> Unit) =
        root.addView(Button(this).apply { text = label; setOnClickListener { onClick() } })

    private fun field(hint: String) = EditText(this).also { it.hint = hint; root.addView(it) }
}
