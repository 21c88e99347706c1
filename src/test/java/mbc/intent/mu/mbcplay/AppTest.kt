/*
 * Before each test, startHost starts WatiServer and PaymentGateway on the ports named in the app's
 * URL resources, fixes the device id, resets the database and signs out. Subclasses then launch
 * screens, follow started intents, fill dialogs and click lists. They call idle or waitUntil so
 * that queued and background work has landed before they assert. A small HTTP server on the
 * loopback interface serves whatever bytes a test puts in served.
 */
package mbc.intent.mu.mbcplay

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.sun.net.httpserver.HttpServer
import io.realm.Realm
import loopback.PaymentGateway
import loopback.WatiServer
import mbc.intent.mu.mbcplay.dataengine.database.UserInfoModel
import mbc.intent.mu.mbcplay.ui.listViewMBC.MBCChannelListActivity
import org.json.JSONObject
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

// The host's part, as the README's start does it, and helpers that follow the app as a user moves through it.
// Real graphics, for the start's screenshot; one sandbox for all tests, as the loopback servers are one per process.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    val app = RuntimeEnvironment.getApplication()

    @Before
    fun startHost() {
        // The ports come from the app's own URL resources, so the app's requests reach these
        // servers unchanged.
        WatiServer.start(Uri.parse(app.getString(R.string.wati_url)).port)
        PaymentGateway.start(Uri.parse(app.getString(R.string.payment_url)).port)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, DEVICE)
        // the server's data as it ships, nobody signed in
        Firebase.database.getReference("").setValue(JSONObject(javaClass.getResource("/firebase-data.json")!!.readText()))
        Firebase.auth.signOut()
        WatiServer.messages.clear()
        idle()
    }

    fun launchMain(): MainActivity {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, MainActivity::class.java.name)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    // Starts the activity that `from` asked for, as Android would
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> follow(from: Activity): T {
        // nextStartedActivity consumes the intent, so each started activity can be followed once;
        // if nothing was started, the test fails.
        val intent = shadowOf(from).nextStartedActivity ?: throw AssertionError("${from.javaClass.simpleName} started nothing")
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()
    }

    fun openChannelList(button: Int): MBCChannelListActivity {
        val main = launchMain()
        main.findViewById<Button>(button).performClick()
        return follow<MBCChannelListActivity>(main).also { idle() }
    }

    fun openAccount(): MainActivity {
        val main = launchMain()
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_notifications
        idle()
        return main
    }

    // Types the phone into the sign-in dialog and enters it
    fun enterPhone(phone: String) {
        val dialog = alert()!!
        dialog.findViewById<EditText>(R.id.emailEdittext2).setText(phone)
        dialog.findViewById<View>(R.id.enterButton).performClick()
        idle()
    }

    fun click(list: ListView, position: Int) {
        // Builds a fresh row view for the position, so the click does not depend on the list
        // having been laid out.
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
        idle()
    }

    fun signIn(phone: String) {
        // Stores a user row directly, so FirebaseUtil.userID() returns this phone without going
        // through the sign-in dialog.
        Realm.getDefaultInstance().executeTransactionAsync { it.createObject(UserInfoModel::class.java).userPhoneNumber = phone }
        idle()
    }

    fun alert(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // For work on other threads (HTTP, timers): idles the main thread until the condition holds
    fun waitUntil(what: String, condition: () -> Boolean) {
        // At most 400 rounds, each advancing the main looper clock by 50 ms and then sleeping 25
        // ms of real time. The wait therefore gives up after about 10 s of real sleep and 20 s of
        // looper time.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return
            Thread.sleep(25)
        }
        fail("Timed out waiting until $what")
    }

    fun read(path: String): Any? {
        // The value is set only if the listener fires during idle, so a missing path, a cancelled
        // read or a late answer all return null.
        var value: Any? = null
        Firebase.database.getReference(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { value = snapshot.value }
            override fun onCancelled(error: DatabaseError) {}
        })
        idle()
        return value
    }

    companion object {
        const val DEVICE = "a1b2c3d4e5f60718"

        // Media, feeds and images for the app, served on 127.0.0.1
        val served = ConcurrentHashMap<String, ByteArray>()
        /**
         * Every requested path is logged, 404s included, so tests can tell that the app asked for
         * a resource.
         */
        val requested = CopyOnWriteArrayList<String>()
        /**
         * Created and started on first use. Port 0 lets the system pick a free port, which
         * mediaUrl reads back.
         */
        private val media: HttpServer by lazy {
            HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
                createContext("/") { exchange ->
                    requested.add(exchange.requestURI.path)
                    // Matched on the path alone, with the query dropped, so video.m3u8?hd gets the
                    // bytes stored for /hls/video.m3u8.
                    val body = served[exchange.requestURI.path]
                    // A length of -1 sends no body, which is how an unserved path becomes a plain
                    // 404.
                    exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
                    body?.let { exchange.responseBody.write(it) }
                    exchange.close()
                }
                start()
            }
        }

        fun mediaUrl(path: String) = "http://127.0.0.1:${media.address.port}$path"
    }
}
