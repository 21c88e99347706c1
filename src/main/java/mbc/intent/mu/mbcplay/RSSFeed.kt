/*
 * Loads the RSS feed named by the "feed_link" extra through RSSFeedViewModel and lists its
 * articles. Tapping an article opens its link with an ACTION_VIEW intent. The progress bar stays
 * visible until the view model emits its first channel value.
 */
package mbc.intent.mu.mbcplay

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import com.prof.rssparser.Article
import com.prof.rssparser.Channel

class RSSFeed : AppCompatActivity() {


    private lateinit var viewModel: RSSFeedViewModel


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rssfeed)
        var rssFeedUrl = intent.getStringExtra("feed_link").toString()

        val rssProgressBar = findViewById<ProgressBar>(R.id.rss_progress_bar)
        rssProgressBar.visibility = View.VISIBLE
        rssProgressBar.isEnabled = true
        // Constructed directly rather than through a ViewModelProvider, so it is not kept across
        // activity recreation and the feed is fetched again each time.
        viewModel = RSSFeedViewModel()
        viewModel.fetchForUrlAndParseRawData(rssFeedUrl)
        // Any emission hides the progress bar, even a null one. The title and list are updated
        // only for a non-null channel, and the title only when it is set.
        viewModel.rssChannel.observe(this, object : Observer<Channel> {
            override fun onChanged(t: Channel?) {
                rssProgressBar.visibility = View.GONE
                if (t != null) {
                    if(t.title != null)
                        setTitle(t.title)
                    polulateRSSList(t.articles)
                }
            }
        })

        window.statusBarColor = getColor(R.color.SystemBlue)
    }


    /**
     * Each emission creates a new adapter and a new click listener, replacing the previous ones.
     */
    private fun polulateRSSList(articles: MutableList<Article>) {
        val rssListView = findViewById<ListView>(R.id.rss_list_view)
        val adapter = RSSFeedAdapter(this, articles)
        rssListView.adapter = adapter
        rssListView.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The safe cast and the null check on link mean that a non-Article item or an
                // article without a link does nothing.
                val article = parent?.getItemAtPosition(position) as? Article
                article?.link?.let { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }

            }
        })
    }
}
