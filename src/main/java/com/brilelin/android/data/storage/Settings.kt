/*
 * Wraps one private SharedPreferences file, named after the app package, in typed getters and
 * setters. It also stores arbitrary objects as JSON strings through Gson. Every write opens its
 * own editor and calls apply, so the in-memory values change at once and the disk write happens in
 * the background.
 */
package com.brilelin.android.data.storage

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.brilelin.android.VNumApp

class Settings {

    /**
     * Marked PublishedApi because the public inline getObject is expanded at its call sites and
     * must still reach these internal fields.
     */
    @PublishedApi
    internal val mPrefs: SharedPreferences = VNumApp.instance.getSharedPreferences(VNumApp.instance.packageName, Context.MODE_PRIVATE)
    @PublishedApi
    internal val mGson = Gson()

    /**
     * Returns the stored value, or defValue when the key is absent.
     */
    fun getString(key: String, defValue: String = ""): String? {
        return mPrefs.getString(key, defValue)
    }

    fun setString(key: String, value: String) {
        mPrefs.edit().putString(key, value).apply()
    }

    fun getInt(key: String, defValue: Int = 0): Int {
        return mPrefs.getInt(key, defValue)
    }

    fun setInt(key: String, value: Int) {
        mPrefs.edit().putInt(key, value).apply()
    }

    fun getLong(key: String, defValue: Long = 0): Long {
        return mPrefs.getLong(key, defValue)
    }

    fun setLong(key: String, value: Long) {
        mPrefs.edit().putLong(key, value).apply()
    }

    fun getBoolean(key: String, defValue: Boolean = false): Boolean {
        return mPrefs.getBoolean(key, defValue)
    }

    fun setBoolean(key: String, value: Boolean) {
        mPrefs.edit().putBoolean(key, value).apply()
    }

    fun getFloat(key: String, defValue: Float = 0f): Float {
        return mPrefs.getFloat(key, defValue)
    }

    fun setFloat(key: String, value: Float) {
        mPrefs.edit().putFloat(key, value).apply()
    }

    /**
     * Doubles are kept as Float under the same key, so a value passes through Float precision: 0.1
     * comes back as about 0.10000000149.
     */
    fun getDouble(key: String, defValue: Double = 0.0): Double {
        return mPrefs.getFloat(key, defValue.toFloat()).toDouble()
    }

    fun setDouble(key: String, value: Double) {
        mPrefs.edit().putFloat(key, value.toFloat()).apply()
    }

    /**
     * Reified T lets the anonymous TypeToken subclass capture the full generic type, such as
     * List<Foo>, which Gson needs to rebuild element types. A missing key hands Gson an empty
     * string.
     */
    inline fun <reified T> getObject(key: String): T {
        val json = mPrefs.getString(key, "")
        val genericType = (object : TypeToken<T>() {}).type
        return mGson.fromJson(json, genericType)
    }

    fun <T : Any> setObject(key: String, value: T) {
        val json = mGson.toJson(value)
        mPrefs.edit().putString(key, json).apply()
    }

    fun contains(key: String): Boolean {
        return mPrefs.contains(key)
    }

    fun remove(key: String) {
        mPrefs.edit().remove(key).apply()
    }

    /**
     * Batches all removals into one editor, so a single apply writes them together.
     */
    fun remove(vararg keys: String) {
        val editor = mPrefs.edit()
        for (key in keys) {
            editor.remove(key)
        }
        editor.apply()
    }

    fun clear() {
        mPrefs.edit().clear().apply()
    }
}
