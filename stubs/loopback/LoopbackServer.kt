// Shared by the stand-ins for the WhatsApp (WATI) server and the payment gateway: an HTTP server on 127.0.0.1
// made with the JDK's com.sun.net.httpserver.
package loopback

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

internal fun startServer(port: Int, answer: (HttpExchange, String) -> Pair<Int, String>): HttpServer =
    HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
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

internal fun HttpExchange.query(name: String): String? =
    requestURI.query?.split('&')?.map { it.split('=', limit = 2) }?.firstOrNull { it[0] == name }?.getOrNull(1)
