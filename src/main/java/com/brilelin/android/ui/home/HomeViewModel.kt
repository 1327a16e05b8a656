/*
 * Fetches the device's phone numbers and deletes single numbers through the API on the IO
 * dispatcher. Results are reported through LiveEvent fields the screen observes. Values are posted
 * with postValue because they come from a background thread. Failures go to the error handlers
 * inherited from BaseViewModel.
 */
package com.brilelin.android.ui.home

import androidx.lifecycle.viewModelScope
import com.hadilq.liveevent.LiveEvent
import com.brilelin.android.data.model.PhoneNumber
import com.brilelin.android.domain.util.RESPONSE_ERROR_REQUEST
import com.brilelin.android.domain.util.RESPONSE_SUCCESS
import com.brilelin.android.domain.util.isSuccessful
import com.brilelin.android.ui.common.base.BaseViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class HomeViewModel : BaseViewModel() {

    val numbersData: LiveEvent<List<PhoneNumber>> = LiveEvent()
    val deleteNumberData: LiveEvent<Pair<String, Boolean>> = LiveEvent()

    fun getNumbers(deviceId: String, showProgress: Boolean) {
        // The progress flag is raised before the coroutine starts. The finally block lowers it
        // after a success, an error response or an exception alike.
        if (showProgress) progressData.postValue(true)
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val result = apiService.getNumbers(deviceId)
                if (result.response.isSuccessful()) {
                    numbersData.postValue(result.nums)
                } else {
                    handleResponseError(result.response)
                }
            } catch (e: Exception) {
                handleExceptionError(e)
            } finally {
                if (showProgress) progressData.postValue(false)
            }
        }
    }

    /**
     * With notify false the delete runs silently: no success event and no error handling, only the
     * request itself.
     */
    fun deleteNumber(deviceId: String, numberId: String, notify: Boolean = true) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val result = apiService.deleteNumber(deviceId, numberId)
                // A request error ("2") counts as a successful delete too.
                if (result.response == RESPONSE_SUCCESS || result.response == RESPONSE_ERROR_REQUEST) {
                    // The pair carries the deleted id so the screen knows which number went; the
                    // flag is always true here.
                    if (notify) deleteNumberData.postValue(Pair(numberId, true))
                } else {
                    if (notify) handleResponseError(result.response)
                }
            } catch (e: Exception) {
                if (notify) handleExceptionError(e)
            }
        }
    }
}
