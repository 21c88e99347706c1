/*
 * Sends an OTP request and reports the outcome through a callback. A null argument means success,
 * and a non-null string is the error message to show. The call blocks and the spinner is hidden
 * afterward. The JSON "result" and "validWhatsAppNumber" flags are then mapped to one of three
 * messages, and the completion is always invoked on the UI thread.
 */
package mbc.intent.mu.mbcplay.ui.listViewMBC

import java.io.IOException
import mbc.intent.mu.mbcplay.R
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class SendOtpTask(
    private val activity: MBCChannelListActivity,
    private val client: OkHttpClient,
    private val request: Request,
    private val completion: (String?) -> Unit,
    private val phone:String
) {
    fun run() {
        try {
            // This is a blocking call, so run belongs on a background thread.
            val response = client.newCall(request).execute()
            activity.hideSpinner()
            response.body?.string()?.let { bodyString ->
                if (bodyString.isNotEmpty()) {
                    val jsonObject = JSONObject(bodyString)
                    val isSent = jsonObject.getBoolean("result")
                    val isValidPhone = jsonObject.getBoolean("validWhatsAppNumber")

                    // Success needs both flags to be true.
                    if (isSent && isValidPhone) {
                        activity.runOnUiThread {
                            completion(null)
                        }
                    } else if (!isValidPhone) {
                        activity.runOnUiThread {
                            val validStr = activity.getString(R.string.invalid_phone_number)
                            completion(String.format(validStr, phone))
                        }
                    } else {
                        activity.runOnUiThread {
                            completion(activity.getString(R.string.api_failure))
                        }
                    }
                } else {
                    // Handle empty response
                    activity.runOnUiThread {
                        completion(activity.getString(R.string.api_failure))
                    }
                }
            }

        } catch (e: IOException) {
            // The printStackTrace call and the callback both run on the UI thread, and network
            // errors are reported with the same generic message as a failed send.
            activity.runOnUiThread {
                e.printStackTrace()
                completion(activity.getString(R.string.api_failure))
            }
        }
    }
}
