/*
 * Joins the app's Firebase Realtime Database and Auth calls to the local Realm store, whose first
 * UserInfoModel gives the user id used in each per-user path. Database calls start with
 * firebaseLogin, which reuses a signed-in user or signs in anonymously. Payment statuses go under
 * PaymentRequests/<uid>/<invoiceID>, purchases and the bound deviceID go under user_data/<uid>,
 * and local sign-out empties Realm.
 */
package mbc.intent.mu.mbcplay.util

import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import io.realm.Realm
import mbc.intent.mu.mbcplay.dataengine.database.UserInfoModel
import java.text.SimpleDateFormat
import java.util.Date

class FirebaseUtil {

    fun userID(): String? {
        // Null when no user row is stored; the per-user methods below then stop without touching
        // the server.
        return Realm.getDefaultInstance().where(UserInfoModel::class.java).findFirst()?.userPhoneNumber
    }

    // Every remote call goes through the Firebase sign-in first
    fun firebaseLogin(callback: (Boolean) -> Unit) {
        // An existing user answers synchronously, before this method returns; otherwise the
        // callback runs with the success flag once anonymous sign-in completes.
        if (Firebase.auth.currentUser != null) {
            callback(true)
            return
        }
        Firebase.auth.signInAnonymously().addOnCompleteListener { task -> callback(task.isSuccessful) }
    }

    fun writeLoginInfo(id: String, deviceID: String, callback: (String?, Int) -> Unit) {
        firebaseLogin(WriteLoginInfoCallback(this, id, deviceID, callback))
    }

    fun restoreSubscription(id: String, callback: (String?, Int) -> Unit) {
        firebaseLogin(RestoreSubscriptionCallback(id, callback))
    }

    fun checkIfDeviceIDMatches(deviceID: String, callback: (Boolean) -> Unit) {
        firebaseLogin {
            // With no stored user the answer is false and nothing is read. Otherwise a missing
            // node or a cancelled read gives null, which never equals the given id.
            val uid = userID() ?: return@firebaseLogin callback(false)
            readValue("user_data/$uid/deviceID") { callback(it == deviceID) }
        }
    }

    fun checkBlockedUser(phone: String, callback: (Boolean) -> Unit) {
        firebaseLogin {
            // Only an array-like node arrives as a List. Any other shape or a failed read answers
            // false, and phones match by exact string.
            readValue("block_list") { callback((it as? List<*>)?.contains(phone) == true) }
        }
    }

    // Signs this device out and clears its local data, leaving the device bound on the server
    fun currentDeviceLogout(callback: (Boolean) -> Unit) {
        // Runs synchronously and reports true without any server call.
        Firebase.auth.signOut()
        clearLocalData()
        callback(true)
    }

    fun deactivateAccount(callback: (Boolean) -> Unit) {
        currentDeviceLogout(callback)
    }

    fun logout(callback: (Boolean) -> Unit) {
        firebaseLogin {
            // Only deviceID is removed, so the account's data stays. With no stored user nothing
            // happens and the callback is not called.
            userID()?.let { uid ->
                Firebase.database.getReference("user_data").child(uid).child("deviceID").removeValue()
                    .addOnCompleteListener(LogoutCompleteListener(this, callback))
            }
        }
    }

    fun deleteAccount(callback: (Boolean) -> Unit) {
        firebaseLogin {
            // The whole user_data node is removed first. The device is signed out locally only
            // when that succeeds, so a failed removal answers false and leaves local data in
            // place.
            userID()?.let { uid ->
                Firebase.database.getReference("user_data").child(uid).removeValue().addOnCompleteListener { task ->
                    if (task.isSuccessful) currentDeviceLogout(callback) else callback(false)
                }
            }
        }
    }

    fun initiatePayment(paymentID: String, info: Map<String, Any?>, callback: (Boolean) -> Unit) {
        firebaseLogin(InitiatePaymentCallback(this, paymentID, info, callback))
    }

    fun getPaymentList(callback: (paymentRequestList: ArrayList<Any>?) -> Unit) {
        firebaseLogin(GetPaymentListCallback(this, callback))
    }

    // The gateway says paid: the request is marked Success and the event is recorded as subscribed, here and on the server
    fun markPaymentSuccess(invoiceID: String, eventId: String, eventName: String?, eventExpiry: String?, callback: (String?, Int) -> Unit) {
        firebaseLogin {
            val uid = userID() ?: return@firebaseLogin
            val db = Firebase.database
            // The status key is the same one AddPaymentToList reads, and "Success" is the value
            // for which PaymentHistoryAdapter hides its refresh button.
            db.getReference("PaymentRequests").child(uid).child(invoiceID).child(WebViewIntentParams.EventPayStatus.value)
                .setValue("Success")
                .addOnCompleteListener(MarkPaymentSuccessCompleteListener)
                .addOnFailureListener(MarkPaymentSuccessFailureListener)
            val subscription = mapOf(
                WebViewIntentParams.EventName.value to eventName,
                WebViewIntentParams.EventSubscribedOn.value to SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(Date()),
                WebViewIntentParams.EventExpiry.value to eventExpiry
            )
            // This write runs independently of the status write. restoreSubscription starts once
            // this write completes, whether or not it succeeded.
            db.getReference("user_data").child(uid).child("eventList").child(eventId).setValue(subscription)
                .addOnCompleteListener { restoreSubscription(uid, callback) }
        }
    }

    fun markPaymentFaulty(invoiceID: String) {
        firebaseLogin {
            val uid = userID() ?: return@firebaseLogin
            Firebase.database.getReference("PaymentRequests").child(uid).child(invoiceID).child(WebViewIntentParams.EventPayStatus.value)
                .setValue("Faulty")
                .addOnCompleteListener(MarkPaymentFaultyCompleteListener)
                .addOnFailureListener(MarkPaymentFaultyFailureListener)
        }
    }

    /**
     * Reads one snapshot without staying subscribed; a missing path or a cancelled read gives
     * null.
     */
    private fun readValue(path: String, callback: (Any?) -> Unit) {
        Firebase.database.getReference(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                callback(snapshot.value)
            }

            override fun onCancelled(error: DatabaseError) {
                callback(null)
            }
        })
    }

    private fun clearLocalData() {
        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        realm.deleteAll()
        realm.commitTransaction()
    }
}
