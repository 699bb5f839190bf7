/*
 * Draws and drives a value knob behind the Rotary interface. initRotary stores the range, fill
 * mode and listener; setCurrentValue shows outside values; touches go through a GestureDetector
 * built in init. Dragging adds to the float dragValue, which is rounded into currentValue, and the
 * listener is called only when that integer changes; an enabled double tap sets 0 fitted to the
 * range. isScrolling is shared between touch handling and setCurrentValue: onScroll sets it, and
 * an up or cancel clears it. onDraw maps currentValue to an angle on every redraw.
 */
package com.valtanix.behringer.UIComponents;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.valtanix.behringer.Helpers;

/**
 * Round knob drawn on the canvas: a value arc over a 270 degree sweep (open at the bottom) and a
 * pointer. Dragging up raises the value; the full range takes DRAG_RANGE_DP of vertical travel.
 */
public class SmallRotary extends View implements Rotary {

    private static final float START_ANGLE = 135;
    private static final float SWEEP_ANGLE = 270;
    private static final int DRAG_RANGE_DP = 200;
    private static final int KNOB_COLOR = 0xFF2A2A2A;
    private static final int TRACK_COLOR = 0xFF4A4A4A;
    private static final int VALUE_COLOR = 0xFFFF9800;
    private static final int POINTER_COLOR = 0xFFFFFFFF;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private GestureDetector gestureDetector;
    private Rotary.OnChangeListener onChangeListener;
    private boolean fillBarFromMiddle;
    private boolean respondToDoubleTap;
    private boolean isScrolling;
    /**
     * The range stays 0 to 100 until initRotary sets it.
     */
    private int minValue = 0, maxValue = 100, currentValue;
    /**
     * The value under the finger. It keeps the fraction that the integer currentValue drops, so
     * slow drags still add up.
     */
    private float dragValue;

    public SmallRotary(Context context) {
        super(context);
        // Each constructor runs init, so gestureDetector is set before any touch event reaches
        // onTouchEvent.
        init();
    }

    public SmallRotary(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SmallRotary(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    public void initRotary(int minValue, int maxValue, boolean fillBarFromMiddle, OnChangeListener onChangeListener) {
        // Chains to the six-argument form with a parentWidth of 0 and no double tap.
        initRotary(minValue, maxValue, fillBarFromMiddle, onChangeListener, 0);
    }

    @Override
    public void initRotary(int minValue, int maxValue, boolean fillBarFromMiddle, OnChangeListener onChangeListener, int parentWidth) {
        initRotary(minValue, maxValue, fillBarFromMiddle, onChangeListener, parentWidth, false);
    }

    /**
     * parentWidth is not used: the knob fills the square that fits its own bounds.
     */
    @Override
    public void initRotary(int minValue, int maxValue, boolean fillBarFromMiddle, OnChangeListener onChangeListener, int parentWidth, boolean respondToDoubleTap) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.fillBarFromMiddle = fillBarFromMiddle;
        this.onChangeListener = onChangeListener;
        this.respondToDoubleTap = respondToDoubleTap;
        // Refits the held value into the new range without calling the listener.
        currentValue = Helpers.clamp(currentValue, minValue, maxValue);
        postInvalidate();
    }

    @Override
    public void setCurrentValue(int value) {
        // While the user is dragging, values arriving from outside are ignored so the pointer
        // does not jump under the finger.
        if (!isScrolling) {
            currentValue = Helpers.clamp(value, minValue, maxValue);
            postInvalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // This is checked before the enabled test, so a drag still ends if the view was disabled
        // partway through it.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            isScrolling = false;
        }
        if (isEnabled()) {
            gestureDetector.onTouchEvent(event);
        }
        // Every event is consumed, even when disabled, so touches never reach views behind the
        // knob.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(width, height);
        if (size <= 0) {
            return;
        }
        float stroke = size / 10;
        // The stroke is centred on the oval's edge, so half of it is taken off each side: size 100
        // gives stroke 10, radius 45, and an outer edge at 50.
        float radius = (size - stroke) / 2;
        float cx = getPaddingLeft() + width / 2;
        float cy = getPaddingTop() + height / 2;
        // Canvas angles run clockwise from the 3 o'clock direction. With range 0 to 100, value 0
        // gives 135 (bottom left), 50 gives 270 (straight up) and 100 gives 405 (bottom right).
        float valueAngle = START_ANGLE + SWEEP_ANGLE * (currentValue - minValue) / (maxValue - minValue);
        // In middle mode the arc starts at 270, the top; a value below the middle gives a negative
        // sweep, which draws counterclockwise from there.
        float fromAngle = fillBarFromMiddle ? START_ANGLE + SWEEP_ANGLE / 2 : START_ANGLE;
        // Dims the whole knob to alpha 100 of 255 when disabled; restoreToCount at the end removes
        // the layer.
        int save = canvas.saveLayerAlpha(null, isEnabled() ? 255 : 100);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(KNOB_COLOR);
        canvas.drawCircle(cx, cy, radius - stroke, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStrokeWidth(stroke);
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        paint.setColor(TRACK_COLOR);
        canvas.drawArc(oval, START_ANGLE, SWEEP_ANGLE, false, paint);
        paint.setColor(VALUE_COLOR);
        canvas.drawArc(oval, fromAngle, valueAngle - fromAngle, false, paint);

        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(stroke / 2);
        paint.setColor(POINTER_COLOR);
        float cos = (float) Math.cos(Math.toRadians(valueAngle));
        float sin = (float) Math.sin(Math.toRadians(valueAngle));
        // The pointer runs from 30% to 85% of the body's radius, so it never touches the arc.
        float inner = (radius - stroke) * 0.3f, outer = (radius - stroke) * 0.85f;
        canvas.drawLine(cx + cos * inner, cy + sin * inner, cx + cos * outer, cy + sin * outer, paint);
        canvas.restoreToCount(save);
    }

    private void init() {
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Each new touch restarts from the shown value, dropping any fraction left over
                // from the previous drag.
                dragValue = currentValue;
                // Keeps a scrolling parent from taking over a vertical drag.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                isScrolling = true;
                // distanceY is positive when the finger moves up, so the value grows.
                dragValue += distanceY * (maxValue - minValue) / Helpers.dpToPx(DRAG_RANGE_DP);
                // Clamping here keeps travel past either end from being banked, so reversing
                // direction moves the knob at once.
                dragValue = Math.max(minValue, Math.min(dragValue, maxValue));
                int value = Math.round(dragValue);
                if (value != currentValue) {
                    currentValue = value;
                    notifyListener();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (respondToDoubleTap) {
                    currentValue = Helpers.clamp(0, minValue, maxValue);
                    notifyListener();
                    return true;
                }
                // Returning false leaves the double tap unhandled when it is turned off.
                return false;
            }
        });
    }

    private void notifyListener() {
        // invalidate rather than postInvalidate is enough here, because the gesture callbacks run
        // on the UI thread that delivers the touch events.
        invalidate();
        if (onChangeListener != null) {
            onChangeListener.currentValueChanged(currentValue);
        }
    }
}
