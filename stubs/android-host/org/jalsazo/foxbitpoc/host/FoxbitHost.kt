// Stand-in for a phone running the app: starts the car, plugs one board into USB and makes another
// discoverable over BLE, launches MainActivity in Robolectric with the app's own resources, and
// relays typed lines until end of input: a button's text taps it, `<field hint>=<text>` types into
// that field, `board <line>` hands the line to the boards. It prints the app's log and what changed
// on screen. Started by `main` (the README's start command); the tests drive the app through it too.
package org.jalsazo.foxbitpoc.host

import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.jalsazo.foxbitpoc.MainActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class FoxbitHost {
    val usbBoard = FoxbitBoard("USB_1")
    val bleBoard = FoxbitBoard("BLE_1")
    lateinit var activity: MainActivity

    /** Brings up the car, the boards and the app; [usbGranted] says whether USB permission was given before. */
    fun start(usbGranted: Boolean = false, carSerial: String = "F1"): FoxbitHost {
        CarAccessPoint.start(carSerial)
        UsbBoardPlug.plug(usbBoard, usbGranted)
        BleBoardPlug.plug(bleBoard, BLE_MAC, 1)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return this
    }

    private fun views(v: View = activity.window.decorView): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /** The text view where the app shows results and states. */
    fun screen(): String = views().first { it is TextView && it !is Button && it !is EditText }.let { (it as TextView).text.toString() }

    fun buttons(): List<String> = views().filterIsInstance<Button>().map { it.text.toString() }

    fun tap(label: String) = views().filterIsInstance<Button>().first { it.text.toString() == label }.performClick()

    fun type(hint: String, text: String) = views().filterIsInstance<EditText>().first { it.hint.toString() == hint }.setText(text)

    /** Lets the main looper and the app's threads run for [ms]. */
    fun idle(ms: Long = 50) {
        Thread.sleep(ms)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    /** Idles until the screen shows [text] [times] times; false after [timeoutMs]. */
    fun await(text: String, times: Int = 1, timeoutMs: Long = 10_000): Boolean {
        val end = System.nanoTime() + timeoutMs * 1_000_000
        while (screen().split(text).size <= times) { if (System.nanoTime() > end) return false; idle() }
        return true
    }

    /** One typed line; false when it matched nothing. */
    fun handle(line: String): Boolean {
        val field = line.substringBefore('=')
        when {
            line.startsWith("board ") -> line.removePrefix("board ").let { usbBoard.hand(it); bleBoard.hand(it) }
            line in buttons() -> tap(line)
            '=' in line && views().any { it is EditText && it.hint.toString() == field } -> type(field, line.substringAfter('='))
            else -> return false
        }
        return true
    }

    @Test
    fun session() {
        ShadowLog.stream = System.out
        start()
        val typed = LinkedBlockingQueue<String>()
        thread(isDaemon = true) { System.`in`.bufferedReader().forEachLine { typed.put(it) }; typed.put(EOF) }
        var shown = ""
        var labels = emptyList<String>()
        println("Fox:bit PoC — buttons: ${buttons()}")
        while (true) {
            val line = typed.poll(50, TimeUnit.MILLISECONDS)
            if (line == EOF) break
            if (line != null && line.isNotBlank() && !handle(line.trim())) println("? $line")
            idle()
            val now = screen()
            if (now != shown) { print(now.removePrefix(shown)); shown = now }
            val added = buttons() - labels.toSet()
            if (labels.isNotEmpty() && added.isNotEmpty()) println("[새 버튼] $added")
            labels = buttons()
        }
        Log.i("FoxbitHost", "입력 끝")
    }

    companion object {
        const val BLE_MAC = "F0:0B:17:00:00:01"
        private const val EOF = "\u0000EOF"

        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(FoxbitHost::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
