/*
 * Acts as a suspend function of a CoroutineScope, so it can be passed as a coroutine block. Each
 * invocation appends at most one PaymentModel to the list held by paymentRequestList, built from
 * the raw map under the WebViewIntentParams keys.
 */
package mbc.intent.mu.mbcplay.util

import kotlinx.coroutines.CoroutineScope
import mbc.intent.mu.mbcplay.dataengine.models.PaymentModel
import java.util.concurrent.atomic.AtomicReference

// Turns one raw payment request (its key is the invoice id) into a PaymentModel of the list
class AddPaymentToList(
        private val key: String,
        private val rawPaymentRequest: HashMap<String, Any>?,
        private val paymentRequestMap: HashMap<String, Any>,
        private val paymentRequestList: AtomicReference<ArrayList<Any>?>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Nothing is added when the raw map is null or the reference holds no list.
        rawPaymentRequest?.let {
            // The key becomes invoiceID. The amount is turned into a string whatever its stored
            // type, and every other field is null unless it is stored as a String.
            paymentRequestList.get()?.add(PaymentModel(
                    invoiceID = key,
                    eventId = it[WebViewIntentParams.EventId.value] as? String,
                    eventAmount = it[WebViewIntentParams.PaymentAmount.value]?.toString(),
                    eventExpiry = it[WebViewIntentParams.EventExpiry.value] as? String,
                    eventName = it[WebViewIntentParams.EventName.value] as? String,
                    payInitiatedOn = it[WebViewIntentParams.EventPaymentInitiatedOn.value] as? String,
                    payStatus = it[WebViewIntentParams.EventPayStatus.value] as? String
            ))
        }
    }
}
