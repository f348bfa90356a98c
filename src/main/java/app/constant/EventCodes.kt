/*
 * String event keys for EventBus.with, and NO_ACTION, the Int payload posted with them.
 */
package app.constant

object EventCodes {

    const val NO_ACTION: Int = 0
    const val EVENT_START: String = "1"
    const val EVENT_LOGIN: String = "2"
    const val EVENT_SETTING: String = "3"
    const val EVENT_PAGE: String = "4"
    const val EVENT_PING_DONE: String = "5"
}
