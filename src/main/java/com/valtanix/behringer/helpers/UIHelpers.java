package com.valtanix.behringer.helpers;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

public class UIHelpers {

    /**
     * Returns the id named resName from a generated resource class such as R.drawable.class, or
     * -1 when the class has no such int field.
     */
    public static int getResId(String resName, Class<?> c) {
        try {
            return c.getField(resName).getInt(null);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Fades the image out, swaps it and fades it back in. An id of 0 or less (such as the -1 from
     * getResId) clears the image.
     */
    public static void ImageViewAnimatedChange(Context c, final ImageView v, final int newImageResId) {
        final Animation animOut = AnimationUtils.loadAnimation(c, android.R.anim.fade_out);
        final Animation animIn = AnimationUtils.loadAnimation(c, android.R.anim.fade_in);
        animOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (newImageResId > 0) {
                    v.setImageResource(newImageResId);
                } else {
                    v.setImageDrawable(null);
                }
                v.startAnimation(animIn);
            }
        });
        v.startAnimation(animOut);
    }
}
