/*
 * Plays an HLS stream whose URL comes from the "video_url" intent extra, full screen with the
 * screen kept on, through ExoPlayer using adaptive track selection and short buffers. onCreate
 * builds the track selector and load control, creates and prepares the player, wires up the
 * settings button and listeners, then starts two background jobs. The first is a Timer loop that
 * hides the user ID label and shows it again at random positions. The second is a Firebase watch
 * that ends the session if the user appears on the block list. onStop stops the player, onRestart
 * prepares it again, and onDestroy releases the player, cancels the timer and removes the Firebase
 * listener.
 */
package mbc.intent.mu.mbcplay.ui.VideoPlayer

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.ExoTrackSelection
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.EventLogger
import com.google.android.exoplayer2.util.Util
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase

import java.util.Timer
import java.util.TimerTask

import mbc.intent.mu.mbcplay.R
import mbc.intent.mu.mbcplay.util.BaseActivity
import mbc.intent.mu.mbcplay.util.FirebaseUtil

class MBCVideoPlayer : BaseActivity() {
    private lateinit var simpleExoplayer: SimpleExoPlayer
    internal var isShowingTrackSelectionDialog = false
    lateinit var exoSettingsButton: AppCompatImageView
    lateinit var trackSelector: DefaultTrackSelector
    lateinit var trackSelectorParameters: DefaultTrackSelector.Parameters
    /**
     * One Timer holds every label task, and each task schedules the next one, so cancelling it in
     * onDestroy ends the cycle.
     */
    private val userIDLabelTimer = Timer()
    /**
     * Kept so onDestroy can remove this same listener instance.
     */
    private var blockListListener: ValueEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_videoplayer)

        val videoURL = intent.getStringExtra("video_url")
        findViewById<ProgressBar>(R.id.video_spinner).isEnabled = true
        findViewById<ProgressBar>(R.id.video_spinner).visibility = View.VISIBLE

        window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        actionBar?.hide()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // a factory to create an AdaptiveTrackSelection
        val trackSelectionFactory: ExoTrackSelection.Factory = AdaptiveTrackSelection.Factory()

        // create a parameters to create father class DefaultTrackSelector
        trackSelectorParameters = DefaultTrackSelector.ParametersBuilder(this).build()

        //create the track selector that will be used to create the player
        trackSelector = DefaultTrackSelector(this, trackSelectionFactory)
        trackSelector.parameters = trackSelectorParameters

        // Durations in milliseconds: at least 2048 buffered, at most 15360, and 1024 needed before
        // playback starts or resumes after a rebuffer.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(2048,
                15360,
                1024,
                1024
            )
            .createDefaultLoadControl()
        simpleExoplayer = SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).setLoadControl(loadControl).build()

        // Must follow the player's construction, because preparePlayer uses the lateinit
        // simpleExoplayer.
        preparePlayer(videoURL)

        findViewById<PlayerView>(R.id.simpleExoPlayerView).player = simpleExoplayer

        // start playback as soon as the player is ready
        simpleExoplayer.playWhenReady = true

        simpleExoplayer.addListener(VideoPlayerEventListener(this))

        simpleExoplayer.addAnalyticsListener(EventLogger(trackSelector))

        exoSettingsButton = findViewById<PlayerView>(R.id.simpleExoPlayerView).findViewById(R.id.settings)

        exoSettingsButton.setOnClickListener(SettingsButtonClickListener(this))

        // supportActionBar can be null, so the NullPointerException is caught and ignored.
        try {
            supportActionBar!!.hide()
        } catch (e: NullPointerException) {
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = getColor(R.color.Black)
            window.navigationBarColor = getColor(R.color.Black)
        }
        controlUserIDLabel()

        //observer for track the user when started the video
        this.observerForUserBlock()
    }

    /**
     * The label stays visible for 30 s and hidden for a random 5 to 20 s, both ends included,
     * because the delay is chosen from its visibility before the toggle. Each toggle runs on the
     * UI thread and then calls this method again to schedule the next one.
     */
    internal fun controlUserIDLabel() {
        var nextTime = 30
        if (findViewById<TextView>(R.id.user_id).visibility == View.INVISIBLE) {
            nextTime = (5..20).random()
        }
        // Shows an empty label when userID() returns null.
        findViewById<TextView>(R.id.user_id).text = this.userID() ?: ""

        // The delay is nextTime seconds turned into milliseconds, for example 30 gives 30000.
        userIDLabelTimer.schedule(object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    // Stops the loop if the task fires after the activity has been destroyed, so
                    // nothing is scheduled on the cancelled timer.
                    if (isDestroyed) return@runOnUiThread

                    if (findViewById<TextView>(R.id.user_id).visibility == View.INVISIBLE) {
                        val displayMetrics = DisplayMetrics()
                        windowManager.defaultDisplay.getMetrics(displayMetrics)
                        // Margins are drawn from 0 to width minus 300 and from 0 to height minus
                        // 50. For example, a 1080 by 1920 pixel display gives a rightMargin of up
                        // to 780 and a bottomMargin of up to 1870.
                        val screenWidth = displayMetrics.widthPixels - 300
                        val screenHeight = displayMetrics.heightPixels - 50
                        val lp: ConstraintLayout.LayoutParams =
                            findViewById<TextView>(R.id.user_id).layoutParams as ConstraintLayout.LayoutParams
                        lp.rightMargin = (0..screenWidth).random()
                        lp.bottomMargin = (0..screenHeight).random()
                        findViewById<TextView>(R.id.user_id).layoutParams = lp
                        findViewById<TextView>(R.id.user_id).visibility = View.VISIBLE
                    } else {
                        findViewById<TextView>(R.id.user_id).visibility = View.INVISIBLE
                    }

                    controlUserIDLabel()
                }
            }
        }, 1000 * nextTime.toLong())
    }

    //CHECK FIREBASE IF USER BLOCKED
    private fun observerForUserBlock() {
        // No listener is attached when there is no user ID.
        val userID = this.userID()

        if (userID != null) {

            //reference to the block list
            val database = Firebase.database
            val refShortcut: DatabaseReference = database.getReference("block_list")

            // The listener fires once with the current data and again on every later change, so a
            // block takes effect while the video plays.
            blockListListener = refShortcut.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    // check user account if it's blocked
                    val blockList = (snapshot.value) as? List<*>

                    // block_list must be stored as a list; a map or a missing node casts to null,
                    // and then nothing happens.
                    if (blockList?.contains(userID) == true) {
                        // The alert's callback finishes the activity once deactivateAccount calls
                        // back.
                        FirebaseUtil().deactivateAccount {
                            showAlert(
                                "We have blocked your account for security reasons. Kindly contact us!",
                                false
                            ) { finish() }
                        }
                    }
                }

                //is we have some error on connection
                //or something on server side
                override fun onCancelled(error: DatabaseError) {
                }
            })
        }
    }

    /**
     * Returns the Settings.Secure ANDROID_ID string for this device.
     */
    private fun deviceID(): String {
        val deviceId: String = Settings.Secure.getString(
            contentResolver,
            Settings.Secure.ANDROID_ID
        )
        return deviceId
    }


    override fun onDestroy() {
        super.onDestroy()
        Log.d("Activity ll", "OnDestroy")
        simpleExoplayer.release()
        userIDLabelTimer.cancel()
        // A new reference to the same path works here, because removal matches the listener
        // instance.
        blockListListener?.let { Firebase.database.getReference("block_list").removeEventListener(it) }
    }

    override fun onStop() {
        super.onStop()
        // Stopping keeps the media source, so onRestart can call prepare() without building it
        // again.
        simpleExoplayer.stop()
    }

    override fun onRestart() {
        super.onRestart()
        simpleExoplayer.prepare()
        simpleExoplayer.playWhenReady = true
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
    }

    private fun preparePlayer(url: String?) {
        val mediaSource = buildMediaSource(url)
        // Resets to the default start position, but does not reset the player's state.
        simpleExoplayer.prepare(mediaSource, true, false)
    }

    /**
     * Fetches the HLS playlist and segments over HTTP with a user agent built from "MBC Play" and
     * the app's details.
     */
    private fun buildMediaSource(url: String?): MediaSource {
        val dataSourceFactory = DefaultHttpDataSourceFactory(
            Util.getUserAgent(this, "MBC Play")
        )

        return HlsMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(url))
    }
}
