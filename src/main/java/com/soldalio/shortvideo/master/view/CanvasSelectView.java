/*
 * A horizontal strip for picking a canvas image. It starts with two fixed tiles: a cancel tile and
 * an album tile. init fills the adapter from the canvas cache, or from the server if the cache is
 * null or empty. Either way the list reaches the adapter through a what=1 message on mHandler.
 * addList marks entries whose md5-named file already exists under Constants.CANVAS_PATH as ready.
 * A tap on a tile first passes a VIP/login gate. It then either hands a decoded bitmap to the
 * OnImageSelectListener or starts a download that moves the entry through status 0 (not
 * downloaded), 1 (downloading) and 2 (file on disk).
 */
package com.soldalio.shortvideo.master.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.activity.LoginActivity;
import com.soldalio.shortvideo.master.activity.VipActivity;
import com.soldalio.shortvideo.master.application.MyApplication;
import com.soldalio.shortvideo.master.manager.SourceCacheManager;
import com.soldalio.shortvideo.master.model.CanvasInfo;
import com.soldalio.shortvideo.master.utils.Constants;
import com.soldalio.shortvideo.master.web.request.BaseRequest;
import com.soldalio.shortvideo.master.web.request.CanvasListRequest;
import com.soldalio.shortvideo.master.web.response.BaseResponse;
import com.soldalio.shortvideo.master.web.response.CanvasListResponse;
import com.zz.utils.DLog;
import com.zz.utils.DownloadUtils;
import com.zz.utils.DrawableUtils;
import com.zz.utils.FileUtils;
import com.zz.utils.HASH;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CanvasSelectView extends FrameLayout {
    private String TAG = "CanvasSelectView";

    private Context mContext;
    /**
     * May stay null; every call through it is null-checked, so taps then do nothing beyond the
     * gate and download logic.
     */
    private OnImageSelectListener onImageSelectListener;
    private RecyclerView rv_image;
    private CanvasAdapter canvasAdapter;

    public CanvasSelectView(Context context) {
        super(context);
        init(context);
    }

    public CanvasSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CanvasSelectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Runs from every constructor. mHandler is already set here because field initializers run
     * before the constructor body. The adapter must be attached before the message is sent, since
     * handleMessage calls canvasAdapter.
     */
    public void init(final Context context) {
        mContext = context;

        // Inflates into this FrameLayout itself, so the layout must contain R.id.rv_image; a
        // subclass overriding getLayoutId has to keep that id.
        View.inflate(context, getLayoutId(), this);
        rv_image = findViewById(R.id.rv_image);

        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        rv_image.setLayoutManager(layoutManager);
        canvasAdapter = new CanvasAdapter();
        rv_image.setAdapter(canvasAdapter);

        // A null list and an empty list both fall through to the server request.
        List<CanvasInfo> canvasList = SourceCacheManager.getCanvasCacheData(context);
        if (canvasList != null&&canvasList.size()>0) {
            DLog.d(TAG, "从缓存中加载画布数据");
            // Cached data goes through the same handler message as server data, so addList runs on
            // the handler's looper in both cases.
            Message message = new Message();
            message.what = 1;
            message.obj = canvasList;
            mHandler.sendMessage(message);
        } else {
            DLog.d(TAG, "从服务器获取画布数据");
            // Only the first page of up to 50 canvases is fetched; no further pages are requested
            // here.
            new CanvasListRequest.Builder(mContext)
                    .setPage(1)
                    .setSize(50)
                    .build()
                    .request(new BaseRequest.RequestListener() {
                        @Override
                        public void onResponse(BaseResponse response) {
                            CanvasListResponse canvasListResponse = (CanvasListResponse) response;
                            // A null list adds nothing, and onError adds nothing either. In both
                            // cases the strip shows only the two fixed tiles.
                            if (canvasListResponse.getListData() != null) {
                                // 加入缓存
                                SourceCacheManager.addCanvasCache(context, canvasListResponse.getListData());
                                // 数据加载
                                Message message = new Message();
                                message.what = 1;
                                message.obj = canvasListResponse.getListData();
                                mHandler.sendMessage(message);
                            }
                        }

                        @Override
                        public void onError(Exception error) {

                        }
                    });
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    public void setOnImageSelectListener(OnImageSelectListener onImageSelectListener) {
        this.onImageSelectListener = onImageSelectListener;
    }

    public int getLayoutId() {
        return R.layout.layout_image_selector;
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs this view.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // Message code 1 always carries a List<CanvasInfo>, so the unchecked cast
                    // holds for both senders in init.
                    canvasAdapter.addList((List<CanvasInfo>) msg.obj);
                    break;
            }
        }
    };

    /**
     * Adapter positions 0 and 1 are the fixed tiles, and position p >= 2 shows
     * allCanvasInfos.get(p - 2).
     */
    private class CanvasAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<CanvasInfo> allCanvasInfos = new ArrayList<>();

        /**
         * Appends to the existing entries and does not replace them.
         */
        public void addList(List<CanvasInfo> canvasInfos) {

            for (CanvasInfo canvasInfo : canvasInfos) {
                // The file name is the md5 of the url, the same name the download step gives the
                // file. A canvas downloaded earlier is therefore found here and gets status 2 with
                // its path, so it needs no second download.
                if (FileUtils.exists(new File(Constants.CANVAS_PATH, HASH.md5(canvasInfo.url)).getAbsolutePath())) {
                    canvasInfo.path = new File(Constants.CANVAS_PATH, HASH.md5(canvasInfo.url)).getAbsolutePath();
                    canvasInfo.status = 2;
                }
            }

            allCanvasInfos.addAll(canvasInfos);
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_canvas, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final ViewHolder viewHolder = (ViewHolder) holder;

            // Each branch sets all three containers, because recycled holders keep the visibility
            // left by their last position.
            if (position == 0) {
                viewHolder.rl_cancel.setVisibility(View.VISIBLE);
                viewHolder.rl_album.setVisibility(View.GONE);
                viewHolder.rl_image.setVisibility(View.GONE);
            } else if (position == 1) {
                viewHolder.rl_album.setVisibility(View.VISIBLE);
                viewHolder.rl_cancel.setVisibility(View.GONE);
                viewHolder.rl_image.setVisibility(View.GONE);
            } else {
                viewHolder.rl_cancel.setVisibility(View.GONE);
                viewHolder.rl_album.setVisibility(View.GONE);
                viewHolder.rl_image.setVisibility(View.VISIBLE);

                // For example, position 5 maps to allCanvasInfos index 3.
                final CanvasInfo canvasInfo = allCanvasInfos.get(position - 2);
                Glide.with(mContext).load(canvasInfo.url).into(viewHolder.iv_image);
                // Status 0 and 1 both show the download icon; only a finished file (status 2)
                // hides it. Progress is stored but not displayed by this binding.
                if (canvasInfo.status == 2) {
                    viewHolder.iv_download.setVisibility(View.GONE);
                } else if (canvasInfo.status == 1) {
                    viewHolder.iv_download.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.iv_download.setVisibility(View.VISIBLE);
                }
                viewHolder.iv_vip.setVisibility(canvasInfo.isVip ? View.VISIBLE : View.GONE);

            }

            // The listener captures the bound position and uses it for the fixed-tile checks, the
            // list index and every notifyItemChanged call.
            viewHolder.contentView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (position == 0) {
                        if (onImageSelectListener != null) {
                            onImageSelectListener.onImageSelect(null, 0);
                        }
                    } else if (position == 1) {
                        if (onImageSelectListener != null) {
                            onImageSelectListener.onImageSelect(null, 1);
                        }
                    } else {
                        final CanvasInfo canvasInfo = allCanvasInfos.get(position - 2);
                        //根据是不是会员决定能不能使用
                        if (canvasInfo.isVip) {
                            if (!MyApplication.getInstance().getUserInfo().isLogin) {
                                LoginActivity.start(mContext);
                                return;
                            } else if (!MyApplication.getInstance().getUserInfo().isVip) {
                                VipActivity.start(mContext);
                                return;
                            }
                        }

                        // A ready file is decoded from its path and delivered with type 0, the
                        // same type the cancel tile uses with a null bitmap.
                        if (canvasInfo.status == 2) {
                            if (onImageSelectListener != null) {
                                onImageSelectListener.onImageSelect(DrawableUtils.getBitmap(canvasInfo.path), 0);
                            }
                        } else if (canvasInfo.status != 1) {
                            // Status is set to 1 before the download starts, so repeated taps
                            // cannot start a second download. The rebind keeps the download icon
                            // visible.
                            canvasInfo.status = 1;
                            canvasInfo.progress = 0;
                            notifyItemChanged(position);

                            DownloadUtils downloadUtils = new DownloadUtils(mContext);
                            downloadUtils.setSavePath(Constants.CANVAS_PATH);
                            // Uses the same md5 file name that addList checks, so the result is
                            // recognised on later loads.
                            downloadUtils.setFileName(HASH.md5(canvasInfo.url));
                            downloadUtils.setDownloadurl(canvasInfo.url);
                            downloadUtils.setDownloadListener(new DownloadUtils.DownloadListener() {
                                @Override
                                public void onError() {
                                    // Dropping back to status 0 lets the next tap retry the
                                    // download.
                                    canvasInfo.status = 0;
                                    canvasInfo.progress = 0;
                                    notifyItemChanged(position);
                                }

                                @Override
                                public void onCancel() {
                                    canvasInfo.status = 0;
                                    canvasInfo.progress = 0;
                                    notifyItemChanged(position);
                                }

                                @Override
                                public void progress(int progress) {
                                    canvasInfo.progress = progress;
                                    notifyItemChanged(position);
                                }

                                @Override
                                public void onDownloaded(String path) {
                                    // Finishing a download only marks the entry ready; the bitmap
                                    // is delivered on the user's next tap.
                                    canvasInfo.status = 2;
                                    canvasInfo.progress = 0;
                                    canvasInfo.path = path;
                                    notifyItemChanged(position);
                                }
                            });
                            try {
                                downloadUtils.startDownload();
                            } catch (Exception e) {
                                e.printStackTrace();
                                canvasInfo.status = 0;
                                canvasInfo.progress = 0;
                                notifyItemChanged(position);
                            }
                        }

                    }
                }
            });

        }

        @Override
        public int getItemCount() {
            // Two extra rows for the cancel and album tiles, so an empty list still yields a count
            // of 2.
            return allCanvasInfos.size() + 2;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private class ViewHolder extends RecyclerView.ViewHolder {
            private View contentView, rl_album, rl_cancel, rl_image;
            private ImageView iv_image, iv_vip, iv_download;

            private ViewHolder(View view) {
                super(view);

                contentView = view.findViewById(R.id.content_view);
                iv_image = view.findViewById(R.id.iv_image);
                iv_vip = view.findViewById(R.id.iv_vip);
                iv_download = view.findViewById(R.id.iv_download);

                rl_album = view.findViewById(R.id.rl_album);
                rl_cancel = view.findViewById(R.id.rl_cancel);
                rl_image = view.findViewById(R.id.rl_image);

            }
        }

    }

    public interface OnImageSelectListener {
        /**
         * type 0 delivers a canvas bitmap, or null from the cancel tile; type 1 asks the host to
         * open the album.
         */
        void onImageSelect(Bitmap bitmap, int type);//0:画布图片一般正常使用,1:打开相册
    }

}
