/*
 * Sends payment-related WhatsApp template messages by POSTing a JSON body to the
 * sendTemplateMessage endpoint, with the base URL and Authorization value read from string
 * resources. Each public method builds its template body and shows the activity's spinner. It then
 * runs the blocking HTTP call in a GlobalScope coroutine and switches back to the UI thread to
 * hand the caller a result. The completion receives null for success or a message string for
 * failure. The methods differ only in template name, parameters, and how they report a response
 * whose result flag is false while the number is valid.
 */
package mbc.intent.mu.mbcplay.util

import java.io.IOException

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import mbc.intent.mu.mbcplay.R

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * The activity supplies resource strings, shows and hides the spinner, and provides runOnUiThread,
 * so completions run on its main thread.
 */
class WatiOperator(val context: BaseActivity) {
    /**
     * Sends the payment_success template with the amount and a fixed event label as parameters;
     * completion gets null when the server reports both result and validWhatsAppNumber as true.
     */
    fun sendPaymentSuccessWA(amount: Double, phone: String, completion: (String?) -> Unit) {
        val client = OkHttpClient()
        val mediaType = "application/json".toMediaTypeOrNull()
        // The amount is interpolated inside quotes, so it is sent as the text form of the Double:
        // 12.5 becomes "12.5" and 100 becomes "100.0".
        val body = "{\n    \"template_name\": \"payment_success\",\n" +
                "    \"broadcast_name\": \"payment_success\",\n" +
                "    \"parameters\": [\n" +
                "        {\n" +
                "            \"name\": \"amount\",\n" +
                "            \"value\": \"${amount}\"\n" +
                "        }, {\n" +
                "            \"name\": \"event\",\n" +
                "            \"value\": \"Paid event\"\n" +
                "        }\n" +
                "    ]\n" +
                "}"

        val reqBody = body.toRequestBody(mediaType)
        // The path and query are appended directly to the wati_url string, and the phone is placed
        // into the query unchanged.
        val request = Request.Builder()
            .url(context.getString(R.string.wati_url) + "sendTemplateMessage?whatsappNumber=$phone")
            .method("POST", reqBody)
            .addHeader("Authorization", context.getString(R.string.wati_bearer))
            .addHeader("Content-Type", "application/json")
            .build()
        // The spinner is shown on the calling thread before the coroutine starts, and hideSpinner
        // is called right after the response arrives.
        context.showSpinner()
        GlobalScope.launch {
            try {
                // execute blocks until the response arrives, which is why it runs inside the
                // coroutine rather than on the caller's thread.
                val response = client.newCall(request).execute()
                context.hideSpinner()
                response.body?.string()?.let {
                    context.runOnUiThread {
                        if (it.isNotEmpty()) {
                            // The body must be a JSON object with boolean result and
                            // validWhatsAppNumber fields; an empty body is reported as api_failure
                            // instead.
                            val json = JSONObject(it)
                            val opRes = json.getBoolean("result")
                            val validNumber = json.getBoolean("validWhatsAppNumber")
                            // An invalid number takes precedence over result: a false validNumber
                            // yields invalid_phone_number whatever result says.
                            if (opRes && validNumber) {
                                completion(null)
                            } else if (!validNumber) {
                                completion(context.getString(R.string.invalid_phone_number))
                            }
                        } else {
                            completion(context.getString(R.string.api_failure))
                        }
                    }
                }
            } catch (io: IOException) {
                // A network failure is reported to the caller as api_failure, also on the UI
                // thread.
                io.printStackTrace()
                context.runOnUiThread {
                    completion(context.getString(R.string.api_failure))
                }
            }
        }
    }

    /**
     * Sends the payment_failed template with the id as its only parameter. Unlike the success
     * variant, a response with result false and a valid number passes the server's info text to
     * completion.
     */
    fun sendPaymentFailureWA(id: String, phone: String, completion: (String?) -> Unit) {
        val client = OkHttpClient()
        val mediaType = "application/json".toMediaTypeOrNull()
        val body = "{\n    \"template_name\": \"payment_failed\",\n" +
                "    \"broadcast_name\": \"payment_failed\",\n" +
                "    \"parameters\": [\n" +
                "        {\n" +
                "            \"name\": \"id\",\n" +
                "            \"value\": ${JSONObject.quote(id)}\n" +
                "        }\n" +
                "    ]\n" +
                "}"

        val reqBody = body.toRequestBody(mediaType)
        val request = Request.Builder()
            .url(context.getString(R.string.wati_url) + "sendTemplateMessage?whatsappNumber=$phone")
            .method("POST", reqBody)
            .addHeader("Authorization", context.getString(R.string.wati_bearer))
            .addHeader("Content-Type", "application/json")
            .build()
        context.showSpinner()
        GlobalScope.launch {
            try {
                val response = client.newCall(request).execute()
                context.hideSpinner()
                response.body?.string()?.let {
                    context.runOnUiThread {
                        if (it.isNotEmpty()) {
                            val json = JSONObject(it)
                            val opRes = json.getBoolean("result")
                            val validNumber = json.getBoolean("validWhatsAppNumber")
                            if (opRes && validNumber) {
                                completion(null)
                            } else if (!validNumber) {
                                completion(context.getString(R.string.invalid_phone_number))
                            } else {
                                // The server's info string becomes the error message handed to the
                                // caller.
                                val info = json.getString("info")
                                completion(info)
                            }
                        } else {
                            completion(context.getString(R.string.api_failure))
                        }
                    }
                }
            } catch (io: IOException) {
                io.printStackTrace()
                context.runOnUiThread {
                    completion(context.getString(R.string.api_failure))
                }
            }
        }
    }

    /**
     * Sends the payment_initiated template with the id; a response with result false and a valid
     * number is still reported as success with null.
     */
    fun sendPaymentInitiatedWA(id: String, phone: String, completion: (String?) -> Unit) {
        val client = OkHttpClient()
        val mediaType = "application/json".toMediaTypeOrNull()
        val body = "{\n    \"template_name\": \"payment_initiated\",\n" +
                "    \"broadcast_name\": \"payment_initiated\",\n" +
                "    \"parameters\": [\n" +
                "        {\n" +
                "            \"name\": \"id\",\n" +
                "            \"value\": ${JSONObject.quote(id)}\n" +
                "        }\n" +
                "    ]\n" +
                "}"

        val reqBody = body.toRequestBody(mediaType)
        val request = Request.Builder()
            .url(context.getString(R.string.wati_url) + "sendTemplateMessage?whatsappNumber=$phone")
            .method("POST", reqBody)
            .addHeader("Authorization", context.getString(R.string.wati_bearer))
            .addHeader("Content-Type", "application/json")
            .build()
        context.showSpinner()
        GlobalScope.launch {
            try {
                val response = client.newCall(request).execute()
                context.hideSpinner()
                response.body?.string()?.let {
                    context.runOnUiThread {
                        if (it.isNotEmpty()) {
                            val json = JSONObject(it)
                            val opRes = json.getBoolean("result")
                            val validNumber = json.getBoolean("validWhatsAppNumber")
                            if (opRes && validNumber) {
                                completion(null)
                            } else if (!validNumber) {
                                completion(context.getString(R.string.invalid_phone_number))
                            } else {
                                // "info" must be present, but its text is not passed on
                                json.getString("info")
                                completion(null)
                            }
                        } else {
                            completion(context.getString(R.string.api_failure))
                        }
                    }
                }
            } catch (io: IOException) {
                io.printStackTrace()
                context.runOnUiThread {
                    completion(context.getString(R.string.api_failure))
                }
            }
        }
    }
}
