/*
 * Keeps boolean flags in a private SharedPreferences file named after the package. initPrefs must
 * run first, because the lateinit field throws until it is set. putBoolean saves in the background
 * through apply.
 */
package com.brilelin.android.utilities

import android.content.Context
import android.content.SharedPreferences

/**
 * App-wide flags kept in the app's SharedPreferences, the same file that Settings uses.
 */
object Prefs {

    private lateinit var mPrefs: SharedPreferences

    fun initPrefs(context: Context) {
        mPrefs = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
    }

    fun getBoolean(key: String, defValue: Boolean): Boolean {
        return mPrefs.getBoolean(key, defValue)
    }

    fun putBoolean(key: String, value: Boolean) {
        mPrefs.edit().putBoolean(key, value).apply()
    }
}
