/*
 * Stand-in for the device that the app runs on: under Robolectric, the app's host here, it starts
 * the numbers server, points the app at it, opens the manifest's launcher activity as a launcher
 * would and prints what the home screen shows. The README's start command runs it; the test run
 * leaves it out.
 */
package stubs

import android.app.Activity
import android.view.View
import com.brilelin.android.AppTest
import com.brilelin.android.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp : AppTest() {

    @Test
    fun start() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<out Activity>
        val home = Robolectric.buildActivity(type, launch).setup().get()
        val emptyView = home.findViewById<View>(R.id.emptyView)
        waitFor { emptyView.visibility == View.VISIBLE || home.rows().isNotEmpty() }
        println("Home screen on device $DEVICE_ID, numbers from ${server.url}:")
        println(shownText(home.window.decorView))
        println(dialogText())
    }
}
