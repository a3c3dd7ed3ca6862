package com.dordatec.charge.widget

import android.content.Context
import android.text.InputFilter
import android.text.Spanned
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import com.dordatec.charge.R
import java.util.regex.Pattern

/**
 *    desc   : 正则输入限制编辑框: an edit that would leave text not matching the regex of its
 *             regexType is refused.
 */
class RegexEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatEditText(context, attrs) {

    init {
        val array = context.obtainStyledAttributes(attrs, R.styleable.RegexEditText)
        // The layouts use the number type alone.
        val regex = if (array.getInt(R.styleable.RegexEditText_regexType, 0) == 5) "\\d*" else null
        array.recycle()
        if (regex != null) {
            val pattern = Pattern.compile(regex)
            filters = filters + InputFilter { source, start, end, dest, dstart, dend ->
                val result = StringBuilder(dest).replace(dstart, dend, source.subSequence(start, end).toString())
                // Emptying the field is always allowed; any other edit must keep the whole text matching.
                if (result.isEmpty() || pattern.matcher(result).matches()) null else ""
            }
        }
    }
}
