package app.net

/**
 * A reply with a non-success [code]; [detail] is the server's message.
 */
class ApiException(val code: Int, val detail: String) : RuntimeException(detail)
