/*
 * Handles one gateway response for the payment screen. A "paid" or "failed" status is recorded
 * through FirebaseUtil and announced through WatiOperator, and that message's callback then closes
 * the screen. Any other status schedules fetchPaymentStatus again after five seconds, so polling
 * goes on until a settled answer arrives or the screen is finishing.
 */
package mbc.intent.mu.mbcplay.ui.listViewMBC

import android.os.Handler
import android.os.Looper
import mbc.intent.mu.mbcplay.util.FirebaseUtil
import mbc.intent.mu.mbcplay.util.WatiOperator
import okhttp3.Response
import org.json.JSONObject

// Acts on the gateway's answer about the invoice: paid, failed, or asked again later
internal class PaymentStatusAnswer(private val statusRequest: PaymentStatusRequest, private val response: Response) : Runnable {
    override fun run() {
        val activity = statusRequest.activity
        // A missing or non-JSON body and a missing answer object give null, and a missing
        // payment_status gives an empty string; both fall to the retry branch.
        val status = runCatching { JSONObject(response.body?.string() ?: "{}") }.getOrNull()?.optJSONObject("answer")?.optString("payment_status")
        when (status) {
            "paid" -> {
                FirebaseUtil().markPaymentSuccess(activity.invoiceID, activity.eventId, activity.eventName, activity.eventExpiry) { _, _ -> }
                // An amount that does not parse as a number is sent as 0.0. When the returned
                // message is non-null, it is used as a format string with the user id as its
                // argument.
                WatiOperator(activity).sendPaymentSuccessWA(activity.eventAmount.toDoubleOrNull() ?: 0.0, statusRequest.userid) { message ->
                    activity.showToast(message?.let { String.format(it, statusRequest.userid) } ?: "Payment successful")
                    activity.finish()
                }
            }
            "failed" -> {
                FirebaseUtil().markPaymentFaulty(activity.invoiceID)
                WatiOperator(activity).sendPaymentFailureWA(activity.invoiceID, statusRequest.userid) { message ->
                    activity.showToast(message?.let { String.format(it, statusRequest.userid) } ?: "Payment failed")
                    activity.finish()
                }
            }
            else -> if (!activity.isFinishing) {
                Handler(Looper.getMainLooper()).postDelayed({ activity.fetchPaymentStatus(statusRequest.userid) }, 5000L)
            }
        }
    }
}
