// Stand-in for the book-recognition SDK's licence service callback.
package com.visiontalk.vtloginsdk.login.callback;

public interface QRCodeAuthCallback {
    void onQRCodeAuthSuccess(String license);

    void onQRCodeAuthFail(int code, String msg);
}
