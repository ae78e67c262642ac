// Stand-in for a Fox:bit board's firmware: answers the app's command lines from its own state,
// which starts from foxbit-board.properties beside it. Lines go out through [out], set by a plug.
package org.jalsazo.foxbitpoc.host

import java.util.Properties

class FoxbitBoard(val name: String) {

    private val state = Properties().apply { FoxbitBoard::class.java.getResourceAsStream("foxbit-board.properties")!!.use { load(it) } }

    /** Where the board's lines go: the USB or BLE plug it sits on. */
    @Volatile var out: ((String) -> Unit)? = null

    @Synchronized fun receive(command: String) { reply(command)?.let { out?.invoke(it) } }

    private fun reply(command: String): String? = when {
        command == "WHO_AM_I" -> "IAM:FOXBIT:$name:${state["FW"]}:${state["BOARD"]}"
        command == "RAD:STATUS" -> "RAD:STATUS:${state["RAD"]}"
        command.startsWith("BOARD:") -> { state["BOARD"] = command.removePrefix("BOARD:").trim().uppercase(); "OK:BOARD:${state["BOARD"]}" }
        command.startsWith("SEN:REQ:") -> sensor(command.removePrefix("SEN:REQ:"))
        else -> "ERR:UNKNOWN:$command"
    }

    private fun sensor(s: String): String {
        val v = if (s == "IMU") "${state["PITCH"]}:${state["ROLL"]}:${state["YAW"]}" else state.getProperty(s) ?: return "ERR:NO_SENSOR:$s"
        if (s == "SHAKE") state["SHAKE"] = "0"   // a shake is reported once
        return "VAL:$s:$v"
    }

    /** A line from outside: `NAME=value` sets a reading or state; any other line is sent unasked, e.g. EVT:RAD:hello. */
    @Synchronized fun hand(line: String) {
        val m = Regex("^([A-Z_0-9]+)=(.*)$").find(line)
        if (m != null) state[m.groupValues[1]] = m.groupValues[2] else out?.invoke(line)
    }
}
