/*
 * Stores the running Application in a static instance and passes it to Prefs when the process
 * starts.
 */
package com.brilelin.android

import android.app.Application
import com.brilelin.android.utilities.Prefs

/**
 * Application class
 */
class VNumApp : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        Prefs.initPrefs(this)
    }

    companion object {
        lateinit var instance: VNumApp
            private set
    }
}
