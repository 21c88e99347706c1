/*
 * Loads channels into the activity whenever the channel list changes; for TV it first asks the
 * view model for paid events and loads once they arrive.
 */
package mbc.intent.mu.mbcplay.ui.listViewMBC

import androidx.lifecycle.Observer
import mbc.intent.mu.mbcplay.dataengine.models.ChannelModel
import mbc.intent.mu.mbcplay.util.MBCMediaType

internal class ChannelListObserver (private val media:MBCMediaType?, private val activity: MBCChannelListActivity) :
    Observer<ArrayList<ChannelModel>> {
        override fun onChanged(channel: ArrayList<ChannelModel>) {
            if (media == MBCMediaType.TV) {
                activity.viewModel.fetchPaidEvents()
                activity.viewModel.paidDataSource.observe(activity) {
                    activity.hideSpinner()
                    activity.loadChannels(channel, it)
                }
            } else {
                activity.hideSpinner()
                // Any other media, null included, loads with no paid events.
                activity.loadChannels(channel, null)
            }
        }
    }
