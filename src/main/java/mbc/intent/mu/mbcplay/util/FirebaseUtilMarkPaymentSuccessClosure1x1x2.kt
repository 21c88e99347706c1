package mbc.intent.mu.mbcplay.util

import com.google.android.gms.tasks.OnFailureListener

object FirebaseUtilMarkPaymentSuccessClosure1x1x2: OnFailureListener {
    override fun onFailure(exception: Exception) {
    }
}
