package com.dordatec.charge.widget

import android.content.Context
import android.text.InputFilter
import android.text.Spanned
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import com.dordatec.charge.R
import java.util.regex.Pattern

/**
 *    desc   : 正则输入限制编辑框: an edit that would leave text not matching the regex is refused.
 *             The regex comes from inputRegex, else from regexType.
 */
class RegexEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatEditText(context, attrs) {

    init {
        val array = context.obtainStyledAttributes(attrs, R.styleable.RegexEditText)
        val regex = array.getString(R.styleable.RegexEditText_inputRegex)
            ?: when (array.getInt(R.styleable.RegexEditText_regexType, 0)) {
                // mobile: starts with 1, at most 11 digits
                1 -> "1\\d{0,10}"
                // chinese
                2 -> "[\\u4e00-\\u9fa5]*"
                // english
                3 -> "[a-zA-Z]*"
                // count: digits not starting with 0
                4 -> "[1-9]\\d*"
                // number
                5 -> "\\d*"
                // name: chinese, english and digits
                6 -> "[\\u4e00-\\u9fa5a-zA-Z0-9]*"
                // nonnull: no white space
                7 -> "\\S*"
                else -> null
            }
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
