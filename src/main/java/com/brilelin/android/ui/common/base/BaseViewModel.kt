/*
 * Gives each screen's view model its own Retrofit ApiService and three one-shot LiveEvent channels
 * for progress and errors. Subclasses report failures in two ways. An error code string goes to
 * handleResponseError, which maps it to a string resource on errorDataResource. A Throwable goes
 * to handleExceptionError, whose text is posted on errorDataText.
 */
package com.brilelin.android.ui.common.base

import androidx.lifecycle.ViewModel
import com.hadilq.liveevent.LiveEvent
import com.brilelin.android.R
import com.brilelin.android.data.api.ApiService
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

abstract class BaseViewModel : ViewModel() {

    /**
     * LiveEvent hands each posted value to observers once, so an observer that subscribes again
     * does not get an old value a second time.
     */
    val progressData = LiveEvent<Boolean>()
    val errorDataText = LiveEvent<String>()
    val errorDataResource = LiveEvent<Int>()

    /**
     * Built in init for each subclass instance and not shared between view models.
     */
    val apiService: ApiService

    init {
        // Every timeout is 300 seconds. callTimeout bounds the whole call, and the other three
        // bound the connect, read and write steps. BASIC logging writes only the request and
        // response lines.
        val okHttpClient = OkHttpClient.Builder()
                .callTimeout(300, TimeUnit.SECONDS)
                .connectTimeout(300, TimeUnit.SECONDS)
                .readTimeout(300, TimeUnit.SECONDS)
                .writeTimeout(300, TimeUnit.SECONDS)
                .addInterceptor(
                        HttpLoggingInterceptor()
                                .setLevel(HttpLoggingInterceptor.Level.BASIC))
                .build()
        val retrofit = Retrofit.Builder()
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(System.getProperty("api.base.url", "https://server.example/"))
                .build()
        apiService = retrofit.create(ApiService::class.java)
    }

    protected fun handleResponseError(error: String) {
        // A code not listed in the companion constants matches no branch, so nothing is posted for
        // it.
        when (error) {
            ERROR_CODE_UNEXPECTED -> errorDataResource.postValue(R.string.error_api_unexpected)
            ERROR_CODE_REQUEST -> errorDataResource.postValue(R.string.error_api_request)
            ERROR_CODE_TRY_AGAIN -> errorDataResource.postValue(R.string.error_api_try_again)
            ERROR_CODE_WAIT -> errorDataResource.postValue(R.string.error_api_wait)
        }
    }

    /**
     * An exception with no message is shown by its name. postValue lets this be called from a
     * background thread.
     */
    protected fun handleExceptionError(error: Throwable) {
        error.printStackTrace()
        errorDataText.postValue(error.message ?: error.toString())
    }

    companion object {
        const val ERROR_CODE_UNEXPECTED = "0"
        const val ERROR_CODE_REQUEST = "2"
        const val ERROR_CODE_TRY_AGAIN = "3"
        const val ERROR_CODE_WAIT = "4"
    }
}
