/*
 * Robolectric tests of the pay-per-view event in the first row of the TV channel list. They check
 * three things: a signed-out viewer who signs in from the event is offered it; a bought event
 * plays only while user_data/<phone>/deviceID equals this device; a phone added to block_list
 * while MBCVideoPlayer runs is signed out and the player closes.
 */
package mbc.intent.mu.mbcplay

import android.content.DialogInterface
import android.content.Intent
import android.telephony.TelephonyManager
import android.widget.ListView
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import io.realm.Realm
import mbc.intent.mu.mbcplay.dataengine.database.PaidEventSubscriptionModel
import mbc.intent.mu.mbcplay.ui.VideoPlayer.MBCVideoPlayer
import mbc.intent.mu.mbcplay.util.FirebaseUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PaidEventTest : AppTest() {

    @Test
    fun aSignedOutViewerSignsInFromTheEventAndIsOfferedIt() {
        // With the SIM in Mauritius, the local number 57123456 typed below is expected to be
        // stored under the key 23057123456, with 230 in front.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimCountryIso("mu")
        // The whole number 150 shows in the offer as 150.0 MUR, so the message formats the amount
        // as a decimal.
        Firebase.database.getReference("data_source/MBC_PPV/0/eventSubsAmount").setValue(150) // read back as a whole number
        val channels = openChannelList(R.id.tv_button)
        click(channels.findViewById(R.id.channel_list_view), 0)
        enterPhone("57123456")
        waitUntil("the event's offer") { shadowOf(alert()).title == "Football final" }
        assertEquals("Watch Football: the final, live for 150.0 MUR, till 31-12-2099.", shadowOf(alert()).message)
        // Signing in from the event also binds the phone to DEVICE, which later taps on the event
        // are compared against.
        assertEquals(DEVICE, read("user_data/23057123456/deviceID"))
    }

    @Test
    fun aSubscribedEventPlaysOnTheBoundDeviceOnly() {
        signIn("919876543210")
        // The Realm record for ppv_final marks the event as bought, and with deviceID equal to
        // DEVICE the tap opens MBCMediaPlayer on the event's stream.
        Realm.getDefaultInstance().executeTransactionAsync { it.createObject(PaidEventSubscriptionModel::class.java).eventId = "ppv_final" }
        Firebase.database.getReference("user_data/919876543210/deviceID").setValue(DEVICE)
        val channels = openChannelList(R.id.tv_button)
        val list = channels.findViewById<ListView>(R.id.channel_list_view)
        click(list, 0)
        val player = shadowOf(channels).nextStartedActivity
        assertEquals(MBCMediaPlayer::class.java.name, player.component!!.className)
        assertEquals("https://streaming-app.example/live/final/index.m3u8", player.getStringExtra("media_url"))

        // Once the stored device differs, the same tap only shows the duplicate-login alert,
        // though the Realm record is still there.
        Firebase.database.getReference("user_data/919876543210/deviceID").setValue("another-device")
        click(list, 0)
        assertEquals(app.getString(R.string.duplicate_login), shadowOf(alert()).message)
        assertNull(shadowOf(channels).nextStartedActivity)
    }

    @Test
    fun aPhoneBlockedWhileWatchingIsDeactivatedAndThePlayerCloses() {
        val phone = "919811122233" // a phone no other test's player watches for
        signIn(phone)
        val intent = Intent(app, MBCVideoPlayer::class.java).putExtra("video_url", mediaUrl("/live/final.m3u8"))
        val screen = Robolectric.buildActivity(MBCVideoPlayer::class.java, intent).setup()
        val player = screen.get()
        idle()
        Firebase.database.getReference("block_list/1").setValue(phone)
        idle()
        assertEquals("We have blocked your account for security reasons. Kindly contact us!", shadowOf(alert()).message)
        assertNull(FirebaseUtil().userID())
        alert()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(player.isFinishing)

        // the list changes again while the player closes: no second alert
        Firebase.database.getReference("block_list/2").setValue("918765432109")
        idle()
        assertFalse(alert()!!.isShowing)
        // closed, the player no longer watches the list
        screen.pause().stop().destroy()
        signIn(phone)
        // block_list/1 still holds the phone, so a listener left by the destroyed player would see
        // it in this list; the user ID staying set shows none reacted.
        Firebase.database.getReference("block_list/3").setValue("917654321098")
        idle()
        assertEquals(phone, FirebaseUtil().userID())
    }
}
