/*
 * Checks how Api turns error responses into ApiException. A JSON error body supplies its status
 * and code. A body that is not JSON falls back to the code "http_<status>".
 */
package app.beacon.core

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class ApiTest {
    private fun failWith(status: Int, body: String): ApiException {
        // Port 0 takes a free port, and every path answers with the given status and body.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val b = body.toByteArray(); ex.sendResponseHeaders(status, b.size.toLong()); ex.responseBody.use { it.write(b) }
        }
        server.start()
        // finally stops the server even when the call succeeds and the cast fails.
        try {
            val api = Api("http://127.0.0.1:${server.address.port}/v1") { "t" }
            return runBlocking { runCatching { api.me() }.exceptionOrNull() as ApiException }
        } finally { server.stop(0) }
    }

    @Test fun errorBodiesBecomeApiExceptions() {
        val e = failWith(409, """{"error":{"code":"x","message":"m"}}""")
        assertEquals(409 to "x", e.status to e.code)
        val g = failWith(502, "<html>Bad gateway</html>")
        assertEquals(502 to "http_502", g.status to g.code)
    }
}
