/*
 * Feeds a ListView from a string-to-string map, one row per key, with keys taken in sorted order
 * so row positions stay stable whatever order the map iterates in. Each row shows a cleaned-up key
 * as the title and its value as the description.
 */
package mbc.intent.mu.mbcplay.ui.dashboard

import android.content.Context
import android.text.TextUtils
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.BaseAdapter
import android.widget.TextView

import mbc.intent.mu.mbcplay.R

class AboutUsAdapter(private val context: Context, private val dataSource: Map<String, String>) : BaseAdapter() {
    private val inflater: LayoutInflater;

    init {
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
                as LayoutInflater;
    }

    override fun getCount(): Int {
        return dataSource.keys.size
    }

    override fun getItem(position: Int): Any {
        val keysArray = dataSource.keys.toTypedArray()
        // The keys are sorted on every call, so position 0 is the lexicographically smallest key;
        // for example, keys "2_Phone" and "1_Email" put "1_Email" at position 0.
        val getKey = keysArray.sortedArray()[position]
        return AboutUsModel(getKey, dataSource[getKey])
    }

    override fun getItemId(position: Int): Long {
        return position.toLong();
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val rowView = inflater.inflate(R.layout.list_item_aboutus, parent, false)
        val item = getItem(position) as? AboutUsModel


        val titleTextView = rowView.findViewById(R.id.title_view) as TextView
        // Digits are dropped and underscores become spaces, so the key "1_Email" becomes "_Email"
        // and then " Email".
        titleTextView.text = item?.title?.filterNot { it.isDigit() }?.replace("_", " ")

        val descriptionTextView = rowView.findViewById(R.id.description_view) as TextView
        descriptionTextView.text = item?.description
        if (isValidEmail(item?.description) || URLUtil.isValidUrl(item?.description)) {
        }

        return rowView
    }

    private fun isValidEmail(target: CharSequence?): Boolean {
        return if (TextUtils.isEmpty(target)) {
            false
        } else {
            android.util.Patterns.EMAIL_ADDRESS.matcher(target!!).matches()
        }
    }
}
