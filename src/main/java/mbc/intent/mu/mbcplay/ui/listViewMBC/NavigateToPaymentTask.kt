/*
 * Requests a payment session for a paid event and opens the payment web view when the server
 * reports success. run first blocks on the HTTP call, then continues in an IO coroutine. That
 * coroutine hides the activity's spinner on the UI thread, reads the JSON answer and, on success,
 * passes the payment link, event details and invoice id to WebviewActivity.
 */
package mbc.intent.mu.mbcplay.ui.listViewMBC

import android.content.Intent
import android.view.View
import android.widget.ProgressBar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import mbc.intent.mu.mbcplay.R
import mbc.intent.mu.mbcplay.dataengine.models.PaidEventModel
import mbc.intent.mu.mbcplay.util.WebViewIntentParams
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.io.IOException

class NavigateToPaymentTask(
    private val activity: MBCChannelListActivity,
    private val client: OkHttpClient,
    private val request: Request,
    private val model: PaidEventModel,
    private val invoiceId:String
) {
    fun run() {
        try {
            // execute blocks the calling thread until the response arrives, so run must not be
            // called on the main thread.
            val response = client.newCall(request).execute()
            // Only the network call is inside the try; failures while reading or parsing the body
            // in this coroutine are not handled by the IOException catch below.
            CoroutineScope(Dispatchers.IO).launch {
                activity.runOnUiThread {
                    (activity.findViewById(R.id.channel_list_spinner) as ProgressBar).isEnabled = false
                    (activity.findViewById(R.id.channel_list_spinner) as ProgressBar).visibility = View.INVISIBLE
                }

                // The body can only be read once
                val bodyString = response.body?.string()
                if (!bodyString.isNullOrEmpty()) {
                    // A body that is not valid JSON becomes an empty object, so it ends up in the
                    // non-success path and nothing is opened.
                    val jsonObject = runCatching { JSONObject(bodyString) }.getOrDefault(JSONObject())
                    val now = jsonObject.optJSONObject("answer") ?: JSONObject()
                    // Any status other than "success", including a missing answer object, leaves
                    // the user on the list with the spinner hidden.
                    if (now.optString("operation_status") == "success") {
                        // The payment link is required at this point; getString throws if the key
                        // is absent.
                        val paymentZoneData = now.getString("payment_zone_data")
                        val webViewIntent = Intent(activity, WebviewActivity::class.java)
                        webViewIntent.putExtra(WebViewIntentParams.PaymentLink.value, paymentZoneData)
                        webViewIntent.putExtra(WebViewIntentParams.PaymentAmount.value, model.eventAmount.toString())
                        webViewIntent.putExtra(WebViewIntentParams.EventExpiry.value, model.endDate)
                        webViewIntent.putExtra(WebViewIntentParams.EventId.value, model.id)
                        webViewIntent.putExtra(WebViewIntentParams.EventName.value, model.eventName)
                        webViewIntent.putExtra(WebViewIntentParams.InvoiceID.value, invoiceId)

                        activity.startActivity(webViewIntent)
                    }
                }
            }

        } catch (e: IOException) {
            // Only transport failures from execute reach here, and they are reported to the user
            // as a generic API-failure toast.
            e.printStackTrace()
            activity.runOnUiThread { activity.showToast(activity.getString(R.string.api_failure)) }
        }
    }
}
