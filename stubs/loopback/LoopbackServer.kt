// Shared by the stand-ins for the WhatsApp (WATI) server and the payment gateway: an HTTP server on 127.0.0.1
// made with the JDK's com.sun.net.httpserver, answering each request with a status code and a body.
package loopback

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

abstract class LoopbackServer {
    private var server: HttpServer? = null

    @Synchronized
    fun start(port: Int) {
        if (server != null) return
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { exchange ->
                val (code, body) = try {
                    answer(exchange, exchange.requestBody.reader().readText())
                } catch (e: Exception) {
                    400 to "{\"info\":\"${e.message}\"}"
                }
                val bytes = body.toByteArray()
                exchange.responseHeaders.add("Content-Type", if (body.startsWith("<")) "text/html" else "application/json")
                exchange.sendResponseHeaders(code, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
    }

    // Takes the server off the network, as when it can't be reached
    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    protected abstract fun answer(exchange: HttpExchange, body: String): Pair<Int, String>

    protected fun HttpExchange.query(name: String): String? =
        requestURI.query?.split('&')?.map { it.split('=', limit = 2) }?.firstOrNull { it[0] == name }?.getOrNull(1)
}
