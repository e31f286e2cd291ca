/*
 * Shows a QR code for a caller-supplied string, along with a code text read from SharedPrefsUtil.
 * The string comes in through show and is stored. When onCreateDialog builds the view, the string
 * is turned into a bitmap. A close icon dismisses the dialog through a ClickAudioListener. The
 * last string and its bitmap are kept, so a repeat call with the same string reuses the bitmap.
 */
package com.ni.lovebook.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.ni.lovebook.R;
import com.ni.lovebook.audiotips.ClickAudioListener;
import com.ni.lovebook.utils.LogUtils;
import com.ni.lovebook.utils.QRCodeUtils;
import com.ni.lovebook.utils.ScreenUtil;
import com.ni.lovebook.utils.SharedPrefsUtil;

public class ReadRecordDialog extends BaseDialogFragment {
    private static final String TAG = "ReadRecordDialog";

    private ImageView ivQrCode;
    private String mInputContent;
    private String mContent;
    private Bitmap mReadRecordQRCodeBitmap;
    private TextView code;

    /**
     * The content is stored only after show(manager, tag) returns, so the QR step sees it only if
     * the view is built after this method finishes.
     */
    public void show(FragmentManager manager, String tag, String mInputContent) {
        show(manager, tag);
        this.mInputContent = mInputContent;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LogUtils.d(TAG,"");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_read_record, null);
        // This must run first, because the QR step reads ivQrCode for its size and the next line
        // sets its bitmap.
        initChildView(v);
        initReadRecordQRCode(mInputContent);
        ivQrCode.setImageBitmap(mReadRecordQRCodeBitmap);
        ImageView ivClose = v.findViewById(R.id.iv_close);
        ivClose.setOnClickListener(new ClickAudioListener() {
            @Override
            public void click(View v) {
                dismiss();
            }
        });
        code.setText(SharedPrefsUtil.getCode(getActivity()));
        builder.setView(v);
        return builder.create();
    }

    private void initChildView(View rootView) {
        ivQrCode = rootView.findViewById(R.id.iv_readRecord_qrCode);
        code = rootView.findViewById(R.id.code);
    }

    /**
     * Example: a first call with "a" sets mContent to "a" and builds a bitmap. A second call with
     * "a" reuses that bitmap. A call with "b" differs from mContent, so a new bitmap is built and
     * mContent becomes "b". A null url is encoded as the text "invalid url".
     */
    private void initReadRecordQRCode(String url) {
        if (url == null)
            url = "invalid url";
        if (mContent == null)
            mContent = url;
        LogUtils.i(TAG,"mContent = "+mContent);
        if (mReadRecordQRCodeBitmap == null || !mContent.equals(url)) {
            // Falls back to a 400 dp square when there is no image view; otherwise it uses the
            // view's current width and height.
            if (ivQrCode == null)
                mReadRecordQRCodeBitmap = QRCodeUtils.generateBitmap(getActivity(), url, ScreenUtil.dip2px(getActivity(), 400.0F), ScreenUtil.dip2px(getActivity(), 400.0F));
            else
                mReadRecordQRCodeBitmap = QRCodeUtils.generateBitmap(getActivity(), url, ivQrCode.getWidth(), ivQrCode.getHeight());
            mContent = url;
        }
    }
}
