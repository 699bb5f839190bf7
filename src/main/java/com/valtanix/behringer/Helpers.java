package com.valtanix.behringer;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Static helpers for meter scaling and dp/px conversion. The display metrics are held statically,
 * so every caller shares the last values given to setDisplayMetrics.
 */
public class Helpers {

    private static int[] lowClipValues = new int[] {0, 1, 2, 5, 12, 26, 55, 81, 112};
    private static int[] highClipValues = new int[] {0, 1, 5, 11, 21, 42, 85, 121, 173};
    private static DisplayMetrics displayMetrics;
    private static Context context;

    /**
     * The table is chosen by subwooferGain: below 170 uses lowClipValues, otherwise
     * highClipValues. The scan keeps the last entry not above x, and the result is index * 10 plus
     * the offset from that entry, scaled to 0..9. For example, x = 12 on the low table gives index
     * 4 and 40. A negative x matches nothing and gives 0.
     */
    public static int meterFilter(int x, int subwooferGain)
    {
        float xOffset;
        float segmentRange;
        int valuesArrayIndex = 0;
        xOffset = 0;
        segmentRange = 0;

        if (subwooferGain < 170) {
            for (int i = 0; i < lowClipValues.length; i++) {
                if (x >= lowClipValues[i]) {
                    valuesArrayIndex = i;
                    xOffset = x - lowClipValues[i];
                    // The offset is scaled into the segment's 10 steps. At the last entry the
                    // range is 0 and the offset is 0, so on the low table any x of 112 or more
                    // returns 80.
                    segmentRange = lowClipValues[Math.min(i+1, lowClipValues.length-1)] - lowClipValues[i];
                    xOffset = segmentRange == 0 ? 0 : (int)(10 * (xOffset / segmentRange));
                }
            }
        }
        else {
            for (int i = 0; i < highClipValues.length; i++) {
                if (x >= highClipValues[i]) {
                    valuesArrayIndex = i;
                    xOffset = x - highClipValues[i];
                    segmentRange = highClipValues[Math.min(i+1, highClipValues.length-1)] - highClipValues[i];
                    xOffset = segmentRange == 0 ? 0 : (int)(10 * (xOffset / segmentRange));
                }
            }
        }
        return valuesArrayIndex * 10 + (int)xOffset;
    }

    public static int clamp(int x, int a, int b) { return Math.max(a, Math.min(x, b)); }

    public static void setDisplayMetrics(Context con) { context = con; displayMetrics = con.getResources().getDisplayMetrics(); }
    /**
     * Until setDisplayMetrics is called, these conversions use a factor of 1 and return dp and px
     * values unchanged, apart from rounding.
     */
    public static int dpToPx(float dp) { return displayMetrics == null ? Math.round(dp) : Math.round(dp * displayMetrics.density); }
    public static int dpToPx(double dp) { return displayMetrics == null ? (int)Math.round(dp) : (int)Math.round(dp * displayMetrics.density); }
    public static int dpToPx(int dp) { return displayMetrics == null ? dp : Math.round(dp * displayMetrics.density); }
    public static int pxToDp(int px) { return displayMetrics == null ? px : Math.round(px / displayMetrics.density); }
    public static int pxToDp(float px) { return displayMetrics == null ? Math.round(px) : Math.round(px / displayMetrics.density); }
}
