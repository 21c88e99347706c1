/*
 * Hosts the app's bottom-navigation screens and passes lifecycle events to an in-app update
 * helper. onCreate inflates the layout, initializes Firebase, and links the navigation controller
 * to both the action bar and the bottom bar. It then hides the action bar and colours the status
 * bar. The update helper is created last in onCreate, and the result, resume and destroy callbacks
 * all rely on it existing by then.
 */
package mbc.intent.mu.mbcplay

import android.content.Intent
import android.os.Bundle
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.FirebaseApp
import mbc.intent.mu.mbcplay.util.BaseActivity
import mbc.intent.mu.mbcplay.util.InAppUpdate

class MainActivity : BaseActivity() {


    /**
     * Assigned only at the end of onCreate; the overrides below read it without any check.
     */
    private lateinit var inAppUpdate: InAppUpdate


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        FirebaseApp.initializeApp(/*context=*/this)

        val navView: BottomNavigationView = findViewById(R.id.nav_view)
        val navHostFragment = this.findNavController(R.id.nav_host_fragment)

        // Listing these three destinations as top-level means none of them shows an Up arrow, and
        // the fallback listener returning false makes Up do nothing beyond the navigation graph.
        val appBarConfiguration = AppBarConfiguration.Builder(
            setOf(
                R.id.navigation_home, R.id.navigation_dashboard, R.id.navigation_notifications

            )
        ).setOpenableLayout(null).setFallbackOnNavigateUpListener { false }
            .build()
        setupActionBarWithNavController(navHostFragment, appBarConfiguration)
        navView.setupWithNavController(navHostFragment)
        try {
            // When the theme provides no action bar, the null assertion throws, and the empty
            // catch lets onCreate carry on.
            supportActionBar!!.hide()
        } catch (e: NullPointerException) {
        }
        window.statusBarColor = getColor(R.color.SystemBlue)

        inAppUpdate = InAppUpdate(this)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        inAppUpdate.onActivityResult(requestCode, resultCode, data)
    }


    override fun onResume() {
        super.onResume()
        inAppUpdate.onResume()
    }


    override fun onDestroy() {
        super.onDestroy()
        inAppUpdate.onDestroy()
    }
}
