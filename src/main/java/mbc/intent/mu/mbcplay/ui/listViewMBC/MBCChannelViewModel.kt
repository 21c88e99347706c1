/*
 * Loads channel and pay-per-view listings from the Firebase Realtime Database node data_source and
 * exposes them as read-only LiveData. Each fetch sets the shared loading flag and does one
 * single-value read. It then turns the snapshot's list of maps into models and posts the new list.
 * Both fetches share isLoading, so when calls overlap, the first callback to arrive clears it.
 * Channel lists go to othersDataSource, and paid events, filtered to running production ones, go
 * to paidDataSource.
 */
package mbc.intent.mu.mbcplay.ui.listViewMBC

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import java.util.ArrayList
import java.util.Date
import mbc.intent.mu.mbcplay.dataengine.models.ChannelModel
import mbc.intent.mu.mbcplay.dataengine.models.PaidEventModel

class MBCChannelViewModel : ViewModel() {

    /**
     * True from the start of either fetch until its callback runs, on success or on failure.
     */
    private val _isLoading = MutableLiveData<Boolean>()
    val isLoading: LiveData<Boolean> = _isLoading

    /**
     * Replaced with a new list on each successful paid-event read and left untouched when a read
     * fails.
     */
    private val _paidDataSource = MutableLiveData<ArrayList<PaidEventModel>>()
    val paidDataSource: LiveData<ArrayList<PaidEventModel>> = _paidDataSource

    /**
     * Replaced with a new list on each successful channel read, and that list is empty if the node
     * is absent or not a list.
     */
    private val _othersDataSource = MutableLiveData<ArrayList<ChannelModel>>()
    val othersDataSource: LiveData<ArrayList<ChannelModel>> = _othersDataSource

    /**
     * withPath picks the child of data_source to read, and the read runs once without following
     * later changes.
     */
    fun fetchResources(withPath: String) {
        _isLoading.value = true

        Firebase.database.getReference("data_source").child(withPath).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {

                // Loading clears before parsing, so observers may see false just before the new
                // list arrives.
                _isLoading.value = false

                // Get item values from the "data_source/<withPath>" node
                val value = snapshot.getValue() as? List<Map<String, *>>
                // Parse the data into a list of ChannelModel objects
                val listings = ArrayList<ChannelModel>()

                // Each field uses as?, so a missing key or a value of another type becomes null
                // instead of failing; the keys sponsored_ad and remoteLogo are spelled differently
                // from the paid-event keys.
                value?.forEach { listingMap ->
                    val listing = ChannelModel(
                        icon = listingMap["icon"] as? String,
                        link = listingMap["link"] as? String,
                        title = listingMap["title"] as? String,
                        type = listingMap["type"] as? String,
                        playerImage = listingMap["playerImage"] as? String,
                        sponsorAd = listingMap["sponsored_ad"] as? String,
                        remoteIcon = listingMap["remoteLogo"] as? String
                    )

                    listings.add(listing)
                }

                // Set with setValue, which needs the main thread; Firebase delivers these
                // callbacks there.
                _othersDataSource.value = listings
            }

            override fun onCancelled(error: DatabaseError) {
                Log.w("TAG", "Failed to read value.", error.toException())

                // On error only the flag resets, and the previous list stays in place with no new
                // value for observers.
                _isLoading.value = false
            }
        })
    }

    /**
     * Always reads data_source/MBC_PPV and keeps only events whose production flag is true and
     * whose date window contains the current time.
     */
    fun fetchPaidEvents() {

        _isLoading.value = true

        val path = Firebase.database.getReference("data_source").child("MBC_PPV")
        // Read from the database
        path.addListenerForSingleValueEvent(object : ValueEventListener {

            override fun onDataChange(snapshot: DataSnapshot) {
                _isLoading.value = false

                // Get item values from the "data_source/MBC_PPV" node
                val value = snapshot.getValue() as? List<Map<String, *>>

                // Parse the data into a list of PaidEventModel objects
                val listings = ArrayList<PaidEventModel>()

                value?.forEach { listingMap ->
                    val listing = PaidEventModel(
                        id = listingMap["eventID"] as String?,
                        title = listingMap["title"] as String?,
                        eventName = listingMap["eventName"] as String?,
                        eventIcon = listingMap["eventIcon"] as String?,
                        sponsorAd = listingMap["sponsoredAd"] as String?,
                        playerImage = listingMap["PlayerImage"] as String?,
                        eventLink = listingMap["eventLink"] as String?,
                        remoteLogo = listingMap["RemoteLogo"] as String?,
                        eventAmount = (listingMap["eventSubsAmount"] as? Number)?.toDouble(),
                        eventType = listingMap["eventType"] as String?,
                        endDate = listingMap["endDate"] as String?,
                        startDate = listingMap["startDate"] as String?,
                        paidEvent = listingMap["paidEvent"] as? Boolean,
                        development = listingMap["development"] as? Boolean,
                        production = listingMap["production"] as? Boolean
                    )

                    // Keep only production events that are currently running
                    if (listing.production == true && Date().compareTo(listing.startDate()) > 0 && Date().compareTo(listing.endDate()) < 0) {
                        // Both comparisons are strict, so an event is dropped at its exact start
                        // or end instant; a production value of null or false also drops it.
                        listings.add(listing)
                    }

                }

                // An empty list is posted when no event passes the filter or the node is not a
                // list.
                _paidDataSource.value = listings

            }

            override fun onCancelled(error: DatabaseError) {
                // Failed to read value
                Log.w("TAG", "Failed to read value.", error.toException())

                // As with channels, a failed read leaves paidDataSource unchanged.
                _isLoading.value = false
            }
        })
    }


}
