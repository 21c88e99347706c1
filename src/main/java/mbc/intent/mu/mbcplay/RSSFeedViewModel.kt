/*
 * Loads an RSS feed for the screen that shows it. The download and parse run in a coroutine on the
 * IO dispatcher. The result, a channel or null, is posted to LiveData, which observers read on the
 * main thread.
 */
package mbc.intent.mu.mbcplay

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.prof.rssparser.Channel
import com.prof.rssparser.Parser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

class RSSFeedViewModel : ViewModel() {

    private val _rssChannel = MutableLiveData<Channel>()
    val rssChannel: LiveData<Channel> = _rssChannel

    // Fetches the feed off the main thread and posts the parsed channel (null when it can't be read)
    fun fetchForUrlAndParseRawData(url: String) {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // A null body gives null rawData, which the let turns into a posted null without
                // parsing. OkHttp does not throw on an error status, so a non-2xx response still
                // has its body parsed.
                val rawData = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().body?.string()
                _rssChannel.postValue(rawData?.let { Parser().parse(it) })
            } catch (e: Exception) {
                e.printStackTrace()
                // postValue is used rather than setValue because this runs on an IO thread.
                _rssChannel.postValue(null)
            }
        }
    }
}
