package com.ni.lovebook.utils;

import android.os.SystemClock;
import android.view.View;

import java.util.WeakHashMap;

public class AntiShakeUtils {
    private static final long INTERVAL = 500;
    private static final WeakHashMap<View, Long> LAST_CLICK = new WeakHashMap<>();

    /**
     * A second click on the same view within 500 ms is invalid.
     */
    public static boolean isInvalidClick(View view) {
        long now = SystemClock.uptimeMillis();
        Long last = LAST_CLICK.get(view);
        LAST_CLICK.put(view, now);
        return last != null && now - last < INTERVAL;
    }
}
