/*
 * Builds the account screen: it inflates the layout, decides between a signed-in and a signed-out
 * look by checking whether any UserInfoModel record exists in the default Realm, and wires the
 * buttons for account deletion, payment history, sign in or out, and the three policy pages.
 * logOutUI and logInUI switch between the two looks on the same root view. loginUser shows a
 * dialog that builds a full phone number, checks it with FirebaseUtil, stores it in Realm
 * asynchronously and reports back through a callback. mContext is set in onAttach and must be set
 * before any click handler runs.
 */
package mbc.intent.mu.mbcplay.ui.notifications

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import io.realm.Realm
import io.realm.internal.Util
import mbc.intent.mu.mbcplay.R
import mbc.intent.mu.mbcplay.dataengine.database.UserInfoModel
import mbc.intent.mu.mbcplay.ui.paymentHistory.PaymentHistoryActivity
import mbc.intent.mu.mbcplay.util.BaseActivity
import mbc.intent.mu.mbcplay.util.FirebaseUtil

class NotificationsFragment : Fragment() {

    /**
     * Set in onAttach. Click handlers cast it to BaseActivity with as?, so if the host is not a
     * BaseActivity, alerts and spinners are skipped silently instead of crashing.
     */
    internal lateinit var mContext: Context

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    private lateinit var notificationsViewModel: NotificationsViewModel

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        notificationsViewModel = ViewModelProviders.of(this).get(NotificationsViewModel::class.java)
        val root = inflater.inflate(R.layout.fragment_notifications, container, false)

        // Being signed in means some UserInfoModel row exists. With no row, the account-only
        // controls are hidden and the button reads "Sign In".
        if (userID() == null) {
            logOutUI(root)
        } else {
            val phoneNumber: TextView = root.findViewById(R.id.phone_number)
            phoneNumber.text = userID()
        }
        val deleteButton: Button = root.findViewById(R.id.report)
        deleteButton.setOnClickListener {
            (mContext as? BaseActivity)?.showAlert(
                    "Are you sure you want to delete your account? If you have any current subscription, those data will be lost.",
                    true
            ) {
                // The confirmation callback gets the user's choice, and only an explicit true
                // starts deletion. After deletion completes, userID() is read again, and the UI
                // switches to signed-out only if the stored record is actually gone.
                if (it == true) {
                    FirebaseUtil().deleteAccount {
                        if (userID() == null) {
                            logOutUI(root)
                        }
                    }
                }
            }
        }

        val payment: Button = root.findViewById(R.id.payment_history)
        payment.setOnClickListener {
            startActivity(Intent(context, PaymentHistoryActivity::class.java))
        }
        val myVersion: TextView = root.findViewById(R.id.app_version_value)
        myVersion.text = "5.0 (28)"

        val logout: Button = root.findViewById(R.id.logout_button)
        // Receives both the fragment and the root so that the listener can act on this fragment
        // and this view hierarchy.
        logout.setOnClickListener(LoginClickListener(this, root))
        val privacyLink: Button = root.findViewById(R.id.privacy)
        privacyLink.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://streaming-app.example/privacy-policy"))
            startActivity(intent)
        }
        val tnc: Button = root.findViewById(R.id.tnc)
        tnc.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://streaming-app.example/terms-use"))
            startActivity(intent)
        }
        val refund: Button = root.findViewById(R.id.refund)
        refund.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://streaming-app.example/refund-policy"))
            startActivity(intent)
        }
        return root
    }

    /**
     * Uses INVISIBLE rather than GONE, so hidden views keep their space and the rest of the layout
     * does not shift. logInUI undoes exactly these changes.
     */
    internal fun logOutUI(root: View) {
        val logout: Button = root.findViewById(R.id.logout_button)
        logout.text = "Sign In"
        val payment: Button = root.findViewById(R.id.payment_history)
        payment.visibility = View.INVISIBLE
        val phoneNumber: TextView = root.findViewById(R.id.phone_number)
        phoneNumber.visibility = View.INVISIBLE
        val profileImage: ImageView = root.findViewById(R.id.imageView)
        profileImage.visibility = View.INVISIBLE
        val custInfo: TextView = root.findViewById(R.id.wainfo)
        custInfo.visibility = View.INVISIBLE
        val deleteButton: Button = root.findViewById(R.id.report)
        deleteButton.visibility = View.INVISIBLE
    }

    /**
     * Refreshes the phone text from Realm before showing it, so a number stored by loginUser
     * appears without rebuilding the view.
     */
    internal fun logInUI(root: View) {
        val logout: Button = root.findViewById(R.id.logout_button)
        logout.text = "Sign Out"
        val phoneNumber: TextView = root.findViewById(R.id.phone_number)
        phoneNumber.text = userID()
        val payment: Button = root.findViewById(R.id.payment_history)
        payment.visibility = View.VISIBLE
        val phoneNumber2: TextView = root.findViewById(R.id.phone_number)
        phoneNumber2.visibility = View.VISIBLE
        val profileImage: ImageView = root.findViewById(R.id.imageView)
        profileImage.visibility = View.VISIBLE
        val custInfo: TextView = root.findViewById(R.id.wainfo)
        custInfo.visibility = View.VISIBLE
        val deleteButton: Button = root.findViewById(R.id.report)
        deleteButton.visibility = View.VISIBLE
    }

    /**
     * The dialog cannot be cancelled by touch or by the back key. It closes only on a Realm
     * success or error, or on a blocked-user result. Only the Realm paths call completion.
     */
    internal fun loginUser(completion:(success:Boolean)->Unit){
        val dialogBuilder = AlertDialog.Builder(context)
        val customLayout =layoutInflater.inflate(R.layout.user_authentication_dialogue, null)
        dialogBuilder.setView(customLayout)
        val alert = dialogBuilder. create()
        alert.setCanceledOnTouchOutside(false)
        alert.setCancelable(false);
        val userPhone = customLayout.findViewById<EditText>(R.id.emailEdittext2)
        val userSecret = customLayout.findViewById<EditText>(R.id.user_secret_code)
        val enterButton = customLayout.findViewById<TextView>(R.id.enterButton)

        val authMessage = customLayout.findViewById<TextView>(R.id.textView16)
        // The prompt shows the dialling code that will be put in front of the typed number.
        authMessage.text = String.format(getString(R.string.auth_message),getCountryZipCode())
        // Only the phone field is used. The secret-code field stays hidden and is never read.
        userSecret.visibility = View.INVISIBLE
        enterButton.setOnClickListener {

            if (userPhone.text.isNotEmpty()) {
                // The code and the typed digits are joined with no plus sign or separator. For
                // example, code "44" and input "7700900" give "447700900".
                val number: String = if (getCountryZipCode() == null) {
                    "91" + userPhone.text.toString() //default code for 91
                } else {
                    getCountryZipCode() + userPhone.text.toString()
                }
                (mContext as? BaseActivity)?.showSpinner()
                // The spinner shown just before this call is hidden first thing in its callback,
                // so each check shows and hides it exactly once.
                FirebaseUtil().checkBlockedUser(number) { isBlocked ->
                    (mContext as? BaseActivity)?.hideSpinner()
                    if (!isBlocked) {
                    // requireActivity() is evaluated before runCatching and throws if the fragment
                    // is detached. Exceptions from starting the transaction are captured in the
                    // returned Result.
                    requireActivity().runCatching {
                        // Realm runs this write on a background thread and delivers OnSuccess or
                        // OnError on the calling looper thread. createObject adds a new row, and
                        // userID() later returns the first row's number.
                        Realm.getDefaultInstance().executeTransactionAsync(Realm.Transaction { realm ->
                            val userInfoModel = realm.createObject(UserInfoModel::class.java)

                            userInfoModel.userPhoneNumber = number
                            userInfoModel.secretCode = "456345"
                            userInfoModel.authenticationTill = ""
                        }, Realm.Transaction.OnSuccess {
                            Log.d("Login ", "Success")
                            alert.dismiss()
                            completion(true)

                        }, Realm.Transaction.OnError {
                            Log.d("Login ", "Error")
                            alert.dismiss()
                            completion(false)
                        })
                    }
                    }else{
                        // For a blocked number, the dialog closes and an alert is shown, but
                        // completion is never invoked.
                        alert.dismiss()
                        (mContext as? BaseActivity)?.showAlert("Error, User Deactivated. Kindly reach out to Acme Media.",
                                false) {}
                    }
                }

            }else{
                    if (userPhone.text.isEmpty()){

                        // Shows an inline error on the field when it is empty, and nothing else
                        // happens.
                        userPhone.error ="This field can not be blank"
                    }

            }

        }
        alert.show()

    }

    // Maps the SIM's country ISO to its dialling code from the CountryCodes resource.
    internal fun getCountryZipCode(): String
    {
        // Emulators, and SIMs with no country ISO, fall back to "91".
        if (Util.isEmulator()) return "91"
        val manager = context?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // The SIM country ISO is uppercased before matching. For example, "in" becomes "IN".
        val countryID: String = manager.simCountryIso.toUpperCase()

        if (countryID.isEmpty()) return "91"

        // Each entry is split on commas. Field 1 is compared with the ISO and field 0 is returned.
        // For example, an entry "91,IN" with ISO "IN" returns "91".
        val rawList = resources.getStringArray(R.array.CountryCodes)
        rawList.forEach{
            val g = it.split(",".toRegex(), limit = 0).toTypedArray()
            if(g[1].trim { c -> c <= ' ' } == countryID.trim { c -> c <= ' ' }){
                return g[0]
            }
        }
        // When no entry matches, the result is an empty string, not null, so the caller's null
        // fallback does not apply and the typed number is used with no prefix.
        return ""
    }
    /**
     * Opens the default Realm on each call. It returns the phone number from the first
     * UserInfoModel row, or null when there is none.
     */
    internal fun userID(): String? {
        var userID: String? = null
        val realm = Realm.getDefaultInstance()
        val userInfo = realm.where(UserInfoModel::class.java).findFirst()
        if(userInfo != null){
            userID = userInfo.userPhoneNumber
        }

        return userID
    }

    /**
     * Returns the platform's ANDROID_ID, read through the attached context's content resolver.
     */
    internal fun deviceID(): String {
        return Settings.Secure.getString(context?.contentResolver, Settings.Secure.ANDROID_ID)
    }
}
