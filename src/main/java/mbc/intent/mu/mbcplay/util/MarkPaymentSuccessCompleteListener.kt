/*
 * Completion listener for marking a payment successful; it reads the task's success flag and
 * nothing else.
 */
package mbc.intent.mu.mbcplay.util

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

object MarkPaymentSuccessCompleteListener: OnCompleteListener<Void> {
    override fun onComplete(task: Task<Void>) {
        task.isSuccessful
    }
}
