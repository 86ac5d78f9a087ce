/*
 * Shows the selected image paths in a RecyclerView, with an extra add slot while fewer than three
 * are chosen. The constructor and setDatas keep the caller's list in mData. They build mDataui,
 * the list that is actually displayed, by copying that list and appending an empty path when it
 * holds fewer than NUM entries. onBindViewHolder loads each path with Glide and hides the delete
 * button on the empty slot. Taps on the image or on the delete button go to the listener with the
 * path and position.
 */
package com.ixvizo.questionfeedback.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.ixvizo.questionfeedback.R;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Describe:图片
 */
public class ImageAdapter extends RecyclerView.Adapter {
    private Context mContext;
    /**
     * After the constructor runs, this holds the caller's list itself, not a copy.
     */
    private List<String> mData = new ArrayList<>();
    private List<String> mDataui = new ArrayList<>();
    /**
     * Display limit: with 2 paths mDataui gets 3 entries, the last being ""; with 3 or more paths
     * no slot is added.
     */
    private int NUM = 3;

    public ImageAdapter(Context context, List<String> data) {
        this.mContext = context;
        this.mData = data;

        mDataui.clear();
        mDataui.addAll(data);
        int len = data.size();
        if (len < NUM) {
            mDataui.add(len, "");
        }

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_imageselect, null);
        return new ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holders, final int position) {
        ViewHolder holder = (ViewHolder) holders;
        // An entry that fails to load, such as the empty placeholder path, shows iv_add, and that
        // is how the add slot gets its icon.
        Glide.with(mContext)
                .load(mDataui.get(position))
                .error(R.mipmap.iv_add)
                .centerCrop()
                .into(holder.mivpic);
        final String path = mDataui.get(position);
        holder.mivdelete.setVisibility("".equals(path) ? View.GONE : View.VISIBLE);
        holder.mivpic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is the one captured at bind time. The listener field starts null, so it
                // must be set before any tap.
                onItemClickListener.onItemClick(v, path, position);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        holder.mivdelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClickListener.onItemDeleteClick(v, path, position);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
    }

    /**
     * Rebuilds both lists the same way the constructor does, but notifies no observers, so the
     * list redraws only when the caller notifies the adapter.
     */
    public void setDatas(List<String> data) {
        mData = data;
        mDataui.clear();
        mDataui.addAll(data);
        int len = data.size();
        if (len < NUM) {
            mDataui.add(len, "");
        }
    }

    @Override
    public int getItemCount() {
        return mDataui == null ? 0 : mDataui.size();
    }

    /**
     * getDatas returns the real paths without the placeholder; getUiDatas returns the displayed
     * list, which may end with "".
     */
    public List<String> getDatas() {
        return mData;
    }

    public List<String> getUiDatas() {
        return mDataui;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView mivpic;
        public ImageView mivdelete;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            mivpic = itemView.findViewById(R.id.iv_pic);
            mivdelete = itemView.findViewById(R.id.iv_delete);
        }
    }

    private OnItemClickListener onItemClickListener = null;

    // 定义点击回调接口
    public interface OnItemClickListener {
        void onItemClick(View view, String imgUri, int position);

        void onItemDeleteClick(View view, String imgUri, int position);
    }

    // 提供点击回调接口的设置方法
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
}
