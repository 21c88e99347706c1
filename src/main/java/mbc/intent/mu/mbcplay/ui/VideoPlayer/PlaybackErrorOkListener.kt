/*
 * Finishes the listener's videoPlayer screen when any button of the dialog it is attached to is
 * clicked.
 */
package mbc.intent.mu.mbcplay.ui.VideoPlayer

import android.content.DialogInterface

internal class PlaybackErrorOkListener(private val listener: VideoPlayerEventListener) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface?, i: Int) {
        listener.videoPlayer.finish()
    }
}
