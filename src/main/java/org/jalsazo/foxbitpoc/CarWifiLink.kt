/*
 * Joins a car's Wi-Fi access point on Android 10 and later by building a WifiNetworkSpecifier
 * request and blocking the caller on a latch until the system callback either delivers a network
 * or gives up, then binding the whole process to that network. Once bound, connect asks the car's
 * status endpoint for a serial to settle the ID. connect, disconnect and the onLost callback all
 * write the shared volatile network, currentId and currentSsid fields and report changes through
 * onStateChanged. connect and disconnect are synchronized, but the callbacks write those fields
 * outside that lock.
 */
package org.jalsazo.foxbitpoc

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.util.Log

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * 학생폰 ↔ 자동차 Fox Bit AP (`GFEA-Car-<id>`) 네트워크 결합.
 *
 * 동작 원리 (안드로이드 10+ / API 29+):
 *  1. [WifiNetworkSpecifier] 로 SSID 패턴(`GFEA-Car-*`) 또는 명시적 SSID 로 요청.
 *  2. OS 가 연결 승인 다이얼로그를 띄움 (사용자 승인).
 *  3. 연결되면 [ConnectivityManager.bindProcessToNetwork] 로 앱 트래픽을 해당 네트워크로 라우팅.
 *
 * 상태 조회 (GET 만):
 *   `http://192.168.4.1/api/status` → `"serial"` 필드에서 ID 추출
 */
class CarWifiLink(private val context: Context) {

    data class ConnectResult(
        val ok: Boolean,
        val id: String? = null,
        val ssid: String? = null,
        val ip: String = CAR_IP,
        val error: String? = null,
    ) {
        /**
         * Values are interpolated as-is; a null id or ssid becomes an empty string, and a missing
         * error becomes unknown.
         */
        fun toJson(): String = if (ok)
            """{"ok":true,"id":"${id ?: ""}","ssid":"${ssid ?: ""}","ip":"$ip"}"""
        else
            """{"ok":false,"error":"${error ?: "unknown"}"}"""
    }

    private val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Set by onAvailable and cleared by onLost or disconnectInternal; connected is true exactly
     * while this is non-null.
     */
    @Volatile private var network: Network? = null
    @Volatile var currentId: String? = null
        private set
    @Volatile var currentSsid: String? = null
        private set
    /**
     * Kept so disconnectInternal can unregister the current request; each connect replaces it.
     */
    private var callback: ConnectivityManager.NetworkCallback? = null

    /** 연결 상태 변화 콜백 (메인 스레드 X — 호출 측에서 처리). */
    var onStateChanged: ((connected: Boolean, id: String?) -> Unit)? = null

    val connected: Boolean get() = network != null

    /**
     * 자동차 Wi-Fi 네트워크를 요청. OS 다이얼로그가 뜸 → 사용자 승인 시 콜백에서 네트워크 바인드.
     * 이미 연결된 상태에서 같은 ID 요청이면 즉시 성공 반환.
     * @param id  "F1" 같은 짧은 ID (null 이면 SSID 패턴으로 매칭).
     * @param timeoutMs 사용자 응답 대기 시간.
     */
    @Synchronized
    fun connect(id: String?, timeoutMs: Long): ConnectResult {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return ConnectResult(false, error = "unsupported")
        }
        // Example: " gfea-car-f1 " is trimmed and uppercased to "GFEA-CAR-F1", and the uppercased
        // prefix is removed, leaving "F1". Blank or prefix-only input becomes null, which selects
        // pattern matching.
        val cleanId = id?.trim()?.uppercase()?.removePrefix(PREFIX.uppercase())?.takeIf { it.isNotEmpty() }
        // A repeat request for the already-resolved ID reuses the live network without showing a
        // new system dialog.
        if (network != null && cleanId != null && cleanId == currentId) {
            return ConnectResult(true, id = currentId, ssid = currentSsid)
        }
        // 기존 연결 해제
        disconnectInternal(notify = false)

        val builder = WifiNetworkSpecifier.Builder()
            .setWpa2Passphrase(PASSWORD)
        if (cleanId != null) {
            builder.setSsid("${PREFIX}$cleanId")
        } else {
            // PATTERN_PREFIX accepts any SSID that starts with PREFIX, so the user picks the car
            // in the system dialog.
            builder.setSsidPattern(android.os.PatternMatcher(PREFIX, android.os.PatternMatcher.PATTERN_PREFIX))
        }
        val specifier = builder.build()

        // Dropping the INTERNET capability lets an access point with no internet uplink satisfy
        // the request.
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(specifier)
            .build()

        // Released once by onAvailable or onUnavailable; got and failure are written on the
        // callback thread and read after await returns.
        val latch = CountDownLatch(1)
        var got: Network? = null
        var failure: String? = null

        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(n: Network) {
                Log.i(TAG, "onAvailable $n")
                got = n
                network = n
                try {
                    // A failed bind is only logged, so connect can still report success.
                    cm.bindProcessToNetwork(n)
                } catch (e: Exception) {
                    Log.w(TAG, "bind failed: ${e.message}")
                }
                latch.countDown()
            }
            override fun onUnavailable() {
                Log.w(TAG, "onUnavailable (사용자 취소 또는 시간 초과)")
                failure = "denied"
                latch.countDown()
            }
            override fun onLost(n: Network) {
                Log.i(TAG, "onLost $n")
                // Ignores loss of any network other than the one currently held.
                if (network == n) {
                    network = null
                    try { cm.bindProcessToNetwork(null) } catch (_: Exception) {}
                    currentId = null
                    currentSsid = null
                    onStateChanged?.invoke(false, null)
                }
            }
        }
        callback = cb
        try {
            // When the OS timeout expires without a match, it calls onUnavailable, which sets
            // failure to denied.
            cm.requestNetwork(request, cb, timeoutMs.toInt())
        } catch (e: Exception) {
            Log.e(TAG, "requestNetwork failed: ${e.message}")
            callback = null
            return ConnectResult(false, error = "request_failed")
        }

        // 사용자 응답 대기 (OS 다이얼로그 + 실제 연결)
        val ok = latch.await(timeoutMs + 2000, TimeUnit.MILLISECONDS)
        // The local wait adds 2000 ms over the OS timeout; if it still expires with no callback,
        // the result reports timeout.
        if (!ok) failure = failure ?: "timeout"
        val n = got
        if (n == null) {
            // Unregisters the pending request so it does not stay outstanding after a failed
            // attempt.
            disconnectInternal(notify = false)
            return ConnectResult(false, error = failure ?: "timeout")
        }

        // 자동차 상태 API 에서 시리얼 조회, 실패 시 요청 ID 사용
        val resolvedId = fetchSerial(n) ?: cleanId
        currentId = resolvedId
        // Example: a serial of "f2" becomes "F2" and the SSID becomes PREFIX + "F2"; with no ID at
        // all the SSID ends in "?".
        currentSsid = resolvedId?.let { "${PREFIX}$it" } ?: cleanId?.let { "${PREFIX}$it" } ?: "${PREFIX}?"
        Log.i(TAG, "connected: ${currentSsid}")
        onStateChanged?.invoke(true, currentId)
        return ConnectResult(true, id = currentId, ssid = currentSsid)
    }

    /** GET http://192.168.4.1/api/status → 'serial' 필드를 대문자로 반환. */
    private fun fetchSerial(n: Network): String? {
        return try {
            // The host comes from the foxbit.car.address system property and defaults to CAR_IP.
            val url = URL("http://${System.getProperty("foxbit.car.address", CAR_IP)}/api/status")
            // Opening through the Network object routes this request over the car network even if
            // the process binding failed.
            val conn = (n.openConnection(url) as HttpURLConnection).apply {
                connectTimeout = 3000
                readTimeout = 3000
            }
            // disconnect runs in finally, so the connection is released even when reading fails.
            val body = try { conn.inputStream.bufferedReader().readText() } finally { conn.disconnect() }
            "\"serial\"\\s*:\\s*\"([^\"]+)\"".toRegex().find(body)?.groupValues?.get(1)?.uppercase()
        } catch (e: Exception) {
            Log.w(TAG, "status fetch failed: ${e.message}")
            null
        }
    }

    /** 연결 해제. */
    @Synchronized
    fun disconnect() { disconnectInternal(notify = true) }

    /**
     * connect calls this with notify false, so only disconnect and onLost report a drop through
     * onStateChanged.
     */
    private fun disconnectInternal(notify: Boolean) {
        callback?.let { try { cm.unregisterNetworkCallback(it) } catch (_: Exception) {} }
        callback = null
        // The process binding is cleared only when a network was actually held.
        val wasConnected = network != null
        if (wasConnected) {
            try { cm.bindProcessToNetwork(null) } catch (_: Exception) {}
        }
        network = null
        currentId = null
        currentSsid = null
        if (wasConnected && notify) onStateChanged?.invoke(false, null)
    }

    /** 상태 JSON. */
    fun statusJson(): String = if (connected) {
        """{"ok":true,"connected":true,"id":"${currentId ?: ""}","ssid":"${currentSsid ?: ""}","ip":"$CAR_IP"}"""
    } else {
        """{"ok":true,"connected":false}"""
    }

    /**
     * PREFIX is shared by SSID building, ID cleanup and pattern matching.
     */
    companion object {
        const val TAG = "CarWifiLink"
        const val PREFIX   = "GFEA-Car-"
        const val PASSWORD = "12345678"
        const val CAR_IP   = "192.168.4.1"
    }
}
