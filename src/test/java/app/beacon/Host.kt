package app.beacon

import beacon.server.BeaconServer
import java.net.URL

/** The host side of the tests and the start: the replacement server on 127.0.0.1, Android's HTTP handler. */
object Host {
    val server: BeaconServer by lazy {
        // The JVM's HttpURLConnection refuses PATCH, Android's accepts it; the factory can be set once per JVM.
        runCatching {
            URL.setURLStreamHandlerFactory { p ->
                when (p) { "http" -> com.android.okhttp.HttpHandler(); "https" -> com.android.okhttp.HttpsHandler(); else -> null }
            }
        }
        BeaconServer.start()
    }

    /** Starts the server if needed (pointing the app at it again: a test may have run a server of its own) and forgets
     *  the app's shared account and chat database, as on a fresh install. */
    fun fresh() {
        System.setProperty("beacon.api", server.base); System.setProperty("beacon.geocode", server.root)
        for (f in listOf("account", "db")) Shared::class.java.getDeclaredField(f).apply { isAccessible = true }.set(Shared, null)
    }
}
