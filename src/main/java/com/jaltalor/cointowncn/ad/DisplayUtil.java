/*
 * Reports the width of the display, in pixels, from the context's current resources.
 */
package com.jaltalor.cointowncn.ad;

import android.content.Context;

public class DisplayUtil {
    /**
     * 屏幕宽度, in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
