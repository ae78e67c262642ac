/*
 * Relays sensor polling and raw commands over one attached FoxbitLink. Incoming lines are split
 * two ways: radio events go into a bounded queue, and all other lines go into a channel that
 * transact reads while holding commLock, so a command and its reply are never interleaved with
 * another command. When the link connects, a WHO_AM_I handshake sets firmwareVersion and boardType
 * and then starts three polling loops. These loops refresh SensorCache entries only for sensors a
 * caller has requested within the last ACTIVE_WINDOW_MS, so sensorRequest returns cached values,
 * which are empty until polling first succeeds.
 */
package org.jalsazo.foxbitpoc

import java.util.concurrent.ConcurrentHashMap
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 링크(BLE/USB) 1개를 들고 센서 폴링·명령 전송을 중계하는 브릿지.
 *
 * - sensorRequest()는 폴링 캐시의 마지막 값을 돌려줌
 * - raw 명령(BOARD:/WHO_AM_I/RAD:STATUS 등)을 보내는 API 제공
 */
class FoxbitBridge {

    @Volatile private var link: FoxbitLink? = null
    val connected: Boolean get() = link?.connected == true
    val boardName: String? get() = link?.deviceName
    val linkType: String get() = link?.linkType ?: "NONE"
    @Volatile var firmwareVersion: String? = null
        private set

    /**
     * SUPERBIT / ROBOTBIT 보드 타입 (핸드셰이크 응답 또는 BOARD: 명령으로 설정)
     */
    @Volatile var boardType: String = ""   // "SUPERBIT", "ROBOTBIT", or ""
        private set

    /** 연결 상태 변화 콜백 */
    var onStateChanged: ((Boolean, String?) -> Unit)? = null

    /**
     * If a different link was attached before, its callbacks are cleared so its lines and state
     * changes stop reaching this bridge.
     */
    fun attach(l: FoxbitLink) {
        link?.let {
            if (it !== l) {
                it.lineSink = null; it.stateSink = null
            }
        }
        link = l
        // Radio event lines are kept out of the reply channel, so an unsolicited event is never
        // taken as the answer to a pending command.
        l.lineSink = { line ->
            if (line.startsWith("EVT:RAD:")) queueRadioEvent(line) else lines.trySend(line)
        }
        l.stateSink = { c, n -> handleState(c, n) }
    }

    private fun handleState(connected: Boolean, deviceName: String?) {
        onStateChanged?.invoke(connected, deviceName)
        if (connected) {
            // 핸드셰이크 → 폴링 시작
            scope.launch {
                // WHO_AM_I 재시도 (최대 4회, 700ms 간격)
                var rsp: String? = null
                // repeat cannot break, so once a reply arrives the remaining iterations return at
                // once; with no reply the handshake takes about 4×1000 ms plus 3 or 4 700 ms
                // pauses.
                repeat(4) {
                    if (rsp != null) return@repeat
                    rsp = transact("WHO_AM_I", listOf("IAM:"), 1000L)
                    if (rsp == null) delay(700)
                }
                firmwareVersion = rsp
                // 보드 타입 추출: 응답을 ':'로 나눈 5번째 필드
                val parts = rsp?.split(":")
                // A reply whose fifth colon-separated field is ROBOTBIT gives ROBOTBIT; a shorter
                // reply or any other value resets boardType to "", overriding an earlier BOARD:
                // command.
                val bType = parts?.getOrNull(4) ?: ""
                boardType = if (bType == "SUPERBIT" || bType == "ROBOTBIT") bType else ""
                val msg = if (rsp != null) {
                    "✅ 핸드셰이크: $rsp (board=$boardType)"
                } else {
                    "⚠️ WHO_AM_I 무응답"
                }
                android.util.Log.i(TAG, msg)
                // Polling starts even when WHO_AM_I never answered.
                startPolling()
            }
        } else {
            // Each running loop sees this at its next condition check and exits; a latched shake
            // is discarded.
            pollingActive = false
            shakePending = false
        }
    }

    // ── 트랜잭션(명령→응답) ──
    private val lines = Channel<String>(Channel.UNLIMITED)

    // 📻 무선 이벤트 큐 — EVT:RAD: 줄을 여기로 분리 (최대 50개)
    private val radioEvents = ArrayDeque<String>()

    /** 쌓인 무선 이벤트(EVT:RAD: 접두사 제거)를 반환하고 큐를 비움 */
    fun drainRadioEvents(): List<String> = synchronized(radioEvents) {
        // Snapshot and clear happen under the same lock as queueRadioEvent, so no event is lost or
        // returned twice.
        val l = radioEvents.toList(); radioEvents.clear(); l
    }

    private val commLock = Mutex()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile private var pollingActive = false
    @Volatile private var pollingRound = 0
    @Volatile private var shakePending = false
    private val sensors = ConcurrentHashMap<String, SensorCache>()

    private fun queueRadioEvent(line: String) {
        synchronized(radioEvents) {
            // With 50 events queued, the oldest is dropped to make room.
            if (radioEvents.size >= 50) radioEvents.removeFirst()
            radioEvents.addLast(line.removePrefix("EVT:RAD:"))
        }
    }

    init {
        listOf("TEMP","HUM","LIGHT","IMU","PITCH","ROLL","YAW","DIST",
               "BTN_B","TOUCH","MIC","SHAKE").forEach { sensors[it] = SensorCache() }
    }

    private suspend fun transact(
        cmd: String,
        accept: List<String>? = null,
        timeoutMs: Long = READ_TIMEOUT_MS,
    ): String? = commLock.withLock {
        val l = link ?: return null
        if (!l.connected) return null
        // Stale lines are dropped, so a late reply to an earlier command that timed out cannot be
        // read as this command's answer.
        while (lines.tryReceive().isSuccess) { /* 남은 줄 비우기 */ }
        if (!l.sendLine(cmd)) return null
        withTimeoutOrNull(timeoutMs) {
            while (true) {
                val s = lines.receive()
                // Lines that do not match any accepted prefix are consumed and lost; with accept
                // null the first line is returned.
                if (accept == null || accept.any { s.startsWith(it) }) return@withTimeoutOrNull s
            }
            @Suppress("UNREACHABLE_CODE")
            null
        }
    }

    private suspend fun pollSensor(name: String): String? {
        val rsp = transact("SEN:REQ:$name", listOf("VAL:")) ?: return null
        val p = rsp.split(":")
        // "VAL:TEMP:23.5" gives "23.5", and "VAL:IMU:1:2:3" gives "1:2:3" because the rest is
        // rejoined; a reply naming another sensor gives null.
        return if (p.size >= 3 && p[1] == name) p.drop(2).joinToString(":") else null
    }

    // 키트 센서 — ERR: 응답은 그대로 반환
    private suspend fun pollKitSensor(name: String): String? {
        val rsp = transact("SEN:REQ:$name", listOf("VAL:", "ERR:")) ?: return null
        // The whole ERR: line is returned and becomes the cached value the caller sees.
        if (rsp.startsWith("ERR:")) return rsp
        val p = rsp.split(":")
        return if (p.size >= 3 && p[1] == name) p.drop(2).joinToString(":") else null
    }

    /** RAD:STATUS 응답에서 접두사를 뗀 문자열, 무응답이면 null */
    fun radioStatus(): String? = runBlocking {
        // Blocks the calling thread while waiting for commLock and then for up to READ_TIMEOUT_MS.
        transact("RAD:STATUS", listOf("RAD:STATUS:"))
    }?.removePrefix("RAD:STATUS:")

    fun sendCommand(cmd: String) {
        if (cmd.startsWith("BOARD:")) {
            // "BOARD: robotbit " yields ROBOTBIT; the command is still sent unchanged.
            val board = cmd.substring(6).trim().uppercase()
            if (board == "SUPERBIT" || board == "ROBOTBIT") boardType = board
        }
        scope.launch {
            // The reply is not awaited; any answer sits in the channel until the next transact
            // drains it.
            commLock.withLock { link?.sendLine(cmd) }
        }
    }

    private fun startPolling() {
        // Prevents a second set of loops on the same connection.
        if (pollingActive) return
        pollingActive = true
        // Loops of an earlier connection that wake only after a reconnect see a newer round and end.
        val round = ++pollingRound

        // 이벤트 센서: 30ms (BTN_B/TOUCH/MIC) + SHAKE는 플래그로 처리
        scope.launch {
            android.util.Log.i(TAG, "🔥 이벤트 센서 폴링 시작 (30ms)")
            while (pollingActive && connected && round == pollingRound) {
                for (name in listOf("BTN_B", "TOUCH", "MIC", "SHAKE")) {
                    val c = sensors[name]!!
                    if (c.isActive) {
                        pollSensor(name)?.let { v ->
                            if (name == "SHAKE") {
                                // A shake stays latched until sensorRequest("SHAKE") reads it.
                                if (v.trim() == "1") shakePending = true
                            } else c.update(v)
                        }
                    }
                    // The pause follows every sensor, even inactive ones, so a full pass takes at
                    // least 4×30 ms.
                    delay(EVENT_INTERVAL_MS)
                }
            }
            android.util.Log.i(TAG, "🔥 이벤트 센서 폴링 종료")
        }

        // 일반 센서: 200ms
        scope.launch {
            android.util.Log.i(TAG, "📊 일반 센서 폴링 시작 (200ms)")
            while (pollingActive && connected && round == pollingRound) {
                for (name in listOf("TEMP", "HUM", "LIGHT")) {
                    val c = sensors[name]!!
                    if (c.isActive) pollSensor(name)?.let { c.update(it) }
                }
                val imu = sensors["IMU"]!!
                // The IMU is polled if any of the four related names is active, and its three
                // fields are split into PITCH, ROLL and YAW.
                if (listOf("IMU", "PITCH", "ROLL", "YAW").any { sensors[it]!!.isActive }) {
                    pollSensor("IMU")?.let { v ->
                        imu.update(v)
                        val p = v.split(":")
                        if (p.size >= 3) {
                            // Only PITCH, ROLL and YAW refresh on a reply with at least three
                            // fields; IMU keeps the raw string in any case.
                            sensors["PITCH"]!!.update(p[0])
                            sensors["ROLL"]!!.update(p[1])
                            sensors["YAW"]!!.update(p[2])
                        }
                    }
                }
                if (sensors["DIST"]!!.isActive) {
                    pollSensor("DIST")?.let { sensors["DIST"]!!.update(it) }
                }
                delay(NORMAL_INTERVAL_MS)
            }
            android.util.Log.i(TAG, "📊 일반 센서 폴링 종료")
        }

        // 키트 센서(ADC*/PIN*): 활성 센서가 있으면 50ms, 없으면 200ms 간격
        scope.launch {
            android.util.Log.i(TAG, "🧩 센서 키트 폴링 시작 (50ms)")
            while (pollingActive && connected && round == pollingRound) {
                var active = false
                // Kit sensors registered during a pass may be picked up in this pass or the next
                // one.
                for ((name, c) in sensors) {
                    if (KIT_SENSOR_RE.matches(name) && c.isActive) {
                        active = true
                        pollKitSensor(name)?.let { c.update(it) }
                    }
                }
                // With no active kit sensor, the loop idles at 200 ms instead of 50 ms.
                delay(if (active) KIT_INTERVAL_MS else NORMAL_INTERVAL_MS)
            }
            android.util.Log.i(TAG, "🧩 센서 키트 폴링 종료")
        }
    }

    // ── 센서 요청 ──
    fun sensorRequest(name: String): String {
        // BTN_A is answered with "0" without touching any cache.
        if (name == "BTN_A") return "0"
        val c = sensors[name]
            // ADC*/PIN* 키트 센서는 처음 요청될 때 캐시에 등록
            ?: if (KIT_SENSOR_RE.matches(name)) sensors.getOrPut(name) { SensorCache() } else return ""
        c.request()
        return when (name) {
            "SHAKE" -> {
                // The latched flag is returned once and cleared, so a single shake reads "1" only
                // once; the cache value is not used.
                if (shakePending) { shakePending = false; "1" } else "0"
            }
            "IMU" -> {
                // Keeps the derived angle caches active along with IMU.
                sensors["PITCH"]!!.request(); sensors["ROLL"]!!.request(); sensors["YAW"]!!.request()
                c.value
            }
            else -> c.value
        }
    }

    class SensorCache {
        @Volatile private var lastReq = 0L
        @Volatile var value: String = ""
        /**
         * lastReq starts at 0, so a sensor stays inactive until its first request and becomes
         * inactive again 5000 ms after its last one.
         */
        val isActive: Boolean get() = System.currentTimeMillis() - lastReq < ACTIVE_WINDOW_MS
        fun request() { lastReq = System.currentTimeMillis() }
        /**
         * Empty readings are ignored, so the previous value persists.
         */
        fun update(v: String) { if (v.isNotEmpty()) value = v }
    }

    companion object {
        const val ACTIVE_WINDOW_MS = 5000L
        const val NORMAL_INTERVAL_MS = 200L
        const val EVENT_INTERVAL_MS = 30L
        const val KIT_INTERVAL_MS = 50L
        const val READ_TIMEOUT_MS = 300L
        const val TAG = "FoxBitPoC"
        /**
         * Matches names such as ADC0 or PIN12, but not bare ADC or pin3.
         */
        val KIT_SENSOR_RE = Regex("^(ADC|PIN)\\d+$")
    }
}
