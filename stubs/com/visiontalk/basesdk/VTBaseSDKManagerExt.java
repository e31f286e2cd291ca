// Stand-in for the book-recognition SDK's licence service. It has no key and no server:
// every licence request is refused.
package com.visiontalk.basesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.visiontalk.vtloginsdk.login.callback.QRCodeAuthCallback;

public class VTBaseSDKManagerExt {
    public static final int LICENSE_REFUSED = 4003;
    private static final VTBaseSDKManagerExt INSTANCE = new VTBaseSDKManagerExt();

    public static VTBaseSDKManagerExt getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
        VTBaseSDKManager.getInstance().attach(context);
    }

    /**
     * Asks for a licence for the activation code; the answer comes later on the main thread.
     */
    public void getLicense(String activeQrcode, QRCodeAuthCallback callback) {
        new Handler(Looper.getMainLooper()).post(() ->
                callback.onQRCodeAuthFail(LICENSE_REFUSED, "授权失败：授权服务拒绝了激活码 " + activeQrcode));
    }
}
