/*
 * Sends a number claim to the API on the IO dispatcher and reports the result as a one-shot
 * purchaseData event. progressData marks the request as in flight.
 */
package com.brilelin.android.ui.purchase

import androidx.lifecycle.viewModelScope

import com.hadilq.liveevent.LiveEvent
import com.brilelin.android.domain.util.isSuccessful
import com.brilelin.android.ui.common.base.BaseViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PurchaseViewModel : BaseViewModel() {

    val purchaseData = LiveEvent<Boolean>()

    fun purchaseNumber(deviceId: String, countryCode: String, token: String) {
        // postValue is used throughout because the work runs off the main thread. progressData is
        // cleared in finally, so it resets on success, server error and exception alike; an
        // exception posts no purchaseData value.
        progressData.postValue(true)
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val response = apiService.purchaseNumber(deviceId, countryCode, token)
                if (response.response.isSuccessful()) {
                    purchaseData.postValue(true)
                } else {
                    purchaseData.postValue(false)
                    handleResponseError(response.response)
                }

            } catch (ex: Exception) {
                handleExceptionError(ex)
            } finally {
                progressData.postValue(false)
            }
        }
    }
}
