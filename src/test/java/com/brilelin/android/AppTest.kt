/*
 * Base class for the Robolectric tests. Before each test it starts a new numbers server, puts the
 * server's address in the api.base.url property and fixes the device's ANDROID_ID; after each test
 * it stops the server. The helpers call the server directly, as another client would, run the main
 * looper until a condition holds, and read what lists and dialogs show as text.
 */
package com.brilelin.android

import android.app.Activity
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.net.URL
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.NumbersServer

/**
 * Runs the app against a fresh numbers server on loopback, as the device DEVICE_ID.
 */
abstract class AppTest {

    lateinit var server: NumbersServer
    /**
     * Counts rents, so the N-th rent uses token paid-N and, when timed out, deletes numberID=N;
     * for example, a second rent with timedOut true deletes number 2.
     */
    private var tokens = 0

    val app: VNumApp get() = RuntimeEnvironment.getApplication() as VNumApp

    @Before
    fun startServer() {
        server = NumbersServer()
        System.setProperty("api.base.url", server.url)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, DEVICE_ID)
    }

    @After
    fun stopServer() = server.stop()

    /** Calls the numbers service directly, as another client would. */
    fun call(path: String): String = URL("${server.url}vsim/url/$path").readText()

    /**
     * Rents a number for DEVICE_ID with a purchase the Play Store has confirmed, then deletes it if
     * it is to be timed out. Numbers rented so far are the only ones, so their ids count up from 1.
     */
    fun rent(countryCode: String, timedOut: Boolean = false) {
        val token = "paid-${++tokens}"
        // Marked first because the server refuses a paid token it has not been told about and uses
        // a marked token up once.
        server.markPaid(token)
        call("t3282.php?deviceID=$DEVICE_ID&countryCode=$countryCode&token=$token")
        if (timedOut) call("t3131.php?deviceID=$DEVICE_ID&numberID=$tokens")
    }

    /** Runs the main looper, its clock about as fast as real time, until the condition holds. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // The real sleep lets the server threads answer, and idleFor then moves the looper
            // clock by the same 10 ms, so scheduled work keeps pace.
            Thread.sleep(10)
            idleFor(10)
        }
    }

    fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** The rows that a list shows, laid out. */
    fun Activity.rows(): List<View> {
        val list = findViewById<RecyclerView>(R.id.recyclerView)
        // Robolectric lays nothing out by itself, and a RecyclerView makes its row views only on
        // layout, so this size decides how many rows exist.
        list.measure(1080, 1920)
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

    /** All text that the latest dialog shows, or "" when none is showing. */
    fun dialogText(): String {
        // A dismissed dialog also gives "", so waitFor can poll until a new dialog shows.
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } ?: return ""
        return shownText(dialog.window!!.decorView)
    }

    /** The texts that a view and its children show, a line each. */
    fun shownText(view: View): String = texts(view).joinToString("\n")

    /**
     * Hidden or gone views are dropped with their children, and empty texts are skipped. Buttons
     * are TextViews, so a dialog reads as its title, message and button label, such as
     * "Error\njava.io.EOFException\nOK".
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    companion object {
        const val DEVICE_ID = "device-1"
    }
}
