/*
 * Acts as a Boolean callback that, when invoked, reads the "eventList" node under the user's
 * "user_data" entry once from Firebase Realtime Database.
 */
package mbc.intent.mu.mbcplay.util

import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase

internal class RestoreSubscriptionCallback(val id: String, val callback: (String?, Int) -> Unit) : (Boolean) -> Unit{
    override fun invoke(success: Boolean) {
        val myRef = Firebase.database.getReference("user_data").child(id).child("eventList")
        // The single-value listener fires once and then detaches; it receives this instance, which
        // carries id and callback.
        myRef.addListenerForSingleValueEvent(RestoreSubscriptionListener(this))
    }
}
