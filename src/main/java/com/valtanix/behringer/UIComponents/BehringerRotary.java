/*
 * Vertical drag control that maps an integer range onto the view's height. A small indicator image
 * slides from the bottom (minValue) to the top (maxValue), and a taller wheel image beside it
 * slides up by up to scrollWheelImageOverflowHeight pixels. initRotary must run before any touch
 * or value call, because it creates the gesture detector and the main-thread handler and builds
 * the child views once through initLayout. Drags arrive through onTouchEvent or onTouch and pass
 * to the GestureDetector; onScroll turns them into currentY and currentValue and reports changes
 * to the OnChangeListener. setCurrentValue works the other way, from value to position, and does
 * nothing while isScrolling is set.
 */
package com.valtanix.behringer.UIComponents;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valtanix.behringer.Helpers;
import com.valtanix.behringer.R;

public class BehringerRotary extends RelativeLayout
        implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener,
        View.OnTouchListener, Rotary {

    private static final int METER_INDICATOR_IMAGE_VIEW_HEIGHT = 15;
    private static final int METER_INDICATOR_IMAGE_VIEW_WIDTH = 3;
    private ImageView meterIndicatorImageView;
    private ImageView meterIndicatorBackgroundView;
    private ImageView scrollWheelImageView;
    private Rotary.OnChangeListener onChangeListener;
    private GestureDetector gestureDetector;
    /**
     * Set by onScroll and cleared on release or cancel; while it is set, setCurrentValue ignores
     * outside values so they do not fight the finger.
     */
    private boolean isScrolling;
    /**
     * Top of the indicator in pixels within this view: 0 means maxValue, and getHeight() minus the
     * indicator height means minValue.
     */
    private float currentY;
    private boolean respondToDoubleTap;
    /**
     * Cleared by initLayout, so the child views are built only once even if initRotary is called
     * again.
     */
    private boolean needToInitLayout = true;
    /**
     * Stays true until the first global layout after a setCurrentValue call; until then the
     * heights are 0 and no position can be computed.
     */
    private boolean needToSetVolumeAfterLayout = true;
    /**
     * Last value passed to the listener from onScroll. It starts at 0, so a drag whose first value
     * is 0 sends nothing until the value changes.
     */
    private int lastSentValue;
    private int minValue, maxValue, currentValue;
    private Handler uiThreadHandler;
    private int resetValue = 0;
    /**
     * Extra height in pixels of the wheel image beyond this view's height; the wheel moves up by a
     * share of it equal to the value's share of the range.
     */
    private int scrollWheelImageOverflowHeight = 300;

    public BehringerRotary(Context context) {
        super(context);
    }

    public BehringerRotary(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BehringerRotary(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Defaults parentWidth to 0, which makes the wheel frame 0 wide and its paddings 0.
     */
    @Override
    public void initRotary(int minValue, int maxValue, boolean fillBarFromMiddle, OnChangeListener onChangeListener) {
        initRotary(minValue, maxValue, fillBarFromMiddle, onChangeListener, 0);
    }

    @Override
    public void initRotary(int minValue, int maxValue, boolean fillBarFromMiddle, OnChangeListener onChangeListener, int parentWidth) {
        initRotary(minValue, maxValue, fillBarFromMiddle, onChangeListener, parentWidth, false);
    }

    /**
     * Must run before touches or setCurrentValue, as those use the handler, the detector and the
     * views built here.
     */
    @Override
    public void initRotary(int minValue, int maxValue, boolean fillBarFromMiddle, OnChangeListener onChangeListener, int parentWidth, boolean respondToDoubleTap) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.respondToDoubleTap = respondToDoubleTap;
        this.onChangeListener = onChangeListener;

        isScrolling = false;
        uiThreadHandler = new Handler(Looper.getMainLooper());

        gestureDetector = new GestureDetector(getContext(), this);
        initLayout(parentWidth);
    }

    @Override
    public void setCurrentValue(int value)
    {
        if(!isScrolling) {
            float min = 0;
            currentValue = value;
            if(needToSetVolumeAfterLayout)
            {
                // Heights are only known after layout, so apply the value once it has happened
                getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Clearing the flag first makes the recursive call below take the
                        // positioning branch. Each call made before the first layout adds its own
                        // listener, and each applies the latest currentValue.
                        needToSetVolumeAfterLayout = false;
                        setCurrentValue(currentValue);
                        getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
            }
            else
            {
                // The indicator's travel is the view height minus its own height. Example: height
                // 215 and indicator 15 give max 200; with range 0..100, value 25 gives currentY
                // 200 - 0.25 * 200 = 150. Values outside the range are clamped to the ends.
                float max = getHeight() - meterIndicatorImageView.getHeight();
                currentY = max - (float)(value - minValue) / (maxValue - minValue) * (max - min);
                float before = currentY;
                currentY = Math.max(min, Math.min(currentY, max));

                Log.d("Rotary", "min " + min + ", max " + max + " before: " + before + " final: " + currentY);
                Log.d("Rotary", "meter height: " + meterIndicatorImageView.getHeight());

                // The setY call is posted to the main looper, so the view is moved on the main
                // thread even when the value comes from another thread.
                uiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        meterIndicatorImageView.setY(currentY);
                        invalidate();
                    }
                });
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // A disabled control still consumes every event, so touches do not fall through to views
        // behind it.
        if (isEnabled())
        {
            // onDown returns true, so the detector takes ACTION_DOWN and the moves that follow
            // through onScroll; a release or cancel that it does not claim lands here and ends the
            // drag.
            if (!gestureDetector.onTouchEvent(event))
            {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                {
                    if (isScrolling)
                    {
                        isScrolling = false;
                    }
                }
                return super.onTouchEvent(event);
            }
            return true;
        }

        return true;
    }

    @Override
    public void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // After any relayout the stored position is clamped to the new travel and applied
        // directly, since onLayout already runs on the main thread.
        super.onLayout(changed, l, t, r, b);
        if(meterIndicatorImageView != null) {
            float min = 0;
            float max = getHeight() - meterIndicatorImageView.getHeight();

            currentY = Math.max(min, Math.min(currentY, max));

            Log.d("Rotary", "min " + min + ", max " + max + " final: " + currentY);
            Log.d("Rotary", "meter height: " + meterIndicatorImageView.getHeight());

            meterIndicatorImageView.setY(currentY);
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Keeps the wheel image taller than this view by the overflow height, so it has that much
        // room to slide up.
        if(scrollWheelImageView != null)
        {
            scrollWheelImageView.getLayoutParams().height = MeasureSpec.getSize(heightMeasureSpec) + scrollWheelImageOverflowHeight;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        isScrolling = true;

        float min = 0;
        float max = getHeight() - meterIndicatorImageView.getHeight();
        // The divisor works out to dpToPx(2) * dpToPx(50) / max, so finger travel is scaled by the
        // indicator's travel. Example at density 1 with max 200: 2 / (200 / 50) = 0.5, so an
        // upward drag of 10 px (distanceY 10) moves the indicator up 20 px.
        currentY -= distanceY / (Helpers.dpToPx(2.0f) / (max / Helpers.dpToPx(50)));
        currentY = Math.max(min, Math.min(currentY, max));
        // Inverts the value-to-Y mapping and truncates. Example: max 200, currentY 150 and range
        // 0..100 give (50 / 200) * 100 = 25.
        currentValue = (int) ((max - currentY) / (max - min) * (maxValue - minValue) + minValue);
        if(lastSentValue != currentValue)
        {
            lastSentValue = currentValue;
            onChangeListener.currentValueChanged(currentValue);
        }
        uiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // The wheel moves up in proportion to the value: value 25 of 0..100 gives -(0.25 *
                // 300) = -75 px, and maxValue gives -300.
                int scrollWheelImageViewY = -(int)((float)(currentValue - minValue) / (maxValue - minValue) * scrollWheelImageOverflowHeight);
                scrollWheelImageView.setY(scrollWheelImageViewY);
                meterIndicatorImageView.setY(currentY);
            }
        });
        return true;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * Used when this is set as another view's touch listener. Returning false lets that view
     * handle the event too, and on release or cancel the final value is sent once more.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (!gestureDetector.onTouchEvent(motionEvent)) {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                if (isScrolling) {
                    isScrolling = false;
                    onChangeListener.currentValueChanged(currentValue);
                }
            }
            return false;
        } else { return true; }
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent motionEvent) {
        // Only when this was enabled in initRotary; otherwise it returns false, so the gesture is
        // not treated as handled.
        if(this.respondToDoubleTap)
        {
            // Sets currentValue to resetValue (0) and positions the indicator, unless a drag is in
            // progress. The wheel is moved here directly with the same formula as onScroll, and
            // the listener gets the resulting currentValue.
            setCurrentValue(resetValue);
            scrollWheelImageView.setY(-(int)((float)(resetValue - minValue) / (maxValue - minValue) * scrollWheelImageOverflowHeight));

            onChangeListener.currentValueChanged(currentValue);
            invalidate();
            return true;
        }

        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent motionEvent) {
        return false;
    }

    private void initLayout(int parentWidth) {
        if (needToInitLayout)
        {
            needToInitLayout = false;

            FrameLayout scrollWheelImageViewFrame;
            FrameLayout frameLayout = new FrameLayout(getContext());
            frameLayout.setId(R.id.scrollWheelImageViewId);
            // The wheel frame takes half of parentWidth and sits at the right edge. It is inserted
            // at index 0, so views added later draw above it, and its left margin reuses
            // METER_INDICATOR_IMAGE_VIEW_HEIGHT as raw pixels.
            RelativeLayout.LayoutParams frameLayoutParams = new RelativeLayout.LayoutParams(parentWidth / 2, ViewGroup.LayoutParams.MATCH_PARENT);
            frameLayoutParams.addRule(ALIGN_PARENT_RIGHT);
            frameLayoutParams.addRule(START_OF);
            frameLayoutParams.leftMargin = METER_INDICATOR_IMAGE_VIEW_HEIGHT;
            addView(frameLayout, 0,frameLayoutParams);

            ImageView scrollWheelBackground = new ImageView(getContext());
            scrollWheelBackground.setImageResource(R.drawable.scroll_wheel_background);
            RelativeLayout.LayoutParams scrollWheelBackgroundParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            scrollWheelBackground.setLayoutParams(scrollWheelBackgroundParams);
            scrollWheelBackground.setScaleType(ImageView.ScaleType.FIT_XY);
            frameLayout.addView(scrollWheelBackground);

            scrollWheelImageViewFrame = new FrameLayout(getContext());
            RelativeLayout.LayoutParams scrollWheelImageViewFrameParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            frameLayout.addView(scrollWheelImageViewFrame, scrollWheelImageViewFrameParams);

            // Inner padding scales with parentWidth, rounded up: 5% on the sides and 4.72% (2 *
            // 2.36) at top and bottom. Example: parentWidth 400 gives 20 and ceil(18.88) = 19
            // pixels.
            int imageWidthScaledPadding = (int)Math.ceil(parentWidth * 5 / 100.0);
            int imageHeightScaledPadding = (int)Math.ceil(parentWidth * 2 * 2.36 / 100);
            scrollWheelImageViewFrame.setPadding(imageWidthScaledPadding, imageHeightScaledPadding, imageWidthScaledPadding, imageHeightScaledPadding);

            scrollWheelImageView = new ImageView(getContext());
            scrollWheelImageView.setImageResource(R.drawable.scroll_wheel);
            // If this runs before the first layout, getHeight() is 0; onMeasure later resets this
            // height to the measured height plus the overflow.
            RelativeLayout.LayoutParams scrollWheelImageViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getHeight() + scrollWheelImageOverflowHeight);
            scrollWheelImageView.setLayoutParams(scrollWheelImageViewParams);
            scrollWheelImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            scrollWheelImageViewFrame.addView(scrollWheelImageView);

            // The shine is added after the wheel, so it draws on top of it and stays still while
            // the wheel slides.
            ImageView scrollWheelShine = new ImageView(getContext());
            scrollWheelShine.setImageResource(R.drawable.wheel_shine);
            RelativeLayout.LayoutParams scrollWheelShineParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            scrollWheelShine.setLayoutParams(scrollWheelShineParams);
            scrollWheelShine.setScaleType(ImageView.ScaleType.FIT_XY);
            scrollWheelImageViewFrame.addView(scrollWheelShine);

            // The indicator background and the indicator sit left of the wheel frame. The
            // background is 7 raw pixels wide and the indicator is 4 by 15 dp; the indicator is
            // added last, so it draws above everything.
            meterIndicatorBackgroundView = new ImageView(getContext());
            meterIndicatorBackgroundView.setImageResource(R.drawable.meter_indicator_background);
            RelativeLayout.LayoutParams meterIndicatorBackgroundParams = new RelativeLayout.LayoutParams(METER_INDICATOR_IMAGE_VIEW_WIDTH + 4, ViewGroup.LayoutParams.MATCH_PARENT);
            meterIndicatorBackgroundParams.addRule(LEFT_OF, frameLayout.getId());
            meterIndicatorBackgroundView.setLayoutParams(meterIndicatorBackgroundParams);
            meterIndicatorBackgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
            addView(meterIndicatorBackgroundView);

            meterIndicatorImageView = new ImageView(getContext());
            meterIndicatorImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            meterIndicatorImageView.setImageResource(R.drawable.meter_indicator);
            RelativeLayout.LayoutParams meterIndicatorParams = new RelativeLayout.LayoutParams(Helpers.dpToPx(4), Helpers.dpToPx(METER_INDICATOR_IMAGE_VIEW_HEIGHT));
            meterIndicatorParams.addRule(LEFT_OF, frameLayout.getId());
            meterIndicatorImageView.setLayoutParams(meterIndicatorParams);
            addView(meterIndicatorImageView);
        }
    }
}
