/*
 * Failure listener for marking a payment faulty; failures are accepted without any action.
 */
package mbc.intent.mu.mbcplay.util

import com.google.android.gms.tasks.OnFailureListener

object MarkPaymentFaultyFailureListener: OnFailureListener {
    override fun onFailure(exception: Exception) {
    }
}
