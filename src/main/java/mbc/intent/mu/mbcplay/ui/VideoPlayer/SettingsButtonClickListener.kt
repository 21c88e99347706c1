/*
 * Opens a track selection dialog for the player's track selector on click, keeping the player's
 * isShowingTrackSelectionDialog flag true from show until the dialog's dismiss listener clears it.
 */
package mbc.intent.mu.mbcplay.ui.VideoPlayer

import android.content.DialogInterface
import android.view.View

import mbc.intent.mu.mbcplay.util.videoplayer.TrackSelectionDialog

internal class SettingsButtonClickListener(private val videoPlayer: MBCVideoPlayer) :
    View.OnClickListener {

    override fun onClick(view: View) {
            // With no mapped track info there is nothing to list, so only a toast appears.
            if (videoPlayer.trackSelector.currentMappedTrackInfo == null) {
                videoPlayer.showToast("Null Mapped Info")
                return
            }
        // Opening is refused only when the flag is already set and the selector would fill the
        // dialog.
        if (videoPlayer.isShowingTrackSelectionDialog && TrackSelectionDialog.willHaveContent(
                videoPlayer.trackSelector
            )
        ) {
            videoPlayer.showToast("Can't open track selector now")
            return
        }

        TrackSelectionDialog.createForTrackSelector(
            videoPlayer.trackSelector,
            DialogInterface.OnDismissListener { dismissedDialog -> videoPlayer.isShowingTrackSelectionDialog = false })
            .show(videoPlayer.supportFragmentManager, null /*tag*/)
        videoPlayer.isShowingTrackSelectionDialog = true
    }
}
