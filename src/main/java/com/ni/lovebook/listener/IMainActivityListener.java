package com.ni.lovebook.listener;

import com.visiontalk.basesdk.api.mode.VTBRBookDataModel;

/**
 * Callbacks the main screen implements to reset playback, update buttons and deliver recognition
 * results.
 */
public interface IMainActivityListener {
    /**
     * 重置播放状态
     *
     */
    void notifyResetPlayCtrl();

    /**
     * @param value     状态值
     * @param type      类型
     */
    void notifyUIChange(int value, int type);

    /**
     * 识别结果
     * @param result 识别结果
     */
    void notifyRecognizeResult(VTBRBookDataModel result);
}
