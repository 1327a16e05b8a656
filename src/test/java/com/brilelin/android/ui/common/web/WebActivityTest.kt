/*
 * Opens WebActivity with a title and a URL in its extras, and checks the URL loaded, the action
 * bar title and that the up button finishes the screen.
 */
package com.brilelin.android.ui.common.web

import android.content.Intent
import android.webkit.WebView
import com.brilelin.android.AppTest
import com.brilelin.android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

@RunWith(RobolectricTestRunner::class)
class WebActivityTest : AppTest() {

    @Test
    fun loadsThePageUnderItsTitleAndGoesUp() {
        val intent = Intent(app, WebActivity::class.java)
            .putExtra("extra_title", "Page")
            .putExtra("extra_url", "${server.url}page.html")
        val web = Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()
        // The WebView shadow only records the URL passed to it, so the page itself never has to
        // load.
        assertEquals("${server.url}page.html", shadowOf(web.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        assertEquals("Page", web.supportActionBar!!.title)

        // android.R.id.home is the menu item that the action bar's up arrow sends.
        web.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertTrue(web.isFinishing)
    }
}
