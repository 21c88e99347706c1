/*
 * Reads the about_us node of Firebase Realtime Database once and publishes it as a string map,
 * with a loading flag set around the read.
 */
package mbc.intent.mu.mbcplay.ui.dashboard

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase

class DashboardViewModel : ViewModel() {

    private val _isLoading = MutableLiveData<Boolean>()
    val isLoading: LiveData<Boolean> = _isLoading

    private val _dataSource = MutableLiveData<Map<String, String>>()
    val dataSource: LiveData<Map<String, String>> = _dataSource


    fun fetchResources() {
        _isLoading.value = true
        val database = Firebase.database
        val myRef = database.getReference("about_us")

        // A single-value listener fires once and then detaches, so each fetchResources call
        // performs one read.
        myRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                _isLoading.value = false
                // If the node is missing or is not a map, the as? cast yields null and observers
                // receive null.
                _dataSource.value = snapshot.value as? Map<String, String>
                Log.d("Data Source", "${snapshot.value}")
            }

            override fun onCancelled(error: DatabaseError) {
                Log.w("TAG", "Failed to read value.", error.toException())
                // On failure only the spinner is cleared; dataSource keeps its previous value.
                _isLoading.value = false
            }
        })
    }
}
