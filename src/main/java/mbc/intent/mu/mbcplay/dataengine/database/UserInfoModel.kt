/*
 * Holds the stored user's phone number, code and authentication end date as Realm fields. endDate
 * parses the dd-MM-yyyy text into a Date.
 */
package mbc.intent.mu.mbcplay.dataengine.database

import io.realm.RealmObject
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

open class UserInfoModel: RealmObject() {

    var userPhoneNumber: String? = null
    var secretCode: String? = null
    var authenticationTill: String? = null

    @Throws(ParseException::class)
    fun endDate(): Date? {
        if(authenticationTill == null) return null
        // Malformed text throws ParseException rather than returning null.
        return SimpleDateFormat("dd-MM-yyyy").parse(authenticationTill)
    }
}
