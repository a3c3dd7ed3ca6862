// Stand-in for SimpleText: a SpannableString whose selected part gets a colour, bold type and a click
// handler. Colours are resource ids, resolved with the context of the TextView given to onClick.
package com.jaychang.st;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SimpleText extends SpannableString {

    public interface OnTextClickListener {
        void onClicked(CharSequence text, Range range, Object tag);
    }

    /** Start (inclusive) and end (exclusive) of a selected part. */
    public static final class Range {
        public final int from;
        public final int to;

        Range(int from, int to) {
            this.from = from;
            this.to = to;
        }
    }

    private final List<int[]> pendingColors = new ArrayList<>();
    private int start = -1;
    private int end = -1;

    private SimpleText(CharSequence text) {
        super(text);
    }

    public static SimpleText from(CharSequence text) {
        return new SimpleText(text);
    }

    /** Selects the first occurrence of part; when there is none, the calls up to the next first() do nothing. */
    public SimpleText first(String part) {
        start = toString().indexOf(part);
        end = start < 0 ? -1 : start + part.length();
        return this;
    }

    public SimpleText textColor(int colorRes) {
        if (start >= 0) {
            pendingColors.add(new int[]{start, end, colorRes});
        }
        return this;
    }

    public SimpleText bold() {
        if (start >= 0) {
            setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return this;
    }

    @SuppressWarnings("deprecation")
    public SimpleText onClick(TextView textView, OnTextClickListener listener) {
        if (start >= 0) {
            CharSequence part = subSequence(start, end);
            Range range = new Range(start, end);
            setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    listener.onClicked(part, range, null);
                }

                @Override
                public void updateDrawState(TextPaint paint) {
                    // Keeps the colour given by textColor, without underline.
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (textView != null) {
            for (int[] color : pendingColors) {
                int value = textView.getContext().getResources().getColor(color[2]);
                setSpan(new ForegroundColorSpan(value), color[0], color[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            pendingColors.clear();
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        return this;
    }
}
