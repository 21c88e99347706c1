/*
 * Adapts two optional lists, paid events followed by channels, into one ListView sequence.
 * getCount and getItem map a flat position onto the right list, and getView asks getItem for the
 * model and builds a row whose layout depends on the model's type. Each row shows a title and an
 * image. The image is loaded from a remote URL with Glide when one is set, or otherwise looked up
 * as a drawable by name.
 */
package mbc.intent.mu.mbcplay.ui.listViewMBC

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import mbc.intent.mu.mbcplay.R
import mbc.intent.mu.mbcplay.dataengine.models.ChannelModel
import mbc.intent.mu.mbcplay.dataengine.models.PaidEventModel

class MBCChannelListAdapter(private val context: Context, private val dataSource: ArrayList<ChannelModel>?, private val paidEvents: ArrayList<PaidEventModel>?) : BaseAdapter() {
    private val inflater: LayoutInflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getCount(): Int {
        // A null list counts as empty, so the total is simply the sum of whichever lists exist.
        return (dataSource?.size?: 0) + (this.paidEvents?.size ?: 0)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Paid events occupy the first positions and channels follow. For example, with 2 paid events
     * and 3 channels, positions 0–1 return events and position 3 returns dataSource[1]. If only
     * paidEvents exists, a position past its end falls through to the empty string.
     */
    override fun getItem(position: Int): Any {
        return if (paidEvents != null && position < paidEvents.size) {
            paidEvents[position]
        } else {
            // Shifts the position back by the number of paid events so channel indexing starts at
            // 0.
            if (dataSource != null && paidEvents != null) {
                dataSource[position - paidEvents.size]
            } else {
                if (dataSource != null) {
                    dataSource[position]
                } else {
                    ""
                }
            }
        }
    }
    /**
     * A fresh row is inflated on every call and convertView is never reused, which is what this
     * suppression covers.
     */
    @SuppressLint("ViewHolder")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        if( getItem(position) is ChannelModel){
            val rowView = inflater.inflate(R.layout.list_item_otherlinks, parent, false)
            val eventName = rowView.findViewById(R.id.eventName) as TextView
            eventName.text = (getItem(position) as ChannelModel).title


            val thumbnailImageView = rowView.findViewById(R.id.imageView_ll_1) as ImageView
            // A remote icon URL takes precedence; otherwise the icon field is treated as a
            // drawable resource name in this package.
            if((getItem(position) as ChannelModel).remoteIcon != null){
                Glide.with(context)
                    .load((getItem(position) as ChannelModel).remoteIcon!!)
                    .into(thumbnailImageView)
            } else {
                val resourceId = context.resources.getIdentifier((getItem(position) as ChannelModel).icon!!, "drawable", context.packageName)
                thumbnailImageView.setImageResource(resourceId)
            }

            return rowView
        } else if(getItem(position) is PaidEventModel){
            val rowView = inflater.inflate(R.layout.list_item_paid_events, parent, false)
            val eventName = rowView.findViewById(R.id.eventName) as TextView
            eventName.text = (getItem(position) as PaidEventModel).title

            val date = rowView.findViewById(R.id.date) as TextView
            date.text = "Event Amount: " + (getItem(position) as PaidEventModel).eventAmount + " MUR, " + "Till: " + (getItem(position) as PaidEventModel).endDate

            // The lock is visible by default in the layout and is hidden only for events the user
            // is subscribed to.
            if((getItem(position) as PaidEventModel).isSubscribed()){
                rowView.findViewById<ImageView>(R.id.lock).visibility = View.INVISIBLE
            }

            var remoteImageView =  rowView.findViewById(R.id.logo) as ImageView
            if((getItem(position) as PaidEventModel).remoteLogo != null){
                Glide.with(context)
                    .load((getItem(position) as PaidEventModel).remoteLogo!!)
                    .into(remoteImageView)
            } else {
                val resourceId = context.resources.getIdentifier((getItem(position) as PaidEventModel).eventIcon!!,
                    "drawable",
                    context.packageName
                )
                remoteImageView.setImageResource(resourceId)
            }

            return rowView

        } else {
            // Any other item, such as the empty-string fallback from getItem, gets an empty
            // placeholder view.
            return View(context)
        }

    }
}
