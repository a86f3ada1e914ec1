// Stand-in for com.github.mikephil.charting.utils.Utils (not served by any registry): dp to pixel conversion
// with the screen's density.
package com.github.mikephil.charting.utils;

import android.content.res.Resources;

public abstract class Utils {

    public static float convertDpToPixel(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
