/*
 * Mutable record of one number, mapping the numberID and created_at JSON keys onto id and
 * createdAt.
 */
package com.brilelin.android.data.model

import com.google.gson.annotations.SerializedName

data class PhoneNumber(
    @SerializedName("numberID")
    var id: String,
    var number: String,
    var countryCode: String,
    var status: Int,
    var sms: String,
    @SerializedName("created_at")
    var createdAt: Long
)
