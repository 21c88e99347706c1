/*
 * Handles a tap on a payment row's refresh button. The button is greyed out and disabled, and a
 * status check for the row's invoice and the signed-in user starts through the adapter. When the
 * Boolean result arrives, the button is restored on the UI thread and, on success, the row's
 * status text is set.
 */
package mbc.intent.mu.mbcplay.ui.paymentHistory

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import mbc.intent.mu.mbcplay.R
import mbc.intent.mu.mbcplay.dataengine.models.PaymentModel
import mbc.intent.mu.mbcplay.util.BaseActivity
import mbc.intent.mu.mbcplay.util.FirebaseUtil

internal class RefreshClickListener (private val rowView: View,
                                     private val item: PaymentModel,
                                     private val adapter:PaymentHistoryAdapter,
                                     private val parent: ViewGroup
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val statusButton = rowView.findViewById<Button>(R.id.refresh)
        statusButton.text = "    Refreshing...    "
        statusButton.background = adapter.context.resources.getDrawable(R.drawable.rounded_corner)
        statusButton.setTextColor(adapter.context.resources.getColor(R.color.black_50))
        statusButton.isEnabled = false


        // No check starts when the invoice ID or the user ID is null.
        item.invoiceID?.let {
            FirebaseUtil().userID()?.let { userID ->
                adapter.fetchPaymentStatus(it, userID, item){
                    (adapter.context as? BaseActivity)?.runOnUiThread {
                        val refreshButton = rowView.findViewById<Button>(R.id.refresh)
                        refreshButton.text = "    Refresh Status    "
                        refreshButton.background = adapter.context.resources.getDrawable(R.drawable.rounded_corner_blue)
                        refreshButton.setTextColor(adapter.context.resources.getColor(R.color.White))
                        refreshButton.isEnabled = true
                        if(it) {
                            val status = rowView.findViewById<TextView>(R.id.status)
                            status.text = "Status: Success"
                        }
                    }
                }
            }
        }
    }
}
