/*
 * Wraps one private SharedPreferences file as a string store; every read and write except clearAll
 * goes through the lateinit handle that init sets, so calling them before init throws.
 */
package com.pritario.app.helper

import android.content.Context
import android.content.SharedPreferences

/**
 * String settings kept in one SharedPreferences file; PmsApplication calls init before any screen runs.
 */
object AppPreferences {

    private const val PREF_NAME = "pmsclient_prefs"
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    /**
     * A missing key reads back as an empty string, so callers cannot tell an unset key from one
     * stored as empty.
     */
    fun getStringFromStore(key: String): String = prefs.getString(key, "") ?: ""

    fun putStringIntoStore(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    /**
     * Reopens the file from the given context instead of using the handle, so this works even
     * before init has run.
     */
    fun clearAll(context: Context) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
