/*
 * Subclasses implement click instead of onClick, so each click first plays the system click sound
 * and only then runs their handling.
 */
package com.ni.lovebook.audiotips;

import android.view.View;

import com.ni.lovebook.constant.SysAudioConstant;
import com.visiontalk.vtbrsdk.audio.VTAudioCtrl;

/**
 * Plays the click sound, then handles the click.
 */
public abstract class ClickAudioListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_BTN_EF_CLICK);
        click(v);
    }

    public abstract void click(View v);
}
