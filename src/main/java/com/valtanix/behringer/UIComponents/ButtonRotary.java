/*
 * Round selector that picks one of numberOfOptions discrete values by turning a rotor image
 * through a 270 degree arc, from -135 to 135 degrees with 0 at the top. Each option owns an equal
 * slice of the arc: valueFromAngle turns an angle into a slice index, and angleFromValue returns a
 * slice's center angle. Taps jump to the slice under the finger, drags turn the rotor freely and
 * snap to the slice center on release, and setValue animates there from code; all three end in
 * animateButtonToValue, which swaps the lit drawable and tells the listener. initRotary must be
 * called before touches or setValue, since it creates the gesture detector and sets the option
 * count.
 */
package com.valtanix.behringer.UIComponents;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valtanix.behringer.R;
import com.valtanix.behringer.helpers.UIHelpers;
import com.valtanix.behringer.models.Speaker.SpeakerControlValueKey;
import com.valtanix.behringer.models.packet_payloads.SettingsADataPayload;
import com.valtanix.behringer.models.packet_payloads.SettingsBDataPayload;

@SuppressLint("ClickableViewAccessibility")
public class ButtonRotary
        extends RelativeLayout
        implements GestureDetector.OnGestureListener
{
    private static final int buttonRotaryAnimDuration = 200;
    /**
     * Animation length in milliseconds per degree turned, so a 90 degree turn takes 180 ms.
     */
    private static final int buttonRotarySpinnerAnimScale = 2;
    /**
     * Usable arc in degrees, centered on the top, which gives minAngle -135 and maxAngle 135.
     */
    private static final float angleRange = 270;
    private static final float minAngle = -angleRange/2;
    private static final float maxAngle = angleRange/2;

    private ImageView rotorImageView, offButtonImageView, onButtonImageView;
    private ObjectAnimator rotorAnimator;

    private OnChangeListener onChangeListener;

    private GestureDetector gestureDetector;

    private boolean isScrolling;

    private float currentAngle;
    private int currentValue;
    private int numberOfOptions;
    private SpeakerControlValueKey valueKey;
    /**
     * Read only when setButtonImageViews builds the drawable names, so it must be set before
     * initRotary or setValueKey to take effect.
     */
    private boolean isIP=false;

    public ButtonRotary(Context context) {
        super(context);
        initLayout();
    }

    public ButtonRotary(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public ButtonRotary(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, @SuppressWarnings("SuspiciousNameCombination") int heightMeasureSpec)
    {
        // Passes the width spec for both dimensions, so the knob is square and as tall as it is
        // wide.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    public void initRotary(SpeakerControlValueKey valueKey, OnChangeListener onChangeListener)
    {
        this.onChangeListener = onChangeListener;
        isScrolling = false;

        gestureDetector = new GestureDetector(getContext(), this);
        setValueKey(valueKey);
    }

    public void setIsIP(boolean isIP)
    {
        this.isIP = isIP;
    }

    public void setValueKey(SpeakerControlValueKey valueKey)
    {
        // Resetting to -1 makes the next value always refresh the lit drawable and notify the
        // listener, because no option index is negative.
        currentValue = -1;
        this.valueKey = valueKey;
        configureFromValueKey();
    }

    public void setValue(int value, boolean notifyListener)
    {
        // Ignored during a drag so outside updates do not fight the finger; any running rotor
        // animation is stopped before the new one starts.
        if(!isScrolling) {
            rotorImageView.setAnimation(null);
            if (rotorAnimator != null) rotorAnimator.cancel();
            animateToValue(value, notifyListener);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (isEnabled())
        {
            if (!gestureDetector.onTouchEvent(event))
            {
                // When a drag ends, the rotor snaps from its free angle to the center of the slice
                // it lies in. Example: with 3 options, a drag left at 60 degrees gives value 2 and
                // animates to 90 degrees.
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    if (isScrolling)
                    {
                        isScrolling = false;
                        int value = valueFromAngle(currentAngle);
                        animateToValue(value, true);
                    }
                }
                return super.onTouchEvent(event);
            }
            return true;
        }

        return true;
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        // Turns the tap into an angle around the view center. atan2 measures from the right with y
        // pointing down, and adding 90 puts 0 at the top with clockwise positive. Example: a tap
        // straight left gives 270, which valueFromAngle folds to -90; a tap straight below gives
        // 180, past maxAngle, which clamps to the last option.
        float x = motionEvent.getX() - getMeasuredWidth()/2;
        float y = motionEvent.getY() - getMeasuredHeight()/2;

        float angle = (float)(Math.atan2(y, x) * 180/Math.PI) + 90;

        int value = valueFromAngle(angle);
        this.setValue(value, true);
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        isScrolling = true;
        rotorImageView.setAnimation(null);
        if (rotorAnimator != null) rotorAnimator.cancel();
        rotorImageView.setPivotX(rotorImageView.getWidth()/2);
        rotorImageView.setPivotY(rotorImageView.getHeight()/2);
        // An upward drag (positive distanceY) turns clockwise at 5 px per degree, clamped to the
        // arc. The lit drawable and the listener follow the slice live, while the rotor stays
        // where the finger left it.
        currentAngle = rotorImageView.getRotation() + distanceY / 5;
        currentAngle = Math.max(minAngle, Math.min(currentAngle, maxAngle));
        int value = valueFromAngle(currentAngle);
        this.animateButtonToValue(value, true);
        rotorImageView.setRotation(currentAngle);

        return true;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    private void animateToValue(int value, boolean notifyListener)
    {
        float finalAngle = angleFromValue(value);
        // Starts from the rotor's current rotation, so an interrupted animation continues from
        // where it stopped. No animator is made when the rotor is already there, but the drawable
        // update below runs either way.
        currentAngle = rotorImageView.getRotation();
        if (currentAngle != finalAngle) {
            ObjectAnimator anim = ObjectAnimator.ofFloat(rotorImageView, "rotation", finalAngle);
            anim.setDuration((long) (Math.abs(finalAngle - currentAngle) * buttonRotarySpinnerAnimScale));
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.start();
            rotorAnimator = anim;
        }
        animateButtonToValue(value, notifyListener);
    }

    private void animateButtonToValue(int value, boolean notifyListener)
    {
        // Only a changed value updates the drawable and, if asked, calls the listener, so moves
        // within one slice during a drag send nothing new.
        if(currentValue < 0 || currentValue != value) {
            currentValue = value;
            if (notifyListener) {
                onChangeListener.valueChanged(currentValue);
            }
            // The lit drawable is looked up by name: the prefix left by setButtonImageViews
            // followed by the option index.
            int resId = UIHelpers.getResId(resourceString + Integer.toString(currentValue), R.drawable.class);
            UIHelpers.ImageViewAnimatedChange(getContext(), onButtonImageView, resId);
        }
    }

    private int valueFromAngle(float angle)
    {
        // Angles above 180 after the remainder are wrapped to negative, then mapped to a slice
        // index and clamped. Example with 4 options: 0 degrees gives floor(4 * 135 / 270) = 2, and
        // -90 gives floor(4 * 45 / 270) = 0.
        angle = angle % 360;
        angle = (angle > 180) ? angle-360 : angle;
        int value = (int)Math.floor((numberOfOptions * (angle - minAngle))/angleRange);
        value = Math.max(0, Math.min(value, numberOfOptions - 1));
        return value;
    }

    /**
     * Returns the center of the option's slice. With 3 options each slice is 90 degrees, so value
     * 0 gives -90 and value 1 gives 0.
     */
    private float angleFromValue(int value) { return (float)(value+0.5) *angleRange/numberOfOptions + minAngle; }

    String resourceString = "";

    private void configureFromValueKey()
    {
        // Sets the option count for each key. Keys not listed get 0, and for 0 valueFromAngle
        // always returns 0.
        switch (valueKey) {
            case HPF:
                numberOfOptions = SettingsBDataPayload.HPFSetting.values().length;
                break;

            case Crossover:
                numberOfOptions = SettingsBDataPayload.Crossover.values().length;
                break;

            case Mode:
                numberOfOptions = SettingsADataPayload.ModeSetting.values().length;
                break;

            case LogoSetting:
                numberOfOptions = SettingsBDataPayload.LogoSetting.values().length;
                break;

            case Position:
                numberOfOptions = SettingsADataPayload.PositionIXSetting.values().length;
                break;

            case BacklightDim:
                numberOfOptions = 2;
                break;
            case PhaseInvert:
                numberOfOptions = SettingsBDataPayload.PhaseInvert.values().length;
                break;
            case MonoSumming:
                numberOfOptions = 2;
                break;
            default:
                numberOfOptions = 0;
                break;
        }
        setButtonImageViews();
    }

    private void setButtonImageViews() {
        // Builds the drawable name prefix from the key, adding _ip only for Position when isIP is
        // set. The off image is loaded from the prefix plus _off, and _on_ is then appended so
        // animateButtonToValue can add the index.
        resourceString = "button_rotary_"+valueKey.toString().toLowerCase();

        if(valueKey == SpeakerControlValueKey.Position && isIP){
            resourceString+="_ip";
        }

        int resId = UIHelpers.getResId(resourceString+"_off", R.drawable.class);
        offButtonImageView.setImageResource(resId);
        resourceString += "_on_";
    }

    public SpeakerControlValueKey getValueKey() {
        return valueKey;
    }

    private void initLayout()
    {

        // Children stack in the order they are added over this background: the rotor, then the
        // fixed off image, then the lit on image on top.
        setBackgroundResource(R.drawable.button_rotary_back);

        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);

        rotorImageView = new ImageView(getContext());
        rotorImageView.setImageResource(R.drawable.button_rotary_front);
        rotorImageView.setLayoutParams(layoutParams);
        addView(rotorImageView);

        offButtonImageView = new ImageView(getContext());
        offButtonImageView.setLayoutParams(layoutParams);
        addView(offButtonImageView);

        onButtonImageView = new ImageView(getContext());
        onButtonImageView.setLayoutParams(layoutParams);
        addView(onButtonImageView);
    }

    public interface OnChangeListener
    {
        void valueChanged(int value);
    }
}
