// Stand-in for the payment gateway (a billing service that is not here): opens a payment zone for an invoice on
// 127.0.0.1 and answers the invoice's status, which stays unpaid until a test's own call marks it paid or failed.
package loopback

import com.sun.net.httpserver.HttpExchange
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

object PaymentGateway : LoopbackServer() {
    private val invoices = ConcurrentHashMap<String, String>()

    fun markPaid(invoiceId: String) = mark(invoiceId, "paid")

    fun markFailed(invoiceId: String) = mark(invoiceId, "failed")

    private fun mark(invoiceId: String, status: String) {
        check(invoices.replace(invoiceId, status) != null) { "No payment zone was opened for $invoiceId" }
    }

    override fun answer(exchange: HttpExchange, body: String): Pair<Int, String> {
        val path = exchange.requestURI.path
        val answer = JSONObject().put("operation_status", "success")
        when {
            path.endsWith("/load_payment_zone") -> {
                val invoiceId = JSONObject(body).getString("id_order")
                invoices.putIfAbsent(invoiceId, "unpaid")
                val page = "http://127.0.0.1:${exchange.localAddress.port}${path.substringBeforeLast('/')}/pay/$invoiceId"
                answer.put("payment_zone_data", page)
            }
            path.endsWith("/payment_status") -> {
                val status = invoices[exchange.query("id_order")] ?: return 404 to error("Unknown invoice")
                answer.put("payment_status", status)
            }
            path.contains("/pay/") -> return 200 to "<html><body>Invoice ${path.substringAfterLast('/')}</body></html>"
            else -> return 404 to error("Unknown endpoint")
        }
        return 200 to JSONObject().put("answer", answer).toString()
    }

    private fun error(info: String) =
        JSONObject().put("answer", JSONObject().put("operation_status", "error").put("info", info)).toString()
}
