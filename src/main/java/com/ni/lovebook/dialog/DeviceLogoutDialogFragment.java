/*
 * Shows a two-button dialog and reports the user's choice through ILogoutDialogListener. Set the
 * listener before the user taps. With no listener set, "continue" only closes the dialog and
 * "exit" does nothing.
 */
package com.ni.lovebook.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.ni.lovebook.R;

public class DeviceLogoutDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    private ILogoutDialogListener dialogListener;
    public void setDialogListener(ILogoutDialogListener mListener){
        this.dialogListener = mListener;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View v  = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_device_logout,null);
        // Draws this view with a software layer instead of hardware acceleration.
        v.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
        v.findViewById(R.id.btn_continue_read).setOnClickListener(this);
        v.findViewById(R.id.btn_exit_app).setOnClickListener(this);
        builder.setView(v);
        return builder.create();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Closes the dialog before telling the listener to carry on.
            case R.id.btn_continue_read:
                dismiss();
                if (dialogListener != null){
                    dialogListener.onContinueRead();
                }
                break;
            // The dialog is left open here, so closing it or the app is up to onExitApp.
            case R.id.btn_exit_app:
                if (dialogListener != null){
                    dialogListener.onExitApp();
                }
                break;
        }
    }

    public interface ILogoutDialogListener{
        void onContinueRead();
        void onExitApp();
    }
}
