/*
 * Lists countries from CountriesViewModel and opens PurchaseActivity for the country the user
 * taps. The token from the starting intent is passed on unchanged. A successful purchase makes
 * this screen also return RESULT_OK and close, so the result reaches whoever opened it. onCreate
 * reads the intent, wires the views and attaches observers, and only then starts the load.
 */
package com.brilelin.android.ui.countries

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.brilelin.android.R
import com.brilelin.android.data.model.Country
import com.brilelin.android.domain.util.bindDefaultErrorObservers
import com.brilelin.android.domain.util.requestWithNetwork
import com.brilelin.android.ui.purchase.PurchaseActivity

class CountriesActivity : AppCompatActivity() {

    /**
     * Set only by getIntentData. If the activity starts without extras it stays unset, and the
     * first add click throws.
     */
    private lateinit var mExtraToken: String

    private val mCountriesViewModel by viewModels<CountriesViewModel>()

    /**
     * Starts empty and is replaced in full each time countriesData emits.
     */
    private val mAdapter = CountriesAdapter(emptyList())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_countries)

        getIntentData()

        initViews()
        // Observers are attached before loadData, so the list is already being observed when the
        // request is made.
        bindViewModelObservers()
        loadData()
    }

    private fun getIntentData() = intent.extras?.let { bundle ->
        mExtraToken = bundle.getString(EXTRA_TOKEN).toString()
    }

    private fun initViews() {
        findViewById<ImageView>(R.id.closeBtn).setOnClickListener { onBackPressed() }

        findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter

        mAdapter.onItemClickListener = object : CountriesAdapter.OnItemClickListener {

            override fun onAddClick(item: Country) {
                startActivityForResult(
                        Intent(this@CountriesActivity, PurchaseActivity::class.java).apply {
                            // The country goes under a literal key, not one of this class's
                            // constants, while the token reuses EXTRA_TOKEN.
                            putExtra("extra_country", item)
                            putExtra(EXTRA_TOKEN, mExtraToken)
                        }, REQUEST_PURCHASE)

                // The bottom enter animation pairs with bottom_exit in onBackPressed.
                overridePendingTransition(R.anim.bottom_enter, R.anim.nothing)
            }
        }
    }

    private fun bindViewModelObservers() {
        bindDefaultErrorObservers(this, mCountriesViewModel)

        mCountriesViewModel.countriesData.observe(this, Observer { updateViews(it) })
    }

    private fun loadData() {
        // The view model call is passed as a lambda to requestWithNetwork instead of being called
        // directly.
        requestWithNetwork { mCountriesViewModel.getCountries() }
    }

    private fun updateViews(data: List<Country>) {
        // Keeps the adapter from being updated after the activity is destroyed.
        if (!isDestroyed) mAdapter.setItems(data)
    }

    override fun onBackPressed() {
        super.onBackPressed()

        overridePendingTransition(R.anim.nothing, R.anim.bottom_exit)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Any other result, including a cancel, leaves this list open.
        if (requestCode == REQUEST_PURCHASE && resultCode == RESULT_OK) {
            setResult(RESULT_OK)
            finish()
        }
    }

    companion object {
        const val EXTRA_TOKEN = "extra_token"

        const val REQUEST_PURCHASE = 1
    }
}
