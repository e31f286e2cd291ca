/*
 * Builds an agreement dialog: a WebView showing a statement page, confirm and cancel buttons, and
 * a text link that opens StatmentActivity. Callers pass the mode flag and both click callbacks
 * through initDialog before the dialog is created, since onCreateDialog reads the flag once to lay
 * out the buttons. Each button dismisses the dialog first and then forwards the click to its
 * stored callback, if one is set.
 */
package com.ni.lovebook.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ni.lovebook.R;
import com.ni.lovebook.activity.StatmentActivity;
import com.ni.lovebook.utils.AppManager;

public class AgreementDialogFragment extends BaseDialogFragment {

    /**
     * When true, the dialog offers only the confirm button, relabelled with R.string.sure. When
     * false, both buttons are shown.
     */
    private boolean isClick;
    private WebView webView;
    private TextView confirm;
    private TextView xieyi;
    private String content;
    private Intent intent;
    private View.OnClickListener confirmClick;
    private View.OnClickListener cancelClick;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view  = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_agreement,null);
        View cancel = view.findViewById(R.id.cancel);
        webView = view.findViewById(R.id.webview);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissal comes before the callback, so the callback runs while the dialog is
                // already closing. A null callback just closes it.
                dismiss();
                if (cancelClick != null)
                    cancelClick.onClick(v);
            }
        });
        confirm = view.findViewById(R.id.confirm);
        // Example: initDialog(true, a, b) gives a single confirm button, so b can never be reached
        // because cancel is hidden.
        if(isClick){
            confirm.setText(R.string.sure);
            cancel.setVisibility(View.GONE);
        }else{
            cancel.setVisibility(View.VISIBLE);
        }
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (confirmClick != null)
                    confirmClick.onClick(v);
            }
        });
        xieyi = view.findViewById(R.id.tv_xieyi);
        xieyi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatmentActivity.instance(getContext());
            }
        });
        initWeb();
        builder.setView(view);
        return builder.create();
    }

    /**
     * Does nothing while intent is null. Otherwise it waits 1500 ms on a Handler for the calling
     * thread, then starts the intent and asks AppManager to finish an activity.
     */
    private void startToIntent(){
        if (intent != null)
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(intent);
                    AppManager.getAppManager().finishActivity();
                }
            },1500);
    }

    /**
     * Turns JavaScript on for the page and keeps file access and built-in zoom off. The client set
     * after loading keeps link navigation inside this WebView.
     */
    private void initWeb(){
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setBuiltInZoomControls(false);
        webView.loadUrl("http://docs.example/wxh5/#/statement");
        webView.setWebViewClient(new webViewClient());
    }

    /**
     * isClick is read only when the dialog view is built, so it must be set before showing. The
     * two callbacks are read at click time.
     */
    public void initDialog(boolean isClick,View.OnClickListener confirmClick,View.OnClickListener cancelClick){
        this.isClick = isClick;
        this.confirmClick = confirmClick;
        this.cancelClick = cancelClick;
    }

    /**
     * Loads every requested URL in the same WebView and returns true, so tapped links stay inside
     * the dialog.
     */
    private class webViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }
}
