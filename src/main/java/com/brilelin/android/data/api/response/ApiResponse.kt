/*
 * Wraps the single response string returned by the purchase and delete endpoints.
 */
package com.brilelin.android.data.api.response

data class ApiResponse(
    val response: String
)
