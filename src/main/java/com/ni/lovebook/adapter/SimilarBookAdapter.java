/*
 * Binds a list of similar books to RecyclerView rows that show a cover and a name. The row whose
 * thumbnail URL equals the one given at construction is marked, and row clicks go to an optional
 * listener. setData replaces the whole list and redraws every row.
 */
package com.ni.lovebook.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.ni.lovebook.R;
import com.ni.lovebook.utils.BindingManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Similar books as covers with names; the shown book (its thumbnail is selectPic) is marked.
 */
public class SimilarBookAdapter extends RecyclerView.Adapter<SimilarBookAdapter.ViewHolder> {
    private final String mSelectPic;
    /**
     * Starts empty; setData may replace it with null, which getItemCount treats as zero rows.
     */
    private List<BindingManager.BookInfo> mData = new ArrayList<>();
    private itemClickListener mListener;

    public SimilarBookAdapter(String selectPic) {
        mSelectPic = selectPic;
    }

    public void setData(List<BindingManager.BookInfo> data) {
        mData = data;
        notifyDataSetChanged();
    }

    public void setListener(itemClickListener listener) {
        mListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_similar_book, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final BindingManager.BookInfo info = mData.get(position);
        holder.tvName.setText(info.getName());
        Glide.with(holder.ivCover).load(info.getThumbnailUrl()).placeholder(R.color.guide_login_1).into(holder.ivCover);
        // Set on every bind because rows are recycled; without it, a row left selected from an
        // earlier book would stay marked. Example: selectPic "a.jpg" with thumbnail "a.jpg"
        // selects the row; a null thumbnail never does.
        holder.itemView.setSelected(info.getThumbnailUrl() != null && info.getThumbnailUrl().equals(mSelectPic));
        // The listener is read at click time, so a setListener call made after binding still takes
        // effect; info is the book bound to the row at this moment.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.click(info);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mData == null ? 0 : mData.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView ivCover;
        final TextView tvName;

        ViewHolder(View itemView) {
            super(itemView);
            ivCover = itemView.findViewById(R.id.iv_cover);
            tvName = itemView.findViewById(R.id.tv_name);
        }
    }

    public interface itemClickListener {
        void click(BindingManager.BookInfo info);
    }
}
