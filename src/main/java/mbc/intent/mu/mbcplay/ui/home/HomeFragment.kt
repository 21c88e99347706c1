/*
 * Inflates the home screen and routes each of its two buttons to the channel list activity. The
 * chosen media type is passed as a Serializable extra under "media_type", the key
 * MBCChannelListActivity reads in onCreate.
 */
package mbc.intent.mu.mbcplay.ui.home

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import mbc.intent.mu.mbcplay.R
import mbc.intent.mu.mbcplay.ui.listViewMBC.MBCChannelListActivity
import mbc.intent.mu.mbcplay.util.MBCMediaType

// Home: the two media, TV and Radio, each opening its channel list
class HomeFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_home, container, false)
        root.findViewById<Button>(R.id.tv_button).setOnClickListener { openChannelList(MBCMediaType.TV) }
        root.findViewById<Button>(R.id.radio_button).setOnClickListener { openChannelList(MBCMediaType.RADIO) }
        return root
    }

    private fun openChannelList(media: MBCMediaType) {
        // The key must match exactly, because the list activity casts the extra straight to
        // MBCMediaType, so a missing or misspelt extra would crash that screen.
        startActivity(Intent(context, MBCChannelListActivity::class.java).putExtra("media_type", media))
    }
}
