package mbc.intent.mu.mbcplay.ui.listViewMBC

import mbc.intent.mu.mbcplay.util.FirebaseUtil
import mbc.intent.mu.mbcplay.util.WebViewIntentParams

internal class WebviewActivityOnCreateInlinedLetLambda1(internal val id: String, internal val activity: WebviewActivity, internal val paymentUrl: String) : Function1<String?, Unit>{
  override fun invoke(p1: String?) {
    if (p1 == null){
      val trx: MutableMap<String, String> = mutableMapOf()
      trx[WebViewIntentParams.EventName.value] = activity.eventName
      trx[WebViewIntentParams.EventExpiry.value] = activity.eventExpiry
      trx[WebViewIntentParams.EventId.value] = activity.eventId
      trx[WebViewIntentParams.PaymentAmount.value] = activity.eventAmount
      trx[WebViewIntentParams.EventPaymentInitiatedOn.value] = activity.currentDateTime
      trx[WebViewIntentParams.EventPayStatus.value] = "Initiated"
      FirebaseUtil().initiatePayment(activity.invoiceID, trx, PaymentResultLambda(this))
      return
    }
    activity.showToast("Failed to initiated Payment, please try again")
    activity.finish()
  }
}
