// Stand-in for zxing-lite's OnCaptureCallback (not in any served zxing-lite version).
package com.king.zxing;

/**
 * Receives the text of a decoded code from CaptureHelper, on the main thread.
 */
public interface OnCaptureCallback {

    /**
     * @return true if the result was handled; false lets CaptureHelper resume decoding
     */
    boolean onResultCallback(String result);
}
