/*
 * Shows a country's phone number offer and lets the user claim it, either directly with a "free"
 * token or after an in-app purchase through BillingProcessor. onCreate starts billing, reads the
 * country and token extras, wires the views, observes the view model and fills in the views. That
 * order matters because the click handlers and updateViews read the extras. A confirmed purchase
 * swaps in the store's purchase token and, after a delay, sends device id, country code and token
 * to PurchaseViewModel; when it reports success the activity returns RESULT_OK and closes. Billing
 * errors become error dialogs, except already-owned, which consumes the item and retries.
 */
package com.brilelin.android.ui.purchase

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import androidx.lifecycle.Observer

import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.Constants
import com.anjlab.android.iab.v3.TransactionDetails
import com.brilelin.android.R
import com.brilelin.android.data.model.Country
import com.brilelin.android.domain.util.bindDefaultErrorObservers
import com.brilelin.android.domain.util.errorDialog
import com.brilelin.android.domain.util.getAndroidId
import com.brilelin.android.domain.util.requestWithNetwork
import com.brilelin.android.domain.util.setFlagForCountryCode

class PurchaseActivity : AppCompatActivity(), BillingProcessor.IBillingHandler {

    private val mPurchaseViewModel: PurchaseViewModel by viewModels()

    private lateinit var mBilling: BillingProcessor
    private lateinit var mExtraCountry: Country
    private lateinit var mExtraToken: String
    private lateinit var mProgressDialog: ProgressDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_purchase)
        // Billing is created first so mBilling is set before onActivityResult or onDestroy can
        // touch it.
        initBilling()
        getIntentData()
        initViews()
        bindViewModelObservers()
        updateViews()
    }

    private fun initBilling() {
        mBilling = BillingProcessor(this, null, this)
        mBilling.initialize()
    }

    /**
     * Both extras are required. Without an extras bundle the block is skipped and the lateinit
     * fields stay unset, so updateViews would throw. A missing extra_token becomes the string
     * "null" through the template, not a null reference.
     */
    private fun getIntentData() {
        intent.extras?.apply {
            mExtraCountry = getParcelable("extra_country")!!
            mExtraToken = "${getString("extra_token")}"
        }
    }

    private fun initViews() {
        // Non-cancelable, so the user cannot dismiss it while the delayed server claim after a
        // purchase is pending.
        mProgressDialog = ProgressDialog(this).apply {
            setMessage("Processing please wait....")
            isIndeterminate = true
            setCancelable(false)
        }
        findViewById<ImageView>(R.id.closeBtn).setOnClickListener {
            onBackPressed()
        }
        // The literal token "free" claims the number from the server with no billing; any other
        // token goes through the store purchase first.
        findViewById<Button>(R.id.purchaseBtn).setOnClickListener {
            if (mExtraToken == "free") purchaseNumber()
            else purchaseInAppProduct()
        }
        findViewById<TextView>(R.id.whatsappView).text = HtmlCompat.fromHtml(
            "<font color=\"#6e6e6f\">${getString(R.string.purchase_description_common)} </font>"
                    + "<font color=\"#0088CC\">${getString(R.string.purchase_description_1)}</font>",
            HtmlCompat.FROM_HTML_MODE_LEGACY
        )
        findViewById<TextView>(R.id.whatsappBusinessView).text = HtmlCompat.fromHtml(
            "<font color=\"#6e6e6f\">${getString(R.string.purchase_description_common)} </font>"
                    + "<font color=\"#0088CC\">${getString(R.string.purchase_description_2)}</font>",
            HtmlCompat.FROM_HTML_MODE_LEGACY
        )
    }

    private fun bindViewModelObservers() {
        bindDefaultErrorObservers(this, mPurchaseViewModel)
        // purchaseData is a LiveEvent, so each value is delivered once. On true, after 1 s, the
        // activity sets RESULT_OK, hides the dialog opened in onProductPurchased and closes; false
        // is ignored here.
        mPurchaseViewModel.purchaseData
            .observe(this, Observer {
                if (it) {
                    Handler(mainLooper).postDelayed({
                        setResult(RESULT_OK)
                        showProgressDialog(false)
                        onBackPressed()
                    }, 1000)
                }
            })
    }

    /**
     * Service availability is checked before initialization so each failure gets its own message.
     * The outcome arrives later through onProductPurchased or onBillingError.
     */
    private fun purchaseInAppProduct() {
        if (BillingProcessor.isIabServiceAvailable(this)) {
            if (mBilling.isInitialized) {
                mBilling.purchase(this, "vsim.telegramphonenumber.purchased")
            } else errorDialog(R.string.error_billing_not_initialized)
        } else errorDialog(R.string.error_billing_unavailable)
    }

    private fun purchaseNumber() {
        requestWithNetwork {
            mPurchaseViewModel.purchaseNumber(getAndroidId(), mExtraCountry.countryCode, mExtraToken)
        }
    }

    private fun updateViews() {
        findViewById<ImageView>(R.id.flagView).setFlagForCountryCode(mExtraCountry.countryCode)
        // Only the dialling code is shown and the rest is masked; a phone code of 44 displays
        // "44-xxxxx-xxxx".
        findViewById<TextView>(R.id.countryCodeView).text = "${mExtraCountry.countryPhoneCode}-xxxxx-xxxx"
        // Any token other than "free" labels the button as a paid purchase.
        findViewById<Button>(R.id.purchaseBtn).text = getString(if (mExtraToken != "free") R.string.purchase else R.string.take_free)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The billing library handles results of its own purchase flow; anything it does not claim
        // goes to the default handling.
        if (!mBilling.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data)
    }

    // IBillingHandler implementation
    override fun onBillingInitialized() {
        // not used
    }

    /**
     * A null details object is ignored. Otherwise the dialog is shown and mExtraToken is replaced
     * at once by the purchase token. The server request follows 3 s later and carries that token.
     */
    override fun onProductPurchased(productId: String, details: TransactionDetails?) {
        if (details != null) {
            showProgressDialog(true)
            mExtraToken = details.purchaseToken
            Handler().postDelayed({
                purchaseNumber()
            }, 3000)

        }
    }

    override fun onPurchaseHistoryRestored() {
        // not used
    }

    override fun onBillingError(errorCode: Int, error: Throwable?) {
        when (errorCode) {
            Constants.BILLING_RESPONSE_RESULT_USER_CANCELED -> errorDialog(R.string.error_billing_user_cancelled)
            Constants.BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE -> errorDialog(R.string.error_billing_service_unavailable)
            Constants.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE -> errorDialog(R.string.error_billing_unavailable)
            Constants.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE -> errorDialog(R.string.error_billing_item_unavailable)
            Constants.BILLING_RESPONSE_RESULT_DEVELOPER_ERROR -> errorDialog(R.string.error_billing_developer)
            Constants.BILLING_RESPONSE_RESULT_ERROR -> errorDialog(R.string.error_billing_error)
            // item already owned: consume it and retry the purchase
            Constants.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED -> {
                // The product is consumed first, and the purchase flow restarts 1 s later so the
                // same item can be bought again.
                mBilling.consumePurchase("vsim.telegramphonenumber.purchased")
                Handler(mainLooper).postDelayed({
                    mBilling.purchase(this, "vsim.telegramphonenumber.purchased")
                }, 1000)
            }
            Constants.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED -> errorDialog(R.string.error_billing_item_not_owned)
            Constants.BILLING_ERROR_FAILED_TO_INITIALIZE_PURCHASE -> errorDialog(R.string.error_billing_purchase_not_initialized)
            else -> errorDialog("Error code: $errorCode")
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.nothing, R.anim.bottom_exit)
    }

    override fun onDestroy() {
        // The billing connection is released before the activity itself is torn down.
        mBilling.release()
        super.onDestroy()
    }

    /**
     * Called with true when a purchase is confirmed and with false once the server reports
     * success.
     */
    fun showProgressDialog(show: Boolean) {
        if (show) {
            mProgressDialog.show()
        } else {
            mProgressDialog.dismiss()
        }
    }
}
