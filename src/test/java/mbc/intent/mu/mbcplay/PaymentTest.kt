/*
 * Drives the purchase of the pay-per-view event from the offer to the payment page and on to the
 * result. The loopback PaymentGateway and WatiServer answer in place of the payment gateway and
 * WhatsApp. subscribe() signs in, binds the device and accepts the offer, and openPaymentPage()
 * waits for the WebviewActivity that follows. Tests then check three things: the request's
 * PaymentStatus under PaymentRequests, the WhatsApp templates sent, and whether Realm holds the
 * subscription. ErrorPage takes the gateway's port to answer every request with a 502 page.
 */
package mbc.intent.mu.mbcplay

import android.content.DialogInterface
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.sun.net.httpserver.HttpExchange
import loopback.LoopbackServer
import loopback.PaymentGateway
import loopback.WatiServer
import mbc.intent.mu.mbcplay.dataengine.database.PaidEventSubscriptionModel
import mbc.intent.mu.mbcplay.ui.listViewMBC.MBCChannelListActivity
import mbc.intent.mu.mbcplay.ui.listViewMBC.WebviewActivity
import mbc.intent.mu.mbcplay.ui.paymentHistory.PaymentHistoryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.CopyOnWriteArrayList

class PaymentTest : AppTest() {
    /**
     * Default phone; status() always reads this phone's requests, even when a test pays with
     * another number.
     */
    private val phone = "919876543210"

    /**
     * isEventPresent gives a nullable result, and the !! makes a null fail the test instead of
     * counting as locked.
     */
    private fun unlocked() = PaidEventSubscriptionModel().isEventPresent("ppv_final")!!

    private fun status(invoice: String) = read("PaymentRequests/$phone/$invoice/PaymentStatus")

    // A signed-in viewer taps the locked event and accepts its offer
    private fun subscribe(phone: String): MBCChannelListActivity {
        signIn(phone)
        // The device is bound before the list opens, so the tap passes the device check and shows
        // the offer instead of the duplicate-login alert.
        Firebase.database.getReference("user_data/$phone/deviceID").setValue(DEVICE)
        val channels = openChannelList(R.id.tv_button)
        click(channels.findViewById(R.id.channel_list_view), 0)
        alert()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        return channels
    }

    private fun openPaymentPage(phone: String = this.phone): WebviewActivity {
        val channels = subscribe(phone)
        // peekNextStartedActivity leaves the started intent in place, so follow() can still pick
        // it up afterwards.
        waitUntil("the payment page is opened") { shadowOf(channels).peekNextStartedActivity() != null }
        return follow(channels)
    }

    // The gateway's host answering an error page in the gateway's place
    private class ErrorPage : LoopbackServer() {
        /**
         * Filled on the HttpServer's own thread while the test thread polls it, hence a
         * thread-safe list.
         */
        val hits = CopyOnWriteArrayList<String>()

        override fun answer(exchange: HttpExchange, body: String): Pair<Int, String> {
            hits.add(exchange.requestURI.path)
            // Because the body starts with "<", LoopbackServer sends it as text/html.
            return 502 to "<html><body>502 Bad Gateway</body></html>"
        }
    }

    private fun openPaymentHistory(): ListView {
        val main = openAccount()
        main.findViewById<Button>(R.id.payment_history).performClick()
        val history = follow<PaymentHistoryActivity>(main)
        idle()
        return history.findViewById(R.id.payment_list)
    }

    @Test
    fun thePaymentPageRecordsTheRequestAndAPaidInvoiceUnlocksTheEvent() {
        val page = openPaymentPage()
        val invoice = page.invoiceID
        waitUntil("the request is recorded") { status(invoice) == "Initiated" }
        assertEquals("149.5", read("PaymentRequests/$phone/$invoice/paymentAmount"))
        val initiated = WatiServer.messages.single()
        // The first WhatsApp message carries the phone, the payment_initiated template and the
        // invoice as its id parameter.
        assertEquals(listOf(phone, "payment_initiated", invoice), listOf(initiated.number, initiated.template, initiated.parameters["id"]))
        assertTrue(shadowOf(page.findViewById<WebView>(R.id.webView)).lastLoadedUrl.endsWith("/pay/$invoice"))

        Thread.sleep(6000) // the page asks for the status after 5 s: still unpaid
        idle()
        assertFalse(page.isFinishing || unlocked())

        PaymentGateway.markPaid(invoice)
        waitUntil("the page closes") { page.isFinishing }
        waitUntil("the event unlocks") { unlocked() }
        assertEquals("Success", status(invoice))
        assertEquals("Football final", read("user_data/$phone/eventList/ppv_final/eventName"))
        // A paid invoice adds exactly one more message, payment_success, carrying the same 149.5
        // amount the request recorded.
        assertEquals(listOf("payment_initiated", "payment_success"), WatiServer.messages.map { it.template })
        assertEquals("149.5", WatiServer.messages[1].parameters["amount"])
    }

    @Test
    fun aFailedPaymentIsRecordedAsFaultyAndTheEventStaysLocked() {
        val page = openPaymentPage()
        PaymentGateway.markFailed(page.invoiceID)
        waitUntil("the page closes") { page.isFinishing }
        waitUntil("the request is marked faulty") { status(page.invoiceID) == "Faulty" }
        assertEquals(listOf("payment_initiated", "payment_failed"), WatiServer.messages.map { it.template })
        assertFalse(unlocked())
    }

    @Test
    fun aNumberWhatsAppRefusesStopsThePayment() {
        // WatiServer refuses this short number; nothing is written under PaymentRequests, so the
        // request is only recorded after the initiated message is accepted.
        val page = openPaymentPage("9112")
        waitUntil("the page closes") { page.isFinishing }
        assertEquals("Failed to initiated Payment, please try again", ShadowToast.getTextOfLatestToast())
        assertNull(read("PaymentRequests/9112"))
        assertTrue(WatiServer.messages.isEmpty())
    }

    @Test
    fun serversThatCannotBeReachedLeaveTheEventLocked() {
        // With the gateway down before the offer is accepted, the spinner is hidden on failure,
        // the api_failure toast shows and no page opens.
        PaymentGateway.stop()
        val channels = subscribe(phone)
        val spinner = channels.findViewById<ProgressBar>(R.id.channel_list_spinner)
        waitUntil("the gateway call fails") { spinner.visibility == View.INVISIBLE }
        assertEquals(app.getString(R.string.api_failure), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(channels).nextStartedActivity)

        // Restarted on the port taken from R.string.payment_url, so the app's base URL reaches it
        // again.
        PaymentGateway.start(Uri.parse(app.getString(R.string.payment_url)).port)
        // Now the gateway answers but WhatsApp cannot be reached, so the page opens, closes again,
        // and no request is stored.
        WatiServer.stop()
        val page = openPaymentPage()
        waitUntil("the page closes") { page.isFinishing }
        assertNull(read("PaymentRequests/$phone"))
        assertFalse(unlocked())
    }

    @Test
    fun paymentHistoryListsTheRequestsAndRefreshesTheirStatus() {
        val page = openPaymentPage()
        waitUntil("the request is recorded") { status(page.invoiceID) == "Initiated" }
        // Finishing the page does not cancel its own delayed status check, which the last wait of
        // this test depends on.
        page.finish()
        val list = openPaymentHistory()
        assertEquals(1, list.count)
        // A row built with no recycled view, whose refresh button asks the gateway for this
        // invoice again.
        val row = list.adapter.getView(0, null, list)
        assertEquals("Status: Initiated", row.findViewById<TextView>(R.id.status).text.toString())

        PaymentGateway.markPaid(page.invoiceID)
        row.findViewById<Button>(R.id.refresh).performClick()
        waitUntil("the status is refreshed") { row.findViewById<TextView>(R.id.status).text == "Status: Success" }
        waitUntil("the event unlocks") { unlocked() }
        assertEquals("Success", status(page.invoiceID))
        // the closed page still checks its invoice once, 5 s after it opened
        waitUntil("the page's own check is done") { WatiServer.messages.any { it.template == "payment_success" } }
    }

    @Test
    fun anErrorPageInPlaceOfTheGatewaysAnswerChangesNothing() {
        val page = openPaymentPage()
        waitUntil("the request is recorded") { status(page.invoiceID) == "Initiated" }
        PaymentGateway.stop()
        // Same port as the gateway, so the app's status checks reach the error page unchanged.
        val errorPage = ErrorPage().apply { start(Uri.parse(app.getString(R.string.payment_url)).port) }
        try {
            waitUntil("the page asks for the status") { errorPage.hits.isNotEmpty() }
            idle()
            assertFalse(page.isFinishing)
            page.finish()
            val list = openPaymentHistory()
            val row = list.adapter.getView(0, null, list)
            row.findViewById<Button>(R.id.refresh).performClick()
            // The refresh button is enabled again once the answer is handled, so its state marks
            // the end of the check.
            waitUntil("the refresh is answered") { row.findViewById<Button>(R.id.refresh).isEnabled }
            assertEquals("Status: Initiated", row.findViewById<TextView>(R.id.status).text.toString())
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            errorPage.stop()
        }
    }
}
