/*
 * Shows a horizontal strip of animation effects inside a FrameLayout and reports taps through
 * OnAnimationSelectListener. init inflates layout_image_selector and sets up the RecyclerView.
 * setData then installs a new AnimationAdapter over the given list, and setSelectPosition marks
 * one item. The item at index 0 is a "none" entry: it shows a cancel view instead of an image and
 * is reported as position 0 with a null info. The list therefore needs an element at index 0,
 * because binding reads it even though its fields are never shown.
 */
package com.soldalio.shortvideo.master.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.model.VideoAnimationInfo;

import java.util.List;

/**
 * 动画效果选择 View
 */
public class AnimationSelectView extends FrameLayout {
    private String TAG = "AnimationSelectView";

    private Context mContext;

    private RecyclerView rv_image;
    private AnimationAdapter imageAdapter;
    /**
     * Called on every tap with no null check, so it must be set before the user can tap an item.
     */
    private OnAnimationSelectListener onAnimationSelectListener;

    public AnimationSelectView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public AnimationSelectView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AnimationSelectView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }


    public void init(Context mContext){
        this.mContext = mContext;
        inflate(mContext, getLayoutId(), this);
        rv_image = findViewById(R.id.rv_image);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        linearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        rv_image.setLayoutManager(linearLayoutManager);
    }

    /**
     * Replaces the adapter on each call, which drops any earlier highlight.
     */
    public void setData(List<VideoAnimationInfo> imageInfos){
        imageAdapter = new AnimationAdapter(imageInfos);
        rv_image.setAdapter(imageAdapter);
    }

    /**
     * Works only after setData, since the adapter is created there. n is stored as the highlight
     * with no range check.
     */
    public void setSelectPosition(int n){
        imageAdapter.setCurrentPosition(n);
    }

    public void setOnAnimationSelectListener(OnAnimationSelectListener onAnimationSelectListener) {
        this.onAnimationSelectListener = onAnimationSelectListener;
    }


    public int getLayoutId() {
        return R.layout.layout_image_selector;
    }

    private class AnimationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<VideoAnimationInfo> videoAnimationInfos;
        /**
         * -1 means nothing is highlighted, because no bound position equals it.
         */
        private int currentPosition = -1;

        public AnimationAdapter(List<VideoAnimationInfo> videoAnimationInfos) {
            this.videoAnimationInfos = videoAnimationInfos;
        }


        public void setCurrentPosition(int n) {
            currentPosition = n;
            // Rebinds every row so that both the old and the new highlight backgrounds update.
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(mContext).inflate(R.layout.item_video_animation, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
            final ViewHolder viewHolder = (ViewHolder) holder;
            final VideoAnimationInfo videoAnimationInfo = videoAnimationInfos.get(position);
            // Index 0 is always rendered as the "none" entry, whatever its title and image hold.
            if (position == 0){
                viewHolder.tv_title.setText("无");
                viewHolder.rl_cancel.setVisibility(View.VISIBLE);
                viewHolder.iv_image.setVisibility(View.GONE);
            }else {
                viewHolder.tv_title.setText(videoAnimationInfo.title);
                Glide.with(mContext).load(videoAnimationInfo.imageRes).into(viewHolder.iv_image);
                viewHolder.rl_cancel.setVisibility(View.GONE);
                viewHolder.iv_image.setVisibility(View.VISIBLE);
            }

            // Every bind resets the background, so recycled rows never keep a stale highlight.
            if (position == currentPosition) {
                viewHolder.contentView.setBackgroundResource(R.drawable.shape_cut_size_bg_2);
            } else {
                viewHolder.contentView.setBackgroundResource(R.color.transparent);
            }
            viewHolder.contentView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With more than 10 items the adapter tracks the selection itself. Tapping 0
                    // clears the highlight, and any other item is reported only when it differs
                    // from the current one, so a repeated tap is ignored.
                    if (getItemCount() > 10) {
                        //选项多于10个时记录并高亮选中项
                        if (position == 0) {
                            //第一项为取消
                            currentPosition = -1;
                            notifyDataSetChanged();
                            onAnimationSelectListener.onAnimationSelect(0,null);
                            return;
                        }
                        if (currentPosition != position) {
                            currentPosition = position;
                            notifyDataSetChanged();
                            onAnimationSelectListener.onAnimationSelect(currentPosition, videoAnimationInfo);
                        }

                    } else {
                        // With 10 items or fewer every tap is reported, repeats included.
                        // currentPosition is not touched here, so the highlight moves only through
                        // setSelectPosition.
                        if (position == 0) {
                            //第一项为取消
                            onAnimationSelectListener.onAnimationSelect(0,null);
                            return;
                        }
                        onAnimationSelectListener.onAnimationSelect(position, videoAnimationInfo);
                    }
                }
            });
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            return videoAnimationInfos.size();
        }


        private class ViewHolder extends RecyclerView.ViewHolder {
            private ImageView iv_image;
            private TextView tv_title;
            private View contentView;
            private View rl_cancel;

            private ViewHolder(final View view) {
                super(view);
                contentView = view.findViewById(R.id.content_view);
                rl_cancel = view.findViewById(R.id.rl_cancel);
                iv_image = view.findViewById(R.id.iv_image);
                tv_title = view.findViewById(R.id.tv_title);
            }
        }
    }

    //动画选择回调
    public interface OnAnimationSelectListener {

        /**
         * position is the adapter index; it is 0 with a null info for the "none" entry.
         */
        void onAnimationSelect(int position, VideoAnimationInfo videoAnimationInfo);
    }
}
