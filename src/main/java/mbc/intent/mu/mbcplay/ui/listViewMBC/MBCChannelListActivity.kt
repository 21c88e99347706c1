/*
 * Lists the TV or radio channels chosen on the home screen and opens the feed reader or the player
 * for a tapped row. The media type from the intent drives a view-model fetch, whose LiveData is
 * observed by a ChannelListObserver given this activity. loadChannels installs the adapter and the
 * item-click listener. The helper listener classes are handed this activity so they can call its
 * play, subscribe, payment and login methods. The activity also keeps the phone number entered at
 * login and supplies the SIM's dialling code and the device id.
 */
package mbc.intent.mu.mbcplay.ui.listViewMBC

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import mbc.intent.mu.mbcplay.MBCMediaPlayer
import mbc.intent.mu.mbcplay.R
import mbc.intent.mu.mbcplay.RSSFeed
import mbc.intent.mu.mbcplay.dataengine.models.ChannelModel
import mbc.intent.mu.mbcplay.dataengine.models.PaidEventModel
import mbc.intent.mu.mbcplay.util.BaseActivity
import mbc.intent.mu.mbcplay.util.MBCMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class MBCChannelListActivity : BaseActivity() {

    lateinit var viewModel: MBCChannelViewModel
    private var userPhoneNumber: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_channel_list)
        window.statusBarColor = getColor(R.color.SystemBlue)

        // The cast throws if the extra is missing or of another type, so every caller must put an
        // MBCMediaType under "media_type".
        val media = intent.getSerializableExtra("media_type") as MBCMediaType
        viewModel = ViewModelProviders.of(this).get(MBCChannelViewModel::class.java)
        showSpinner()
        // The fetch starts before the observer is attached, which loses nothing: LiveData hands
        // its latest value to an observer when it becomes active.
        viewModel.fetchResources(media.value)
        viewModel.othersDataSource.observe(this, ChannelListObserver(media, this))
    }

    fun loadChannels(channels: ArrayList<ChannelModel>, paidEvents: ArrayList<PaidEventModel>?) {
        val listView = findViewById<ListView>(R.id.channel_list_view)
        // Each call replaces the adapter, so every delivery rebuilds the whole list; paidEvents
        // may be null.
        listView.adapter = MBCChannelListAdapter(this, channels, paidEvents)
        listView.onItemClickListener = ChannelItemClickListener(this)
    }

    fun openMediaPlayerPage(mediaModel: ChannelModel) {
        // RSS channels open the feed reader with only the link, and every other type goes to the
        // player with four extras.
        if (mediaModel.type == "RSS") {
            startActivity(Intent(this, RSSFeed::class.java).putExtra("feed_link", mediaModel.link))
            return
        }
        val intent = Intent(this, MBCMediaPlayer::class.java)
        intent.putExtra("player_url", mediaModel.playerImage)
        intent.putExtra("ad_url", mediaModel.sponsorAd)
        intent.putExtra("media_url", mediaModel.link)
        intent.putExtra("radio_name", mediaModel.title)
        startActivity(intent)
    }

    // A paid event plays as a TV channel
    fun playPaidMedia(model: PaidEventModel) {
        // The event's fields are mapped positionally onto ChannelModel's constructor, with null in
        // the fourth slot, so their order must follow that constructor.
        openMediaPlayerPage(ChannelModel(model.eventIcon, model.eventLink, model.title, null, model.playerImage, model.sponsorAd, model.remoteLogo))
    }

    fun showEventSubscriptionBanner(model: PaidEventModel) {
        AlertDialog.Builder(this)
            .setTitle(model.eventName)
            .setMessage("Watch ${model.title} for ${model.eventAmount} MUR, till ${model.endDate}.")
            .setPositiveButton("Subscribe", EventBannerPositiveListener(this, model))
            .setNegativeButton("Not now", EventBannerNegativeListener)
            .show()
    }

    // Opens the gateway's payment zone for a new invoice of the event's amount
    internal fun navigateToPayment(model: PaidEventModel) {
        // The invoice id is "MBC" plus the current epoch milliseconds, for example
        // MBC1700000000000, and is also passed to the task.
        val invoiceId = "MBC" + System.currentTimeMillis()
        val order = JSONObject().put("id_order", invoiceId).put("amount", model.eventAmount).put("currency", "MUR")
        val request = Request.Builder()
            .url(getString(R.string.payment_url) + "load_payment_zone")
            .post(order.toString().toRequestBody("application/json".toMediaTypeOrNull()))
            .build()
        // The spinner is shown on the UI thread before the IO coroutine starts. It is hidden
        // through runOnUiThread once the task's run() returns, because views may only be touched
        // on the main thread.
        findViewById<ProgressBar>(R.id.channel_list_spinner).visibility = View.VISIBLE
        GlobalScope.launch(Dispatchers.IO) {
            NavigateToPaymentTask(this@MBCChannelListActivity, OkHttpClient(), request, model, invoiceId).run()
            runOnUiThread { findViewById<ProgressBar>(R.id.channel_list_spinner).visibility = View.INVISIBLE }
        }
    }

    fun loginUser(completion: (Boolean) -> Unit) {
        val customLayout = layoutInflater.inflate(R.layout.user_authentication_dialogue, null)
        val alert = AlertDialog.Builder(this).setView(customLayout).create()
        alert.setCanceledOnTouchOutside(false)
        // Back presses and touches outside cannot close the dialog, so it stays open until code
        // dismisses it; LoginClickListener is handed the alert for that.
        alert.setCancelable(false)
        val userPhone = customLayout.findViewById<EditText>(R.id.emailEdittext2)
        val userSecret = customLayout.findViewById<EditText>(R.id.user_secret_code)
        // The secret-code field starts hidden, and both fields are passed to LoginClickListener.
        userSecret.visibility = View.INVISIBLE
        // The auth message is formatted with the SIM's dialling code, falling back to "91" when no
        // CountryCodes entry matches.
        customLayout.findViewById<TextView>(R.id.textView16).text = String.format(getString(R.string.auth_message), getCountryZipCode() ?: "91")
        customLayout.findViewById<TextView>(R.id.enterButton).setOnClickListener(LoginClickListener(this, userPhone, userSecret, alert, completion))
        alert.show()
    }

    // The dialling code of the SIM's country, from the CountryCodes resource
    fun getCountryZipCode(): String? {
        // simCountryIso is a lowercase ISO country code, so it is uppercased to compare with the
        // resource entries.
        val countryID = (getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).simCountryIso.uppercase()
        // Each entry is split on commas and read as dialling code first and ISO id second, so
        // "230,MU" gives "230" for MU. Every entry needs a comma, because it[1] is read.
        return resources.getStringArray(R.array.CountryCodes).map { it.split(",") }.firstOrNull { it[1].trim() == countryID }?.get(0)
    }

    /**
     * The number is held only in this activity's field, so it is lost when the activity is
     * recreated.
     */
    fun setUserPhoneNumber(phone: String) {
        userPhoneNumber = phone
    }

    fun getUserPhoneNumber(): String {
        return userPhoneNumber
    }

    fun deviceID(): String {
        // ANDROID_ID, which on Android 8 and later is fixed per device, app signing key and user.
        return Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
    }
}
