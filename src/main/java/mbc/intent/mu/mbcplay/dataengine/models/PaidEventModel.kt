/*
 * Describes a paid event and decides whether it can be watched now. The dd-MM-yyyy start and end
 * strings are parsed into Dates, and isSubscribed combines that date window with a lookup of a
 * matching PaidEventSubscriptionModel row in the default Realm.
 */
package mbc.intent.mu.mbcplay.dataengine.models

import io.realm.Realm
import mbc.intent.mu.mbcplay.dataengine.database.PaidEventSubscriptionModel
import java.text.SimpleDateFormat
import java.util.Date

data class PaidEventModel (
    val id: String?,
    val title: String?,
    val eventName: String?,
    val eventIcon: String?,
    val sponsorAd: String?,
    val playerImage: String?,
    val eventLink: String?,
    val remoteLogo: String?,
    val eventAmount: Double?,
    val eventType: String?,
    val endDate: String?,
    val startDate: String?,
    val paidEvent: Boolean?,
    val development: Boolean?,
    val production: Boolean?
){

    fun startDate(): Date?{
        if (startDate == null){ return null }
        return SimpleDateFormat("dd-MM-yyyy").parse(startDate)
    }

    fun endDate() : Date?{
        if (endDate == null){ return null }
        return SimpleDateFormat("dd-MM-yyyy").parse(endDate)
    }

    fun isSubscribed(): Boolean{
        val subscription = Realm.getDefaultInstance().where(PaidEventSubscriptionModel::class.java).equalTo("eventId", id).findFirst()

        // The end date parses to midnight at the start of that day, so access ends as the end day
        // begins.
        return Date() >= startDate() && Date() <= endDate() && subscription != null
    }
}
