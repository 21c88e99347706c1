/*
 * Inflates the payment history layout, then fills its list with payments fetched through
 * FirebaseUtil.
 */
package mbc.intent.mu.mbcplay.ui.paymentHistory

import android.os.Bundle
import android.widget.ListView
import mbc.intent.mu.mbcplay.R
import mbc.intent.mu.mbcplay.util.BaseActivity
import mbc.intent.mu.mbcplay.util.FirebaseUtil

class PaymentHistoryActivity : BaseActivity() {
    /**
     * Assigned in onCreate before the fetch starts, so the callback can read it without an
     * uninitialized-property error.
     */
    lateinit var paymentList:ListView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_history)
        paymentList=findViewById(R.id.payment_list)
        val firUtil=FirebaseUtil()
        // The list stays empty until this callback supplies the payments and sets the adapter.
        firUtil.getPaymentList {
            val adapter = PaymentHistoryAdapter(this, it)
            paymentList.adapter = adapter
        }
    }
}
