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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.model.TransitionAnimInfo;
import com.zz.utils.DLog;
import com.zz.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 转场选择 View: a horizontal strip of the transitions bundled under assets/transition/. The
 * first item is "无" and reports null; any other tap reports a TransitionAnimInfo whose maskPath
 * is the asset copied under getFilesDir().
 */
public class TransitionAnimView extends FrameLayout {
    private String TAG = "TransitionAnimView";

    private Context mContext;
    private RecyclerView rv_image;
    private String titlePrefix = "";
    private OnTransitionSelectListener onTransitionSelectListener;

    public TransitionAnimView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public TransitionAnimView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TransitionAnimView(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        inflate(context, R.layout.layout_image_selector, this);
        rv_image = findViewById(R.id.rv_image);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        rv_image.setLayoutManager(linearLayoutManager);
    }

    /**
     * 1 = basic (assets/transition/base), 2 = mask (assets/transition/mask). Every file of that
     * folder, in name order, becomes one item.
     */
    public void setType(int type) {
        String dir = type == 1 ? "transition/base" : "transition/mask";
        titlePrefix = type == 1 ? "基础" : "遮罩";
        List<TransitionAnimInfo> list = new ArrayList<>();
        list.add(null);
        try {
            String[] names = mContext.getAssets().list(dir);
            Arrays.sort(names);
            for (String name : names) {
                String asset = dir + "/" + name;
                TransitionAnimInfo info = new TransitionAnimInfo();
                info.maskPath = FileUtils.copyAssetFile(mContext, asset, new File(mContext.getFilesDir(), asset).getAbsolutePath());
                if (info.maskPath != null) {
                    list.add(info);
                }
            }
        } catch (IOException e) {
            DLog.e(TAG, "setType: " + e);
        }
        rv_image.setAdapter(new TransitionAdapter(list));
    }

    public void setOnTransitionSelectListener(OnTransitionSelectListener onTransitionSelectListener) {
        this.onTransitionSelectListener = onTransitionSelectListener;
    }

    private class TransitionAdapter extends RecyclerView.Adapter<ViewHolder> {
        private final List<TransitionAnimInfo> infos;

        private TransitionAdapter(List<TransitionAnimInfo> infos) {
            this.infos = infos;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_video_animation, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            final TransitionAnimInfo info = infos.get(position);
            // Position 0 is the "无" entry, drawn by rl_cancel.
            holder.rl_cancel.setVisibility(info == null ? View.VISIBLE : View.GONE);
            holder.iv_image.setVisibility(info == null ? View.GONE : View.VISIBLE);
            holder.iv_image.setImageResource(R.drawable.icon_transition);
            holder.tv_title.setText(info == null ? "无" : titlePrefix + position);
            holder.contentView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onTransitionSelectListener != null) {
                        onTransitionSelectListener.onTransitionSelect(info);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return infos.size();
        }
    }

    private static class ViewHolder extends RecyclerView.ViewHolder {
        private final View contentView;
        private final View rl_cancel;
        private final ImageView iv_image;
        private final TextView tv_title;

        private ViewHolder(View view) {
            super(view);
            contentView = view.findViewById(R.id.content_view);
            rl_cancel = view.findViewById(R.id.rl_cancel);
            iv_image = view.findViewById(R.id.iv_image);
            tv_title = view.findViewById(R.id.tv_title);
        }
    }

    public interface OnTransitionSelectListener {
        void onTransitionSelect(TransitionAnimInfo transitionAnimInfo);
    }
}
