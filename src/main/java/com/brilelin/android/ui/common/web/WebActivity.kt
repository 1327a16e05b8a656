/*
 * Shows a web page in a WebView under a toolbar. The title and URL both come from the EXTRA_TITLE
 * and EXTRA_URL extras of the starting intent. The WebViewClient swaps the WebView and a progress
 * bar while a page loads. Leaving by the back button or the toolbar's up arrow plays the same exit
 * animation.
 */
package com.brilelin.android.ui.common.web

import android.graphics.Bitmap
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.brilelin.android.R

class WebActivity : AppCompatActivity() {

    private lateinit var mExtraTitle: String
    private lateinit var mExtraUrl: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_web)

        // Must run before initToolbar and loadUrl. If the intent has no extras, the lateinit
        // fields stay unset and those later reads throw.
        getIntentData()

        initToolbar()
        initViews()

        findViewById<WebView>(R.id.webView).loadUrl(mExtraUrl)
    }

    private fun getIntentData() = intent.extras?.let { bundle ->
        mExtraTitle = bundle.getString(EXTRA_TITLE).toString()
        mExtraUrl = bundle.getString(EXTRA_URL).toString()
    }

    private fun initToolbar() {
        setSupportActionBar(findViewById(R.id.toolbarView))
        supportActionBar?.apply {
            title = mExtraTitle
            setDisplayShowTitleEnabled(true)
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }
    }

    private fun initViews() {
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            // Each page start hides the WebView and shows the progress bar; onPageFinished
            // reverses both.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                findViewById<WebView>(R.id.webView).visibility = View.INVISIBLE
                findViewById<ProgressBar>(R.id.progressView).visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                findViewById<WebView>(R.id.webView).visibility = View.VISIBLE
                findViewById<ProgressBar>(R.id.progressView).visibility = View.INVISIBLE
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()

        // This runs after super, which finishes the activity, so this exit animation replaces the
        // default one.
        overridePendingTransition(R.anim.nothing, R.anim.right_exit)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow goes through onBackPressed, so it gets the same exit animation.
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else
            super.onOptionsItemSelected(item)
    }

    companion object {
        const val EXTRA_TITLE = "extra_title"
        const val EXTRA_URL = "extra_url"
    }
}
