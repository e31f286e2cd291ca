/*
 * Shows a dialog that the back key and outside taps cannot close. Its single OK button is the only
 * way to close it, and that button hands control to the listener's onSetting.
 */
package com.ni.lovebook.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ni.lovebook.R;
import com.ni.lovebook.utils.LogUtils;

public class PressionDineDialog extends BaseDialogFragment {
    private static final String TAG = "PressionDineDialog";
    private TextView tvOk;
    PressionDineListener dialogListener;
    public void setDialogListener(PressionDineListener mListener){
        this.dialogListener = mListener;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LogUtils.d(TAG,"");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.dialog);
        View v  = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_pression,null);
        initChildView(v);
        // With cancelable turned off, only the OK button can dismiss the dialog.
        setCancelable(false);
        builder.setView(v);
        return builder.create();
    }

    private void initChildView(View rootView){
        tvOk = rootView.findViewById(R.id.tv_ok);
        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener, the OK tap is ignored and the dialog stays up, so
                // setDialogListener has to be called before the dialog is shown.
                if(dialogListener != null){
                    dismiss();
                    dialogListener.onSetting();
                }
            }
        });
    }

    /**
     * Receives the OK tap after the dialog has been dismissed.
     */
    public interface PressionDineListener {
        void onSetting();
    }
}
