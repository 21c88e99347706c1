/*
 * Handles the dialog's login button. A typed number gets the activity's country code prefixed and
 * is saved on the activity, then FirebaseUtil checks whether it is blocked. If not blocked, a
 * UserInfoModel is written to the default Realm, the dialog closes and completion gets true. A
 * blocked number closes the dialog and shows an error alert, and completion is never called.
 */
package mbc.intent.mu.mbcplay.ui.listViewMBC

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import io.realm.Realm
import mbc.intent.mu.mbcplay.dataengine.database.UserInfoModel
import mbc.intent.mu.mbcplay.util.FirebaseUtil

internal class LoginClickListener(private val activity: MBCChannelListActivity,
                                  private val userPhone: EditText,
                                  private val userSecret: EditText,
                                  private val alertDialog: AlertDialog,
                                  private val completion: (Boolean) -> (Unit)) : View.OnClickListener {
    override fun onClick(v: View) {
        // Only the phone field is checked; an empty secret still goes through.
        if (userPhone.text.isNotEmpty()) {
            // Falls back to the "91" dialling prefix when no country code is known
            val phoneNumber = (if (this.activity.getCountryZipCode() == null) "91" else this.activity.getCountryZipCode()) + userPhone.text.toString()
            this.activity.setUserPhoneNumber(phoneNumber)
            FirebaseUtil().checkBlockedUser(phoneNumber, { result: Boolean ->
                if (!result) {
                    activity.runOnUiThread({
                        Realm.getDefaultInstance().executeTransactionAsync({ realm ->
                            val userInfoModel = realm.createObject(UserInfoModel::class.java)
                            // Reads back the number saved on the activity just before the blocked
                            // check.
                            userInfoModel.userPhoneNumber = activity.getUserPhoneNumber()
                            userInfoModel.secretCode = userSecret.text.toString()
                            userInfoModel.authenticationTill = ""
                        }, { }, { error -> })
                        alertDialog.dismiss()
                        // Runs once the asynchronous write is queued, so the record may not be
                        // committed yet.
                        completion.invoke(true)
                    })
                } else {
                    alertDialog.dismiss()
                    activity.showAlert("Error, User Deactivated. Kindly reach out to Acme Broadcasting.",
                        false, { })
                }
            })
        } else {
            // An empty field just shows an inline error and leaves the dialog open.
            if (userPhone.text.isEmpty()) {
                userPhone.setError("This field can not be blank")
            }
        }
    }
}
