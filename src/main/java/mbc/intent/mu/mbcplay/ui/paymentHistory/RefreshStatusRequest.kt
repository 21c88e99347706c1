/*
 * Serves as a coroutine block that makes a blocking OkHttp call for one payment row's status.
 * RefreshStatusAnswer handles the answer on the main dispatcher, while a network failure reports
 * false straight to the callback.
 */
package mbc.intent.mu.mbcplay.ui.paymentHistory

import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import mbc.intent.mu.mbcplay.dataengine.models.PaymentModel

import okhttp3.OkHttpClient
import okhttp3.Request

// Runs the request and hands the response body over to the main thread.
internal class RefreshStatusRequest(
    val adapter: PaymentHistoryAdapter,
    val client: OkHttpClient,
    val request: Request,
    val userID: String,
    val item: PaymentModel,
    val callback: (success: Boolean) -> Unit
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val response = client.newCall(request).execute()
            val body = response.body?.string()
            GlobalScope.launch(Dispatchers.Main, block = RefreshStatusAnswer(body, this))
        } catch (e:IOException) {
            e.printStackTrace()
            // This runs on the calling coroutine's thread, not the main one.
            callback(false)
        }
    }
}
