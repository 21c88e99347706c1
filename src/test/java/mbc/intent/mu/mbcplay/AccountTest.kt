/*
 * Exercises sign-in, sign-out and account deletion from the account tab against the database that
 * startHost resets before each test. When no one is signed in, the logout button opens the sign-in
 * dialog that enterPhone fills. The button's "Sign Out" text marks a signed-in screen, and
 * FirebaseUtil().userID() shows whether a user row is stored locally.
 */
package mbc.intent.mu.mbcplay

import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import mbc.intent.mu.mbcplay.dataengine.database.PaidEventSubscriptionModel
import mbc.intent.mu.mbcplay.util.FirebaseUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AccountTest : AppTest() {

    /**
     * From a signed-out screen the button opens the phone dialog rather than signing out.
     */
    private fun signInFromAccount(main: MainActivity, phone: String) {
        main.findViewById<Button>(R.id.logout_button).performClick()
        idle()
        enterPhone(phone)
    }

    private fun signedIn(main: MainActivity) = main.findViewById<Button>(R.id.logout_button).text == "Sign Out"

    @Test
    fun signInRefusesABlankAndABlockedPhone() {
        val main = openAccount()
        assertTrue(!signedIn(main))
        main.findViewById<Button>(R.id.logout_button).performClick()
        idle()
        // Pressing enter with the field empty sets an error on the field instead of signing in.
        alert()!!.findViewById<View>(R.id.enterButton).performClick()
        assertEquals("This field can not be blank", alert()!!.findViewById<EditText>(R.id.emailEdittext2).error)

        // The test expects this number to be refused with the deactivation message and no user row
        // to be stored.
        enterPhone("9999999999")
        assertEquals("Error, User Deactivated. Kindly reach out to Acme Media.", shadowOf(alert()).message)
        assertNull(FirebaseUtil().userID())
    }

    @Test
    fun firstSignInBindsThisDeviceAndRestoresPurchases() {
        val purchase = mapOf("eventName" to "Football final", "eventSubscribedOn" to "01-12-2026 10:00:00", "eventExpiry" to "31-12-2099")
        // Seeds a purchase on the server under the user id that signing in with 9876543210 is
        // expected to produce.
        Firebase.database.getReference("user_data/919876543210/eventList/ppv_final").setValue(purchase)
        val main = openAccount()
        signInFromAccount(main, "9876543210")
        // Sign-in finishes on other threads, so the screen is polled instead of idled once.
        waitUntil("signed in") { signedIn(main) }
        // Signing in binds the account to this device, whose ANDROID_ID startHost set to DEVICE,
        // and copies the server's purchases into local storage.
        assertEquals(DEVICE, read("user_data/919876543210/deviceID"))
        assertTrue(PaidEventSubscriptionModel().isEventPresent("ppv_final")!!)
        assertEquals("919876543210", main.findViewById<TextView>(R.id.phone_number).text.toString())
        for (id in listOf(R.id.phone_number, R.id.payment_history, R.id.report)) assertEquals(View.VISIBLE, main.findViewById<View>(id).visibility)
    }

    @Test
    fun signInPassesOnTheBoundDeviceOnly() {
        // The first account is bound to another device and the second to this one, so only the
        // second may sign in.
        Firebase.database.getReference("user_data/919876543210/deviceID").setValue("another-device")
        Firebase.database.getReference("user_data/918765432109/deviceID").setValue(DEVICE)
        val main = openAccount()
        signInFromAccount(main, "9876543210")
        waitUntil("the multiple-login alert") { shadowOf(alert()).message.startsWith("We have detected multiple login") }
        // Confirming the multiple-login alert leaves the screen signed out, with no user row
        // stored.
        alert()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertNull(FirebaseUtil().userID())
        assertTrue(!signedIn(main))

        signInFromAccount(main, "8765432109")
        waitUntil("signed in") { signedIn(main) }
        assertEquals("918765432109", FirebaseUtil().userID())
    }

    @Test
    fun signOutAsksFirstThenUnbindsTheDeviceAndClearsLocalData() {
        Firebase.database.getReference("user_data/919876543210/deviceID").setValue(DEVICE)
        signIn("919876543210")
        val main = openAccount()
        assertEquals("919876543210", main.findViewById<TextView>(R.id.phone_number).text.toString())
        // Neutral is tried first and must leave the user signed in; positive then signs out.
        for (answer in listOf(DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE)) {
            main.findViewById<Button>(R.id.logout_button).performClick()
            idle()
            assertEquals("Do you want to log out?", shadowOf(alert()).message)
            alert()!!.getButton(answer).performClick()
            idle()
            assertEquals(answer == DialogInterface.BUTTON_NEUTRAL, signedIn(main))
        }
        // Sign-out removes the device binding on the server as well as the local user row.
        assertNull(read("user_data/919876543210/deviceID"))
        assertNull(FirebaseUtil().userID())
    }

    @Test
    fun deleteAccountAsksFirstThenRemovesTheAccount() {
        Firebase.database.getReference("user_data/919876543210/deviceID").setValue(DEVICE)
        signIn("919876543210")
        val main = openAccount()
        main.findViewById<Button>(R.id.report).performClick()
        idle()
        assertTrue(shadowOf(alert()).message.startsWith("Are you sure you want to delete your account?"))
        alert()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Deletion removes the whole user node, not just the device binding, and hides the delete
        // button.
        assertNull(read("user_data/919876543210"))
        assertNull(FirebaseUtil().userID())
        assertEquals(View.INVISIBLE, main.findViewById<View>(R.id.report).visibility)
    }

    @Test
    fun policyButtonsOpenTheirPagesAndTheVersionShows() {
        val main = openAccount()
        assertEquals("5.0 (28)", main.findViewById<TextView>(R.id.app_version_value).text.toString())
        // Each policy button must start a view of its own page; nextStartedActivity consumes each
        // intent in turn.
        for ((button, page) in listOf(R.id.privacy to "privacy-policy", R.id.tnc to "terms-use", R.id.refund to "refund-policy")) {
            main.findViewById<Button>(button).performClick()
            assertEquals("https://streaming-app.example/$page", shadowOf(main).nextStartedActivity.dataString)
        }
    }
}
