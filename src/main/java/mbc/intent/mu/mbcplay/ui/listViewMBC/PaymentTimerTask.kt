package mbc.intent.mu.mbcplay.ui.listViewMBC

import java.util.TimerTask

internal class PaymentTimerTask(private val owner: PaymentResultLambda): TimerTask(){
  override fun run() {
    owner.owner.activity.fetchPaymentKey(owner.owner.id)
  }
}
