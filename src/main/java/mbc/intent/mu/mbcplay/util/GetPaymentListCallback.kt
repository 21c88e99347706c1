/*
 * Reads all payment requests stored under the signed-in user's node in the realtime database once
 * and hands them to a callback as a list. The instance is itself a function taking a Boolean, so
 * it can be passed wherever a completion callback is expected. Each entry of the snapshot map is
 * handed to an AddPaymentToList coroutine together with the shared list holder before the list is
 * passed on.
 */
package mbc.intent.mu.mbcplay.util

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicReference

class GetPaymentListCallback(
        private val util: FirebaseUtil,
        private val callback: (paymentRequestList: ArrayList<Any>?)->Unit
        ): (Boolean)->Unit {

    override fun invoke(result: Boolean) {
        // Without a user ID the method returns here and the callback is never called.
        val uid = util.userID() ?: return
        val database = Firebase.database
        val myRef = database.getReference("PaymentRequests").child(uid)
        myRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                val paymentRequestList = AtomicReference<ArrayList<Any>?>(ArrayList())
                // A missing or non-map node leaves this null, so the callback receives an empty
                // list rather than null.
                val paymentRequestMap = snapshot.value as? HashMap<String, Any>
                paymentRequestMap?.keys?.forEach { key ->
                    val rawPaymentRequest = paymentRequestMap[key] as? HashMap<String, Any>
                    // Main.immediate runs the block in place when already on the main thread and
                    // otherwise posts it to the main loop.
                    GlobalScope.launch(
                            context = Dispatchers.Main.immediate,
                            start = CoroutineStart.DEFAULT,
                            block = AddPaymentToList(
                                    key,
                                    rawPaymentRequest,
                                    paymentRequestMap,
                                    paymentRequestList,
                            )
                    )
                }
                callback(paymentRequestList.get())
            }
            override fun onCancelled(error: DatabaseError) {
                // Only a cancelled read yields null, so callers can tell a failed read apart from
                // an empty list.
                callback(null)
            }
        })
    }

}
