/*
 * Turns a success flag into a single-session check. On success it asks FirebaseUtil to restore the
 * subscription for the id. Only when that reports 200 does it read the stored device ID under
 * user_data to decide whether this device may hold the session. Results reach the caller as a
 * message and code pair, with a null message on accepted paths.
 */
package mbc.intent.mu.mbcplay.util

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase

internal class WriteLoginInfoCallback(private val util: FirebaseUtil, private val id: String, private val deviceID: String, private val callback: (String?, Int) -> Unit):(Boolean)-> Unit {
    override fun invoke(success: Boolean) {
        if(success){
            util.restoreSubscription(id){msg,code ->
                if(code==200){
                    // A single-value listener reads deviceID once rather than watching for later
                    // changes.
                    val myRef = Firebase.database.getReference("user_data").child(id).child("deviceID")
                    myRef.addListenerForSingleValueEvent(object : ValueEventListener {
                        // 200: device bound on first login, 202: same device, 300: another device holds the session
                        override fun onDataChange(snapshot: DataSnapshot) {
                            // A missing node or a non-string value becomes null and is treated as
                            // a first login.
                            val oldDeviceID = snapshot.value as? String
                            if (oldDeviceID == null) {
                                // The write is not awaited, so 200 may reach the caller before the
                                // device ID is stored.
                                Firebase.database.getReference("user_data").child(id).child("deviceID").setValue(deviceID)
                                callback(null,200)
                            } else {
                                if (oldDeviceID == deviceID) {
                                    callback(null,202)
                                } else if (oldDeviceID != deviceID) {
                                    callback("We have detected multiple login, kindly logout from other device. We support single broadcast session only.",300)
                                }
                            }
                        }

                        // A cancelled or denied read reports 404 with the same retry message as a
                        // failed sign-in.
                        override fun onCancelled(error: DatabaseError) {
                            callback("Something went wrong. Please try again.",404)
                        }
                    })
                }
            }
        } else{
            callback("Something went wrong. Please try again.",404)
        }
    }
}
