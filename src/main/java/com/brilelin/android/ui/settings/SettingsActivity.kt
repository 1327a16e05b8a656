/*
 * Settings screen: the close button leaves with a slide-down exit animation, two rows open fixed
 * web pages in WebActivity, and a contact row hands a prefilled email to an app chooser.
 */
package com.brilelin.android.ui.settings

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.brilelin.android.R
import com.brilelin.android.domain.util.getAndroidId
import com.brilelin.android.ui.common.view.ShadowRoundLayout
import com.brilelin.android.ui.common.web.WebActivity

class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        initViews()
    }

    /**
     * Setup views.
     */
    private fun initViews() {
        // Calls the overridden onBackPressed, so closing here plays the same exit animation as the
        // system back key.
        findViewById<ImageView>(R.id.closeBtn).setOnClickListener { onBackPressed() }
        findViewById<ShadowRoundLayout>(R.id.howToUseBtn).setOnClickListener {
            openWebPage(R.string.settings_how_to_use, "http://server.example/vsim/frontAndroid/howtouse_TE.html")
        }
        findViewById<ShadowRoundLayout>(R.id.userAgreementBtn).setOnClickListener {
            openWebPage(R.string.settings_user_agreement, "http://server.example/vsim/frontAndroid/policy.html")
        }
        findViewById<ShadowRoundLayout>(R.id.contactBtn).setOnClickListener {
            openEmailApp()
        }
    }

    /**
     * Open web activity with a web article.
     */
    private fun openWebPage(title: Int, url: String) {
        val intent = Intent(this, WebActivity::class.java)
        // The title resource id is turned into text first, so the extra holds a string, not an id.
        intent.putExtra("extra_title", getString(title))
        intent.putExtra("extra_url", url)
        startActivity(intent)
        // Applied right after startActivity, so the new screen slides in from the right while this
        // one stays still.
        overridePendingTransition(R.anim.right_enter, R.anim.nothing)
    }

    /**
     * Open email application.
     */
    private fun openEmailApp() {
        val intent = Intent(Intent.ACTION_SENDTO)
        // ACTION_SENDTO with a bare mailto URI limits handlers to email apps, and the recipient
        // comes from EXTRA_EMAIL.
        intent.data = Uri.parse("mailto:")
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("contact@mail.example"))
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_text, getAndroidId()))
        startActivity(Intent.createChooser(intent, getString(R.string.send_email)))
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Applied after super finishes the activity, so this screen leaves through the bottom-exit
        // animation.
        overridePendingTransition(R.anim.nothing, R.anim.bottom_exit)
    }
}
