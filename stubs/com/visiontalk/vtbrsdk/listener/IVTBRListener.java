// Stand-in for the book-recognition SDK's callbacks to the app.
package com.visiontalk.vtbrsdk.listener;

import com.visiontalk.basesdk.api.mode.VTBRBookDataModel;
import com.visiontalk.basesdk.service.basecloud.entity.CardInfoEntity;
import com.visiontalk.vtbrsdk.audio.base.PageAudio;

public interface IVTBRListener {
    void onInitSuccess();

    void onInitFail(int code, String msg);

    void onRecognizeSuccess(VTBRBookDataModel model);

    void onRecognizeFail(int code, int state, String msg);

    /**
     * @return true when the app handled the card itself
     */
    boolean onGetCardInfoSuccess(CardInfoEntity cardInfoEntity, boolean isNew);

    /**
     * @return true when the app plays the page audio itself; false lets the SDK play it
     */
    boolean onGetPageAudio(PageAudio pageAudio);

    void onResDownloadProgress(int progress);

    /**
     * @param playing true when a page voice starts, false when it stops
     */
    void onVoiceStateChanged(boolean playing);
}
