package com.valtanix.behringer.UIComponents;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.valtanix.behringer.Helpers;

/**
 * "Swipe to confirm" track. The thumb follows the finger's horizontal travel since ACTION_DOWN.
 * Released at 85% of its travel or further, it stays at the end and swipeConfirmed fires;
 * released earlier, it snaps back and swipeCancelled fires. A progress bar fills the track behind
 * the label.
 */
public class SwipeButton extends View {

    private static final float CONFIRM_FRACTION = 0.85f;
    private static final int TRACK_COLOR = 0xFF333333;
    private static final int PROGRESS_COLOR = 0xFF2E7D32;
    private static final int TEXT_COLOR = 0xFFFFFFFF;
    private static final int THUMB_COLOR = 0xFFE0E0E0;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private OnChangeListener onChangeListener;
    private String text = "Swipe to update firmware";
    private float progressPercent;
    private float thumbX;
    private float downX;
    private boolean isSwiping;

    public SwipeButton(Context context) {
        super(context);
        setMinimumHeight(Helpers.dpToPx(48));
    }

    public SwipeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMinimumHeight(Helpers.dpToPx(48));
    }

    public SwipeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setMinimumHeight(Helpers.dpToPx(48));
    }

    public void initSwipeButton(OnChangeListener onChangeListener) {
        this.onChangeListener = onChangeListener;
        thumbX = 0;
        invalidate();
    }

    public void updateSwipeBoxText(String text) {
        this.text = text;
        invalidate();
    }

    /**
     * 0 leaves the track empty and 100 fills it.
     */
    public void updateProgressBar(float percent) {
        progressPercent = Math.max(0, Math.min(percent, 100));
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // A swipe that was going on when the button got disabled is dropped without a callback.
            if (isSwiping) {
                isSwiping = false;
                thumbX = 0;
                invalidate();
            }
            return true;
        }
        float travel = Math.max(1, getWidth() - thumbWidth());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new swipe always starts from the left, also after a confirmed one.
                isSwiping = true;
                downX = event.getX();
                thumbX = 0;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (isSwiping) {
                    thumbX = Math.max(0, Math.min(event.getX() - downX, travel));
                }
                if (isSwiping && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    finishSwipe(thumbX >= CONFIRM_FRACTION * travel, travel);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (isSwiping) {
                    finishSwipe(false, travel);
                }
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth(), height = getHeight(), corner = height / 2, thumb = thumbWidth();
        float inset = height / 10;
        int save = canvas.saveLayerAlpha(null, isEnabled() ? 255 : 100);

        paint.setStyle(Paint.Style.FILL);
        rect.set(0, 0, width, height);
        paint.setColor(TRACK_COLOR);
        canvas.drawRoundRect(rect, corner, corner, paint);
        canvas.save();
        canvas.clipRect(0, 0, width * progressPercent / 100, height);
        paint.setColor(PROGRESS_COLOR);
        canvas.drawRoundRect(rect, corner, corner, paint);
        canvas.restore();

        // The label is centred in the part of the track right of the resting thumb, and shrunk
        // to fit it.
        paint.setColor(TEXT_COLOR);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(height * 0.35f);
        float available = width - thumb - 2 * inset, textWidth = paint.measureText(text);
        if (textWidth > available && available > 0) {
            paint.setTextSize(paint.getTextSize() * available / textWidth);
        }
        canvas.drawText(text, thumb + (width - thumb) / 2, height / 2 - (paint.descent() + paint.ascent()) / 2, paint);

        rect.set(thumbX + inset, inset, thumbX + thumb - inset, height - inset);
        paint.setColor(THUMB_COLOR);
        canvas.drawRoundRect(rect, corner - inset, corner - inset, paint);
        // Chevron pointing right.
        float cx = thumbX + thumb / 2, cy = height / 2, arm = thumb / 8;
        paint.setColor(TRACK_COLOR);
        paint.setStrokeWidth(height / 12);
        paint.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawLine(cx - arm / 2, cy - arm, cx + arm / 2, cy, paint);
        canvas.drawLine(cx + arm / 2, cy, cx - arm / 2, cy + arm, paint);
        canvas.restoreToCount(save);
    }

    private void finishSwipe(boolean confirmed, float travel) {
        isSwiping = false;
        thumbX = confirmed ? travel : 0;
        if (onChangeListener != null) {
            if (confirmed) {
                onChangeListener.swipeConfirmed();
            } else {
                onChangeListener.swipeCancelled();
            }
        }
    }

    /**
     * The thumb is as wide as the view is high, but at most a third of the width.
     */
    private float thumbWidth() { return Math.min(getHeight(), getWidth() / 3f); }

    public interface OnChangeListener {
        void swipeConfirmed();

        void swipeCancelled();
    }
}
