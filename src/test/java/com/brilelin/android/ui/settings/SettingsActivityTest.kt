/*
 * Checks that the settings buttons open WebActivity with fixed titles and URLs, and that the
 * contact button offers a chooser for a mail whose text holds the device ID.
 */
package com.brilelin.android.ui.settings

import android.content.Intent
import android.view.View
import com.brilelin.android.AppTest
import com.brilelin.android.R
import com.brilelin.android.ui.common.web.WebActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest : AppTest() {

    @Test
    fun opensThePagesAndAMailWithTheDeviceId() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // These URLs are fixed and do not depend on the test server's address.
        val pages = listOf(
            R.id.howToUseBtn to listOf("How to use", "http://server.example/vsim/frontAndroid/howtouse_TE.html"),
            R.id.userAgreementBtn to listOf("User agreement", "http://server.example/vsim/frontAndroid/policy.html"))
        pages.forEach { (button, page) ->
            settings.findViewById<View>(button).performClick()
            val web = shadowOf(settings).nextStartedActivity
            assertEquals(WebActivity::class.java.name, web.component!!.className)
            assertEquals(page, listOf(web.getStringExtra("extra_title"), web.getStringExtra("extra_url")))
        }

        settings.findViewById<View>(R.id.contactBtn).performClick()
        val chooser = shadowOf(settings).nextStartedActivity
        // The mail intent is wrapped in a chooser, so the SENDTO intent is read from the chooser's
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // device-1 is the ANDROID_ID that AppTest sets before each test.
        assertEquals("My device ID: $DEVICE_ID", mail.getStringExtra(Intent.EXTRA_TEXT))
    }
}
