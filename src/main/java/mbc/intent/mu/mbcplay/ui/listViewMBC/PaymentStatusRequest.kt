/*
 * Runs the status request inside a coroutine and hands the response to PaymentStatusAnswer on the
 * UI thread. An IOException is only logged, and the spinner is hidden.
 */
package mbc.intent.mu.mbcplay.ui.listViewMBC

import java.io.IOException

import kotlinx.coroutines.CoroutineScope

import okhttp3.OkHttpClient
import okhttp3.Request

internal class PaymentStatusRequest(internal val activity: WebviewActivity, internal val client: OkHttpClient, internal val request: Request, internal val userid: String) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    try {
      // execute() blocks the coroutine's thread until the response arrives.
      val response = client.newCall(request).execute()
      activity.runOnUiThread(PaymentStatusAnswer(this, response))
    } catch (e: IOException) {
      e.printStackTrace()
      activity.toggleSpinner(false)
    }
  }
}
