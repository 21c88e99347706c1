/*
 * Handles a dialog button click by opening payment for the paid event it holds; the dialog and
 * button index go unused.
 */
package mbc.intent.mu.mbcplay.ui.listViewMBC

import android.content.DialogInterface
import mbc.intent.mu.mbcplay.dataengine.models.PaidEventModel

internal class EventBannerPositiveListener(private val activity: MBCChannelListActivity, private val model: PaidEventModel) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        activity.navigateToPayment(model)
    }
}
