/*
 * Must be built through createForTrackSelector, which sets the selector and the dismiss listener
 * on a fresh instance; one made any other way has no selector, and onCreateDialog throws. The
 * dialog comes from ExoPlayer's TrackSelectionDialogBuilder for the video renderer and is titled
 * "Video quality". Dismissal first runs the fragment's own handling and then the stored listener.
 */
package mbc.intent.mu.mbcplay.util.videoplayer

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo
import com.google.android.exoplayer2.ui.TrackSelectionDialogBuilder

// Lets the viewer choose among the current stream's video tracks (the video quality)
class TrackSelectionDialog : DialogFragment() {

    private lateinit var trackSelector: DefaultTrackSelector
    private var onDismissListener: DialogInterface.OnDismissListener? = null

    // kept through a rotation, with the track selector it was given
    init {
        retainInstance = true
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Requires mapped track info, which willHaveContent checks; before the tracks are known,
        // the non-null assertion throws.
        val rendererIndex = videoRendererIndex(trackSelector.currentMappedTrackInfo!!)
        return TrackSelectionDialogBuilder(requireContext(), "Video quality", trackSelector, rendererIndex).build()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismissListener?.onDismiss(dialog)
    }

    companion object {
        /**
         * False before any tracks are mapped; true only when the video renderer has at least one
         * track group.
         */
        fun willHaveContent(trackSelector: DefaultTrackSelector): Boolean {
            val info = trackSelector.currentMappedTrackInfo ?: return false
            return info.getTrackGroups(videoRendererIndex(info)).length > 0
        }

        fun createForTrackSelector(trackSelector: DefaultTrackSelector, onDismissListener: DialogInterface.OnDismissListener): TrackSelectionDialog {
            val dialog = TrackSelectionDialog()
            dialog.trackSelector = trackSelector
            dialog.onDismissListener = onDismissListener
            return dialog
        }

        /**
         * Picks the first renderer that reports video; with none, first throws
         * NoSuchElementException.
         */
        private fun videoRendererIndex(info: MappedTrackInfo): Int =
            (0 until info.rendererCount).first { info.getRendererType(it) == C.TRACK_TYPE_VIDEO }
    }
}
