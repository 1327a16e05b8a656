/*
 * Declares Retrofit suspend GET endpoints that load countries, list a device's numbers with
 * credit, and buy or delete a number; every call except the country list sends the device ID as a
 * query parameter.
 */
package com.brilelin.android.data.api

import com.brilelin.android.data.api.response.ApiResponse
import com.brilelin.android.data.api.response.GetNumbersResponse
import com.brilelin.android.data.model.Country
import retrofit2.http.GET
import retrofit2.http.Query

interface ApiService {

    @GET("/vsim/url/t6310.php ")
    suspend fun getCountries(): List<Country>

    /**
     * Callers may omit os, which then defaults to "and".
     */
    @GET("/vsim/url/t2466.php")
    suspend fun getNumbers(
        @Query("deviceID") deviceID: String,
        @Query("os") os: String = "and"
    ): GetNumbersResponse

    @GET("/vsim/url/t3282.php")
    suspend fun purchaseNumber(
        @Query("deviceID") deviceID: String,
        @Query("countryCode") countryCode: String,
        @Query("token") token: String
    ): ApiResponse

    @GET("/vsim/url/t3131.php")
    suspend fun deleteNumber(
        @Query("deviceID") deviceID: String,
        @Query("numberID") numberID: String
    ): ApiResponse
}
