// Stand-in for the WhatsApp Business (WATI) API server, which is not here: takes the template messages that
// WatiOperator sends to 127.0.0.1, answers whether the number is a WhatsApp number, and keeps what it accepted.
package loopback

import com.sun.net.httpserver.HttpExchange
import org.json.JSONObject
import java.util.Collections

object WatiServer : LoopbackServer() {
    class Message(val number: String, val template: String, val parameters: Map<String, String>)

    val messages: MutableList<Message> = Collections.synchronizedList(ArrayList())

    override fun answer(exchange: HttpExchange, body: String): Pair<Int, String> {
        val number = exchange.query("whatsappNumber") ?: ""
        val valid = number.matches(Regex("[0-9]{8,15}"))
        val answer = JSONObject().put("result", false).put("validWhatsAppNumber", valid)
        when {
            !exchange.requestURI.path.endsWith("/sendTemplateMessage") || exchange.requestMethod != "POST" ->
                return 404 to answer.put("info", "Unknown endpoint").toString()
            exchange.requestHeaders.getFirst("Authorization")?.startsWith("Bearer ") != true ->
                return 401 to answer.put("info", "Unauthorized").toString()
            !valid -> return 200 to answer.put("info", "$number is not a valid WhatsApp number").toString()
        }
        val template = JSONObject(body)
        val parameters = template.getJSONArray("parameters")
        messages.add(Message(number, template.getString("template_name"), (0 until parameters.length()).associate {
            parameters.getJSONObject(it).getString("name") to parameters.getJSONObject(it).getString("value")
        }))
        return 200 to answer.put("result", true).toString()
    }
}
