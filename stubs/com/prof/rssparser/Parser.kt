// Stand-in for RSS Parser (com.prof.rssparser), not served at the version this app uses: reads an RSS 2.0
// document into its channel title and articles.
package com.prof.rssparser

import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import java.io.StringReader

/**
 * Articles keep only title, link and pubDate here; the library's Article also carries fields such
 * as description and image.
 */
data class Article(var title: String? = null, var link: String? = null, var pubDate: String? = null)

data class Channel(val title: String?, val articles: MutableList<Article>)

class Parser {
    fun parse(rawRssFeed: String): Channel {
        val parser = Xml.newPullParser()
        parser.setInput(StringReader(rawRssFeed))
        var title: String? = null
        val articles = ArrayList<Article>()
        var article: Article? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.END_TAG && parser.name == "item") {
                article?.let(articles::add)
                article = null
            }
            if (parser.eventType != XmlPullParser.START_TAG) continue
            when (parser.name) {
                "item" -> article = Article()
                "title" -> {
                    val text = parser.nextText()
                    if (article == null) title = title ?: text else article.title = text
                }
                "link" -> article?.link = parser.nextText()
                "pubDate" -> article?.pubDate = parser.nextText()
            }
        }
        return Channel(title, articles)
    }
}
