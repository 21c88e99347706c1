/*
 * Handles a click by checking fragment.userID(). When it is null, the click runs
 * fragment.loginUser, records the login through FirebaseUtil.writeLoginInfo and picks the UI from
 * the returned code. Otherwise it asks for confirmation and calls FirebaseUtil.logout. Spinners
 * and alerts go through fragment.mContext cast to BaseActivity, so any other context skips them
 * silently.
 */
package mbc.intent.mu.mbcplay.ui.notifications

import android.view.View
import mbc.intent.mu.mbcplay.util.BaseActivity
import mbc.intent.mu.mbcplay.util.FirebaseUtil

/**
 * Logs the user in, or asks for confirmation and logs the user out when already signed in.
 */
class LoginClickListener(internal var fragment: NotificationsFragment, internal var root: View) : View.OnClickListener {
    override fun onClick(view: View) {
        if (fragment.userID() == null) {
            fragment.loginUser { status ->
                if (status) {
                    val baseActivity = fragment.mContext as? BaseActivity

                    // The spinner is shown before writeLoginInfo and hidden first in its callback,
                    // so every returned code clears it.
                    baseActivity?.showSpinner(
                        fragment.mContext, "Verifying..."
                    )
                    FirebaseUtil()
                        .writeLoginInfo(
                            fragment.userID()!!, fragment.deviceID()
                        ) { msg, code ->
                            val mActivity = fragment.mContext as? BaseActivity
                            mActivity?.hideSpinner()
                            // Codes 200 and 202 both show the logged-in UI. Code 300 and every
                            // other code show msg, or an empty string if it is null, and then log
                            // this device out.
                            when (code) {
                                300 -> {
                                    mActivity?.showAlert(msg?:"", query=false) {
                                        FirebaseUtil().currentDeviceLogout {

                                        }
                                    }
                                }

                                200 ->  fragment.logInUI(root)

                                202 ->  fragment.logInUI(root)

                                else -> {
                                    mActivity?.showAlert(msg?:"", query=false) {
                                        FirebaseUtil().currentDeviceLogout {

                                        }
                                    }
                                }
                            }
                        }
                }
                else{
                    val mActivity = fragment.mContext as? BaseActivity
                    mActivity?.showAlert("Failed to login user. Try again.", query=true) {

                    }
                }
            }
        } else {
            val mActivity = fragment.mContext as? BaseActivity
            mActivity?.showAlert("Do you want to log out?", query=true) { bool ->
                if (bool) {
                    (fragment.mContext as? BaseActivity)?.showSpinner()
                    FirebaseUtil().logout{
                        val baseActivity = fragment.mContext as? BaseActivity
                        baseActivity?.hideSpinner()
                        // The logged-out UI is applied only if userID() is null once logout
                        // completes. If a user is still reported, the screen stays as it is.
                        if (fragment.userID() == null) {
                            fragment.logOutUI(root)
                        }
                    }
                }
            }
        }
    }
}
