/*
 * RecyclerView adapter for a list of operation buttons. Each button shows the icon and name from a
 * VideoOperateInfo. The layout is item_video_operate unless another is passed in, and it must hold
 * the three ids used by the ViewHolder. A tap on content_view reports the item's current position
 * and its info to OnClickListener.
 */
package com.soldalio.shortvideo.master.activity.videoedit.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.model.VideoOperateInfo;

import java.util.List;

/**
 * 图标加文字的操作按钮列表；布局需含 content_view、iv_icon、tv_title
 */
public class VideoOperateAdapter extends RecyclerView.Adapter<VideoOperateAdapter.ViewHolder> {

    private final Context mContext;
    /**
     * Inflated for every row. A custom layout must still contain content_view, iv_icon and
     * tv_title, or the holder's views are null.
     */
    private final int layoutId;
    private final List<VideoOperateInfo> operateInfoList;
    private OnClickListener onClickListener;

    public VideoOperateAdapter(Context context, List<VideoOperateInfo> operateInfoList) {
        this(context, R.layout.item_video_operate, operateInfoList);
    }

    public VideoOperateAdapter(Context context, @LayoutRes int layoutId, List<VideoOperateInfo> operateInfoList) {
        this.mContext = context;
        this.layoutId = layoutId;
        this.operateInfoList = operateInfoList;
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // info.icon is used as a drawable resource id.
        VideoOperateInfo info = operateInfoList.get(position);
        holder.iv_icon.setImageResource(info.icon);
        holder.tv_title.setText(info.name);
        holder.content_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time so that moved rows report correctly. Clicks
                // during a pending layout (NO_POSITION) are dropped.
                int adapterPosition = holder.getAdapterPosition();
                if (onClickListener != null && adapterPosition != RecyclerView.NO_POSITION) {
                    // The info is looked up again at the click position rather than captured at
                    // bind time, so it matches the position it is reported with.
                    onClickListener.onItemClick(adapterPosition, operateInfoList.get(adapterPosition));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // The list is kept by reference and must not be null. Changes made to it by the caller
        // show up only after notify calls.
        return operateInfoList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        View content_view;
        ImageView iv_icon;
        TextView tv_title;

        ViewHolder(View itemView) {
            super(itemView);
            content_view = itemView.findViewById(R.id.content_view);
            iv_icon = itemView.findViewById(R.id.iv_icon);
            tv_title = itemView.findViewById(R.id.tv_title);
        }
    }

    public interface OnClickListener {
        void onItemClick(int position, VideoOperateInfo info);
    }
}
