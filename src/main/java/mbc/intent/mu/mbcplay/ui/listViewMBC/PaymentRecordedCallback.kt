/*
 * Continues the payment flow once the transaction write reports back. Failure shows a toast and
 * closes the activity. Success sets up the WebView, loads the payment URL, hides the spinner and
 * schedules a status check through PaymentTimerTask.
 */
package mbc.intent.mu.mbcplay.ui.listViewMBC

import android.webkit.WebView

import java.util.Timer

import mbc.intent.mu.mbcplay.R

internal class PaymentRecordedCallback(internal val owner: InitiatedNoticeCallback) : Function1<Boolean, Unit>{
  override fun invoke(success: Boolean) {
    if (!success){
      owner.activity.showToast("Failed to initiated Payment, please try again")
      owner.activity.finish()
      return
    }
    // These settings are applied before loadUrl, so the payment page loads with scripting and
    // pop-up windows allowed.
    owner.activity.findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
    owner.activity.findViewById<WebView>(R.id.webView).settings.setSupportZoom(true)
    owner.activity.findViewById<WebView>(R.id.webView).settings.javaScriptCanOpenWindowsAutomatically = true
    owner.activity.findViewById<WebView>(R.id.webView).settings.setSupportMultipleWindows(true)
    owner.activity.findViewById<WebView>(R.id.webView).loadUrl(owner.paymentUrl)
    owner.activity.toggleSpinner(false)
    // fetch the payment status after a 5 second delay
    Timer().schedule(PaymentTimerTask(this), 5000L)
  }
}
