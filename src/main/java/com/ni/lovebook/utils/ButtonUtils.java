package com.ni.lovebook.utils;

import android.os.SystemClock;

public class ButtonUtils {
    private static final long INTERVAL = 500;
    private static long lastClickTime;
    private static int lastButtonId = -1;

    /**
     * True when the same id was clicked within 500 ms, as in a double tap.
     */
    public static boolean isFastDoubleClick(int buttonId) {
        long now = SystemClock.uptimeMillis();
        boolean fast = buttonId == lastButtonId && now - lastClickTime < INTERVAL;
        lastButtonId = buttonId;
        lastClickTime = now;
        return fast;
    }
}
