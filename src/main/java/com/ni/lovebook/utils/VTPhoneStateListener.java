/*
 * Adapts PhoneStateListener to a one-method interface: each call-state change goes on as the state
 * int alone, without the phone number. The Context argument is not kept.
 */
package com.ni.lovebook.utils;

import android.content.Context;
import android.telephony.PhoneStateListener;

/**
 * Forwards the phone's call state to the reading screen.
 */
public class VTPhoneStateListener extends PhoneStateListener {
    private final IPhoneStatsChangeListener mListener;

    public VTPhoneStateListener(Context context, IPhoneStatsChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void onCallStateChanged(int state, String phoneNumber) {
        super.onCallStateChanged(state, phoneNumber);
        // mListener is used without a check, so a null listener throws at the first state change.
        mListener.onCallStateChanged(state);
    }

    public interface IPhoneStatsChangeListener {
        void onCallStateChanged(int state);
    }
}
