/*
 * Drives HomeActivity against the test server. It covers the first-start notice, the list's row
 * for each number status, the 10-second and pull-to-refresh reloads, deleting a number, and the
 * screens the home screen opens with their extras. It also checks that leaving right after a
 * purchase leaves no reload queued on the main looper.
 */
package com.brilelin.android.ui.home

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brilelin.android.AppTest
import com.brilelin.android.R
import com.brilelin.android.VNumApp
import com.brilelin.android.data.storage.Settings
import com.brilelin.android.ui.countries.CountriesActivity
import com.brilelin.android.ui.settings.SettingsActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest : AppTest() {

    private fun open(): Activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

    /**
     * True only for VISIBLE, so an INVISIBLE view counts as not visible, the same as a GONE one.
     */
    private fun Activity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun freeNumberNoticeShowsOnFirstStartOnly() {
        assertSame(app, VNumApp.instance)
        open()
        val notice = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(notice.isShowing)
        assertEquals(app.getString(R.string.free_number_dialog_title), shadowOf(notice).title)
        // Accepting the notice is what the second open must remember.
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { !notice.isShowing }

        // reset clears Robolectric's record of alert dialogs, so a null afterwards means the
        // second open showed none.
        ShadowAlertDialog.reset()
        open()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun listsEachStatus() {
        // The three rents make numbers 1 to 3 in this order: a timed-out US number, a waiting GB
        // number and a waiting US number.
        rent("US", timedOut = true)
        rent("GB")
        rent("US")
        val numbers = call("t2466.php?deviceID=$DEVICE_ID")
        // The server lists a device's numbers in the order they were rented, so the last number in
        // the listing is the third one, which the SMS then marks as received.
        val received = Regex("\"number\":\"([^\"]+)\"").findAll(numbers).last().groupValues[1]
        server.sms(received, "Code 1234")

        val home = open()
        waitFor { home.rows().size == 3 }
        assertFalse(home.visible(R.id.emptyView))
        // With one timed-out number, the server reports a credit of 1. In the empty-screen test,
        // with no numbers, takeFreeView is hidden.
        assertTrue(home.visible(R.id.takeFreeView))
        val rows = home.rows()
        val expected = listOf(
            listOf("Timed out", "No SMS arrived in time.", R.drawable.phone_status_timeout, R.drawable.flag_us, View.GONE),
            listOf("Waiting", "Waiting for an SMS.", R.drawable.phone_status_waiting, R.drawable.flag_gb, View.VISIBLE),
            listOf("Received", "SMS received: Code 1234", R.drawable.phone_status_success, R.drawable.flag_us, View.VISIBLE))
        // Rows follow the server's order, so the rows are compared by position with the expected
        // values. Only the timed-out row hides its close button.
        rows.zip(expected).forEach { (row, want) ->
            val status = row.findViewById<TextView>(R.id.statusView)
            assertEquals(want[0], status.text.toString())
            assertEquals(want[1], row.text(R.id.descriptionView))
            assertEquals(want[2], shadowOf(status.background).createdFromResId)
            assertEquals(want[3], shadowOf(row.findViewById<ImageView>(R.id.flagView).drawable).createdFromResId)
            assertEquals(want[4], row.findViewById<View>(R.id.closeBtn).visibility)
        }
        assertEquals(received, rows[2].text(R.id.numberView))
        // A rented number is the country's phone code followed by nine random digits, so the GB
        // number starts with +44.
        assertTrue(rows[1].text(R.id.numberView).startsWith("+44"))
    }

    @Test
    fun showsTheEmptyViewAndRefreshesOnPullAndEveryTenSeconds() {
        val home = open()
        waitFor { home.visible(R.id.emptyView) }
        assertFalse(home.visible(R.id.takeFreeView))
        rent("US")
        // Advances only the looper clock: at 9 s the scheduled refresh has not run, so the number
        // rented meanwhile has no row yet.
        idleFor(9_000)
        assertEquals(0, home.rows().size)
        // The refresh is due at 10 s. waitFor is still needed, because the server answers on its
        // own thread.
        idleFor(1_000)
        waitFor { home.rows().size == 1 }

        rent("GB")
        val swipe = home.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // SwipeRefreshLayout has no getter for its listener, so the test reads the private field
        // and calls onRefresh itself, as a pull would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitFor { home.rows().size == 2 }
    }

    @Test
    fun deletesANumberBehindAProgressDialog() {
        rent("US")
        val home = open()
        waitFor { home.rows().size == 1 }
        // A tap after the list is replaced and before its rows are laid out again does nothing.
        val close = home.rows()[0].findViewById<View>(R.id.closeBtn)
        home.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.notifyDataSetChanged()
        close.performClick()
        // The close button is fetched again after a fresh layout, and this tap starts the delete.
        home.rows()[0].findViewById<View>(R.id.closeBtn).performClick()
        // The progress dialog must first appear and then go away when the delete ends.
        waitFor { ShadowDialog.getLatestDialog() is ProgressDialog }
        waitFor { !ShadowDialog.getLatestDialog().isShowing }
        assertEquals("Timed out", home.rows()[0].text(R.id.statusView))
        // The server marks a deleted number as timed out, which its listing shows as status -1.
        assertTrue(call("t2466.php?deviceID=$DEVICE_ID").contains("\"status\":-1"))

        // A delete that an earlier start of the screen left waiting ends when the number has changed.
        Settings().setString("key_deleted_number_id", "1")
        // Number 1 is by now timed out on the server, so the id saved under that key no longer
        // matches a waiting number.
        val again = open()
        waitFor { again.rows().size == 1 }
        assertFalse(Settings().contains("key_deleted_number_id"))
    }

    @Test
    fun opensCountriesWithTheTokenAndSettingsAndReloadsAfterAPurchase() {
        rent("US", timedOut = true)
        val screen = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = screen.get()
        waitFor { home.rows().size == 1 }
        // With one timed-out number, the add button opens the countries screen with the "free"
        // token.
        home.findViewById<View>(R.id.addNumberBtn).performClick()
        val countries = shadowOf(home).nextStartedActivityForResult
        assertEquals(CountriesActivity::class.java.name, countries.intent.component!!.className)
        assertEquals("free", countries.intent.getStringExtra("extra_token"))

        home.findViewById<View>(R.id.settingsBtn).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)

        rent("GB")
        // The GB number is rented before the OK result arrives, so the reload that the result
        // starts finds two numbers.
        shadowOf(home).receiveResult(countries.intent, Activity.RESULT_OK, Intent())
        waitFor { home.rows().size == 2 }

        // Leaving within a second of a purchase stops the reloads.
        shadowOf(home).receiveResult(countries.intent, Activity.RESULT_OK, Intent())
        screen.pause().stop().destroy()
        // A ZERO next task time means the main looper has nothing queued, so neither the purchase
        // reloads nor the 10-second refresh outlive the destroyed screen.
        idleFor(60_000)
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    }
}
