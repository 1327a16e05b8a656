/*
 * Fetches the country list on the IO dispatcher and publishes it as a one-shot LiveEvent, so an
 * observer gets each result once. It relies on progressData, apiService and handleExceptionError
 * from BaseViewModel.
 */
package com.brilelin.android.ui.countries

import androidx.lifecycle.viewModelScope

import com.hadilq.liveevent.LiveEvent
import com.brilelin.android.data.model.Country
import com.brilelin.android.ui.common.base.BaseViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CountriesViewModel : BaseViewModel() {

    val countriesData = LiveEvent<List<Country>>()

    fun getCountries() {
        progressData.postValue(true)

        // Progress is turned on before launching, and the finally block always turns it off,
        // whether the call succeeds or throws.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val countries = apiService.getCountries()
                countriesData.postValue(countries)
            } catch (e: Exception) {
                handleExceptionError(e)
            } finally {
                progressData.postValue(false)
            }
        }
    }
}
