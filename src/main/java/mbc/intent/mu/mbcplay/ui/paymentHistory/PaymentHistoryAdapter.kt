/*
 * Shows payment records as rows with event name, amount, initiation time and status, plus a
 * refresh button on each row not marked Success. The button's RefreshClickListener gets the row,
 * the item, this adapter and the parent. fetchPaymentStatus runs RefreshStatusRequest on the IO
 * dispatcher with the caller's callback. RefreshStatusAnswer calls that callback with true only
 * for a paid invoice whose invoice and event ids are both present.
 */
package mbc.intent.mu.mbcplay.ui.paymentHistory

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import mbc.intent.mu.mbcplay.R
import mbc.intent.mu.mbcplay.dataengine.models.PaymentModel
import okhttp3.OkHttpClient
import okhttp3.Request

class PaymentHistoryAdapter(val context: Context, private val dataSource: ArrayList<Any>?) : BaseAdapter() {
    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getCount(): Int {
        // A null source counts as an empty list.
        return dataSource?.size ?: 0
    }

    override fun getItem(position: Int): Any {
        return dataSource!![position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A fresh row is inflated on every call, so a hidden button or a listener never carries
        // over from a recycled view. An item that is not a PaymentModel keeps the layout's
        // defaults.
        val rowView = inflater.inflate(R.layout.list_item_payment_history, parent, false)
        (getItem(position) as? PaymentModel)?.let { item ->
            rowView.findViewById<TextView>(R.id.event_name).text = item.eventName
            rowView.findViewById<TextView>(R.id.amount).text = "Amount: ${item.eventAmount} MUR"
            rowView.findViewById<TextView>(R.id.date).text = "Initiated on: ${item.payInitiatedOn}"
            rowView.findViewById<TextView>(R.id.status).text = "Status: ${item.payStatus}"
            val refreshButton = rowView.findViewById<Button>(R.id.refresh)
            // This must match exactly the "Success" value that markPaymentSuccess writes; any
            // other status, null included, keeps the button.
            if (item.payStatus == "Success") {
                refreshButton.visibility = View.GONE
            } else {
                refreshButton.setOnClickListener(RefreshClickListener(rowView, item, this, parent))
            }
        }
        return rowView
    }

    // Asks the gateway for the invoice's status
    fun fetchPaymentStatus(invoiceID: String, userID: String, item: PaymentModel, callback: (success: Boolean) -> Unit) {
        val request = Request.Builder().url(context.getString(R.string.payment_url) + "payment_status?id_order=$invoiceID").build()
        GlobalScope.launch(Dispatchers.IO, block = RefreshStatusRequest(this, OkHttpClient(), request, userID, item, callback))
    }
}
