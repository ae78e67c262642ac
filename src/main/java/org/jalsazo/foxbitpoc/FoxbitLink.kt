package org.jalsazo.foxbitpoc

/**
 * 공통 Fox:bit 전송 계층 추상화.
 */
interface FoxbitLink {
    val linkType: String
    val connected: Boolean
    /**
     * Label shown to the user; also passed as label through stateSink.
     */
    val deviceName: String?              // 사용자에게 보여줄 이름

    /** 명령 한 줄 전송. */
    fun sendLine(cmd: String): Boolean

    /** Fox:bit 응답 한 줄 수신 시 호출. */
    var lineSink: ((String) -> Unit)?

    /** 연결 상태 변화. */
    var stateSink: ((connected: Boolean, label: String?) -> Unit)?

    /** 세션 종료. */
    fun disconnect()
}
