/*
 * Lets the user review and replace the layers of an AE template, then export the result as a
 * video. initViewAndEvent reads the template info from the launching intent and the shared
 * LSOAexModule from the application. It then wires the player view and its controller and fills a
 * horizontal list with the module's image layers. Selection stays in sync both ways: the
 * controller reports the active layer to the list, and tapping a row pauses playback and seeks the
 * player to that layer. Results delivered to onActivityResult update the layer objects and
 * template elements in place, and export runs on the player view before opening the preview
 * screen.
 */
package com.soldalio.shortvideo.master.activity.aevideo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.signature.ObjectKey;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.activity.LoginActivity;
import com.soldalio.shortvideo.master.activity.VipActivity;
import com.soldalio.shortvideo.master.activity.videoedit.VideoPreviewActivity;
import com.soldalio.shortvideo.master.ae.AeConfigUtils;
import com.soldalio.shortvideo.master.ae.AeVideoPlayerController;
import com.soldalio.shortvideo.master.application.MyApplication;
import com.soldalio.shortvideo.master.base.BaseFragmentActivity;
import com.soldalio.shortvideo.master.dialog.VideoExportDialog;
import com.soldalio.shortvideo.master.model.AEConfig;
import com.soldalio.shortvideo.master.model.VideoTemplateInfo;
import com.soldalio.shortvideo.master.utils.BannerUtils;
import com.soldalio.shortvideo.master.utils.Constants;
import com.soldalio.shortvideo.master.utils.FileManager;
import com.lansosdk.aex.LSOAexImage;
import com.lansosdk.box.LSOAexModule;
import com.lansosdk.box.OnLanSongSDKExportCompletedListener;
import com.lansosdk.box.OnLanSongSDKExportProgressListener;
import com.lansosdk.videoeditor.LSOAexPlayerView;
import com.lansosdk.videoeditor.MediaInfo;
import com.zz.ui.toast.ToastUtils;
import com.zz.ui.utils.ZZProgressDialog;

import java.io.File;
import java.util.List;

/**
 * Editor screen; the export button and dialog are set up in onCreate, while the player, the list
 * and the export listeners are set up in initViewAndEvent, which finds views and so needs the
 * layout already set.
 */
public class TemplateVideoEditActivity extends BaseFragmentActivity {

    /**
     * Taken from the application; when it is null the screen shows a toast and finishes without
     * building the player wiring or the list.
     */
    private LSOAexModule aexModule;
    private RecyclerView rv_select;
    private VideoExportDialog videoExportDialog;
    private LSOAexPlayerView aeVideoPlayer;
    private AeVideoPlayerController aeVideoPlayerController;
    /**
     * Created only when the module is present, so rv_select and this adapter stay null otherwise.
     */
    private VideoSelectAdapter videoSelectAdapter;
    private VideoTemplateInfo videoTemplateInfo;
    private TextView btn_export;
    /**
     * The same list object handed to the adapter, so updateImagePath edits the very items the
     * adapter shows.
     */
    private List<LSOAexImage> mAexImageList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template_video_edit);
        BannerUtils.setTitle(mActivity, "视频编辑");
        BannerUtils.setBannerStyle(mActivity, true);
        btn_export = findViewById(R.id.btn_export);
        btn_export.setText("导出");
        btn_export.setVisibility(View.VISIBLE);
        // Login is checked first; the export dialog is built on the first tap and reused
        // afterwards.
        btn_export.setOnClickListener(v -> {
            if (!MyApplication.getInstance().getUserInfo().isLogin) {
                startActivity(new Intent(mContext, LoginActivity.class));
                return;
            }
            if (videoExportDialog == null) {
                videoExportDialog = new VideoExportDialog(mContext, size -> {
                    // The size code picks the export resolution: 1 gives 544x960 for everyone,
                    // while 2 gives 720x1280 and 3 gives 1080x1920 for VIP users only. Other users
                    // are sent to the VIP screen and no export starts, and any other code does
                    // nothing.
                    switch (size) {
                        case 1:
                            aeVideoPlayer.startExport(544, 960);
                            break;
                        case 2:
                            if (!MyApplication.getInstance().getUserInfo().isVip) {
                                startActivity(new Intent(mContext, VipActivity.class));
                                return;
                            }
                            aeVideoPlayer.startExport(720, 1280);
                            break;
                        case 3:
                            if (!MyApplication.getInstance().getUserInfo().isVip) {
                                startActivity(new Intent(mContext, VipActivity.class));
                                return;
                            }
                            aeVideoPlayer.startExport(1080, 1920);
                            break;
                    }
                });
            }
            videoExportDialog.show();
        });
    }

    @Override
    public void initViewAndEvent() {
        // The template must arrive under the key used by start(); its aeConfig.elements are read
        // by the adapter and rewritten in onActivityResult.
        videoTemplateInfo = (VideoTemplateInfo) getIntent().getSerializableExtra("info");
        aexModule = MyApplication.getInstance().mLsoAexModule;
        aeVideoPlayer = findViewById(R.id.aeVideoPlayer);
        aeVideoPlayerController = findViewById(R.id.aeVideoController);
        if (aexModule != null) {
            aeVideoPlayer.setOnLanSongSDKExportProgressListener(new OnLanSongSDKExportProgressListener() {
                @Override
                public void onLanSongSDKExportProgress(long ptsUs, int percent) {
                    // Each progress callback rewrites the same progress dialog with the current
                    // percent.
                    ZZProgressDialog.showMessage((Activity) mContext, "视频导出中: " + percent + "%");
                }
            });
            aeVideoPlayer.setOnLanSongSDKExportCompletedListener(new OnLanSongSDKExportCompletedListener() {
                @Override
                public void onLanSongSDKExportCompleted(String exportPath) {
                    // The progress dialog is dismissed and the editor finishes either way; the
                    // preview opens only if the exported file exists, otherwise a failure toast is
                    // shown.
                    ZZProgressDialog.releaseDialog();
                    MediaInfo.checkFile(exportPath);
                    if (new File(exportPath).exists()) {
                        finish();
                        VideoPreviewActivity.start(mContext, exportPath, Constants.getCameraTargetPath());
                    } else {
                        finish();
                        ToastUtils.show(mContext, "导出失败，请重试");
                    }
                }
            });
            aeVideoPlayerController.setVideoView(aeVideoPlayer, aexModule);
            // When playback reaches another layer, its index doubles as the adapter position for
            // both the highlight and the scroll.
            aeVideoPlayerController.setOnAexImageSelectListener(lsoAexImage -> {
                videoSelectAdapter.updateCurrentPosition(lsoAexImage.index);
                rv_select.scrollToPosition(lsoAexImage.index);
            });
            rv_select = findViewById(R.id.rv_select);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
            linearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
            rv_select.setLayoutManager(linearLayoutManager);
            // The module's own layer list is used directly as adapter data.
            mAexImageList = aexModule.getAexImageList();
            videoSelectAdapter = new VideoSelectAdapter(R.layout.item_ae_video_select, mAexImageList);
            rv_select.setAdapter(videoSelectAdapter);
        } else {
            ToastUtils.show(mContext, "素材未加载，请重试");
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Code 1000 carries a new media path for the currently highlighted row; code 1002 carries
        // an edited element, and both require RESULT_OK and a non-null intent.
        if (requestCode == 1000 && resultCode == Activity.RESULT_OK && intent != null) {
            String path = intent.getStringExtra("path");
            videoSelectAdapter.updateImagePath(path);
        } else if (requestCode == 1002 && resultCode == Activity.RESULT_OK && intent != null) {
            AEConfig.Element element = (AEConfig.Element) intent.getSerializableExtra("element");
            if (element != null) {
                //更新模板信息
                for (int i = 0; i < videoTemplateInfo.aeConfig.elements.size(); i++) {
                    if (element.aeKey.equals(videoTemplateInfo.aeConfig.elements.get(i).aeKey)) {
                        videoTemplateInfo.aeConfig.elements.set(i, element);
                        break;
                    }
                }
                //更新列表信息
                for (int i = 0; i < videoSelectAdapter.getItemCount(); i++) {
                    LSOAexImage lsoAexImage = videoSelectAdapter.getItem(i);
                    if (lsoAexImage != null && element.aeKey.equals(lsoAexImage.imageId)) {
                        lsoAexImage.updatePath(element.imagePath, null);
                        videoSelectAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The controller is only assigned in initViewAndEvent, so each lifecycle hook checks it
        // for null.
        if (aeVideoPlayerController != null) {
            aeVideoPlayerController.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (aeVideoPlayerController != null) {
            aeVideoPlayerController.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (aeVideoPlayerController != null) {
            aeVideoPlayerController.release();
        }
        // The shared FileManager instance is released whenever this screen is destroyed, including
        // the finish after an export.
        FileManager.getInstance().release();
    }

    /**
     * Launch helper; the template goes in as a Serializable extra under the key initViewAndEvent
     * reads.
     */
    public static void start(Context context, VideoTemplateInfo videoTemplateInfo) {
        Intent intent = new Intent(context, TemplateVideoEditActivity.class);
        intent.putExtra("info", videoTemplateInfo);
        context.startActivity(intent);
    }

    /**
     * Adapter over the module's layers; currentPosition marks the highlighted row, starts at the
     * first, and decides which row shows the edit, replace and cut controls.
     */
    private class VideoSelectAdapter extends BaseQuickAdapter<LSOAexImage, BaseViewHolder> {
        private int currentPosition = 0;

        public void updateCurrentPosition(int position) {
            currentPosition = position;
            notifyDataSetChanged();
        }

        public void updateImagePath(String path) {
            // Replaces the media of the highlighted layer, located by currentPosition rather than
            // by anything in the result.
            mAexImageList.get(currentPosition).updatePath(path, null);
            notifyDataSetChanged();
        }

        public VideoSelectAdapter(int layoutResId, List<LSOAexImage> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, LSOAexImage item) {
            // Captured at bind time and used by the click listeners below, which are rebound on
            // every convert.
            final int position = helper.getAdapterPosition();
            // Null when the layer has no matching entry in the template config; the label and the
            // replace button then fall back to a generic mode.
            final AEConfig.Element element = AeConfigUtils.getElement(videoTemplateInfo.aeConfig.elements, item);
            //media时长
            helper.setText(R.id.tv_time, String.valueOf(item.durationS));
            View contentView = helper.getView(R.id.content_view);
            TextView btnEdit = helper.getView(R.id.btn_edit);
            ImageView ivImage = helper.getView(R.id.iv_image);
            ImageView ivDelete = helper.getView(R.id.iv_delete);
            ImageView ivCut = helper.getView(R.id.iv_cut);
            // The row number is index + 1, so index 0 shows 1. It is followed by the kind: type 2
            // is text, type 1 video and any other type an image, or a not-replaceable label when
            // canEdit is false.
            if (element != null) {
                if (element.canEdit) {
                    if (element.type == 2) {
                        helper.setText(R.id.tv_position, String.valueOf(item.index + 1) + ".文字");
                    } else if (element.type == 1) {
                        helper.setText(R.id.tv_position, String.valueOf(item.index + 1) + ".视频");
                    } else {
                        helper.setText(R.id.tv_position, String.valueOf(item.index + 1) + ".图片");
                    }
                } else {
                    helper.setText(R.id.tv_position, String.valueOf(item.index + 1) + ".不可替换");
                }
            } else {
                helper.setText(R.id.tv_position, String.valueOf(item.index + 1) + ".图片/视频");
            }
            //修剪时长按钮
            if (!TextUtils.isEmpty(item.getUpdatePath()) && item.isVideo() && position == currentPosition) {
                if (!AeConfigUtils.cannotChange(element) && !AeConfigUtils.canEditText(element)) {
                    ivCut.setVisibility(View.VISIBLE);
                } else {
                    ivCut.setVisibility(View.GONE);
                }
            } else {
                ivCut.setVisibility(View.GONE);
            }
            //设置图层图标
            if (!TextUtils.isEmpty(item.getUpdatePath())) {
                ivDelete.setImageResource(R.drawable.ic_ae_replace);
                // Text layers load with the element's updateKey as signature and no disk cache, so
                // a new updateKey makes Glide read the file again instead of reusing a bitmap
                // cached for the same path.
                if (AeConfigUtils.canEditText(element)) {
                    Glide.with(mActivity)
                            .load(new File(item.getUpdatePath()))
                            .transform(new RoundedCorners(3))
                            .signature(new ObjectKey(element.updateKey))
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .into(ivImage);
                } else {
                    Glide.with(mActivity)
                            .load(new File(item.getUpdatePath()))
                            .transform(new RoundedCorners(3))
                            .into(ivImage);
                }
            } else {
                // No replacement yet: the add icon is shown, and any bitmap left over from a
                // recycled view is cleared.
                ivDelete.setImageResource(R.drawable.ic_ae_add);
                ivImage.setImageBitmap(null);
            }

            // Only the highlighted row shows controls and the highlight background; every other
            // row resets them, so recycled views keep no stale state.
            if (position == currentPosition) {
                if (!AeConfigUtils.cannotChange(element) && !AeConfigUtils.canEditText(element)) {
                    ivDelete.setVisibility(View.VISIBLE);
                } else {
                    ivDelete.setVisibility(View.GONE);
                }
                if (AeConfigUtils.canEditText(element)) {
                    btnEdit.setVisibility(View.VISIBLE);
                } else {
                    btnEdit.setVisibility(View.GONE);
                }
                contentView.setBackgroundResource(R.drawable.shape_cut_size_bg_2);
            } else {
                btnEdit.setVisibility(View.GONE);
                ivDelete.setVisibility(View.GONE);
                contentView.setBackgroundResource(R.color.transparent);
            }
            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping another row pauses playback, moves the highlight and seeks the
                    // player to that layer; tapping the current row does nothing.
                    if (currentPosition != position) {
                        aeVideoPlayerController.pause();
                        currentPosition = position;
                        notifyDataSetChanged();
                        aeVideoPlayer.seekToAexImage(item);
                    }
                }
            });
            btnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AeConfigUtils.canEditText(element)) {
                        // Opens the text editor with the template path and this element; the
                        // edited element comes back to onActivityResult.
                        AEImageEditTextActivity.start(mActivity, videoTemplateInfo.aePath, element);
                    }
                }
            });
            ivDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picker mode depends on the element type: type 0 opens with 2, type 1
                    // with 1, and no element with 0. Any other type opens nothing.
                    if (element != null) {
                        if (element.type == 0) {
                            AEVideoSelectActivity.start(mActivity, 2, true);
                        } else if (element.type == 1) {
                            AEVideoSelectActivity.start(mActivity, 1, true);
                        }
                    } else {
                        AEVideoSelectActivity.start(mActivity, 0, true);
                    }
                }
            });
            ivCut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The chosen layer is handed to the trim screen through the application
                    // singleton rather than through the intent.
                    MyApplication.getInstance().aexImage = item;
                    AeVideoCutTimeActivity.start(mContext);
                }
            });
        }

    }
}
