/*
 * Dims and restores a screen by animating the alpha of an overlay view's background drawable,
 * through one lazily created shared instance. touchWindow stores the overlay, activity and touch
 * time, fades the overlay clear and posts a delayed message; when it arrives, the handler darkens
 * the overlay only if eye-protection mode is off and five seconds have passed with no newer touch.
 * switchDark and closeOpenEyeMode turn that mode on or off, save the choice via SharedPrefsUtil
 * and fade the overlay. All fades go through setViewBgAlpha, which keeps a single shared animator.
 */
package com.ni.lovebook.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;

public class ProtectEyeModuleUtils {
    public static final String TAG = "ProtectEyeModuleUtils";

    private static final float WINDOW_DARK_SCALE = 0.9f;
    private static final int WINDOW_DARK_INTERVAL = 5 *1000;
    private static volatile ProtectEyeModuleUtils instance = null;
    /**
     * Created with the instance and bound to the creating thread's Looper, so the first
     * getInstance call must come from a thread that has one, such as the main thread.
     */
    private VTHandler vtHandler = new VTHandler();
    private static final int MESSAGE_WINDOW_DARK = 2;
    /**
     * Time in milliseconds of the latest touchWindow call; switchDark resets it to 0.
     */
    long lastTouchTime;
    private static boolean isDark = false;
    private boolean openProtectEyeMode;
    /**
     * Static so a new fade can end whichever fade is still running.
     */
    private static ValueAnimator valueAnimator;
    /**
     * Overlay whose background alpha is animated; set by openWindowLight, and by touchWindow when
     * its view is non-null.
     */
    private View viewBg;
    private Activity activity;

    public boolean isDark() {
        LogUtils.e(TAG,"isdark = " + isDark);
        return isDark;
    }

    public class VTHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_WINDOW_DARK) {
                LogUtils.e(TAG, "handleMessage: openProtectEyeMode：" + openProtectEyeMode +
                        "\tcurrentTime：" + System.currentTimeMillis() + "\tlastTouchTime：" + lastTouchTime);
                // Stale messages are filtered by elapsed time: touches at 0 s and 3 s queue
                // messages for 5 s and 8 s; the first sees only 2 s since the last touch and is
                // skipped, and the second sees 5 s and dims.
                if (!openProtectEyeMode && (System.currentTimeMillis() - lastTouchTime >= WINDOW_DARK_INTERVAL)) {
                    windowDark(viewBg);
                }
            }
            super.handleMessage(msg);
        }
    }

    private ProtectEyeModuleUtils() {
    }

    /**
     * Double-checked locking; the volatile field makes the constructed instance visible to other
     * threads.
     */
    public static ProtectEyeModuleUtils getInstance() {
        if (instance == null) {
            synchronized (ProtectEyeModuleUtils.class) {
                if (instance == null) {
                    instance = new ProtectEyeModuleUtils();
                }
            }
        }
        return instance;
    }

    /**
     * 设置屏幕亮度，变暗
     *
     * @param view
     */
    public void windowDark(View view) {
        LogUtils.e(TAG, "windowDark:");
        // Does nothing without a view or while eye-protection mode is on; otherwise fades over
        // three seconds to 0.9 of the brightness, which is always 1.0, so alpha 229.
        if (view != null) {
            if (!openProtectEyeMode) {
                isDark = true;
                LogUtils.e(TAG, "windowDark:>>> openProtectEyeMode：" + true);
                if (activity != null) {
                    setViewBgAlpha(view, getWindowBrightness(activity.getWindow()) * WINDOW_DARK_SCALE, 3000, null);
                } else
                    setViewBgAlpha(view, getWindowBrightness(null) * WINDOW_DARK_SCALE, 3000, null);
            }
        }
    }

    public void switchDark(Activity act) {
        if (act == null) {
            return;
        }
        SharedPrefsUtil.setOpenEyeMode(act,true);
        // Queued dim messages still arrive, but the handler skips them while openProtectEyeMode is
        // true.
        lastTouchTime = 0;
        isDark = true;
        openProtectEyeMode = true;
        LogUtils.e(TAG, "switchDark: true");
        // Fades the stored overlay, not a view of act, to alpha 229 over five seconds; the
        // listener clears isDark on end or cancel. If no overlay has been stored yet, the fade is
        // skipped and isDark stays true.
        setViewBgAlpha(viewBg, getWindowBrightness(act.getWindow()) * WINDOW_DARK_SCALE, 5000,
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                        super.onAnimationRepeat(animation);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        isDark = false;
                        LogUtils.e(TAG, "onAnimationEnd: ");
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        super.onAnimationCancel(animation);
                        isDark = false;
                        LogUtils.e(TAG, "onAnimationCancel: ");
                    }
                });
    }

    /**
     *  关闭护眼模式
     * @param activity
     */
    public void closeOpenEyeMode(Activity activity){
        LogUtils.e(TAG, "closeOpenEyeMode: ");
        // Needs an overlay already stored by touchWindow or openWindowLight; otherwise the mode
        // stays on and nothing is saved.
        if(activity != null && viewBg != null) {
            openProtectEyeMode = false;
            SharedPrefsUtil.setOpenEyeMode(activity,false);
            setViewBgAlpha(viewBg, 0, 500, null);
            LogUtils.e(TAG, "closeOpenEyeMode: >> activity" + (activity != null));
        }
    }

    /**
     * 设置屏幕亮度，变亮
     *
     * @param view
     */
    public void windowLight(View view) {
        setViewBgAlpha(view, 0, 500, null);
    }

    /**
     * 点击页面
     *
     * @param act
     * @param view
     */
    public void touchWindow(Activity act, View view) {
        LogUtils.e(TAG, "touchWindow: >>>>>>> openProtectEyeMode : " + openProtectEyeMode+"\tisDark："+isDark);
        // Each touch clears isDark, fades the overlay clear over 500 ms and restarts the idle
        // clock.
        isDark = false;
        if(view != null){
            // A null view keeps the previous overlay, but windowLight still receives the null view
            // and so skips the fade.
            viewBg = view;
        }
        activity = act;
        windowLight(view);
        lastTouchTime = System.currentTimeMillis();
        LogUtils.e(TAG, "touchWindow:  openProtectEyeMode>>>" + openProtectEyeMode +"\tisDark : "+isDark +"\tlastTouchTime："+lastTouchTime);
        // Every touch queues its own message and earlier ones are not removed; the elapsed-time
        // check in handleMessage decides which one dims.
        if (vtHandler != null)
            vtHandler.sendEmptyMessageDelayed(MESSAGE_WINDOW_DARK, WINDOW_DARK_INTERVAL);
    }

    /**
     *  开启护眼模式
     * @param activity
     * @param view
     * @param eyeProtect
     */
    public void openWindowLight(Activity activity,View view,boolean eyeProtect){
        // Stores the overlay and activity and clears the overlay before applying the passed mode
        // flag.
        viewBg = view;
        this.activity = activity;
        windowLight(view);
        setOpenProtectEyeMode(eyeProtect);
        LogUtils.e(TAG,"openWindowLight ："+"openProtectEyeMode >>>> "+eyeProtect);
        if(openProtectEyeMode){
            windowDark(view);
        }
    }

    private void setOpenProtectEyeMode(boolean openProtectEyeMode){
        this.openProtectEyeMode = openProtectEyeMode;
    }


    /**
     * 设置页面透明度从startAlpha到toAlpha
     *
     * @param view
     * @param toAlpha
     * @param duration
     * @param listener
     */
    public void setViewBgAlpha(View view, float toAlpha, long duration, AnimatorListenerAdapter listener) {
        // A view without a background drawable cannot be faded, so the call returns and any
        // listener never fires.
        if(view == null || view.getBackground() == null)
            return;

        // The start value is read before the running fade is ended, so the new fade begins from
        // the alpha visible at call time.
        int start = view.getBackground().getAlpha();
        if (valueAnimator != null && valueAnimator.isRunning())
            valueAnimator.end();

        // Maps the 0 to 1 fraction to a drawable alpha: 0.9f * 255 truncates to 229, and 0 gives a
        // fully clear overlay.
        int to = (int) (toAlpha * 255);
        valueAnimator = ValueAnimator.ofInt(start, to);
        valueAnimator.setDuration(duration);
        valueAnimator.addUpdateListener((ValueAnimator animation) -> {
            int animatedValue = (int) animation.getAnimatedValue();
            // The lambda captures view, so each animator writes only to the view it was started
            // for.
            view.getBackground().setAlpha(animatedValue);
        });
        if (listener != null)
            valueAnimator.addListener(listener);
        valueAnimator.start();
    }

    /**
     * Returns a constant 1.0 whatever window is passed, so every dim target equals
     * WINDOW_DARK_SCALE.
     */
    private float getWindowBrightness(Window window) {
        return 1.0f;
    }

}
