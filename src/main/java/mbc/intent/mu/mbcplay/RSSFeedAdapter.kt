/*
 * Backs a ListView with parsed feed articles, one built-in two-line row per article: the title on
 * the first line and the publication date on the second. Count, items and rows are read from the
 * given list on each call.
 */
package mbc.intent.mu.mbcplay

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.prof.rssparser.Article

class RSSFeedAdapter(private val context: Context, private val articles: MutableList<Article>) : BaseAdapter() {
    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getCount(): Int {
        return articles.size
    }

    override fun getItem(position: Int): Any {
        return articles[position]
    }

    override fun getItemId(position: Int): Long {
        // Ids are just positions, so the row at position 3 has id 3.
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A new row is inflated on every call and convertView is not used.
        val rowView = inflater.inflate(android.R.layout.simple_list_item_2, parent, false)
        rowView.findViewById<TextView>(android.R.id.text1).text = articles[position].title
        rowView.findViewById<TextView>(android.R.id.text2).text = articles[position].pubDate
        return rowView
    }
}
