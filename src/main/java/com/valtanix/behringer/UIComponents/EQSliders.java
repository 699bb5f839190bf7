/*
 * EQSliders lays out three vertical sliders side by side, each above its label, and reports the
 * user's drags to one listener. Touches change a slider's value, and sliderValueChanged then picks
 * the listener method by comparing slider references. Values from outside go through setValue,
 * which redraws without calling the listener. The constructors build every slider, so initEQ only
 * sets the listener and the mid slider's visibility; until initEQ is called, drags still move the
 * sliders but nothing is reported.
 */
package com.valtanix.behringer.UIComponents;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtanix.behringer.Helpers;

/**
 * Bass, mid and treble as vertical sliders side by side, each with its label below. The mid
 * slider is shown only for models that have a mid EQ.
 */
public class EQSliders extends LinearLayout {

    /**
     * The range spans 30 steps. Both touches and setValue clamp to it, so a setter given 20 shows
     * 15.
     */
    private static final int MIN_VALUE = -15;
    private static final int MAX_VALUE = 15;
    private static final int LABEL_COLOR = 0xFF555555;
    private static final int TRACK_COLOR = 0xFF4A4A4A;
    private static final int VALUE_COLOR = 0xFFFF9800;
    private static final int THUMB_COLOR = 0xFFE0E0E0;

    /**
     * Created once in initLayout and never replaced, so they are non-null after any constructor.
     * sliderValueChanged relies on these exact references.
     */
    private Slider bassSlider, midSlider, trebleSlider;
    private OnChangeListener onChangeListener;

    public EQSliders(Context context) {
        super(context);
        initLayout();
    }

    public EQSliders(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public EQSliders(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout();
    }

    /**
     * The sliders are built by the constructors, so calling this again only changes the listener
     * and the mid slider's visibility.
     */
    public void initEQ(boolean hasMid, OnChangeListener onChangeListener) {
        this.onChangeListener = onChangeListener;
        ((View) midSlider.getParent()).setVisibility(hasMid ? VISIBLE : GONE);
    }

    /**
     * Each setter goes through Slider.setValue, so a reset never fires the listener.
     */
    public void resetEQWithValues(int bass, int mid, int treble) {
        setBassValue(bass);
        setMidValue(mid);
        setTrebleValue(treble);
    }

    public void setBassValue(int bassValue) { bassSlider.setValue(bassValue); }

    public void setMidValue(int midValue) { midSlider.setValue(midValue); }

    public void setTrebleValue(int trebleValue) { trebleSlider.setValue(trebleValue); }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        bassSlider.setEnabled(enabled);
        midSlider.setEnabled(enabled);
        trebleSlider.setEnabled(enabled);
        // The fade covers the whole row, labels included.
        setAlpha(enabled ? 1f : 0.4f);
    }

    private void initLayout() {
        setOrientation(HORIZONTAL);
        // The creation order sets the left-to-right order: bass, mid, treble.
        bassSlider = addSlider("Bass");
        midSlider = addSlider("Mid");
        trebleSlider = addSlider("Treble");
    }

    private Slider addSlider(String label) {
        LinearLayout column = new LinearLayout(getContext());
        column.setOrientation(VERTICAL);
        Slider slider = new Slider(getContext());
        // The slider takes all of the column height that the label below it leaves free.
        column.addView(slider, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        TextView labelView = new TextView(getContext());
        labelView.setText(label);
        labelView.setTextColor(LABEL_COLOR);
        labelView.setGravity(Gravity.CENTER);
        column.addView(labelView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Width 0 with weight 1 splits the row equally between the visible columns. When the mid
        // column is GONE, the other two share the width.
        addView(column, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        return slider;
    }

    private void sliderValueChanged(Slider slider, int value) {
        if (onChangeListener == null) {
            return;
        }
        if (slider == bassSlider) {
            onChangeListener.bassValueChanged(value);
        } else if (slider == midSlider) {
            onChangeListener.midValueChanged(value);
        } else {
            onChangeListener.trebleValueChanged(value);
        }
    }

    /**
     * MAX_VALUE is at the top and MIN_VALUE at the bottom, with the thumb's radius kept free at
     * both ends. The finger sets the value under it, as a SeekBar does.
     */
    private class Slider extends View {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int thumbRadius = Helpers.dpToPx(10);
        private int value;

        Slider(Context context) {
            super(context);
            // Inside a ScrollView the height is unspecified, so give the track some length.
            setMinimumHeight(Helpers.dpToPx(120));
        }

        /**
         * Values from the speaker: the listener is not called.
         */
        void setValue(int value) {
            this.value = Helpers.clamp(value, MIN_VALUE, MAX_VALUE);
            invalidate();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            if (isEnabled() && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE)) {
                if (action == MotionEvent.ACTION_DOWN && getParent() != null) {
                    // This keeps a scrolling parent from taking over the vertical drag after the
                    // finger goes down.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // For example, with height 200 and a thumb radius of 20, the track is 160. A touch
                // at y=100 gives fraction (200-20-100)/160 = 0.5, and so the value 0. A touch
                // above the top end gives a fraction over 1, which the clamp caps at 15.
                float fraction = (getHeight() - thumbRadius - event.getY()) / trackLength();
                int newValue = Helpers.clamp(Math.round(MIN_VALUE + fraction * (MAX_VALUE - MIN_VALUE)), MIN_VALUE, MAX_VALUE);
                // The listener fires only when the integer value changes.
                if (newValue != value) {
                    value = newValue;
                    invalidate();
                    sliderValueChanged(this, value);
                }
            }
            // A disabled slider still consumes the touch.
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float cx = getWidth() / 2f;
            // The orange bar runs from the zero line to the thumb, so it grows up for boosts and
            // down for cuts.
            float zeroY = yForValue(0), valueY = yForValue(value);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(Helpers.dpToPx(4));
            paint.setColor(TRACK_COLOR);
            canvas.drawLine(cx, thumbRadius, cx, getHeight() - thumbRadius, paint);
            // The zero tick is three thumb radii wide.
            canvas.drawLine(cx - thumbRadius * 1.5f, zeroY, cx + thumbRadius * 1.5f, zeroY, paint);
            paint.setColor(VALUE_COLOR);
            canvas.drawLine(cx, zeroY, cx, valueY, paint);
            paint.setColor(THUMB_COLOR);
            canvas.drawCircle(cx, valueY, thumbRadius, paint);
        }

        /**
         * The floor of 1 keeps the divisions in onTouchEvent and yForValue finite when the view is
         * no taller than the thumb's diameter.
         */
        private float trackLength() { return Math.max(1, getHeight() - 2 * thumbRadius); }

        private float yForValue(int v) {
            // This is the inverse of the touch mapping. MAX_VALUE lands at y = thumbRadius,
            // MIN_VALUE at getHeight() - thumbRadius, and 0 halfway between them.
            return getHeight() - thumbRadius - trackLength() * (v - MIN_VALUE) / (MAX_VALUE - MIN_VALUE);
        }
    }

    public interface OnChangeListener {
        void bassValueChanged(int bassValue);

        void midValueChanged(int midValue);

        void trebleValueChanged(int trebleValue);
    }
}
