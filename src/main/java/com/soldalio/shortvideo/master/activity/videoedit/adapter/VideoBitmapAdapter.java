/*
 * RecyclerView adapter for the editing timeline, with one row per clip. Each row is a strip of
 * thumbnail bitmaps and a transition button, shown on every row except the first, plus a border
 * when the row is selected. Key-frame marks are kept per clip in keyFrameNodes. Every add, delete
 * or highlight call acts on the selected clip, or on clip 0 when none is selected, and then
 * redraws just that row. Clicks on the thumbnails and on the transition button both go to
 * OnClickListener with the row's current adapter position.
 */
package com.soldalio.shortvideo.master.activity.videoedit.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.soldalio.shortvideo.master.R;
import com.zz.ui.utils.MeasureUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 时间轴：每个片段一行缩略图（按位图原宽绘制，总宽即 CompositionManager 算出的缩略图总宽），
 * 片段前是转场按钮（第一个片段没有），选中的片段加边框，关键帧画在所在片段上。
 */
public class VideoBitmapAdapter extends RecyclerView.Adapter<VideoBitmapAdapter.ViewHolder> {

    private static final int KEY_FRAME_COLOR = 0xFFFFFFFF;
    private static final int KEY_FRAME_FOUND_COLOR = 0xFFFFD54F;

    private final Context mContext;
    private List<List<Bitmap>> bitmapList;
    /**
     * -1 means no clip is selected, and then no row shows the selection border.
     */
    private int selectPosition = -1;
    private OnClickListener onClickListener;
    /**
     * 片段位置 → 该片段上的关键帧；x 为在该行内的像素位置（调用方算好）
     */
    private final Map<Integer, List<KeyFrameNode>> keyFrameNodes = new HashMap<>();

    public VideoBitmapAdapter(Context context, List<List<Bitmap>> bitmapList) {
        this.mContext = context;
        this.bitmapList = bitmapList;
    }

    public void setBitmapList(List<List<Bitmap>> bitmapList) {
        this.bitmapList = bitmapList;
        notifyDataSetChanged();
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * 选中并高亮某个片段
     */
    public void refreshItem(int position) {
        // The old row is redrawn first to drop its border, then the new row to show it.
        int old = selectPosition;
        selectPosition = position;
        if (old >= 0) {
            notifyItemChanged(old);
        }
        notifyItemChanged(position);
    }

    public void cancelSelect() {
        int old = selectPosition;
        selectPosition = -1;
        if (old >= 0) {
            notifyItemChanged(old);
        }
    }

    /**
     * 关键帧属于当前选中的片段
     */
    private int keyFramePosition() {
        // With nothing selected (selectPosition -1), key-frame calls go to clip 0, so marks can
        // land on the first clip.
        return Math.max(selectPosition, 0);
    }

    private List<KeyFrameNode> currentNodes() {
        // The list for a clip is made on first use, so reads through currentNodes never return
        // null.
        List<KeyFrameNode> nodes = keyFrameNodes.get(keyFramePosition());
        if (nodes == null) {
            nodes = new ArrayList<>();
            keyFrameNodes.put(keyFramePosition(), nodes);
        }
        return nodes;
    }

    public void addKeyFrameNode(long atTimeUs, int x) {
        // Any node already at this time is removed first, so a clip holds at most one node per
        // time and a repeat add only moves its x.
        deleteNode(atTimeUs);
        currentNodes().add(new KeyFrameNode(atTimeUs, x));
        notifyItemChanged(keyFramePosition());
    }

    public void deleteKeyFrameNode(long atTimeUs) {
        deleteNode(atTimeUs);
        notifyItemChanged(keyFramePosition());
    }

    /**
     * The iterator lets nodes be removed during the loop, and every node with a matching time is
     * removed.
     */
    private void deleteNode(long atTimeUs) {
        Iterator<KeyFrameNode> iterator = currentNodes().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().atTimeUs == atTimeUs) {
                iterator.remove();
            }
        }
    }

    /**
     * 播放经过关键帧时高亮它
     */
    public void findKeyFrameNode(long atTimeUs) {
        setFound(atTimeUs, true);
    }

    public void cancelFindKeyFrameNode(long atTimeUs) {
        setFound(atTimeUs, false);
    }

    /**
     * All nodes at this time are flagged. The row is redrawn even when nothing matched.
     */
    private void setFound(long atTimeUs, boolean found) {
        for (KeyFrameNode node : currentNodes()) {
            if (node.atTimeUs == atTimeUs) {
                node.found = found;
            }
        }
        notifyItemChanged(keyFramePosition());
    }

    public void deleteAllKeyFrame() {
        keyFrameNodes.clear();
        notifyDataSetChanged();
    }

    /**
     * Clears marks for one clip only; the other clips keep theirs.
     */
    public void deleteVideoAllKeyFrame(int position) {
        keyFrameNodes.remove(position);
        notifyItemChanged(position);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_video_bitmap, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // bitmapList is read without a null check. getItemCount returns 0 when it is null, so this
        // line is only reached when the list exists.
        List<Bitmap> bitmaps = bitmapList.get(position);
        // Holders are reused, so thumbnails and marks from the previous bind are removed before
        // new ones are added.
        holder.ll_video_pic.removeAllViews();
        for (Bitmap bitmap : bitmaps) {
            ImageView imageView = new ImageView(mContext);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setImageBitmap(bitmap);
            // Each thumbnail is as wide as its bitmap in pixels, so a row is as wide as the sum of
            // its bitmaps, for example three 120px bitmaps make a 360px row.
            holder.ll_video_pic.addView(imageView, new LinearLayout.LayoutParams(bitmap.getWidth(), ViewGroup.LayoutParams.MATCH_PARENT));
        }
        holder.v_select.setVisibility(position == selectPosition ? View.VISIBLE : View.GONE);
        // 第一个片段前没有转场
        holder.iv_transitions.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);

        holder.fl_key_frame.removeAllViews();
        List<KeyFrameNode> nodes = keyFrameNodes.get(position);
        if (nodes != null) {
            // Marks are 8dp squares. Each one sits at the bottom of the overlay, pushed right by
            // its stored x.
            int size = MeasureUtil.dip2px(mContext, 8);
            for (KeyFrameNode node : nodes) {
                View mark = new View(mContext);
                mark.setBackgroundColor(node.found ? KEY_FRAME_FOUND_COLOR : KEY_FRAME_COLOR);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, Gravity.BOTTOM);
                params.leftMargin = node.x;
                holder.fl_key_frame.addView(mark, params);
            }
        }

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, not at bind time, so a row that moved after
                // binding still reports its current index. It is NO_POSITION while the layout is
                // pending, and then the click is dropped.
                int adapterPosition = holder.getAdapterPosition();
                if (onClickListener != null && adapterPosition != RecyclerView.NO_POSITION) {
                    onClickListener.onClickListener(adapterPosition, v);
                }
            }
        };
        // Both views share one listener, so the receiver tells a thumbnail tap from a transition
        // tap by the view it is passed.
        holder.ll_video_pic.setOnClickListener(clickListener);
        holder.iv_transitions.setOnClickListener(clickListener);
    }

    @Override
    public int getItemCount() {
        return bitmapList == null ? 0 : bitmapList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout ll_video_pic;
        ImageView iv_transitions;
        View v_select;
        FrameLayout fl_key_frame;

        ViewHolder(View itemView) {
            super(itemView);
            ll_video_pic = itemView.findViewById(R.id.ll_video_pic);
            iv_transitions = itemView.findViewById(R.id.iv_transitions);
            v_select = itemView.findViewById(R.id.v_select);
            fl_key_frame = itemView.findViewById(R.id.fl_key_frame);
        }
    }

    private static class KeyFrameNode {
        /**
         * Time the node stands for. It is also the key for replacing, deleting and highlighting
         * the node.
         */
        final long atTimeUs;
        /**
         * Left offset in pixels within the clip's row, used as the mark's leftMargin.
         */
        final int x;
        /**
         * True while playback is on this key frame; it switches the mark to the found color.
         */
        boolean found;

        KeyFrameNode(long atTimeUs, int x) {
            this.atTimeUs = atTimeUs;
            this.x = x;
        }
    }

    public interface OnClickListener {
        void onClickListener(int position, View view);
    }
}
