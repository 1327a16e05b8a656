/*
 * Drives PurchaseActivity against the test server. It covers a free number taken in place of a
 * timed-out one, the service's refusals shown in dialogs, a Play Billing purchase fed in through
 * the billing callbacks, and the dialog text for each billing error code.
 */
package com.brilelin.android.ui.purchase

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import com.anjlab.android.iab.v3.PurchaseInfo
import com.anjlab.android.iab.v3.TransactionDetails
import com.brilelin.android.AppTest
import com.brilelin.android.R
import com.brilelin.android.data.model.Country
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PurchaseActivityTest : AppTest() {

    private fun open(countryCode: String, token: String): PurchaseActivity {
        val country = Country("Somewhere", countryCode, "+1", 1)
        val intent = Intent(app, PurchaseActivity::class.java)
            .putExtra("extra_country", country)
            .putExtra("extra_token", token)
        return Robolectric.buildActivity(PurchaseActivity::class.java, intent).setup().get()
    }

    private fun PurchaseActivity.buy() = findViewById<View>(R.id.purchaseBtn).performClick()

    /**
     * The device's numbers as the server lists them, read fresh on each call.
     */
    private fun numbers() = call("t2466.php?deviceID=$DEVICE_ID")

    @Test
    fun takesAFreeNumberForATimedOutOne() {
        rent("US", timedOut = true)
        val purchase = open("US", "free")
        assertEquals(R.drawable.flag_us, shadowOf(purchase.findViewById<ImageView>(R.id.flagView).drawable).createdFromResId)
        val window = purchase.window.decorView
        assertTrue(shownText(window), shownText(window).contains("+1-xxxxx-xxxx\nReceives SMS codes for WhatsApp"))
        // A "free" token labels the button "Take free"; an empty token labels it "Purchase", as
        // paysThroughPlayBilling checks.
        assertEquals("Take free", purchase.findViewById<Button>(R.id.purchaseBtn).text.toString())

        purchase.buy()
        waitFor { purchase.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(purchase).resultCode)
        // A free purchase on the server removes the timed-out number it replaces and adds a
        // waiting one, so status 0 is present and -1 is gone.
        assertTrue(numbers().contains("\"status\":0"))
        assertFalse(numbers().contains("\"status\":-1"))
    }

    @Test
    fun refusesWhatTheServiceRefuses() {
        // With no timed-out number, the server refuses a free purchase with its request error.
        open("US", "free").buy()
        waitFor { dialogText().isNotEmpty() }
        assertEquals("Error\nThe request was not accepted.\nOK", dialogText())

        rent("US", timedOut = true)
        // The server checks stock before the token, so DE, which has none left, gets the try-again
        // response even with a valid free credit.
        open("DE", "free").buy()
        waitFor { dialogText().contains("No numbers are available right now.") }
    }

    @Test
    fun paysThroughPlayBilling() {
        val purchase = open("US", "")
        assertEquals("Purchase", purchase.findViewById<Button>(R.id.purchaseBtn).text.toString())
        purchase.buy()
        // Billing is not available under Robolectric, so the tap ends in this dialog.
        assertEquals("Error\nBilling is not available on this device.\nOK", dialogText())

        // The transaction comes from JSON holding the purchase token play-1, and
        // onProductPurchased is called directly, as the billing library would after a purchase.
        val details = TransactionDetails(PurchaseInfo("""{"purchaseToken":"play-1","purchaseTime":1}""", ""))
        purchase.onProductPurchased("product", details)
        // Lets work that the screen may have delayed run before the test polls for the outcome.
        idleFor(3_000)
        waitFor { dialogText() == "Error\nThe request was not accepted.\nOK" }
        // The server refused the unmarked token, so the screen stays open.
        assertFalse(purchase.isFinishing)

        // Once marked, the same token is accepted, and the server uses it up.
        server.markPaid("play-1")
        purchase.onProductPurchased("product", details)
        idleFor(3_000)
        waitFor { purchase.isFinishing }
        assertTrue(numbers().contains("\"status\":0"))
    }

    @Test
    fun showsEachBillingError() {
        val purchase = open("US", "")
        val messages = mapOf(
            1 to "The purchase was cancelled.",
            2 to "The billing service is unavailable.",
            3 to "Billing is not available on this device.",
            4 to "This number is not available for purchase.",
            5 to "The purchase was set up wrongly.",
            6 to "The purchase failed.",
            8 to "This purchase is not owned.",
            101 to "The purchase could not be started.",
            99 to "Error code: 99")
        // Each dialog is dismissed so that the next code's dialog is the one read. Code 99 has no
        // message of its own and shows the generic text.
        messages.forEach { (code, message) ->
            purchase.onBillingError(code, null)
            assertEquals("Error\n$message\nOK", dialogText())
            ShadowDialog.getLatestDialog().dismiss()
        }
        // Code 7 is the one code expected to show no dialog, even after a second.
        purchase.onBillingError(7, null)
        idleFor(1_000)
        assertEquals("", dialogText())
    }
}
