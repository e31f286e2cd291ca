package com.ni.lovebook.audiotips;

import com.ni.lovebook.constant.SysAudioConstant;

/**
 * Tips while recognising: on the cover, a prompt pointing at the drawer.
 */
public class RecognizeAudioTips {
    private final AudioTips mCoverTips = new AudioTips(SysAudioConstant.SYS_COVER_TIPS);

    public void startShowCoverTips() {
        mCoverTips.start();
    }

    public void stopShowCoverTips() {
        mCoverTips.stop();
    }

    public void stopAllTips() {
        mCoverTips.stop();
    }
}
