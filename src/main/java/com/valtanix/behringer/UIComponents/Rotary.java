package com.valtanix.behringer.UIComponents;

import android.view.ViewGroup;

/**
 * A control that picks an integer between a minimum and a maximum. MainActivity holds its rotaries
 * through this type, so a layout can use either a BehringerRotary or a SmallRotary.
 */
public interface Rotary {

    void initRotary(int minValue, int maxValue, boolean fillBarFromMiddle, OnChangeListener onChangeListener);

    void initRotary(int minValue, int maxValue, boolean fillBarFromMiddle, OnChangeListener onChangeListener, int parentWidth);

    void initRotary(int minValue, int maxValue, boolean fillBarFromMiddle, OnChangeListener onChangeListener, int parentWidth, boolean respondToDoubleTap);

    /**
     * Shows a value that came from the speaker. It does not call the listener.
     */
    void setCurrentValue(int value);

    ViewGroup.LayoutParams getLayoutParams();

    void setEnabled(boolean enabled);

    interface OnChangeListener {
        void currentValueChanged(int currentValue);
    }
}
