/*
 * Builds dialogs from a layout. A Builder collects the content view, window animation, dim and
 * cancel settings, and create applies them to a new BaseDialog with the BaseDialogTheme style. The
 * Builder's type parameter is the subclass itself, so its setters return that subclass and chained
 * calls keep the subclass's own methods.
 */
package com.dordatec.charge.base

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.annotation.StyleRes
import androidx.appcompat.app.AppCompatDialog
import com.dordatec.charge.R

/**
 *    desc   : Dialog 基类, built by its Builder from a layout.
 */
open class BaseDialog(context: Context) : AppCompatDialog(context, R.style.BaseDialogTheme) {

    /**
     * The setters cast this to B, which holds only while B is the builder's own class.
     */
    @Suppress("UNCHECKED_CAST")
    open class Builder<B : Builder<B>>(val context: Context) {

        private var contentView: View? = null
        private var animStyle = 0
        private var dimEnabled = true
        private var dialogCancelable = true

        fun setContentView(@LayoutRes id: Int): B {
            // Inflated against a throwaway FrameLayout so the root's layout parameters are read
            // without attaching the view anywhere.
            contentView = LayoutInflater.from(context).inflate(id, FrameLayout(context), false)
            return this as B
        }

        fun setAnimStyle(@StyleRes id: Int): B {
            animStyle = id
            return this as B
        }

        fun setBackgroundDimEnabled(enabled: Boolean): B {
            dimEnabled = enabled
            return this as B
        }

        fun setCancelable(cancelable: Boolean): B {
            dialogCancelable = cancelable
            return this as B
        }

        /**
         * Returns null before setContentView has been called.
         */
        fun <V : View> findViewById(@IdRes id: Int): V? {
            return contentView?.findViewById(id)
        }

        fun getString(@StringRes id: Int): String {
            return context.getString(id)
        }

        fun create(): BaseDialog {
            val dialog = BaseDialog(context)
            contentView?.let { dialog.setContentView(it) }
            dialog.setCancelable(dialogCancelable)
            dialog.window?.let { window ->
                if (animStyle != 0) {
                    window.setWindowAnimations(animStyle)
                }
                if (!dimEnabled) {
                    // Clearing FLAG_DIM_BEHIND leaves the screen behind the dialog undimmed.
                    window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                }
            }
            return dialog
        }

        fun show(): BaseDialog {
            return create().also { it.show() }
        }
    }
}
