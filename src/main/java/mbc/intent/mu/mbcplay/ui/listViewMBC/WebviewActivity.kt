/*
 * Copies the invoice and event details from the launching intent into public fields, which
 * PaymentStatusAnswer later reads through statusRequest.activity. On creation it shows the spinner
 * and, when a user is stored, sends the payment-initiated notice; InitiatedNoticeCallback receives
 * the phone, this screen and the payment link. Each status poll starts through fetchPaymentStatus
 * as a PaymentStatusRequest on the IO dispatcher.
 */
package mbc.intent.mu.mbcplay.ui.listViewMBC

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import mbc.intent.mu.mbcplay.R
import mbc.intent.mu.mbcplay.util.BaseActivity
import mbc.intent.mu.mbcplay.util.WatiOperator
import mbc.intent.mu.mbcplay.util.WebViewIntentParams
import okhttp3.OkHttpClient
import okhttp3.Request

// The gateway's payment page for one invoice; asks the gateway for the invoice's status until it is settled
class WebviewActivity : BaseActivity() {

    var eventName = ""
    var eventExpiry = ""
    var eventId = ""
    var eventAmount = ""
    var invoiceID = ""
    var paymentInitiatedOn = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        window.statusBarColor = getColor(R.color.SystemBlue)

        // A missing extra becomes an empty string, so every field is non-null but may be blank.
        val paymentLink = intent.getStringExtra(WebViewIntentParams.PaymentLink.value) ?: ""
        eventName = intent.getStringExtra(WebViewIntentParams.EventName.value) ?: ""
        eventExpiry = intent.getStringExtra(WebViewIntentParams.EventExpiry.value) ?: ""
        eventId = intent.getStringExtra(WebViewIntentParams.EventId.value) ?: ""
        eventAmount = intent.getStringExtra(WebViewIntentParams.PaymentAmount.value) ?: ""
        invoiceID = intent.getStringExtra(WebViewIntentParams.InvoiceID.value) ?: ""
        paymentInitiatedOn = getCurrentDateTime()

        toggleSpinner(true)
        // With no stored user, no notice is sent and the spinner stays visible.
        userID()?.let { phone ->
            WatiOperator(this).sendPaymentInitiatedWA(invoiceID, phone, InitiatedNoticeCallback(phone, this, paymentLink))
        }
    }

    fun toggleSpinner(show: Boolean) {
        // Posted to the UI thread so callers on any thread can use it.
        runOnUiThread { findViewById<ProgressBar>(R.id.webview_spinner).visibility = if (show) View.VISIBLE else View.INVISIBLE }
    }

    fun fetchPaymentStatus(userid: String) {
        // The payment_url resource is joined directly to the path, so a base ending in "/" gives
        // .../payment_status?id_order=<invoiceID>.
        val request = Request.Builder().url(getString(R.string.payment_url) + "payment_status?id_order=$invoiceID").build()
        GlobalScope.launch(Dispatchers.IO, block = PaymentStatusRequest(this, OkHttpClient(), request, userid))
    }
}
