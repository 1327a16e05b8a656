/*
 * Carries the number-list reply: response string, the device's numbers and an integer credit.
 */
package com.brilelin.android.data.api.response

import com.brilelin.android.data.model.PhoneNumber

data class GetNumbersResponse(
    val response: String,
    val nums: List<PhoneNumber>,
    val credit: Int
)
