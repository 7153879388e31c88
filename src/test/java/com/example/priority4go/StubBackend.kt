/*
 * Gives every test the same starting point: a running stubs/backend.py, reseeded through its
 * /stub/reset endpoint, and an app with none of its cached singletons. reset clears the singletons
 * and the time zone override, starts the Python process once if nothing listens on the port, and
 * polls until a socket connects. It then POSTs the reset and requires a 200. post lets tests act
 * on the backend directly, for example in another user's session, and dropSingletons can also be
 * called alone to mimic a process restart.
 */
package com.example.priority4go

import com.example.priority4go.core.network.P4Date
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL

/**
 * Starts the backend stand-in (stubs/backend.py) on this machine once per test JVM, at the port
 * that the pom's surefire settings point p4.baseUrl and p4.firmsBaseUrl at. The tests' device
 * zone (user.timezone in the pom) is the stand-in's.
 */
object StubBackend {
    private val port = System.getProperty("p4.stubPort", "18765").toInt()

    @Volatile private var process: Process? = null

    /**
     * Starts the stand-in unless it is already up and reloads its seed; drops the app's
     * process-wide singletons, as a new process would, so each test starts alike.
     */
    @Synchronized
    fun reset() {
        dropSingletons()
        P4Date.setTimeZoneId(null)
        // If something already listens on the port, it is reused and no second process is started;
        // process stays null in that case.
        if (process == null && !listening()) {
            val started = ProcessBuilder("python3", "stubs/backend.py", port.toString())
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start()
            process = started
            // The hook stops the child process when the test JVM exits, since nothing else does.
            Runtime.getRuntime().addShutdownHook(Thread { started.destroy() })
            val deadline = System.currentTimeMillis() + 15_000
            while (!listening()) {
                // Fails fast if python3 exits early or 15 seconds pass; otherwise it checks again
                // every 100 ms.
                check(started.isAlive && System.currentTimeMillis() < deadline) { "stubs/backend.py did not start" }
                Thread.sleep(100)
            }
        }
        val connection = URL("http://127.0.0.1:$port/stub/reset").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        check(connection.responseCode == 200) { "stub reset failed: ${connection.responseCode}" }
        connection.disconnect()
    }

    /**
     * POSTs [form] to the stand-in's [path], in the session of [cookie] when given (another
     * person's, say), and checks the answer's status; the connection, for its headers.
     */
    fun post(path: String, form: String, cookie: String? = null, expect: Int = 200): HttpURLConnection =
        (URL("http://127.0.0.1:$port/$path").openConnection() as HttpURLConnection).apply {
            // Redirects are not followed, so a caller can expect a 302 from login or logout and
            // read its Set-Cookie header.
            instanceFollowRedirects = false
            requestMethod = "POST"
            doOutput = true
            cookie?.let { setRequestProperty("Cookie", it) }
            outputStream.use { it.write(form.toByteArray()) }
            check(responseCode == expect) { "POST /$path answered $responseCode" }
        }

    /** Drops the app's process-wide singletons, as a new process would; the stand-in keeps its state. */
    fun dropSingletons() {
        for ((name, field) in SINGLETONS) {
            // Each pair names a class under com.example.priority4go and one of its static fields,
            // which is set to null by reflection. A renamed class or field makes Class.forName or
            // getDeclaredField throw, which fails every test that resets.
            Class.forName("com.example.priority4go.$name").getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
    }

    private val SINGLETONS = listOf(
        "core.network.P4Client" to "instance", "core.session.SessionStore" to "instance",
        "core.calls.CallPoller" to "INSTANCE", "core.prefs.AppPreferences" to "instance",
        "core.offline.OfflineStore" to "instance", "core.offline.P4Database" to "instance",
        "core.location.LocationProvider" to "instance",
    )

    /**
     * The port counts as up once a TCP connect succeeds; the socket is closed at once.
     */
    private fun listening(): Boolean = runCatching { Socket("127.0.0.1", port).close() }.isSuccess
}
