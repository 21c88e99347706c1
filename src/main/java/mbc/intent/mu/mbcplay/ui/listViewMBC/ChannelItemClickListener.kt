/*
 * Routes a tap on a list row by the type of the row's item. A ChannelModel opens the media player
 * at once. A PaidEventModel from a logged-in user goes through a subscription check and then a
 * device-ID check through FirebaseUtil before it plays. If the user is not logged in, loginUser
 * runs first and writeLoginInfo records the phone number and device ID. Its result code then
 * either leads into the same subscription path or shows a message that logs the current device
 * out. Each asynchronous FirebaseUtil call is preceded by showSpinner, and its callback calls
 * hideSpinner before anything else.
 */
package mbc.intent.mu.mbcplay.ui.listViewMBC

import android.view.View
import android.widget.AdapterView
import mbc.intent.mu.mbcplay.R
import mbc.intent.mu.mbcplay.dataengine.models.ChannelModel
import mbc.intent.mu.mbcplay.dataengine.models.PaidEventModel
import mbc.intent.mu.mbcplay.util.FirebaseUtil

/**
 * Keeps no state of its own; all UI, login and playback work is delegated to the activity passed
 * in.
 */
internal class ChannelItemClickListener(private val activity: MBCChannelListActivity) : AdapterView.OnItemClickListener {

    override fun onItemClick(theParent: AdapterView<*>, theView: View, thePosition: Int, theID: Long) {
        // Tapping a ChannelModel row only opens the player, because the paid-event check below
        // fails for it.
        val clickedModel = theParent.getItemAtPosition(thePosition)
        if (clickedModel is ChannelModel) {
            this.activity.openMediaPlayerPage(mediaModel = clickedModel)
        }
        // The item is read again and type-checked separately, so an item of any other type does
        // nothing.
        val paidEventModel = theParent.getItemAtPosition(thePosition)
        if (paidEventModel is PaidEventModel) {
            if (this.activity.isLoggedIn()) {
                // An unsubscribed event never reaches the device check; it shows the subscription
                // banner instead.
                if (paidEventModel.isSubscribed()) {
                    this.activity.showSpinner()
                    FirebaseUtil().checkIfDeviceIDMatches(this.activity.deviceID(),
                        { result: Boolean ->
                            activity.hideSpinner()
                            // A false result means this device's ID does not match, so playback is
                            // refused with the duplicate-login alert and a no-op dismiss action.
                            if (result) {
                                activity.playPaidMedia(paidEventModel)
                            } else {
                                activity.showAlert(activity.getString(R.string.duplicate_login), false, { })
                            }
                        }
                    )
                } else {
                    activity.showEventSubscriptionBanner(paidEventModel)
                }
            } else {
                // The Boolean given to this callback is never read, so writeLoginInfo runs
                // whatever the login outcome.
                activity.loginUser({ result: Boolean ->
                    activity.showSpinner()
                    FirebaseUtil().writeLoginInfo(
                        activity.getUserPhoneNumber(), activity.deviceID(),
                        { message: String?, result: Int ->
                            activity.hideSpinner()
                            // Code 300 shows the returned message, or an empty string if it is
                            // null, and logs the current device out when the alert is dismissed.
                            if (result == 300) {
                                activity.showAlert(message ?: "", false, {
                                    FirebaseUtil().currentDeviceLogout({ })
                                })
                            } else {
                                // Codes 200 and 202 follow identical paths, the same
                                // subscription-then-device check used for an already logged-in
                                // user.
                                if (result == 200) {
                                    if (paidEventModel.isSubscribed()) {
                                        activity.showSpinner()
                                        FirebaseUtil().checkIfDeviceIDMatches(activity.deviceID(),
                                            { result: Boolean ->
                                                activity.hideSpinner()
                                                if (result) {
                                                    activity.playPaidMedia(paidEventModel)
                                                } else {
                                                    activity.showAlert(activity.getString(R.string.duplicate_login), false, { })
                                                }
                                            }
                                        )
                                    } else {
                                        activity.showEventSubscriptionBanner(paidEventModel)
                                    }
                                } else if (result == 202) {
                                    if (paidEventModel.isSubscribed()) {
                                        activity.showSpinner()
                                        FirebaseUtil().checkIfDeviceIDMatches(
                                            activity.deviceID(),
                                            { result: Boolean ->
                                                activity.hideSpinner()
                                                if (result) {
                                                    activity.playPaidMedia(paidEventModel)
                                                } else {
                                                    activity.showAlert(activity.getString(R.string.duplicate_login), false, { })
                                                }
                                            }
                                        )
                                    } else {
                                        activity.showEventSubscriptionBanner(paidEventModel)
                                    }
                                } else {
                                    // Any code other than 200, 202 or 300, for example 500, is
                                    // handled exactly like 300: the message is shown and the
                                    // device is logged out.
                                    activity.showAlert(message ?: "", false, {
                                        FirebaseUtil().currentDeviceLogout({ })
                                    })
                                }
                            }
                        }
                    )
                })
            }
        }
    }
}
