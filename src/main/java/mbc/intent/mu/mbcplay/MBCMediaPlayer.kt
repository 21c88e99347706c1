/*
 * Plays a radio stream or shows an image that opens a video screen, depending on whether the
 * "player_url" extra is present. With it, the radio panel is hidden and tapping the image starts
 * MBCVideoPlayer with "media_url". Without it, the play button toggles playback: each start builds
 * a fresh SimpleExoPlayer, prepares an HLS source from "media_url", binds it to the PlayerView and
 * attaches a listener that updates the button, spinner and isPlaying. simpleExoplayer and
 * isPlaying are shared between the click handler, the listener and onDestroy, which releases the
 * last player.
 */
package mbc.intent.mu.mbcplay

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Glide
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.Util
import mbc.intent.mu.mbcplay.ui.VideoPlayer.MBCVideoPlayer
import mbc.intent.mu.mbcplay.util.BaseActivity

class MBCMediaPlayer : BaseActivity() {


    /**
     * Stays null until the first play tap. Each later start releases the current instance before
     * replacing it, so only one player is held at a time.
     */
    private var simpleExoplayer: SimpleExoPlayer? = null


    /**
     * Set to true only by the STATE_READY callback and back to false by a pause tap, so while the
     * stream is buffering it still reads false.
     */
    private var isPlaying = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mediaplayer)
        window.statusBarColor = getColor(R.color.SystemBlue)

        // All four extras may be null. playerUrl alone picks the layout mode, while adUrl is
        // loaded in both modes.
        val playerUrl = intent.getStringExtra("player_url")
        var adUrl = intent.getStringExtra("ad_url")
        val mediaUrl = intent.getStringExtra("media_url")
        val radioName = intent.getStringExtra("radio_name")
        Glide.with(this).load(adUrl).into(findViewById<ImageView>(R.id.ad_imageView))
        Glide.with(this).load(playerUrl).into(findViewById<ImageButton>(R.id.playerImage))
        // The listener is attached in both modes, but the image is made invisible in radio mode,
        // so it is only reachable when playerUrl is given.
        findViewById<ImageButton>(R.id.playerImage).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@MBCMediaPlayer, MBCVideoPlayer::class.java)
                intent.putExtra("video_url", mediaUrl)
                startActivity(intent)
            }
        })

        // For example, an intent carrying "player_url" takes the first branch and shows the image
        // with no radio controls. An intent without it sets up the play button instead.
        if(playerUrl != null) {
            findViewById<ConstraintLayout>(R.id.radio_view).visibility = View.GONE
        }else{
            findViewById<ProgressBar>(R.id.radio_spinner).visibility = View.INVISIBLE
            findViewById<ImageButton>(R.id.playerImage).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.playbutton).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The pause path only stops the player and keeps the instance. The next play
                    // tap releases it and builds a new one.
                    if (isPlaying) {
                        findViewById<ImageView>(R.id.playbutton).setImageResource(R.drawable.play)
                        isPlaying = false
                        simpleExoplayer?.stop()
                    } else {
                        // Shows the spinner and disables the button so a second tap cannot build
                        // another player while loading. The button is re-enabled in the
                        // STATE_READY or error callback.
                        findViewById<ProgressBar>(R.id.radio_spinner).visibility = View.VISIBLE
                        findViewById<ProgressBar>(R.id.radio_spinner).isEnabled = true
                        findViewById<ImageView>(R.id.playbutton).isEnabled = false
                        // Releases the previous player's resources before the field is
                        // overwritten. Without this, the old instance would stay allocated.
                        simpleExoplayer?.release()
                        simpleExoplayer = SimpleExoPlayer.Builder(this@MBCMediaPlayer).setTrackSelector(DefaultTrackSelector(this@MBCMediaPlayer)).setLoadControl(DefaultLoadControl()).build()
                        // Must follow the builder line, because preparePlayer goes through the
                        // nullable field. Playback begins once the source is ready, since
                        // playWhenReady is set right after.
                        preparePlayer(mediaUrl)
                        val playerView = findViewById<PlayerView>(R.id.simpleExoAudioPlayerView)
                        playerView.setPlayer(simpleExoplayer)
                        simpleExoplayer?.playWhenReady = true
                        Log.d("SAMPLE", "Started playing")
                        // The listener is attached to the freshly built player on every start, so
                        // it never has to be carried over from a released instance.
                        simpleExoplayer?.addListener(object : Player.EventListener {
                            override fun onSeekProcessed() {}

                            override fun onTracksChanged(
                                trackGroups: TrackGroupArray,
                                trackSelections: TrackSelectionArray
                            ) {
                                Log.d("SAMPLE", "TrackGroupArray size=" + trackGroups.length)
                                Log.d("SAMPLE", "TrackSelectionArray size=" + trackSelections.length)
                            }

                            // Restores the button and hides the spinner, then shows a dialog whose
                            // only exit is Ok, which closes the whole activity.
                            override fun onPlayerError(error: ExoPlaybackException) {
                                findViewById<ImageView>(R.id.playbutton).isEnabled = true
                                findViewById<ProgressBar>(R.id.radio_spinner).isEnabled = false
                                findViewById<ProgressBar>(R.id.radio_spinner).visibility = View.INVISIBLE

                                var dialogBuilder = AlertDialog.Builder(this@MBCMediaPlayer)
                                dialogBuilder.setTitle("Radio Playback Error ")
                                dialogBuilder.setMessage("We are facing temporary technical glitches which playing requested FM. Please try back later ")
                                dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                                dialogBuilder.setPositiveButton("Ok", object : DialogInterface.OnClickListener {
                                    override fun onClick(di: DialogInterface?, which: Int) {
                                        finish()

                                    }
                                })
                                var dialog = dialogBuilder.create()
                                // Back presses and outside taps cannot dismiss the dialog, so the
                                // user must press Ok.
                                dialog.setCancelable(false)
                                dialog.show()
                            }

                            override fun onPositionDiscontinuity(reason: Int) {}

                            override fun onTimelineChanged(
                                timeline: Timeline,
                                manifest: Any?,
                                reason: Int
                            ) {
                            }

                            override fun onLoadingChanged(isLoading: Boolean) {
                                Log.d("SAMPLE", "Loading = " + isLoading)
                            }

                            override fun onRepeatModeChanged(repeatMode: Int) {}

                            override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}

                            // Only STATE_READY changes the UI: it switches to the pause icon and
                            // marks isPlaying. Buffering, idle and ended are just logged.
                            override fun onPlayerStateChanged(
                                playWhenReady: Boolean,
                                playbackState: Int
                            ) {
                                Log.d("SAMPLE", "State: " + playbackState)
                                if(playbackState == Player.STATE_READY){
                                    findViewById<ImageView>(R.id.playbutton).isEnabled = true
                                    findViewById<ProgressBar>(R.id.radio_spinner).visibility = View.INVISIBLE
                                    findViewById<ProgressBar>(R.id.radio_spinner).isEnabled = false
                                    findViewById<ImageView>(R.id.playbutton).setImageResource(R.drawable.pause)
                                    isPlaying = true
                                }
                            }
                        })
                    }
                }
            })
            // The channel name is filled in only in radio mode.
            findViewById<TextView>(R.id.channelname).text = radioName
        }
    }


    override fun onResume() {
        super.onResume()
        // Clears keep-screen-on on every resume, so the screen may turn off during audio playback.
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }


    override fun onDestroy() {
        super.onDestroy()
        Log.d("Activity ll", "OnDestroy")
        // The safe call covers the case where play was never tapped.
        simpleExoplayer?.release()
    }

    /**
     * Prepares with resetPosition true and resetState false. The safe call makes this a no-op if
     * no player has been built yet.
     */
    private fun preparePlayer(videoUrl: String?) {
        val mediaSource : MediaSource = buildMediaSource(videoUrl)
        simpleExoplayer?.prepare(mediaSource, true, false)
    }


    /**
     * Builds an HLS source fetched over HTTP. The user agent comes from Util.getUserAgent with the
     * app name "MBC Play".
     */
    private fun buildMediaSource(videoUrl: String?): MediaSource {
        val userAgent = Util.getUserAgent(
            this,
            "MBC Play"
        )
        val defaultHttpDataSourceFactory = DefaultHttpDataSourceFactory(userAgent)
        return HlsMediaSource.Factory(defaultHttpDataSourceFactory)
            .createMediaSource(Uri.parse(videoUrl))
    }
}
