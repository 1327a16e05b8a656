/*
 * Shows the device's phone numbers and keeps them current by polling on the main-thread Handler,
 * rescheduling mUpdateRunnable after each load. Data comes back through HomeViewModel LiveData:
 * each numbersData update first runs handleStatus, which sets the free token and tracks a pending
 * deletion, then refreshes the list views. The id of a deleted number is kept in Settings while it
 * stays in STATUS_WAITING, so a blocking progress dialog stays up until a later poll shows another
 * status. A successful purchase from CountriesActivity consumes the billing purchase and reloads
 * twice, the second time after RELOAD_PURCHASE_INTERVAL.
 */
package com.brilelin.android.ui.home

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.TransactionDetails
import com.brilelin.android.R
import com.brilelin.android.data.model.PhoneNumber
import com.brilelin.android.data.storage.Settings
import com.brilelin.android.domain.util.RELOAD_DELETE_INTERVAL
import com.brilelin.android.domain.util.RELOAD_PURCHASE_INTERVAL
import com.brilelin.android.domain.util.REQUEST_CODE_PURCHASE_NUMBER
import com.brilelin.android.domain.util.STATUS_TIMEOUT
import com.brilelin.android.domain.util.STATUS_WAITING
import com.brilelin.android.domain.util.UPDATE_INTERVAL
import com.brilelin.android.domain.util.bindDefaultErrorObservers
import com.brilelin.android.domain.util.getAndroidId
import com.brilelin.android.domain.util.requestWithNetwork
import com.brilelin.android.ui.countries.CountriesActivity
import com.brilelin.android.ui.settings.SettingsActivity
import com.brilelin.android.utilities.Prefs

class HomeActivity : AppCompatActivity(), BillingProcessor.IBillingHandler {

    private val mHomeViewModel by viewModels<HomeViewModel>()
    private val mAdapter = HomeAdapter(listOf())
    /**
     * Either "free", when any loaded number has STATUS_TIMEOUT, or empty; it is sent to
     * CountriesActivity as "extra_token" and controls takeFreeView.
     */
    private var mToken = ""

    private val mSettings = Settings()
    private val mHandler = Handler(Looper.getMainLooper())
    private lateinit var mBilling: BillingProcessor
    private lateinit var mProgressDialog: ProgressDialog

    /**
     * Polls without the swipe spinner; loadNumbers and handleStatus post it again, so it repeats
     * until onDestroy clears the Handler.
     */
    private val mUpdateRunnable = Runnable {
        loadNumbers(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        if (!Prefs.getBoolean(getString(R.string.free_number_dialog_displayed), false)) {
            displayFreeNumberAlert()
        }

        initBilling()
        initViews()
        bindViewModelObservers()
        // Callbacks are cleared before each manual reload because loadNumbers posts another
        // delayed poll, which would otherwise sit next to an older pending one.
        mHandler.removeCallbacks(mUpdateRunnable)
        loadNumbers(true)
    }

    private fun initBilling() {
        mBilling = BillingProcessor(this, null, this@HomeActivity)
        mBilling.initialize()
    }

    private fun initViews() {
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            mHandler.removeCallbacks(mUpdateRunnable)
            loadNumbers(true)
        }

        findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        mAdapter.onItemClickListener = object : HomeAdapter.OnItemClickListener {
            override fun onDeleteClick(item: PhoneNumber) {
                deleteNumber(item.id)
            }
        }

        findViewById<ImageView>(R.id.addNumberBtn).setOnClickListener {
            val intent = Intent(this, CountriesActivity::class.java)
            intent.putExtra("extra_token", mToken)
            startActivityForResult(intent, REQUEST_CODE_PURCHASE_NUMBER)

            overridePendingTransition(R.anim.bottom_enter, R.anim.nothing)
        }

        findViewById<ImageView>(R.id.addNumberBtn).startAnimation(AnimationUtils.loadAnimation(this, R.anim.pulse))

        findViewById<ImageView>(R.id.settingsBtn).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))

            overridePendingTransition(R.anim.bottom_enter, R.anim.nothing)
        }
    }

    private fun bindViewModelObservers() {
        bindDefaultErrorObservers(this, mHomeViewModel)
        mHomeViewModel.progressData.observe(this, Observer {
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = it
        })
        mHomeViewModel.numbersData.observe(this, Observer {
            handleStatus(it)
            updateViews(it)
        })
        // The pair holds the number id first and a success flag second; the id goes to Settings so
        // handleStatus can follow the deletion across later polls.
        mHomeViewModel.deleteNumberData.observe(this, Observer {
            if (it.second) {
                mSettings.setString("key_deleted_number_id", it.first)
                showDeleteProgressDialog(true)
                mHandler.removeCallbacks(mUpdateRunnable)
                loadNumbers(false)
            }
        })
    }

    /**
     * Example: if "key_deleted_number_id" is "42" and number 42 is STATUS_WAITING, it repolls
     * after RELOAD_DELETE_INTERVAL and returns with the dialog still shown. If 42 has any other
     * status, the dialog closes and the id is cleared. If 42 is missing, the deletion is left
     * alone and only the regular poll is rescheduled.
     */
    private fun handleStatus(numbers: List<PhoneNumber>?) {
        // The !! throws if the observer delivers null.
        mToken = if (numbers!!.any { it.status == STATUS_TIMEOUT }) "free"
        else ""

        val deletedNumberId = mSettings.getString("key_deleted_number_id", "")
        // The lookup uses numbersData.value, which is the list that triggered this observer.
        val number = mHomeViewModel.numbersData.value?.find { it.id == deletedNumberId }
        when {
            number != null && number.status == STATUS_WAITING -> {
                mHandler.postDelayed(mUpdateRunnable, RELOAD_DELETE_INTERVAL)
                return
            }
            number != null -> {
                mHandler.removeCallbacks(mUpdateRunnable)
                showDeleteProgressDialog(false)
                mSettings.remove("key_deleted_number_id")
            }
        }

        // Removing first leaves exactly one pending poll after UPDATE_INTERVAL.
        mHandler.removeCallbacks(mUpdateRunnable)
        mHandler.postDelayed(mUpdateRunnable, UPDATE_INTERVAL)
    }

    private fun showDeleteProgressDialog(show: Boolean) {
        if (show) {
            mProgressDialog = ProgressDialog(this)
            mProgressDialog.setMessage("Processing, please wait")
            mProgressDialog.isIndeterminate = true
            mProgressDialog.setCancelable(false)
            mProgressDialog.show()
        } else if (::mProgressDialog.isInitialized) {
            mProgressDialog.dismiss()
        }
    }

    /**
     * The next poll is scheduled whether or not requestWithNetwork actually ran the block.
     */
    private fun loadNumbers(showProgress: Boolean) {
        requestWithNetwork {
            val deviceId = getAndroidId()
            mHomeViewModel.getNumbers(deviceId, showProgress)
        }

        mHandler.postDelayed(mUpdateRunnable, UPDATE_INTERVAL)
    }

    private fun deleteNumber(numberId: String, notify: Boolean = true) {
        requestWithNetwork {
            val deviceId = getAndroidId()
            mHomeViewModel.deleteNumber(deviceId, numberId, notify)
        }
    }

    private fun updateViews(numbers: List<PhoneNumber>?) {
        // Results can arrive after the activity is destroyed, and the views are not touched then.
        if (!isDestroyed) {
            mAdapter.setItems(numbers!!)

            findViewById<RecyclerView>(R.id.recyclerView).visibility =
                if (numbers.isNotEmpty()) View.VISIBLE else View.INVISIBLE
            findViewById<LinearLayout>(R.id.emptyView).visibility =
                if (numbers.isEmpty()) View.VISIBLE else View.INVISIBLE
            findViewById<TextView>(R.id.takeFreeView).visibility =
                if (mToken != "free") View.INVISIBLE else View.VISIBLE
        }
    }

    override fun onBillingInitialized() {}
    override fun onPurchaseHistoryRestored() {}
    override fun onProductPurchased(productId: String, details: TransactionDetails?) {}

    /**
     * The first reload runs without a spinner while the dialog blocks input. The delayed second
     * reload shows progress and closes the dialog.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_PURCHASE_NUMBER && resultCode == Activity.RESULT_OK) {
            showDeleteProgressDialog(true)
            mBilling.consumePurchase("vsim.telegramphonenumber.purchased")
            mHandler.removeCallbacks(mUpdateRunnable)
            loadNumbers(false)
            mHandler.postDelayed({
                mHandler.removeCallbacks(mUpdateRunnable)
                loadNumbers(true)
                showDeleteProgressDialog(false)
            }, RELOAD_PURCHASE_INTERVAL)
        }
    }

    override fun onDestroy() {
        // A null token removes every pending callback and message, including the poll and the
        // delayed purchase reload, so none of them run on a destroyed activity.
        mHandler.removeCallbacksAndMessages(null)
        mBilling.release()

        super.onDestroy()
    }

    override fun onBillingError(errorCode: Int, error: Throwable?) {
        Toast.makeText(this, "Error: $errorCode", Toast.LENGTH_LONG).show()
    }

    /**
     * Display information about obtaining free number.
     */
    private fun displayFreeNumberAlert() {
        // The dialog cannot be dismissed by back press, so the preference that stops it from being
        // shown again is set only through the OK button.
        AlertDialog.Builder(this).apply {
            setPositiveButton(R.string.ok) { dlg, _ ->
                Prefs.putBoolean(getString(R.string.free_number_dialog_displayed), true)
                dlg.dismiss()
            }
            setTitle(R.string.free_number_dialog_title)
            setMessage(R.string.free_number_dialog_msg)
            setCancelable(false)
            create()
        }.show()
    }
}
