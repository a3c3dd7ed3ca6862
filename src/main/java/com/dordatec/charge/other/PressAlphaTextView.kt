/*
 * A text view that dims to half opacity while pressed and goes back to full opacity on release.
 */
package com.dordatec.charge.other

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class PressAlphaTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AppCompatTextView(context, attrs, defStyleAttr) {

    override fun dispatchSetPressed(pressed: Boolean) {
        // Any alpha set elsewhere is reset to 1 on release.
        this.alpha = if (pressed) 0.5f else 1f
    }
}
