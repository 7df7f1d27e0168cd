/*
 * Result of a balance fetch: a parsed body, an HTTP status with detail, or a network failure.
 */
package com.dorneto.data

sealed class ApiResult {
    data class Ok(val body: BalanceResponse) : ApiResult()
    data class HttpError(val code: Int, val detail: String) : ApiResult()
    data class NetworkError(val detail: String) : ApiResult()
}
