/*
 * Reacts to the payment-initiation notice: a null error means success, so the activity's event
 * fields are stored as an Initiated transaction under its invoice ID. Any non-null error shows a
 * toast and closes the activity.
 */
package mbc.intent.mu.mbcplay.ui.listViewMBC

import mbc.intent.mu.mbcplay.util.FirebaseUtil
import mbc.intent.mu.mbcplay.util.WebViewIntentParams

internal class InitiatedNoticeCallback(internal val userID: String, internal val activity: WebviewActivity, internal val paymentUrl: String) : Function1<String?, Unit>{
  override fun invoke(error: String?) {
    if (error == null){
      val trx: MutableMap<String, String> = mutableMapOf()
      trx[WebViewIntentParams.EventName.value] = activity.eventName
      trx[WebViewIntentParams.EventExpiry.value] = activity.eventExpiry
      trx[WebViewIntentParams.EventId.value] = activity.eventId
      trx[WebViewIntentParams.PaymentAmount.value] = activity.eventAmount
      trx[WebViewIntentParams.EventPaymentInitiatedOn.value] = activity.paymentInitiatedOn
      trx[WebViewIntentParams.EventPayStatus.value] = "Initiated"
      // The callback gets this instance, so later steps can reach the activity, the user ID and
      // the payment URL through it.
      FirebaseUtil().initiatePayment(activity.invoiceID, trx, PaymentRecordedCallback(this))
      return
    }
    activity.showToast("Failed to initiated Payment, please try again")
    activity.finish()
  }
}
