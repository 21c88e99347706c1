/*
 * Holds a fixed text, set once at creation, for observers to read.
 */
package mbc.intent.mu.mbcplay.ui.notifications

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class NotificationsViewModel : ViewModel() {

    private val _text = MutableLiveData<String>().apply {
        value = "This is notifications Fragment"
    }
    /**
     * Typed as LiveData so callers can observe the text but not change it.
     */
    val text: LiveData<String> = _text
}
