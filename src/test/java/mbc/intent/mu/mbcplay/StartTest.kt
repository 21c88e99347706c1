/*
 * Launches the main screen and checks its bottom navigation, selected Home item and status bar
 * colour. It then draws the window into a PNG under target/screenshots. A second test taps the TV
 * and Radio buttons and checks that each starts MBCChannelListActivity with the matching
 * media_type.
 */
package mbc.intent.mu.mbcplay

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.Button
import com.google.android.material.bottomnavigation.BottomNavigationView
import mbc.intent.mu.mbcplay.ui.listViewMBC.MBCChannelListActivity
import mbc.intent.mu.mbcplay.util.MBCMediaType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

// The README's start: the host's part (AppTest), then the app as the launcher starts it, and a screenshot
class StartTest : AppTest() {

    @Test
    fun startsOnHomeWithItsBottomNavigation() {
        val main = launchMain()
        idle()
        val nav = main.findViewById<BottomNavigationView>(R.id.nav_view)
        assertEquals(listOf("Home", "About", "Account"), (0 until nav.menu.size()).map { nav.menu.getItem(it).title.toString() })
        assertEquals(R.id.navigation_home, nav.selectedItemId)
        assertEquals(main.getColor(R.color.SystemBlue), main.window.statusBarColor)

        val screen = main.window.decorView
        // createBitmap throws if the decor view has not been laid out with a non-zero width and
        // height.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val file = File("target/screenshots/home.png").absoluteFile
        file.parentFile.mkdirs()
        // PNG is lossless, so the quality value 100 is ignored.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot of the first screen: $file")
    }

    @Test
    fun homeOpensTheChannelListOfEachMedium() {
        val main = launchMain()
        for ((button, media) in listOf(R.id.tv_button to MBCMediaType.TV, R.id.radio_button to MBCMediaType.RADIO)) {
            main.findViewById<Button>(button).performClick()
            // nextStartedActivity removes the intent it returns, so each loop pass sees only the
            // activity its own click started.
            val next = shadowOf(main).nextStartedActivity
            assertEquals(MBCChannelListActivity::class.java.name, next.component!!.className)
            assertEquals(media, next.getSerializableExtra("media_type"))
        }
    }
}
