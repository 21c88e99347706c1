/*
 * Stores one paid-event subscription per Realm row. isEventPresent queries the default Realm for
 * any row with the given eventId, whichever instance it is called on, and never returns null.
 */
package mbc.intent.mu.mbcplay.dataengine.database

import io.realm.Realm
import io.realm.RealmObject

open class PaidEventSubscriptionModel : RealmObject() {

    var eventId:String? = null
    var eventName:String? = null
    var paymentDate:String? = null
    var eventExpiry:String? = null

    fun isEventPresent(id: String):Boolean?{
        return Realm.getDefaultInstance().where(PaidEventSubscriptionModel::class.java).equalTo("eventId", id).findFirst() != null
    }
}
