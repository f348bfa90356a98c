package app.core.model

/**
 * Every API reply: [code] 0 means success; [data] is null for replies without data.
 */
class ApiResult<T>(val code: Int, val message: String?, val data: T?)
