// Stand-in for the car's Wi-Fi access point and the phone's side of joining it: the car's status
// API on 127.0.0.1 at a free port (the app is pointed at it by the foxbit.car.address property),
// the OS approval of the app's network request (CarWifiApproval, a ConnectivityManager shadow),
// and a Network shadow that lets Network.openConnection reach loopback (CarNetwork).
package org.jalsazo.foxbitpoc.host

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetwork

object CarAccessPoint {
    private var server: HttpServer? = null

    /** The user's answer to the app's request to join the car's network; null leaves it unanswered. */
    @Volatile var approve: Boolean? = true

    /** Starts (or restarts) the car whose status API reports [serial]. */
    fun start(serial: String) {
        approve = true
        server?.stop(0)
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/api/status") { ex ->
                val body = """{"serial":"$serial"}""".toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
            System.setProperty("foxbit.car.address", "127.0.0.1:${address.port}")
        }
    }
}

@Implements(ConnectivityManager::class)
class CarWifiApproval : ShadowConnectivityManager() {
    private var netId = 100

    @Implementation
    override fun requestNetwork(request: NetworkRequest, cb: ConnectivityManager.NetworkCallback, timeoutMs: Int) {
        super.requestNetwork(request, cb, timeoutMs)
        when (CarAccessPoint.approve) {
            true -> cb.onAvailable(ShadowNetwork.newInstance(++netId))
            false -> cb.onUnavailable()
            null -> {}
        }
    }
}

@Implements(Network::class)
class CarNetwork : ShadowNetwork() {
    @Implementation
    protected fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)
}
