/*
 * Runs a JDK HttpServer on a loopback port. One context at "/" catches every path and looks up its
 * answer in a concurrent map, so tests can add answers while the server's threads read them. close
 * stops it at once, so use it in a use block.
 */
package testsupport

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

/**
 * A server on 127.0.0.1 giving the answers a test sets: for a path (without query), code and body
 * made from the request headers; 404 with no body for other paths. It keeps the headers of the last
 * request.
 */
class AnswerServer : AutoCloseable {
    val answers = ConcurrentHashMap<String, (Headers) -> Pair<Int, String>>()

    @Volatile
    var lastHeaders: Headers? = null

    /**
     * Port 0 makes the system pick a free port; base reads it back.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            lastHeaders = exchange.requestHeaders
            // The map key is the request path alone, so query strings never change which answer is
            // picked.
            val (code, body) = answers[exchange.requestURI.path]?.invoke(exchange.requestHeaders) ?: (404 to "")
            val bytes = body.toByteArray()
            // A length of -1 tells HttpServer there is no body; 0 would mean a chunked body.
            exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    val base: String get() = "http://127.0.0.1:${server.address.port}"

    /** Answers the path with this code and body. */
    fun answer(path: String, code: Int, body: String) {
        // This lambda ignores the headers; put a function into answers directly for a body that
        // depends on them.
        answers[path] = { code to body }
    }

    override fun close() = server.stop(0)
}
