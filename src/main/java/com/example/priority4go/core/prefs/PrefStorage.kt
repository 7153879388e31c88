package com.example.priority4go.core.prefs

/** Local key-value storage seam behind [AppPreferences]. */
interface PrefStorage {
    fun getBoolean(key: String, fallback: Boolean): Boolean
    fun putBoolean(key: String, value: Boolean)
    fun getString(key: String, fallback: String): String
    fun putString(key: String, value: String)
    fun getInt(key: String, fallback: Int): Int
    fun putInt(key: String, value: Int)
}
