// Stand-in for XPopup's list selection listener: the position and text of the chosen item.
package com.lxj.xpopup.interfaces;

public interface OnSelectListener {
    void onSelect(int position, String text);
}
