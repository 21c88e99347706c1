package mbc.intent.mu.mbcplay.ui.paymentHistory

import kotlinx.coroutines.CoroutineScope
import mbc.intent.mu.mbcplay.util.FirebaseUtil
import org.json.JSONObject

// Reads the gateway's answer on the main thread: a paid invoice is marked Success and its event recorded
internal class RefreshStatusAnswer(
    private val body: String?,
    private val statusRequest: RefreshStatusRequest
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val item = statusRequest.item
        val status = runCatching { JSONObject(body ?: "{}") }.getOrNull()?.optJSONObject("answer")?.optString("payment_status")
        // A paid answer counts only when the row has both an invoice id and an event id. Otherwise
        // false is reported.
        if (status == "paid" && item.invoiceID != null && item.eventId != null) {
            FirebaseUtil().markPaymentSuccess(item.invoiceID, item.eventId, item.eventName, item.eventExpiry) { _, _ -> }
            statusRequest.callback(true)
        } else {
            statusRequest.callback(false)
        }
    }
}
