/*
 * Runs Play's flexible in-app update for one activity. Construction registers this object for
 * install-state changes and starts the update flow when Play reports that a flexible update is
 * available. When the download completes, onStateUpdate or the check in onResume shows a restart
 * prompt. The host activity should forward onActivityResult, onResume and onDestroy to this
 * object; onDestroy unregisters the listener.
 */
package mbc.intent.mu.mbcplay.util

import android.app.Activity
import android.content.Intent
import android.util.Log
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability

// Flexible in-app update through the Play Store: downloads in the background, then offers to restart
class InAppUpdate(private val activity: Activity) : InstallStateUpdatedListener {

    private val appUpdateManager = AppUpdateManagerFactory.create(activity)

    init {
        appUpdateManager.registerListener(this)
        // appUpdateInfo is an asynchronous Task. The flow starts only when an update is available
        // and the flexible type is allowed, and a failed lookup is only logged.
        appUpdateManager.appUpdateInfo.addOnSuccessListener { info ->
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                appUpdateManager.startUpdateFlowForResult(info, AppUpdateType.FLEXIBLE, activity, UPDATE_REQUEST_CODE)
            }
        }.addOnFailureListener { Log.d("InAppUpdate", "No update information: ${it.message}") }
    }

    override fun onStateUpdate(state: InstallState) {
        if (state.installStatus() == InstallStatus.DOWNLOADED) offerToCompleteUpdate()
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // For this request code, only a declined or failed flow is logged; nothing retries it.
        if (requestCode == UPDATE_REQUEST_CODE && resultCode != Activity.RESULT_OK) {
            Log.d("InAppUpdate", "Update flow ended with result $resultCode")
        }
    }

    fun onResume() {
        // Rechecks on return, so a download that completed while the activity was in the
        // background still gets its restart prompt.
        appUpdateManager.appUpdateInfo.addOnSuccessListener { info ->
            if (info.installStatus() == InstallStatus.DOWNLOADED) offerToCompleteUpdate()
        }
    }

    fun onDestroy() {
        appUpdateManager.unregisterListener(this)
    }

    private fun offerToCompleteUpdate() {
        // The snackbar is anchored to the activity's content view and stays until its RESTART
        // action calls completeUpdate, which installs the download and restarts the app.
        Snackbar.make(activity.findViewById(android.R.id.content), "An update has just been downloaded.", Snackbar.LENGTH_INDEFINITE)
            .setAction("RESTART") { appUpdateManager.completeUpdate() }
            .show()
    }

    companion object {
        /**
         * The request code used to start the flow and matched again in onActivityResult.
         */
        private const val UPDATE_REQUEST_CODE = 530
    }
}
