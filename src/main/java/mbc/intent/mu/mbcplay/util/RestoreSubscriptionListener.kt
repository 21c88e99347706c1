/*
 * Copies the user's paid event subscriptions from a database snapshot into the local Realm store,
 * then reports back to the owning RestoreSubscriptionCallback. Each child is keyed by event ID and
 * holds a detail map; events already stored locally are skipped, and the rest are written in
 * asynchronous Realm transactions started on the main thread. The writes are not awaited, and once
 * a snapshot arrives the report is always a null message with code 200.
 */
package mbc.intent.mu.mbcplay.util

import android.util.Log
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import io.realm.Realm
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import mbc.intent.mu.mbcplay.dataengine.database.PaidEventSubscriptionModel
import java.util.Timer
import java.util.TimerTask

internal class RestoreSubscriptionListener(
    private val parent: RestoreSubscriptionCallback
): ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        // An empty or non-map snapshot gives null, so nothing is written but the 200 report still
        // follows.
        val subscription = snapshot.value as? HashMap<String, Any>
        subscription?.keys?.forEach { key ->
            val details = subscription[key] as? HashMap<String, Any> ?: return@forEach
            // Comparing to false means a null answer from isEventPresent is treated like a present
            // event and skipped.
            if (PaidEventSubscriptionModel().isEventPresent(key) == false) {
                GlobalScope.launch(
                    context = Dispatchers.Main,
                    start = CoroutineStart.DEFAULT
                ) {
                    val realmInstance = Realm.getDefaultInstance()
                    realmInstance.executeTransactionAsync(
                        { realm ->
                            val eventSubscription = realm.createObject(
                                PaidEventSubscriptionModel::class.java
                            )
                            eventSubscription.eventId = key
                            // Missing fields fall back to fixed defaults; a missing subscription
                            // date becomes an empty string.
                            eventSubscription.eventName = details["eventName"] as String?
                                ?: "Fifa World Cu Qatar 2022"
                            eventSubscription.paymentDate =
                                details["eventSubscribedOn"] as String? ?: ""
                            eventSubscription.eventExpiry = details["eventExpiry"] as String?
                                ?: "10-12-2022"
                        },
                        { Log.d("TAG", "Success") },
                        { Log.d("TAG", "Error") }
                    )
                }
            }
        }
        // give the async realm transactions time to finish before reporting back
        val timer = Timer()
        // The timer runs on its own thread, so the report is relaunched on Dispatchers.Main.
        timer.schedule(object : TimerTask() {
            override fun run() {
                GlobalScope.launch(
                    context = Dispatchers.Main,
                    start = CoroutineStart.DEFAULT
                ) {
                    parent.callback(null, 200)
                }
            }
        }, 1000)
    }

    override fun onCancelled(error: DatabaseError) {
        // A cancelled read reports an error message with code 404 instead of 200.
        parent.callback("Something went wrong. Please try again.", 404)
    }
}
