/*
 * Runs on the Timer's own thread and asks the activity to fetch the payment status for the stored
 * user ID.
 */
package mbc.intent.mu.mbcplay.ui.listViewMBC

import java.util.TimerTask

internal class PaymentTimerTask(private val owner: PaymentRecordedCallback): TimerTask(){
  override fun run() {
    owner.owner.activity.fetchPaymentStatus(owner.owner.userID)
  }
}
