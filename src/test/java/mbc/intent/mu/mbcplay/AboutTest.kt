/*
 * Drives the About tab of the main screen: it checks the four entry titles in order, then taps
 * each entry and inspects the intent the activity started. The last entry is tried with CALL_PHONE
 * first denied and then granted.
 */
package mbc.intent.mu.mbcplay

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AboutTest : AppTest() {

    /**
     * Searches the view tree depth-first for a TextView whose text equals the string exactly,
     * which finds the snackbar's message wherever it is attached.
     */
    private fun findText(view: View, text: String): Boolean =
        (view as? TextView)?.text?.toString() == text || (view is ViewGroup && (0 until view.childCount).any { findText(view.getChildAt(it), text) })

    @Test
    fun aboutListsTheEntriesAndOpensWhatEachTapNames() {
        val main = launchMain()
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_dashboard
        idle()
        val list = main.findViewById<ListView>(R.id.list_view)
        // Each title comes from a freshly built row view, not from the on-screen one.
        val titles = (0 until list.adapter.count).map { list.adapter.getView(it, null, list).findViewById<TextView>(R.id.title_view).text.toString() }
        assertEquals(listOf("Head Office", "Email", "Website", "Call Us"), titles)

        click(list, 0)
        // nextStartedActivity removes the intent it returns, so each tap is checked against its
        // own start; the first entry starts nothing.
        assertNull(shadowOf(main).nextStartedActivity)
        click(list, 1)
        // The mail entry goes through a chooser, so the mail intent is carried in the chooser's
        // extra.
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("mailto:info@streaming-app.example", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.dataString)
        click(list, 2)
        assertEquals("https://streaming-app.example", shadowOf(main).nextStartedActivity.dataString)

        // the call needs the permission: denied, a snackbar says so; granted, the call is made
        click(list, 3)
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CALL_PHONE), request.requestedPermissions.toList())
        // The result is delivered by hand, since no permission prompt is shown under Robolectric.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        assert(findText(main.window.decorView, "You denied calling permission request"))
        // Cleared so the call intent checked below cannot be mixed up with an earlier start.
        shadowOf(main).clearNextStartedActivities()
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        click(list, 3)
        val call = shadowOf(main).nextStartedActivity
        assertNotNull(call)
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel:+230 403 5000", call.dataString)
    }
}
