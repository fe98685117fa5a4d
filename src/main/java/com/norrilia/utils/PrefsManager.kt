/*
 * Wraps one private SharedPreferences file as a process-wide singleton: initialize creates it from
 * the application context, and get returns it. The typed getters fall back to the default they are
 * given. Objects are stored as Gson JSON strings under their key and parsed back into the
 * requested class. Writes use apply, so the disk write happens in the background, while later
 * reads see the new value at once.
 */
package com.norrilia.utils

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson

/**
 * The app's preferences: strings, numbers, flags, and objects stored as Gson JSON.
 */
class PrefsManager private constructor(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("norrilia_prefs", Context.MODE_PRIVATE)

    fun getString(key: String, def: String): String = prefs.getString(key, def) ?: def

    fun getInt(key: String, def: Int): Int = prefs.getInt(key, def)

    fun getBoolean(key: String, def: Boolean): Boolean = prefs.getBoolean(key, def)

    fun <T> getObject(key: String, type: Class<T>): T? = prefs.getString(key, null)?.let { Gson().fromJson(it, type) }

    fun save(key: String, value: String?) = prefs.edit().putString(key, value).apply()

    fun save(key: String, value: Int) = prefs.edit().putInt(key, value).apply()

    fun save(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    fun save(key: String, value: Float) = prefs.edit().putFloat(key, value).apply()

    /**
     * A null value stores a null string, which SharedPreferences treats as removing the key.
     */
    fun save(key: String, value: Any?) = prefs.edit().putString(key, value?.let { Gson().toJson(it) }).apply()

    fun removeAll() = prefs.edit().clear().apply()

    companion object {
        private var instance: PrefsManager? = null

        fun initialize(context: Context) {
            instance = PrefsManager(context.applicationContext)
        }

        // Throws unless initialize has already run, which the Application subclass does in its
        // onCreate.
        fun get(): PrefsManager = instance!!
    }
}
