package mbc.intent.mu.mbcplay.ui.listViewMBC

import android.content.DialogInterface

internal object EventBannerPositiveListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {

    }
}
