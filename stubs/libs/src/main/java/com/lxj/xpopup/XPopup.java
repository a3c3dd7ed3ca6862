// Stand-in for XPopup's builder: applies the flags to a popup and builds the loading dialog and the
// bottom list in code.
package com.lxj.xpopup;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.core.BottomPopupView;
import com.lxj.xpopup.core.CenterPopupView;
import com.lxj.xpopup.interfaces.OnSelectListener;

public final class XPopup {

    private XPopup() {
    }

    public static final class Builder {

        private final Context context;
        private boolean dismissOnTouchOutside = true;
        private boolean hasShadowBg = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder dismissOnTouchOutside(boolean value) {
            dismissOnTouchOutside = value;
            return this;
        }

        /** The overlay takes no back key: the screen under it decides. */
        public Builder dismissOnBackPressed(boolean value) {
            return this;
        }

        /** The overlay is not dragged. */
        public Builder enableDrag(boolean value) {
            return this;
        }

        public Builder hasShadowBg(boolean value) {
            hasShadowBg = value;
            return this;
        }

        public BasePopupView asCustom(BasePopupView popup) {
            popup.setDismissOnTouchOutside(dismissOnTouchOutside);
            popup.setHasShadowBg(hasShadowBg);
            return popup;
        }

        /** A dialog with a spinning progress bar above the text. */
        public CenterPopupView asLoading(CharSequence text) {
            // XPopup's own asLoading returns a LoadingPopupView; this one gives a plain
            // CenterPopupView whose spinner and text are built in code in onCreate.
            CenterPopupView popup = new CenterPopupView(context) {
                @Override
                protected void onCreate() {
                    LinearLayout box = new LinearLayout(getContext());
                    box.setOrientation(LinearLayout.VERTICAL);
                    box.setGravity(Gravity.CENTER_HORIZONTAL);
                    box.setBackgroundColor(Color.WHITE);
                    int padding = dp(getContext(), 20);
                    box.setPadding(padding, padding, padding, padding);
                    box.addView(new ProgressBar(getContext()));
                    if (!TextUtils.isEmpty(text)) {
                        box.addView(textView(getContext(), text));
                    }
                    addImplView(box);
                }
            };
            asCustom(popup);
            return popup;
        }

        /** A bottom sheet listing the items; a tap on one calls the listener with it and closes the sheet. */
        public BottomPopupView asBottomList(CharSequence title, String[] items, OnSelectListener listener) {
            // XPopup's own asBottomList returns a BottomListPopupView; this one gives a plain
            // BottomPopupView holding a title row and plain text rows built in code.
            BottomPopupView popup = new BottomPopupView(context) {
                @Override
                protected void onCreate() {
                    LinearLayout list = new LinearLayout(getContext());
                    list.setOrientation(LinearLayout.VERTICAL);
                    list.setBackgroundColor(Color.WHITE);
                    list.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    if (!TextUtils.isEmpty(title)) {
                        list.addView(textView(getContext(), title), row());
                    }
                    for (int i = 0; i < items.length; i++) {
                        int position = i;
                        TextView item = textView(getContext(), items[i]);
                        item.setOnClickListener(v -> {
                            if (listener != null) {
                                listener.onSelect(position, items[position]);
                            }
                            dismiss();
                        });
                        list.addView(item, row());
                    }
                    addImplView(list);
                }
            };
            asCustom(popup);
            return popup;
        }

        private static TextView textView(Context context, CharSequence text) {
            TextView view = new TextView(context);
            view.setText(text);
            view.setTextColor(Color.BLACK);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            view.setGravity(Gravity.CENTER);
            int padding = dp(context, 14);
            view.setPadding(padding, padding, padding, padding);
            return view;
        }

        private static LinearLayout.LayoutParams row() {
            return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        private static int dp(Context context, int value) {
            return Math.round(value * context.getResources().getDisplayMetrics().density);
        }
    }
}
