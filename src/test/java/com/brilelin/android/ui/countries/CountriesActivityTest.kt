/*
 * Drives CountriesActivity against the test server. It checks the country rows with their stock,
 * hands the chosen country and token to PurchaseActivity, and passes a successful purchase back as
 * its own result. It also checks the screen's answer to an unreachable server and to no network.
 */
package com.brilelin.android.ui.countries

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.widget.ImageView
import com.brilelin.android.AppTest
import com.brilelin.android.R
import com.brilelin.android.data.model.Country
import com.brilelin.android.ui.purchase.PurchaseActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CountriesActivityTest : AppTest() {

    /**
     * The "free" token passes through to the purchase screen unchanged, as
     * listsCountriesAndBuysFromOne checks.
     */
    private fun open(): Activity = Robolectric.buildActivity(
        CountriesActivity::class.java,
        Intent(app, CountriesActivity::class.java).putExtra("extra_token", "free")).setup().get()

    @Test
    fun listsCountriesAndBuysFromOne() {
        val countries = open()
        // The list loads from the server off the main thread, so the test polls until all three
        // countries have rows.
        waitFor { countries.rows().size == 3 }
        val rows = countries.rows()
        assertEquals(
            listOf("United States   +1", "United Kingdom   +44", "Germany   +49"),
            rows.map { it.text(R.id.nameView) })
        assertEquals(
            listOf("5 numbers left", "1 number left", "0 numbers left"),
            rows.map { it.text(R.id.descriptionView) })
        assertEquals(R.drawable.flag_gb, shadowOf(rows[1].findViewById<ImageView>(R.id.flagView).drawable).createdFromResId)

        // Tapping the second row, United Kingdom, should send the GB country to PurchaseActivity.
        rows[1].performClick()
        val purchase = shadowOf(countries).nextStartedActivityForResult
        assertEquals(PurchaseActivity::class.java.name, purchase.intent.component!!.className)
        assertEquals("GB", purchase.intent.getParcelableExtra<Country>("extra_country")!!.countryCode)
        assertEquals("free", purchase.intent.getStringExtra("extra_token"))

        // An OK result from the purchase screen makes this screen finish with OK as well.
        shadowOf(countries).receiveResult(purchase.intent, Activity.RESULT_OK, Intent())
        assertTrue(countries.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(countries).resultCode)
    }

    @Test
    fun showsAFailedCallOrNoNetwork() {
        // With the server stopped, the connection to its loopback port is refused, and that
        // failure text appears in the error dialog.
        server.stop()
        open()
        waitFor { dialogText().isNotEmpty() }
        assertTrue(dialogText(), dialogText().startsWith("Error\nFailed to connect to /127.0.0.1"))
        // Dismissed so that the later check for "" sees only a dialog opened by the second screen.
        ShadowDialog.getLatestDialog().dismiss()

        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network makes the screen show a toast instead of calling the server.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        open()
        assertEquals("No network connection.", ShadowToast.getTextOfLatestToast())
        // Waits 200 ms of both real and looper time, so any late call failure would have its
        // dialog showing.
        Thread.sleep(200)
        idleFor(200)
        assertEquals("", dialogText())
    }
}
