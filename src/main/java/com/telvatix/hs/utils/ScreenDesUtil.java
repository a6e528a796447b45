package com.telvatix.hs.utils;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class ScreenDesUtil {

    public static int getW(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getH(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Places v in its FrameLayout parent at left/top margins x, y with size w x h (-2 is
     * wrap_content).
     */
    public static void setFLayout(double x, double y, double w, double h, View v) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) w, (int) h);
        params.leftMargin = (int) x;
        params.topMargin = (int) y;
        v.setLayoutParams(params);
    }

    /** The language code of the current locale, such as "zh", "ja" or "fr". */
    public static String getSystemLanguage(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }
}
