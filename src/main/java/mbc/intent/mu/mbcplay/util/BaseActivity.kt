/*
 * Provides a shared base for the app's screens: device checks, toasts, a reference-counted
 * progress spinner, date strings, login state read from the default Realm, logout by wiping that
 * Realm, and an alert dialog. Login state is just whether any UserInfoModel is stored, so logOut,
 * which deletes everything, makes isLoggedIn false and userID null. showSpinner and hideSpinner
 * share progressCount and must be called in pairs.
 */
package mbc.intent.mu.mbcplay.util

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import android.view.animation.Animation
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.kaopiz.kprogresshud.KProgressHUD

import io.realm.Realm

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

import mbc.intent.mu.mbcplay.dataengine.database.UserInfoModel

public abstract class BaseActivity : AppCompatActivity() {
    val NOTIFICATION_CHANNEL_ID = "10001"
    var isComplaintProcessing = false
    lateinit var animation: Animation
    private lateinit var progress: KProgressHUD
    private val LOGIN_ACTIVITY_REQUEST_CODE = 102
    private var loginCallback: (() -> Unit)? = null
    private var realm: Realm = Realm.getDefaultInstance()
    var isAuthenticated = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    open fun isEmulator(): Boolean {
        // Because && binds tighter than ||, the brand and device checks form one term that needs
        // both to start with generic.
        return (Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.contains("emulator", true)
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("SDK")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")
                || "google_sdk" == Build.PRODUCT)
    }

    fun isAndroidEightOrLater(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    }



    fun showToast(details: String) {
        Toast.makeText(this, details, Toast.LENGTH_SHORT).show()
    }

    fun invalidateSession() {
        showToast("Your session in this device is invalidated, it could be because you have active session in another device.")
        // logOut is open, so a subclass override also runs here.
        logOut()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The stored login callback runs only when the login screen returns RESULT_OK for request
        // code 102.
        if (resultCode == Activity.RESULT_OK && requestCode == LOGIN_ACTIVITY_REQUEST_CODE) {
            loginCallback?.let { it() }
        }
    }

    /**
     * Counts outstanding showSpinner calls so that nested callers share one HUD.
     */
    var progressCount = 0
    fun showSpinner(context: Context = this, details: String = "") {
        // Later calls only increment, and the context and details passed to them are ignored.
        if (progressCount > 0) {
            progressCount++
            return
        }

        progress = if(details=="") {
            KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Please wait")
                .setCancellable(false)
                .setDimAmount(0.5f)
                .show()
        }else{
            KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Please wait")
                .setDetailsLabel(details)
                .setCancellable(false)
                .setDimAmount(0.5f)
                .show()
        }
        progressCount++
    }

    fun getCurrentDate():String {
        // The pattern has a trailing space, so the result ends with one.
        val sdf = SimpleDateFormat("dd-MM-yyyy ")
        val currentDate = sdf.format(Date())
        return currentDate
    }

    @Throws(ParseException::class)
    fun testBuildValidity():Date {
        // Parses a fixed string in day-month-year form, and a parse failure surfaces as the
        // declared ParseException.
        val sdf = SimpleDateFormat("dd-MM-yyyy")
        return sdf.parse("22-11-2022")
    }

    fun getCurrentDateTime():String {
        val sdf = SimpleDateFormat("dd-MM-yyyy HH:mm:ss")
        val currentDate = sdf.format(Date())
        return currentDate
    }

    fun isLoggedIn(): Boolean {
        val realm = Realm.getDefaultInstance()
        return realm.where(UserInfoModel::class.java).findFirst() != null
    }

    /**
     * Returns the phone number of the first stored user, or null when none is stored.
     */
    fun userID(): String? {
        val realm = Realm.getDefaultInstance()
        return realm.where(UserInfoModel::class.java).findFirst()?.userPhoneNumber
    }

    /**
     * The HUD is dismissed only when the count falls back to zero: two shows then one hide leave
     * it visible, and a hide at zero does nothing.
     */
    fun hideSpinner() {
        if (progressCount > 0) {
            progressCount--
            if (progressCount == 0) {
                progress.dismiss()
            }
        }
    }

    fun hideKeyBoard() {
    val view = this.currentFocus
    if (view != null) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(view.windowToken, 0)
    }
    }

    open fun logOut() {
    // Removes every object of every type in the default Realm, not only the user record, inside
    // one transaction.
    realm.beginTransaction()
    realm.deleteAll()
    realm.commitTransaction()
    }

    fun showAlert(message: String, query: Boolean, callback: (ok: Boolean) -> Unit) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Alert")
        builder.setMessage(message)

        builder.setPositiveButton("Ok") { _, _ ->
            callback.invoke(true)
        }
        // Cancel, which reports false, appears only when query is true, and the dialog is not
        // cancelable, so the buttons are the only way to close it.
        if (query) {
            builder.setNeutralButton("Cancel") { _, _ ->
                callback.invoke(false)
            }
        }
        val alertDialog: AlertDialog = builder.create()
        alertDialog.setCancelable(false)
        // Nothing is shown on a finishing activity, and a BadTokenException is only logged; in
        // both cases the callback never runs.
        if (!isFinishing) {
            try {
                alertDialog.show()
            } catch (e: WindowManager.BadTokenException) {
                Log.e("WindowManagerBad ", e.toString())
            }
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onStop() {
        super.onStop()
    }
}
