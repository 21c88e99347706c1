// Stand-in for KProgressHUD (com.kaopiz:kprogresshud), not served here: a dialog with a spinner, a label and a
// details label, set up by the calls BaseActivity chains.
package com.kaopiz.kprogresshud

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.Window
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

class KProgressHUD private constructor(context: Context) {
    enum class Style { SPIN_INDETERMINATE }

    private val dialog = Dialog(context)
    private val label = TextView(context)
    private val detailsLabel = TextView(context)

    init {
        val box = LinearLayout(context)
        box.orientation = LinearLayout.VERTICAL
        box.gravity = Gravity.CENTER
        box.setPadding(48, 48, 48, 48)
        box.addView(ProgressBar(context))
        box.addView(label)
        box.addView(detailsLabel)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(box)
    }

    /**
     * This stub ignores the style and always shows a plain ProgressBar, unlike KProgressHUD, which
     * sets its indicator from the style.
     */
    fun setStyle(style: Style) = this

    fun setLabel(text: String) = apply { label.text = text }

    fun setDetailsLabel(text: String) = apply { detailsLabel.text = text }

    fun setCancellable(cancellable: Boolean) = apply { dialog.setCancelable(cancellable) }

    fun setDimAmount(amount: Float) = apply { dialog.window?.setDimAmount(amount) }

    fun show() = apply { dialog.show() }

    fun dismiss() = dialog.dismiss()

    companion object {
        @JvmStatic
        fun create(context: Context) = KProgressHUD(context)
    }
}
