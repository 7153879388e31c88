package com.example.priority4go.core.network

import android.content.Context
import androidx.core.content.edit
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import org.json.JSONArray

/** Cookie store kept in SharedPreferences, so the session survives app restarts. */
class PersistentCookieJar(context: Context) : CookieJar {
    private val prefs = context.getSharedPreferences("p4_cookies", Context.MODE_PRIVATE)
    private val cookies = mutableListOf<Cookie>()

    init {
        val saved = JSONArray(prefs.getString(KEY, "[]"))
        val base = P4Client.BASE_URL
        for (i in 0 until saved.length()) Cookie.parse(base, saved.getString(i))?.let(cookies::add)
    }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        for (cookie in cookies) {
            this.cookies.removeAll { it.name == cookie.name && it.domain == cookie.domain && it.path == cookie.path }
            if (cookie.expiresAt > System.currentTimeMillis()) this.cookies += cookie
        }
        persist()
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        if (cookies.removeAll { it.expiresAt <= now }) persist()
        return cookies.filter { it.matches(url) }
    }

    /** The `Cookie:` header value for [url], or null when no cookie applies. */
    fun headerFor(url: HttpUrl): String? =
        loadForRequest(url).takeIf { it.isNotEmpty() }?.joinToString("; ") { "${it.name}=${it.value}" }

    @Synchronized
    fun hasSessionCookies(): Boolean = cookies.any { it.expiresAt > System.currentTimeMillis() }

    @Synchronized
    fun clear() {
        cookies.clear()
        persist()
    }

    private fun persist() {
        prefs.edit { putString(KEY, JSONArray(cookies.map { it.toString() }).toString()) }
    }

    private companion object {
        const val KEY = "cookies"
    }
}
