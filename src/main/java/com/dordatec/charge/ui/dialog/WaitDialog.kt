/*
 * Builds a wait dialog that cannot be cancelled, has no background dim and uses the toast
 * animation. Its one message line can be set from a string resource or from text, and null text
 * hides that line.
 */
package com.dordatec.charge.ui.dialog

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes
import com.dordatec.charge.R
import com.dordatec.charge.base.BaseDialog

/**
 *    desc   : 等待加载 Dialog
 */
class WaitDialog {

    class Builder(context: Context) : BaseDialog.Builder<Builder>(context) {
        private val messageView: TextView? by lazy { findViewById(R.id.tv_wait_message) }

        init {
            setContentView(R.layout.wait_dialog)
            setAnimStyle(android.R.style.Animation_Toast)
            setBackgroundDimEnabled(false)
            setCancelable(false)
        }

        fun setMessage(@StringRes id: Int): Builder {
            return setMessage(getString(id))
        }

        fun setMessage(text: CharSequence?): Builder {
            messageView?.text = text
            // Null hides the view with GONE, while an empty string leaves it visible but blank.
            // The resource overload always passes a string, so it always shows the view.
            messageView?.visibility = if (text == null) View.GONE else View.VISIBLE
            return this
        }
    }
}
