/*
 * Handles the end of a logout task: on success it signs out of Firebase and wipes the local Realm
 * store, otherwise it logs in to Firebase again and retries the logout with the same callback.
 */
package mbc.intent.mu.mbcplay.util

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import io.realm.Realm

class LogoutCompleteListener(
        private val util: FirebaseUtil,
        private val callback: (Boolean)->Unit,
): OnCompleteListener<Void> {
    override fun onComplete(task: Task<Void>) {
        if (task.isSuccessful) {
            Firebase.auth.signOut() //sign out user from firebase
            //delete user data from database
            val realmInstance = Realm.getDefaultInstance()
            realmInstance.beginTransaction()
            // Removes every object of every model in the default realm, inside the transaction
            // opened just above.
            realmInstance.deleteAll()
            realmInstance.commitTransaction()

            callback(true)
        } else {
            util.firebaseLogin {
                util.logout(callback)
            }

        }
    }
}
