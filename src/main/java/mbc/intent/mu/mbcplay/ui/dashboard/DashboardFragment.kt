/*
 * Shows the about-us entries held by DashboardViewModel in a list and turns a tapped row's
 * description into an action: an email chooser, a browser view, or a phone call. onCreateView gets
 * the ViewModel, registers the spinner and list observers, then asks the ViewModel to fetch, so
 * both observers are in place before data arrives. A call needs the CALL_PHONE runtime permission.
 * When that permission is missing, the number is kept in a field while the permission dialog is
 * shown, and the result callback dials the stored number.
 */
package mbc.intent.mu.mbcplay.ui.dashboard

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.AdapterView
import android.widget.ListView
import android.widget.ProgressBar

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.android.material.snackbar.Snackbar

import mbc.intent.mu.mbcplay.R

class DashboardFragment : Fragment() {

    companion object {
        /**
         * Request code that ties the CALL_PHONE permission request to its result in
         * onRequestPermissionsResult.
         */
        const val CALL_PERMISSION_CODE = 101
    }

    private lateinit var dashboardViewModel: DashboardViewModel
    private lateinit var listView: ListView
    internal lateinit var mContext: Context
    /**
     * Number waiting to be dialled while a permission request is pending;
     * handleCallPermissionResult reads it.
     */
    var number: String = ""


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Kept for building the adapter and for the permission check in requestCall.
        mContext = context
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        dashboardViewModel =
            ViewModelProviders.of(this).get(DashboardViewModel::class.java)
        val root = inflater.inflate(R.layout.fragment_dashboard, container, false)


        bindSpinner()
        bindListView()
        dashboardViewModel.fetchResources()
        return root
    }

    private fun bindSpinner() {
        // LiveData calls this only once the view lifecycle is started, which is after onCreateView
        // has returned, so view is set by then.
        dashboardViewModel.isLoading.observe(viewLifecycleOwner, Observer {
            if (it) {
                view!!.findViewById<ProgressBar>    (R.id.progressBar).visibility = View.VISIBLE
                view!!.findViewById<ProgressBar>    (R.id.progressBar).isEnabled = it
            } else
                view!!.findViewById<ProgressBar>    (R.id.progressBar).visibility = View.INVISIBLE
        })
    }

    private fun bindListView() {
        dashboardViewModel.dataSource.observe(
            viewLifecycleOwner,
            Observer {
                // A new adapter is built for each map the ViewModel publishes.
                val adapter = AboutUsAdapter(mContext, it)
                view!!.findViewById<ListView>(R.id.list_view).divider = null
                view!!.findViewById<ListView>(R.id.list_view).adapter = adapter

                view!!.findViewById<ListView>(R.id.list_view).onItemClickListener =
                    object : AdapterView.OnItemClickListener {
                        override fun onItemClick(
                            parent: AdapterView<*>,
                            view: View?,
                            position: Int,
                            id: Long
                        ) {
                            val itemValue =
                                parent.getItemAtPosition(position) as? AboutUsModel
                            // The checks run in this order, so a description that is a valid email
                            // never reaches the URL or phone checks; text matching none of them is
                            // only logged.
                            if (isValidEmail(itemValue?.description)) {
                                val intent = Intent(Intent.ACTION_SENDTO).apply {
                                    data = Uri.parse("mailto:${itemValue?.description}") // only email apps should handle this
                                }
                                startActivity(Intent.createChooser(intent, "Send feedback"))
                            } else if (URLUtil.isValidUrl(itemValue?.description)) {
                                val openUrl = Intent(Intent.ACTION_VIEW)
                                openUrl.data = Uri.parse(itemValue?.description)
                                startActivity(openUrl)
                            } else if (isValidMobile(itemValue?.description)) {
                                // Goes through requestCall so the permission check comes first.
                                requestCall(itemValue?.description)
                            } else
                                Log.d("Validation", "Invalid")

                        }
                    }
            })

    }

    internal fun isValidEmail(target: CharSequence?): Boolean {
        return if (TextUtils.isEmpty(target)) {
            false
        } else {
            android.util.Patterns.EMAIL_ADDRESS.matcher(target!!).matches()
        }
    }

    internal fun isValidMobile(phone: String?): Boolean {
        // Null or empty input returns false before the pattern is applied, which keeps the !!
        // below from failing.
        return if (TextUtils.isEmpty(phone)) {
            false
        } else {
            Patterns.PHONE.matcher(phone!!).matches()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            CALL_PERMISSION_CODE -> handleCallPermissionResult(permissions, grantResults)
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    private fun handleCallPermissionResult(permissions: Array<String>, grantResults: IntArray) {
        // Collects the positions of results that were not granted; the call is placed only when
        // none were denied, using the number stored by requestCall.
        val deniedPermissionIndexes = grantResults.indices.filterNot { grantResults[it] == PackageManager.PERMISSION_GRANTED }
        if (deniedPermissionIndexes.isEmpty()) {
            makeCall(number)
        } else {
            showErrorSnackbar()
        }
    }

    internal fun requestCall(number:String?){
        number?.let {
            this.number = number }
        // ACTION_CALL dials without user confirmation and needs CALL_PHONE, so the permission is
        // checked before makeCall.
        if (ContextCompat.checkSelfPermission(mContext,Manifest.permission.CALL_PHONE) ==
            PackageManager.PERMISSION_GRANTED){
            //We have permission
            makeCall(number)
        }else {
            //Requesting Permission
            requestPermissions(arrayOf(Manifest.permission.CALL_PHONE), CALL_PERMISSION_CODE)
        }
    }
    private fun makeCall(number: String?){
        // Null or empty numbers are ignored, so no intent is started for them.
        if(number.isNullOrEmpty()) return
        val call = Intent(Intent.ACTION_CALL,Uri.parse("tel:$number"))
        startActivity(call)
    }


    private fun showErrorSnackbar() {
        // view is null once the view is destroyed, and then no message is shown.
        view?.let {
            Snackbar.make(it, "You denied calling permission request", Snackbar.LENGTH_SHORT).show()
        }
    }
}
