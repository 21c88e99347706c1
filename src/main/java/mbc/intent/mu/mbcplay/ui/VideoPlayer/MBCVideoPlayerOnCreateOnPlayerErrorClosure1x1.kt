package mbc.intent.mu.mbcplay.ui.VideoPlayer

import android.content.DialogInterface

internal class MBCVideoPlayerOnCreateOnPlayerErrorClosure1x1(private val outer: MBCVideoPlayerOnCreateClosure) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface?, i: Int) {
        outer.videoPlayer.finish()
    }
}
