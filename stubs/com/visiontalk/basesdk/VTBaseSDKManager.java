// Stand-in for the book-recognition SDK's base manager: plain open and device ids of this device.
package com.visiontalk.basesdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.visiontalk.vtbrsdk.VTBRConfigure;

import java.util.UUID;

public class VTBaseSDKManager {
    private static final VTBaseSDKManager INSTANCE = new VTBaseSDKManager();
    private Context mContext;

    public static VTBaseSDKManager getInstance() {
        return INSTANCE;
    }

    /**
     * Called by the SDK's entry points; the ids need a context to be kept on this device.
     */
    public void attach(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * A random id made once on this device and kept in the SDK's own preferences.
     */
    public String getDeviceID() {
        if (mContext == null) {
            return null;
        }
        SharedPreferences sp = mContext.getSharedPreferences("vt_base_sdk", Context.MODE_PRIVATE);
        String id = sp.getString("udid", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("udid", id).apply();
        }
        return id;
    }

    public String getOpenID() {
        String deviceId = getDeviceID();
        return deviceId == null ? null : VTBRConfigure.getUdidType().name().toLowerCase() + "_" + deviceId;
    }
}
