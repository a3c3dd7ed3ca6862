package com.dordatec.charge.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import com.dordatec.charge.R

/**
 *    desc   : 密码输入框: the icon at the end shows or hides the password.
 */
class PasswordEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatEditText(context, attrs) {

    private val hiddenIcon: Drawable? = icon(context, R.drawable.ic_password_off)
    private val shownIcon: Drawable? = icon(context, R.drawable.ic_password_on)
    private var passwordShown = false

    init {
        transformationMethod = PasswordTransformationMethod.getInstance()
        updateIcon()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (compoundDrawables[2] != null && event.x >= width - totalPaddingRight) {
            if (event.action == MotionEvent.ACTION_UP) {
                passwordShown = !passwordShown
                transformationMethod = if (passwordShown) {
                    HideReturnsTransformationMethod.getInstance()
                } else {
                    PasswordTransformationMethod.getInstance()
                }
                setSelection(text?.length ?: 0)
                updateIcon()
            }
            return true
        }
        return super.onTouchEvent(event)
    }

    private fun updateIcon() {
        val drawables = compoundDrawables
        setCompoundDrawables(drawables[0], drawables[1], if (passwordShown) shownIcon else hiddenIcon, drawables[3])
    }

    private fun icon(context: Context, id: Int): Drawable? {
        return ContextCompat.getDrawable(context, id)?.apply { setBounds(0, 0, intrinsicWidth, intrinsicHeight) }
    }
}
