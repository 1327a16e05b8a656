/*
 * Provides Kotlin extension helpers for UI and device tasks. They build and show MaterialDialog
 * alerts and toasts, check connectivity before a request, read the Android ID, and show a
 * ViewModel's error LiveData as dialogs. The resource-based overloads resolve their strings first
 * and delegate to the String versions, so every dialog goes through one builder.
 */
package com.brilelin.android.domain.util

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.provider.Settings
import android.widget.ImageView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.afollestad.materialdialogs.MaterialDialog
import com.brilelin.android.R
import com.brilelin.android.ui.common.base.BaseViewModel
import java.util.Locale

fun Context.dialog(
    @StringRes titleResId: Int,
    @StringRes messageResId: Int,
    callback: (() -> Unit)? = null
): MaterialDialog {
    val title = getString(titleResId)
    val message = getString(messageResId)

    return dialog(title, message, callback)
}

/**
 * show() runs inside apply, so the returned dialog is already on screen. The OK button dismisses
 * the dialog before it invokes callback.
 */
fun Context.dialog(
    title: String,
    message: String,
    callback: (() -> Unit)? = null
): MaterialDialog {
    return MaterialDialog(this).apply {
        title(text = title)
        message(text = message)
        positiveButton(R.string.ok) {
            it.dismiss()
            callback?.invoke()
        }
        show()
    }
}

fun Context.errorDialog(@StringRes messageResId: Int) {
    dialog(R.string.error, messageResId)
}

fun Context.errorDialog(message: String) {
    dialog(getString(R.string.error), message)
}

/**
 * A null text still shows a toast, with an empty message.
 */
fun Context.toast(text: String?) {
    Toast.makeText(this, text ?: "", Toast.LENGTH_SHORT).show()
}

fun Context.toast(@StringRes text: Int) {
    Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}

fun Context.isNetworkAvailable(): Boolean {
    val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    val activeNetwork: NetworkInfo? = cm.activeNetworkInfo
    // activeNetworkInfo is null when there is no default network, and comparing with true turns
    // that null into false.
    return activeNetwork?.isConnected == true
}

/**
 * Runs request synchronously on the calling thread, and only when connected. Otherwise it just
 * shows the network-unavailable toast.
 */
fun Context.requestWithNetwork(request: () -> Unit) {
    if (isNetworkAvailable()) {
        request()
    } else {
        toast(R.string.error_common_network_unavailable)
    }
}

@SuppressLint("HardwareIds")
fun Context.getAndroidId(): String {
    return Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
}

fun String.isSuccessful() = this == RESPONSE_SUCCESS

/**
 * Both error streams are shown through errorDialog, and the observers stop with the owner's
 * lifecycle.
 */
fun Activity.bindDefaultErrorObservers(owner: LifecycleOwner, viewModel: BaseViewModel) {
    viewModel.errorDataText.observe(owner, Observer { t ->
        errorDialog(t)
    })
    viewModel.errorDataResource.observe(owner, Observer { t ->
        errorDialog(t)
    })
}

fun ImageView.setFlagForCountryCode(countryCode: String) {
    // Locale.US keeps lowercasing independent of the device locale, so "US" becomes flag_us even
    // on a Turkish-locale device.
    val flagName = "flag_${countryCode.toLowerCase(Locale.US)}"
    // getIdentifier looks up the drawable by name at runtime and returns 0 when no such resource
    // exists.
    setImageResource(context.resources.getIdentifier(flagName, "drawable", context.packageName))
}
