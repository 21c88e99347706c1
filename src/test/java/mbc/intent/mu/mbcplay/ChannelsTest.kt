/*
 * Covers the channel lists, the media and video players and the RSS reader against seeded Firebase
 * data and the loopback media server. Tests edit data_source nodes before opening a list, then
 * follow each started intent into its screen. Streams point at paths the server does not serve, so
 * playback errors can be provoked on demand. Player and timer threads are inspected to confirm
 * that released resources really end.
 */
package mbc.intent.mu.mbcplay

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import io.realm.Realm
import mbc.intent.mu.mbcplay.dataengine.database.PaidEventSubscriptionModel
import mbc.intent.mu.mbcplay.dataengine.models.ChannelModel
import mbc.intent.mu.mbcplay.dataengine.models.PaidEventModel
import mbc.intent.mu.mbcplay.ui.VideoPlayer.MBCVideoPlayer
import mbc.intent.mu.mbcplay.util.videoplayer.TrackSelectionDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ChannelsTest : AppTest() {

    /**
     * Paid events get a "paid: " prefix, so one list of strings shows both kinds of row and their
     * order.
     */
    private fun titles(list: ListView) = (0 until list.adapter.count).map {
        when (val item = list.adapter.getItem(it)) {
            is PaidEventModel -> "paid: " + item.title
            else -> (item as ChannelModel).title
        }
    }

    // A player's internal thread ends once it is released
    private fun released(player: Player?) = !(player as SimpleExoPlayer).playbackLooper.thread.isAlive

    /**
     * java.util.Timer threads are named Timer-N by default, so comparing the set before and after
     * a screen is built isolates the timers that screen started.
     */
    private fun timers() = Thread.getAllStackTraces().keys.filter { it.name.startsWith("Timer-") }.toSet()

    /**
     * Each field is written as its own child, leaving the channel's other fields as shipped.
     */
    private fun setChannel(path: String, vararg fields: Pair<String, String>) =
        fields.forEach { (key, value) -> Firebase.database.getReference("data_source/$path/$key").setValue(value) }

    @Test
    fun tvListsChannelsAndTodaysProductionEventsRadioListsRadios() {
        // Neither added event may be listed: one starts in a later year, and the other has started
        // but is not production.
        val event = mapOf("eventID" to "ppv_later", "title" to "Later", "startDate" to "01-01-2098", "endDate" to "31-12-2099", "production" to true)
        Firebase.database.getReference("data_source/MBC_PPV/2").setValue(event)
        Firebase.database.getReference("data_source/MBC_PPV/3").setValue(event + mapOf("title" to "Test", "startDate" to "01-01-2020", "production" to false))
        Firebase.database.getReference("data_source/MBC_PPV/0/RemoteLogo").removeValue() // the logo is then the app's own art
        Firebase.database.getReference("data_source/MBC_PPV/0/eventIcon").setValue("play")
        var list = openChannelList(R.id.tv_button).findViewById<ListView>(R.id.channel_list_view)
        // The shipped paid event comes first, ahead of the TV channels.
        assertEquals(listOf("paid: Football: the final, live", "MBC 1", "MBC 2", "MBC News"), titles(list))
        val eventRow = list.adapter.getView(0, null, list)
        assertEquals(View.VISIBLE, eventRow.findViewById<ImageView>(R.id.lock).visibility)
        // createdFromResId proves the logo came from the drawable named by eventIcon.
        assertEquals(R.drawable.play, shadowOf(eventRow.findViewById<ImageView>(R.id.logo).drawable).createdFromResId)

        // Storing a local subscription for the event's id unlocks it; the lock hides without
        // reopening the list.
        Realm.getDefaultInstance().executeTransactionAsync { it.createObject(PaidEventSubscriptionModel::class.java).eventId = "ppv_final" }
        idle()
        assertEquals(View.INVISIBLE, list.adapter.getView(0, null, list).findViewById<ImageView>(R.id.lock).visibility)

        list = openChannelList(R.id.radio_button).findViewById(R.id.channel_list_view)
        assertEquals(listOf("Radio One", "Radio Two"), titles(list))
    }

    @Test
    fun tvChannelShowsItsAdAndPictureWhichOpensTheVideoPlayer() {
        // MBC_TV/0 is listed at position 1, below the paid event, so the click below opens it. Its
        // stream path is never served, so playback fails.
        setChannel("MBC_TV/0", "sponsored_ad" to mediaUrl("/ad.png"), "playerImage" to mediaUrl("/player.png"), "link" to mediaUrl("/live/gone.m3u8"))
        // A stored user lets the video player show that user id.
        signIn("919876543210")
        val channels = openChannelList(R.id.tv_button)
        click(channels.findViewById(R.id.channel_list_view), 1)
        val mediaPlayer = follow<MBCMediaPlayer>(channels)
        // A TV channel hides the radio layout.
        assertEquals(View.GONE, mediaPlayer.findViewById<ConstraintLayout>(R.id.radio_view).visibility)
        // The images are fetched on other threads, so the server's request log is polled.
        waitUntil("the ad and the picture are fetched") { requested.containsAll(listOf("/ad.png", "/player.png")) }

        mediaPlayer.findViewById<ImageButton>(R.id.playerImage).performClick()
        val videoPlayer = follow<MBCVideoPlayer>(mediaPlayer)
        assertEquals("919876543210", videoPlayer.findViewById<TextView>(R.id.user_id).text.toString())
        assertEquals(Color.WHITE, videoPlayer.findViewById<TextView>(R.id.user_id).currentTextColor) // shows on the black player
        // The 404 stream must surface as an error alert whose positive button finishes the player.
        waitUntil("the failing stream is reported") { alert()?.isShowing == true }
        assertEquals("Video Playback Error ", shadowOf(alert()).title)
        alert()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(videoPlayer.isFinishing)
    }

    @Test
    fun qualityDialogOpensOnceTheStreamsTracksAreKnown() {
        // before the stream is served, its tracks are not known
        val intent = Intent(app, MBCVideoPlayer::class.java).putExtra("video_url", mediaUrl("/hls/master.m3u8"))
        Robolectric.buildActivity(MBCVideoPlayer::class.java, intent).setup().get().findViewById<AppCompatImageView>(R.id.settings).performClick()
        assertEquals("Null Mapped Info", ShadowToast.getTextOfLatestToast())

        // Both variants in the master playlist resolve to the same media playlist, because the
        // server ignores the ?hd query when matching paths.
        served["/hls/seg.ts"] = javaClass.getResource("/hls/seg.ts")!!.readBytes()
        served["/hls/video.m3u8"] = "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXTINF:1.0,\nseg.ts\n#EXT-X-ENDLIST\n".toByteArray()
        served["/hls/master.m3u8"] = ("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=200000,RESOLUTION=160x90,CODECS=\"avc1.42c00a\"\nvideo.m3u8\n" +
            "#EXT-X-STREAM-INF:BANDWIDTH=400000,RESOLUTION=320x180,CODECS=\"avc1.42c00d\"\nvideo.m3u8?hd\n").toByteArray()
        // Timer threads are listed before the screen is built, so the watermark timer it starts
        // can be singled out.
        val before = timers()
        val screen = Robolectric.buildActivity(MBCVideoPlayer::class.java, intent).setup()
        val player = screen.get()
        val watermarkTimer = timers() - before
        val settings = player.findViewById<AppCompatImageView>(R.id.settings)
        // Track info appears only after the playlists load on other threads, so it is polled.
        waitUntil("the tracks are known") { player.trackSelector.currentMappedTrackInfo != null }
        assertTrue(TrackSelectionDialog.willHaveContent(player.trackSelector))
        settings.performClick()
        idle()
        assertTrue(player.supportFragmentManager.fragments.any { it is TrackSelectionDialog && it.dialog!!.isShowing })

        // back from another app, the stream is prepared again
        val exoPlayer = player.findViewById<PlayerView>(R.id.simpleExoPlayerView).player
        // A full pause, stop, restart and resume cycle must leave the player prepared rather than
        // idle.
        screen.pause().stop().restart().resume()
        assertNotEquals(Player.STATE_IDLE, exoPlayer!!.playbackState)
        // rotated: the dialog shows again, and the first screen's player and watermark timer are released
        val rotated = screen.recreate().get()
        idle()
        assertTrue(rotated.supportFragmentManager.fragments.any { it is TrackSelectionDialog && it.dialog!!.isShowing })
        // Exactly one timer thread was started by the first screen.
        assertEquals(1, watermarkTimer.size)
        // The player's playback thread and the timer thread end asynchronously, hence the polling.
        waitUntil("the first screen's player and timer are released") { released(exoPlayer) && (timers() intersect watermarkTimer).isEmpty() }
    }

    @Test
    fun radioPlaysInTheRadioViewAndReportsAFailingStream() {
        // The first radio channel is given a stream path the server does not serve.
        setChannel("MBC_Radio/0", "link" to mediaUrl("/live/radio-gone.m3u8"))
        val channels = openChannelList(R.id.radio_button)
        click(channels.findViewById(R.id.channel_list_view), 0)
        // Built by hand from the started intent, so the controller can later pause, stop and
        // destroy the screen.
        val screen = Robolectric.buildActivity(MBCMediaPlayer::class.java, shadowOf(channels).nextStartedActivity).setup()
        val radio = screen.get()
        assertEquals(View.INVISIBLE, radio.findViewById<ImageButton>(R.id.playerImage).visibility)
        assertEquals("Radio One", radio.findViewById<TextView>(R.id.channelname).text.toString())
        val radioView = radio.findViewById<ConstraintLayout>(R.id.radio_view) // later children draw above the audio player view
        assertEquals(0, radioView.indexOfChild(radio.findViewById(R.id.simpleExoAudioPlayerView)))
        assertEquals(Color.WHITE, radio.findViewById<TextView>(R.id.channelname).currentTextColor) // shows on the player's black

        radio.findViewById<ImageView>(R.id.playbutton).performClick()
        // The spinner shows as soon as play is pressed, before the stream fails.
        assertEquals(View.VISIBLE, radio.findViewById<ProgressBar>(R.id.radio_spinner).visibility)
        waitUntil("the failing stream is reported") { alert()?.isShowing == true }
        assertEquals("Radio Playback Error ", shadowOf(alert()).title)
        assertTrue(requested.contains("/live/radio-gone.m3u8"))

        // played again, the failed player is released, and the last one when the screen closes
        val audioView = radio.findViewById<PlayerView>(R.id.simpleExoAudioPlayerView)
        val failed = audioView.player
        // The view's player is read before and after this second press to tell the two instances
        // apart.
        radio.findViewById<ImageView>(R.id.playbutton).performClick()
        waitUntil("the failed player is released") { released(failed) }
        val last = audioView.player
        screen.pause().stop().destroy()
        waitUntil("the last player is released") { released(last) }
    }

    @Test
    fun rssChannelListsTheFeedsArticlesWhichOpenInABrowser() {
        // A feed of three items: one with a link and a date, one with a link only, and one with
        // neither.
        served["/news/rss.xml"] = ("<rss version=\"2.0\"><channel><title>MBC News</title><link>https://streaming-app.example</link>" +
            "<item><title>Budget voted</title><link>https://streaming-app.example/news/1</link><pubDate>Thu, 10 Dec 2026 08:00:00 GMT</pubDate></item>" +
            "<item><title>Cyclone warning lifted</title><link>https://streaming-app.example/news/2</link></item>" +
            "<item><title>Weather</title></item></channel></rss>").toByteArray()
        // MBC_TV/2 is listed at row 3, after the paid event and two channels, so that row opens
        // this feed.
        setChannel("MBC_TV/2", "link" to mediaUrl("/news/rss.xml"))
        val channels = openChannelList(R.id.tv_button)
        click(channels.findViewById(R.id.channel_list_view), 3)
        val feed = follow<RSSFeed>(channels)
        val list = feed.findViewById<ListView>(R.id.rss_list_view)
        // The feed is downloaded and parsed off the main thread, so the item count is polled.
        waitUntil("the feed is read") { list.adapter?.count == 3 }
        // The feed's channel title becomes the screen's title.
        assertEquals("MBC News", feed.title)
        assertEquals("Cyclone warning lifted", list.adapter.getView(1, null, list).findViewById<TextView>(android.R.id.text1).text.toString())

        click(list, 2) // an article without a link opens nothing
        assertNull(shadowOf(feed).nextStartedActivity)
        // Row 1 has a link, so it opens that link in a view intent.
        click(list, 1)
        val browser = shadowOf(feed).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://streaming-app.example/news/2", browser.dataString)
    }
}
