/*
 * Checks which message resource BaseViewModel gives for each service response code, and that an
 * exception with no message reaches an activity's error dialog under its class name.
 */
package com.brilelin.android.ui.common.base

import com.brilelin.android.AppTest
import com.brilelin.android.R
import com.brilelin.android.domain.util.bindDefaultErrorObservers
import com.brilelin.android.ui.settings.SettingsActivity
import java.io.EOFException
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BaseViewModelTest : AppTest() {

    @Test
    fun mapsEachServiceErrorCodeAndExceptionToItsMessage() {
        // An anonymous subclass, so the test can reach the two protected error handlers.
        val viewModel = object : BaseViewModel() {
            fun fail(code: String) = handleResponseError(code)
            fun fail(error: Throwable) = handleExceptionError(error)
        }
        var shown: Int? = null
        viewModel.errorDataResource.observeForever { shown = it }
        val messages = listOf("0", "1", "2", "3", "4", "9").map {
            // Cleared before each code, so a code that posts nothing reads as null and not as the
            // message left by the code before it.
            shown = null
            viewModel.fail(it)
            // Runs whatever the handler queued on the main looper before shown is read.
            idleFor(0)
            shown
        }
        assertEquals(
            listOf(R.string.error_api_unexpected, null, R.string.error_api_request, R.string.error_api_try_again,
                R.string.error_api_wait, null),
            messages)

        // An exception with no message is shown by its name.
        val screen = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // SettingsActivity is used only as a host activity for the dialog.
        screen.bindDefaultErrorObservers(screen, viewModel)
        viewModel.fail(EOFException())
        idleFor(0)
        assertEquals("Error\njava.io.EOFException\nOK", dialogText())
    }
}
