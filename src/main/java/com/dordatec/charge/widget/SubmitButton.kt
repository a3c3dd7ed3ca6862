package com.dordatec.charge.widget

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.dordatec.charge.R

/**
 *    desc   : 提交按钮: a click puts it in its submitting state (disabled, in the progress colour);
 *             success and error show for a moment in their colours, then it is back to normal.
 */
class SubmitButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatButton(context, attrs) {

    companion object {
        private const val RESULT_SHOW_TIME = 1000L
    }

    private val progressColor: Int
    private val succeedColor: Int
    private val errorColor: Int

    /** The button's own text while it shows a state; null while it is normal. */
    private var normalText: CharSequence? = null

    private val resetAction = Runnable { reset() }

    init {
        val array = context.obtainStyledAttributes(attrs, R.styleable.SubmitButton)
        progressColor = array.getColor(R.styleable.SubmitButton_progressColor,
            ContextCompat.getColor(context, R.color.common_button_disable_color))
        succeedColor = array.getColor(R.styleable.SubmitButton_succeedColor,
            ContextCompat.getColor(context, R.color.c_3dc02a))
        errorColor = array.getColor(R.styleable.SubmitButton_errorColor,
            ContextCompat.getColor(context, R.color.c_e6673c))
        array.recycle()
    }

    override fun performClick(): Boolean {
        if (normalText == null) {
            showProgress()
        }
        return super.performClick()
    }

    fun showProgress() {
        showState(progressColor, "提交中…")
    }

    fun showSucceed() {
        showState(succeedColor, "成功")
        postDelayed(resetAction, RESULT_SHOW_TIME)
    }

    fun showError() {
        showState(errorColor, "失败")
        postDelayed(resetAction, RESULT_SHOW_TIME)
    }

    fun reset() {
        removeCallbacks(resetAction)
        normalText?.let { text = it }
        normalText = null
        ViewCompat.setBackgroundTintList(this, null)
        isEnabled = true
    }

    private fun showState(color: Int, label: CharSequence) {
        removeCallbacks(resetAction)
        if (normalText == null) {
            normalText = text
        }
        text = label
        ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(color))
        isEnabled = false
    }
}
