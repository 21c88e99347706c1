/*
 * Writes one payment request's details under PaymentRequests, then the user ID, then the payment
 * ID, replacing any value already there, and reports the outcome through the callback.
 */
package mbc.intent.mu.mbcplay.util

import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase

class InitiatePaymentCallback(
        private val util: FirebaseUtil,
        private val paymentID: String,
        private val info: Map<String, Any?>,
        private val callback: (Boolean)->Unit
): (Boolean)->Unit {

    override fun invoke(result: Boolean) {
        // Returns without calling the callback when no user ID is available.
        val uid = util.userID() ?: return
        val db = Firebase.database
        db.getReference("PaymentRequests")
                .child(uid)
                .child(paymentID)
                .setValue(info)
                .addOnCompleteListener {  task ->
                    if (task.isSuccessful)
                        callback(true)
                }
                .addOnFailureListener {
                    // A failed write reaches the callback only here, as false, because the
                    // complete listener ignores unsuccessful tasks.
                    callback(false)
                }
    }
}
