/*
 * The Builder gathers the text views and the main view. Building registers the manager as a text
 * watcher on each text view and sets the main view's state at once, and every later edit
 * recomputes that state.
 */
package com.dordatec.charge.manager

import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView

/**
 *    desc   : 输入框监听: the main view is enabled only while every added view holds text.
 */
class InputTextManager private constructor(private val main: View?, private val views: List<TextView>) :
    TextWatcher {

    companion object {

        /**
         * The activity is not used; it only starts the builder chain.
         */
        @Suppress("UNUSED_PARAMETER")
        @JvmStatic
        fun with(activity: Activity): Builder = Builder()
    }

    init {
        for (view in views) {
            view.addTextChangedListener(this)
        }
        // Run once here so the main view is in the right state before anyone types.
        notifyChanged()
    }

    private fun notifyChanged() {
        // With no text views added, all() is true and the main view is enabled. With two fields
        // and one empty, it is disabled. A null main view makes this do nothing.
        main?.isEnabled = views.all { it.text.isNotEmpty() }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        notifyChanged()
    }

    class Builder internal constructor() {

        private val views = ArrayList<TextView>()
        private var main: View? = null

        fun addView(view: TextView?): Builder {
            if (view != null) {
                views.add(view)
            }
            return this
        }

        fun setMain(view: View?): Builder {
            main = view
            return this
        }

        fun build(): InputTextManager {
            return InputTextManager(main, views)
        }
    }
}
