/*
 * Lists books similar to a selected one and lets the user pick one to take priority. show stores
 * the selected thumbnail URL, the book list and a cover listener; onCreateDialog then fills a
 * RecyclerView through SimilarBookAdapter. Picking the already selected book just closes the
 * dialog. Picking another book sends its id and the SDK's open id to
 * BindingManager.setSimilarBookPriority, and on a success reply the listener is told about the new
 * book.
 */
package com.ni.lovebook.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ni.lovebook.R;
import com.ni.lovebook.adapter.SimilarBookAdapter;
import com.ni.lovebook.audiotips.ClickAudioListener;
import com.ni.lovebook.listener.IClickCoverListener;
import com.ni.lovebook.utils.BindingManager;
import com.ni.lovebook.utils.LogUtils;
import com.visiontalk.basesdk.VTBaseSDKManager;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SimilarBooksDialog extends BaseDialogFragment {
    private static final String TAG = "SimilarBooksDialog";

    private String mSelectPic;
    /**
     * Starts as an empty list, so the adapter has data even if show never supplies any. show
     * replaces it with the caller's list reference.
     */
    private List<BindingManager.BookInfo> dataList = new ArrayList<>();
    private IClickCoverListener mCoverListener;

    /**
     * The fields are assigned after show(manager, tag) returns, so they reach the adapter only if
     * the view is built later.
     */
    public void show(FragmentManager manager , String tag, String selectPic, List<BindingManager.BookInfo> dataList, IClickCoverListener coverListener){
        show(manager,tag);
        this.mSelectPic = selectPic;
        this.dataList = dataList;
        this.mCoverListener = coverListener;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LogUtils.d(TAG,"");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_similar_books, null);
        initChildView(v);
        ImageView ivClose = v.findViewById(R.id.iv_close);
        ivClose.setOnClickListener(new ClickAudioListener() {
            @Override
            public void click(View v) {
                dismiss();
            }
        });
        builder.setView(v);
        return builder.create();


    }

    private void initChildView(View rootView){
        RecyclerView listView = rootView.findViewById(R.id.rv_list);
        SimilarBookAdapter adapter = new SimilarBookAdapter(mSelectPic);
        listView.setAdapter(adapter);
        adapter.setData(dataList);
        adapter.setListener(new SimilarBookAdapter.itemClickListener() {
            @Override
            public void click(BindingManager.BookInfo info) {
                // The selected book is recognised by its thumbnail URL matching mSelectPic, not by
                // its book id.
                if(mSelectPic.equals(info.getThumbnailUrl()))
                    dismiss();
                else
                    updateBookResource(info);
            }
        });
    }

    private void updateBookResource(final BindingManager.BookInfo info){
        BindingManager.getInstance().setSimilarBookPriority(getActivity(), info.getBookId(), VTBaseSDKManager.getInstance().getOpenID(), new Callback<BindingManager.Message>() {
            @Override
            public void onResponse(Call<BindingManager.Message> call, Response<BindingManager.Message> response) {
                // Success means a body whose code is the string "0". Then a toast is shown, the
                // listener receives the chosen book, and the dialog closes. Any other reply closes
                // the dialog without a message.
                if(response.body() != null && response.body().getCode().equals("0")) {
                    // getActivity returns null once the fragment is detached, so the toast is
                    // skipped in that case.
                    if(getActivity() != null)
                        Toast.makeText(getActivity(),"设置成功",Toast.LENGTH_SHORT).show();
                    if(mCoverListener !=null)
                        mCoverListener.onItem(info);
                    dismiss();
                }else{
                    dismiss();
                }
            }

            @Override
            public void onFailure(Call<BindingManager.Message> call, Throwable t) {
                // On a network failure the dialog stays open and shows the error, so another book
                // can be picked. A dialog already closed shows nothing.
                if(getActivity() != null)
                    Toast.makeText(getActivity(),t.getMessage(),Toast.LENGTH_SHORT).show();
            }
        });
    }
}
