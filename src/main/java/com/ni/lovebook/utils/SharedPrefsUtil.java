/*
 * Keeps a few app flags and strings in one private SharedPreferences file. Every accessor opens
 * that file through sp and reads with a default when the key is absent: false for flags, "" for
 * strings, 0 for the int. Each setter writes one key and commits with apply, which updates the
 * in-memory values at once and writes to disk in the background.
 */
package com.ni.lovebook.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings: agreement, binding (device id, code, licence) and view modes.
 */
public class SharedPrefsUtil {
    /**
     * File name shared by every accessor; renaming it leaves values stored under the old name
     * unread.
     */
    private static final String NAME = "lovebook";
    private static final String KEY_AGREEMENT = "agreement";
    private static final String KEY_APP_AUTH_FLAG = "app_auth_flag";
    private static final String KEY_LICENSE = "license";
    private static final String KEY_U_DEVICEID = "u_deviceid";
    /**
     * One key serves setRegistQRCode, getRegistQRCod and getCode, so all three see the same value.
     */
    private static final String KEY_REGIST_QRCODE = "regist_qrcode";
    private static final String KEY_OPEN_VIEW = "open_view";
    private static final String KEY_OPEN_EYE_MODE = "open_eye_mode";

    /**
     * Android hands back the same cached instance for a given name, so opening it on each call is
     * cheap.
     */
    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static boolean getAgreement(Context context) {
        return sp(context).getBoolean(KEY_AGREEMENT, false);
    }

    public static void setAgreement(Context context, boolean agreement) {
        sp(context).edit().putBoolean(KEY_AGREEMENT, agreement).apply();
    }

    public static boolean getAppAuthFlag(Context context) {
        return sp(context).getBoolean(KEY_APP_AUTH_FLAG, false);
    }

    public static void setAppAuthFlag(Context context, boolean flag) {
        sp(context).edit().putBoolean(KEY_APP_AUTH_FLAG, flag).apply();
    }

    public static String getLicense(Context context) {
        // Returns "" when nothing is stored, so a caller can't tell a missing licence from a
        // stored empty one.
        return sp(context).getString(KEY_LICENSE, "");
    }

    public static void setLicense(Context context, String license) {
        sp(context).edit().putString(KEY_LICENSE, license).apply();
    }

    public static String getUDeviceid(Context context) {
        // Returns "" until setUDeviceid has stored a value.
        return sp(context).getString(KEY_U_DEVICEID, "");
    }

    public static void setUDeviceid(Context context, String uDeviceid) {
        sp(context).edit().putString(KEY_U_DEVICEID, uDeviceid).apply();
    }

    public static void setRegistQRCode(Context context, String code) {
        sp(context).edit().putString(KEY_REGIST_QRCODE, code).apply();
    }

    public static String getRegistQRCod(Context context) {
        return sp(context).getString(KEY_REGIST_QRCODE, "");
    }

    /**
     * The code this device was registered with.
     */
    public static String getCode(Context context) {
        // Same value and the same "" default as getRegistQRCod; it only reads under another name.
        return getRegistQRCod(context);
    }

    public static int getOpenView(Context context) {
        // Returns 0 when the key was never written.
        return sp(context).getInt(KEY_OPEN_VIEW, 0);
    }

    public static void setOpenEyeMode(Context context, boolean open) {
        sp(context).edit().putBoolean(KEY_OPEN_EYE_MODE, open).apply();
    }
}
