/*
 * Reacts to ExoPlayer events for the MBCVideoPlayer screen by hiding the video_spinner progress
 * bar once playback is ready or has failed. On failure it also shows a modal error dialog whose Ok
 * button is handled by a PlaybackErrorOkListener that is given this listener. Track, loading and
 * state changes go to the debug log under the SAMPLE tag, and the remaining callbacks do nothing.
 */
package mbc.intent.mu.mbcplay.ui.VideoPlayer

import android.app.AlertDialog
import android.util.Log
import android.view.View
import android.widget.ProgressBar

import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.TrackSelectionArray

import mbc.intent.mu.mbcplay.R

class VideoPlayerEventListener(val videoPlayer: MBCVideoPlayer) :
    Player.EventListener {

    override fun onTracksChanged(
        trackGroups: TrackGroupArray,
        trackSelections: TrackSelectionArray
    ) {
        Log.d("SAMPLE", "TrackGroupArray size=" + trackGroups.length)
        Log.d("SAMPLE", "TrackSelectionArray size=" + trackSelections.length)
    }


    override fun onPlayerError(error: ExoPlaybackException) {
        // The spinner is both disabled and hidden, so it stops showing loading once playback has
        // failed.
        videoPlayer.findViewById<ProgressBar>(R.id.video_spinner).isEnabled = false
        videoPlayer.findViewById<ProgressBar>(R.id.video_spinner).visibility = View.INVISIBLE
        val dialogBuilder =
            AlertDialog.Builder(videoPlayer)
        dialogBuilder.setTitle("Video Playback Error ")
        dialogBuilder.setMessage("We are facing temporary technical glitches which playing requested video. Please try back later ")
        dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert)
        dialogBuilder.setPositiveButton(
            "Ok",
            PlaybackErrorOkListener(this)
        )
        val alertDialog =
            dialogBuilder.create()
        // Because the dialog is not cancelable, back or an outside touch cannot close it, and the
        // Ok button is the only way out.
        alertDialog.setCancelable(false)
        alertDialog.show()
    }

    override fun onLoadingChanged(isLoading: Boolean) {
        Log.d("SAMPLE", "Loading = $isLoading")
    }

    /**
     * This and the following empty overrides ignore their events.
     */
    override fun onPositionDiscontinuity(@Player.DiscontinuityReason reason: Int) {
    }

    override fun onRepeatModeChanged(@Player.RepeatMode repeatMode: Int) {
    }

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {

    }

    override fun onTimelineChanged(
        timeline: Timeline,
        manifest: Any?,
        @Player.TimelineChangeReason reason: Int
    ) {
    }


    override fun onSeekProcessed() {
    }

    override fun onPlayerStateChanged(
        playWhenReady: Boolean, playbackState: Int
    ) {
        Log.d("SAMPLE", "State = $playbackState")
        // Only READY hides the spinner; other states such as BUFFERING leave it as it is, and
        // nothing here shows it again.
        if (playbackState == Player.STATE_READY) {
            videoPlayer.findViewById<ProgressBar>(R.id.video_spinner).isEnabled = false
            videoPlayer.findViewById<ProgressBar>(R.id.video_spinner).visibility = View.INVISIBLE
        }
    }

}
