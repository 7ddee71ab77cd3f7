/*
 * Shows the video-editing tools as two grids of tiles and routes each chosen tool to its work. A
 * tap opens the album picker with the tile's numeric type as "model" and a selection limit as
 * "max", under request code 1000. onActivityResult then uses that model code either to open a
 * dedicated editing screen with the picked paths or to run an FFmpeg job in place. FFmpeg jobs
 * write to a temp file, show the shared progressDialog while running, and on completion open a
 * preview screen with the temp path and a final target path. The inflated view and the init flag
 * persist across onCreateView calls, so the grids are built once per fragment instance.
 */
package com.soldalio.shortvideo.master.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.coder.ffmpeg.call.IFFmpegCallBack;
import com.coder.ffmpeg.jni.FFmpegCommand;
import com.coder.ffmpeg.utils.FFmpegUtils;
import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.activity.videoedit.AddMarkActivity;
import com.soldalio.shortvideo.master.activity.videoedit.AudioPreviewActivity;
import com.soldalio.shortvideo.master.activity.videoedit.ClearMarkActivity;
import com.soldalio.shortvideo.master.activity.videoedit.CutSizeActivity;
import com.soldalio.shortvideo.master.activity.videoedit.CutTimeActivity;
import com.soldalio.shortvideo.master.activity.videoedit.MultiScreenPlayActivity;
import com.soldalio.shortvideo.master.activity.videoedit.ReverseVideoActivity;
import com.soldalio.shortvideo.master.activity.videoedit.SelectAlbumActivity;
import com.soldalio.shortvideo.master.activity.videoedit.VideoCompressActivity;
import com.soldalio.shortvideo.master.activity.videoedit.VideoEditActivity;
import com.soldalio.shortvideo.master.activity.videoedit.VideoMagicActivity;
import com.soldalio.shortvideo.master.activity.videoedit.VideoPreviewActivity;
import com.soldalio.shortvideo.master.activity.videoedit.VideoSpeedActivity;
import com.soldalio.shortvideo.master.base.BaseFragment;
import com.soldalio.shortvideo.master.model.EditModel;
import com.soldalio.shortvideo.master.model.MediaData;
import com.soldalio.shortvideo.master.utils.Constants;
import com.zz.ui.toast.ToastUtils;
import com.zz.utils.DLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EditorFragment extends BaseFragment {
    /**
     * Root view inflated once and reused when the fragment's view is recreated; its RecyclerView
     * children and their adapters are kept with it.
     */
    private View view;

    private RecyclerView rv_hot;
    private RecyclerView rv_more;

    /**
     * Set true by initView so the RecyclerViews and adapters are created only on the first
     * onCreateView, matching the cached view above.
     */
    private boolean init = false;
    /**
     * Recreated by each FFmpeg job, which shows it with cancelling disabled. The job's callbacks
     * read this field when they run, so they act on whichever dialog was assigned last.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflating with attachToRoot false returns the layout unattached; the framework attaches
        // the returned view itself.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_editor, container, false);
        }
        // On a second onCreateView the cached view may still sit in its old container. Clearing
        // that container's children detaches it, since adding a view that already has a parent
        // throws IllegalStateException.
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeAllViewsInLayout();
        }

        // Skipped after the first call because the cached view already holds configured
        // RecyclerViews.
        if (!init) {
            initView();
        }

        return view;
    }

    /**
     * Sets up both grids the same way: two columns, vertical. The hot grid gets a fixed two-tile
     * list and the more grid an eleven-tile list; tile taps in each adapter start the picker.
     */
    private void initView() {
        init = true;

        rv_hot = view.findViewById(R.id.rv_hot);
        // Two-column vertical grid; the final false keeps normal (not reversed) item order.
        rv_hot.setLayoutManager(new GridLayoutManager(mContext, 2, RecyclerView.VERTICAL, false));
        rv_hot.setHasFixedSize(true);
        // Nested scrolling is off, so this list hands scrolling to an enclosing scroll container
        // instead of scrolling itself; a layout without one would not scroll this list.
        rv_hot.setNestedScrollingEnabled(false);
        HotEditorAdapter hotEditorAdapter = new HotEditorAdapter();
        rv_hot.setAdapter(hotEditorAdapter);

        rv_more = view.findViewById(R.id.rv_more);
        rv_more.setLayoutManager(new GridLayoutManager(mContext, 2, RecyclerView.VERTICAL, false));
        rv_more.setHasFixedSize(true);
        rv_more.setNestedScrollingEnabled(false);
        MoreEditorAdapter moreEditorAdapter = new MoreEditorAdapter();
        rv_more.setAdapter(moreEditorAdapter);
    }

    /**
     * Runs an FFmpeg extraction of the video track (video true) or the audio track (video false)
     * from input into a temp file. On success it opens the matching preview screen. Progress
     * updates rewrite the dialog text, and errors or cancel dismiss it, with a retry toast on
     * error only. Reached from onActivityResult for model 13 (video) and model 12 (audio), always
     * with the first picked item.
     */
    private void extractVideoOrAudio(String input, boolean video) {
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setMessage("提取中：0%");
        progressDialog.setCancelable(false);
        progressDialog.show();

        String targetPath = null;
        String tempPath = null;
        // Paths differ by mode. Video uses the Constants camera target and video temp paths. Audio
        // writes its final file into the shared public Music directory, named by the current time
        // in milliseconds plus ".mp3", with an audio temp path.
        if (video) {
            targetPath = Constants.getCameraTargetPath();
            tempPath = Constants.getVideoTempPath();
        } else {
            targetPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), System.currentTimeMillis() + ".mp3").getAbsolutePath();
            tempPath = Constants.getAudioTempPath();
        }

        // FFmpegUtils builds the argument array. Only tempPath is given to FFmpeg; targetPath is
        // just handed on to the preview screen afterwards.
        String[] command = null;
        if (video) {
            command = FFmpegUtils.extractVideo(input, tempPath);
        } else {
            command = FFmpegUtils.extractAudio(input, tempPath);
        }

        // targetPath and tempPath are reassigned in the if/else above, so they are not effectively
        // final. These copies let the anonymous callback capture them.
        String finalTargetPath = targetPath;
        String finalTempPath = tempPath;
        // runAsync returns at once, and results arrive through the callback below. Each callback
        // that touches the dialog or starts a screen posts its work with runOnUiThread, because
        // Android views must be changed on the UI thread.
        FFmpegCommand.runAsync(command, new IFFmpegCallBack() {
            @Override
            public void onStart() {
                DLog.d(TAG, "extractVideoOrAudio onStart");
            }

            @Override
            public void onComplete() {
                DLog.d(TAG, "extractVideoOrAudio onComplete");
                // Dismiss runs before the preview starts, so the non-cancellable dialog does not
                // stay over the fragment while the next screen opens.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        // Uses the same flag as the path choice, so a video run with its video
                        // temp path always opens the video preview, and an audio run opens the
                        // audio preview.
                        if (video) {
                            VideoPreviewActivity.start(mContext, finalTempPath, finalTargetPath);
                        } else {
                            AudioPreviewActivity.start(mContext, finalTempPath, finalTargetPath);
                        }
                    }
                });
            }

            @Override
            public void onProgress(int progress) {
                DLog.d(TAG, "extractVideoOrAudio onProgress: " + progress);
                // The progress value goes straight into the message, e.g. 42 gives the text
                // "提取中：42%". No clamping is applied, so out-of-range values are shown as received.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.setMessage("提取中：" + progress + "%");
                    }
                });
            }

            @Override
            public void onError(Throwable throwable) {
                DLog.d(TAG, "extractVideoOrAudio onError: " + throwable.getMessage());
                // On failure the dialog is closed, a retry toast is shown and no preview opens;
                // the throwable message is only logged.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        ToastUtils.show(mContext, "处理失败，请重试");
                    }
                });
            }

            @Override
            public void onCancel() {
                DLog.d(TAG, "extractVideoOrAudio onCancel");
                // Cancel only closes the dialog, with no toast and no preview.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Overlays a bitmap resource on the video at offset 0,0 with FFmpeg and previews the result.
     * Because FFmpeg re-encodes the frames, the output file differs from the input even if the
     * overlay changes nothing visible. Reached for model 15 with the first picked item, and it
     * uses the same dialog and callback pattern as extractVideoOrAudio.
     */
    private void videoMd5Encode(String input) {
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setMessage("转码中，请耐心等待，本过程可能持续1到2分钟");
        progressDialog.setCancelable(false);
        progressDialog.show();

        String targetPath = Constants.getCameraTargetPath();
        String tempPath = Constants.getVideoTempPath();

        // The drawable is decoded and written to a PNG file because the FFmpeg command takes the
        // overlay as a file path, not as an in-memory bitmap.
        Bitmap bitmap = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.icon_clean_transparent);
        // Fixed file name, so each run overwrites the previous watermark.png in the image cache
        // directory.
        String waterMarkPath = new File(Constants.IMAGECACHE_PATH, "watermark.png").getAbsolutePath();
        try {
            FileOutputStream fos = new FileOutputStream(new File(waterMarkPath));
            // PNG is lossless, so Android ignores the quality value of 100 for this format. If
            // opening or writing the file throws IOException, it is only printed, and the command
            // below still runs with whatever file is at that path.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The 0, 0 arguments place the overlay at the top-left corner. tempPath receives the
        // output, and targetPath is passed on only afterwards.
        String[] command = FFmpegUtils.addWaterMark(input, waterMarkPath, 0, 0, tempPath);
        FFmpegCommand.runAsync(command, new IFFmpegCallBack() {
            @Override
            public void onStart() {
                DLog.d(TAG, "videoMd5Encode onStart");
            }

            @Override
            public void onComplete() {
                DLog.d(TAG, "videoMd5Encode onComplete");
                // tempPath and targetPath are single assignments here, so the callback captures
                // them directly without final copies.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        // Same preview hand-off as video extraction: the temp output plus a camera
                        // target path.
                        VideoPreviewActivity.start(mContext, tempPath, targetPath);
                    }
                });
            }

            @Override
            public void onProgress(int progress) {
                DLog.d(TAG, "videoMd5Encode onProgress: " + progress);
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.setMessage("转码中：" + progress + "%");
                    }
                });
            }

            @Override
            public void onError(Throwable throwable) {
                DLog.d(TAG, "videoMd5Encode onError: " + throwable.getMessage());
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        ToastUtils.show(mContext, "处理失败，请重试");
                    }
                });
            }

            @Override
            public void onCancel() {
                DLog.d(TAG, "videoMd5Encode onCancel");
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                    }
                });
            }
        });
    }

    private void overlayVideo(List<MediaData> mediaList) {
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setMessage("合成中：0%");
        progressDialog.setCancelable(false);
        progressDialog.show();

        String targetPath = Constants.getCameraTargetPath();
        String tempPath = Constants.getVideoTempPath();

        String input1 = "/sdcard/bizhi_mvbg.mp4";
        String input2 = "/sdcard/bizhi_mvmask.mp4";
        String cmd = String.format("ffmpeg -y -i %s -i %s -filter_complex blend=all_expr='if(eq(mod(X,2),mod(Y,2)),A,B)' %s", input1, input2, tempPath);
        String[] command = cmd.split(" ");

        FFmpegCommand.runAsync(command, new IFFmpegCallBack() {
            @Override
            public void onStart() {
                DLog.d(TAG, "overlayVideo onStart");
            }

            @Override
            public void onComplete() {
                DLog.d(TAG, "overlayVideo onComplete");
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        VideoPreviewActivity.start(mContext, tempPath, targetPath);
                    }
                });
            }

            @Override
            public void onProgress(int progress) {
                DLog.d(TAG, "overlayVideo onProgress: " + progress);
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.setMessage("合成中：" + progress + "%");
                    }
                });
            }

            @Override
            public void onError(Throwable throwable) {
                DLog.d(TAG, "overlayVideo onError: " + throwable.getMessage());
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        ToastUtils.show(mContext, "处理失败，请重试");
                    }
                });
            }

            @Override
            public void onCancel() {
                DLog.d(TAG, "overlayVideo onCancel");
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                    }
                });
            }
        });
    }

    private void images2Video() {
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setMessage("合成中：0%");
        progressDialog.setCancelable(false);
        progressDialog.show();

        String targetPath = Constants.getCameraTargetPath();
        String tempPath = Constants.getVideoTempPath();

        String input = "/storage/emulated/0/.LYPlayer/imagecache/1593756294265";
        String[] command = FFmpegUtils.image2Video(input, tempPath);
        FFmpegCommand.runAsync(command, new IFFmpegCallBack() {
            @Override
            public void onStart() {
                DLog.d(TAG, "images2Video onStart");
            }

            @Override
            public void onComplete() {
                DLog.d(TAG, "images2Video onComplete");
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        VideoPreviewActivity.start(mContext, tempPath, targetPath);
                    }
                });
            }

            @Override
            public void onProgress(int progress) {
                DLog.d(TAG, "images2Video onProgress: " + progress);
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.setMessage("合成中：" + progress + "%");
                    }
                });
            }

            @Override
            public void onError(Throwable throwable) {
                DLog.d(TAG, "images2Video onError: " + throwable.getMessage());
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        ToastUtils.show(mContext, "处理失败，请重试");
                    }
                });
            }

            @Override
            public void onCancel() {
                DLog.d(TAG, "images2Video onCancel");
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Receives the picker result for request code 1000 and dispatches on the "model" extra. Models
     * 9, 12, 13 and 15 finish inside their own branches. The remaining known models build an
     * Intent, which gets the picked paths in one of two shapes depending on "max". Any other model
     * leaves intent null, and nothing happens.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DLog.d(TAG, "onActivityResult: requestCode=" + requestCode + ",resultCode=" + resultCode);
        // All three checks must pass: the request code the tile click listeners use, a confirmed
        // selection, and a non-null result intent, since the extras below are read from it.
        if (requestCode == 1000 && resultCode == Activity.RESULT_OK && data != null) {
            // Only media type 1 is handled, and an absent extra defaults to 1. Any other value is
            // ignored.
            int mediaType = data.getIntExtra("media", 1);
            if (mediaType == 1) {
                // max is read back from the result extras, not from the request; with no extra it
                // defaults to 1, which selects the single-path form below.
                int max = data.getIntExtra("max", 1);
                int model = data.getIntExtra("model", 0);
                // Unchecked cast of the serialized list. Every branch that indexes it uses get(0),
                // so it must be non-null and hold at least one item for models 12, 13, 15 and for
                // any model whose max is 1.
                List<MediaData> pathList = (List<MediaData>) data.getSerializableExtra("list");

                Intent intent = null;
                // Model codes match the EditModel.type values set in the two adapters. For
                // example, tapping the "视频倒放" tile (type 5) comes back here as model 5 and opens
                // ReverseVideoActivity.
                if (model == 1) {
                    // 裁剪时长
                    intent = new Intent(mContext, CutTimeActivity.class);
                } else if (model == 2) {
                    // 裁剪尺寸
                    intent = new Intent(mContext, CutSizeActivity.class);
                } else if (model == 3) {
                    // 添加水印
                    intent = new Intent(mContext, AddMarkActivity.class);
                } else if (model == 4) {
                    // 擦除水印
                    intent = new Intent(mContext, ClearMarkActivity.class);
                } else if (model == 6) {
                    // 视频变速
                    intent = new Intent(mContext, VideoSpeedActivity.class);
                } else if (model == 5) {
                    // 视频倒放
                    intent = new Intent(mContext, ReverseVideoActivity.class);
                } else if (model == 11) {
                    // 视频特效
                    intent = new Intent(mContext, VideoMagicActivity.class);
                } else if (model == 9) {
                    // 视频剪辑
                    Intent it = new Intent(mContext, VideoEditActivity.class);
                    // Joining passes the whole MediaData list as a Serializable under "pathList"
                    // and returns early. VideoEditActivity therefore receives MediaData objects,
                    // not the string paths the generic branch below builds.
                    it.putExtra("pathList", (Serializable) pathList);
                    startActivity(it);
                    return;
                } else if (model == 14) {
                    // 视频压缩
                    intent = new Intent(mContext, VideoCompressActivity.class);
                } else if (model == 8) {
                    // 多屏播放
                    intent = new Intent(mContext, MultiScreenPlayActivity.class);
                } else if (model == 13) {
                    // 视频提取
                    extractVideoOrAudio(pathList.get(0).path, true);
                    // Extraction and transcoding run in this fragment instead of a separate
                    // screen; each returns so the generic intent step is skipped.
                    return;
                } else if (model == 12) {
                    // 音频提取
                    extractVideoOrAudio(pathList.get(0).path, false);
                    return;
                } else if (model == 15) {
                    // 视频md5转码
                    videoMd5Encode(pathList.get(0).path);
                    return;
                }

                // Reached only for models that set intent: 1, 2, 3, 4, 5, 6, 8, 11 and 14.
                if (intent != null) {
                    // With max 1 the screen gets one string under "path". Otherwise every picked
                    // path goes, in picker order, into a string list under "pathList"; e.g. model
                    // 8 with max 2 and two picks sends a two-element list.
                    if (max == 1) {
                        intent.putExtra("path", pathList.get(0).path);
                    } else {
                        // Only the path field of each MediaData is copied; other MediaData fields
                        // are not passed to the screen.
                        ArrayList<String> paths = new ArrayList<>();
                        for (MediaData media : pathList) {
                            paths.add(media.path);
                        }
                        intent.putStringArrayListExtra("pathList", paths);
                    }
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Backs the upper grid with two coloured tiles, built in the constructor and never changed
     * afterwards. A tap opens the album picker for that tile's type.
     */
    private class HotEditorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<EditModel> editModels;

        /**
         * Both tiles set a type, title, icon and background selector; desc is left unset because
         * this layout's binding never reads it.
         */
        public HotEditorAdapter() {
            editModels = new ArrayList<>();
            EditModel editModel = new EditModel();
            editModel.type = 4;
            editModel.title = "擦除水印";
            editModel.icon = R.drawable.ic_hot_editor_clear_mark;
            editModel.bgRes = R.drawable.btn_pink_gradient_selector;
            editModels.add(editModel);
            editModel = new EditModel();
            editModel.type = 2;
            editModel.title = "裁剪尺寸";
            editModel.icon = R.drawable.ic_hot_editor_cut_size;
            editModel.bgRes = R.drawable.btn_green_gradient_selector;
            editModels.add(editModel);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hot_editor, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ViewHolder viewHolder = (ViewHolder) holder;
            // editModel is effectively final, so the click lambda below captures the model for
            // this position at bind time; rebinding a recycled holder replaces the listener with
            // one for the new position.
            EditModel editModel = editModels.get(position);
            viewHolder.iv_icon.setImageResource(editModel.icon);
            viewHolder.tv_title.setText(editModel.title);
            viewHolder.ll_bg.setBackgroundResource(editModel.bgRes);
            // The picker is started through the host activity with request code 1000, the same
            // code onActivityResult above checks.
            viewHolder.content_view.setOnClickListener(view -> {
                // type 7 does not open the album
                if (editModel.type != 7) {
                    Intent intent = new Intent(mContext, SelectAlbumActivity.class);
                    intent.putExtra("media", 1);
                    intent.putExtra("model", editModel.type);
                    // Of the two tiles built in this adapter (types 4 and 2), neither is 8, so
                    // both request max 1.
                    if (editModel.type == 8) {
                        intent.putExtra("max", 2);
                    } else {
                        intent.putExtra("max", 1);
                    }
                    mActivity.startActivityForResult(intent, 1000);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Fixed at two because the list is built only in the constructor.
            return editModels.size();
        }

        /**
         * Caches views from item_hot_editor once per holder so binding does not search the layout
         * again.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            public View ll_bg;
            public ImageView iv_icon;
            public TextView tv_title;
            public TextView tv_desc;
            public View content_view;

            public ViewHolder(View view) {
                super(view);
                content_view = view.findViewById(R.id.content_view);
                ll_bg = view.findViewById(R.id.ll_bg);
                iv_icon = view.findViewById(R.id.iv_icon);
                tv_title = view.findViewById(R.id.tv_title);
                tv_desc = view.findViewById(R.id.tv_desc);
            }
        }
    }

    /**
     * Backs the lower grid with eleven titled tiles, each with a one-line description. Each type
     * has a matching branch in onActivityResult, and a tap always starts the picker with request
     * code 1000.
     */
    private class MoreEditorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<EditModel> editModels;

        /**
         * The order of additions here is the display order in the grid. Types 8 and 9 share the
         * same icon and are told apart only by title and description.
         */
        public MoreEditorAdapter() {
            editModels = new ArrayList<>();
            EditModel editModel = new EditModel();
            editModel.type = 3;
            editModel.title = "添加水印";
            editModel.desc = "图片|文字|涂鸦";
            editModel.icon = R.drawable.ic_editor_add_mark;
            editModels.add(editModel);

            editModel = new EditModel();
            editModel.type = 1;
            editModel.title = "裁剪时长";
            editModel.desc = "调整视频时长";
            editModel.icon = R.drawable.ic_editor_cuttime;
            editModels.add(editModel);

            editModel = new EditModel();
            editModel.type = 14;
            editModel.title = "视频压缩";
            editModel.desc = "压缩文件大小";
            editModel.icon = R.drawable.ic_editor_compress_video;
            editModels.add(editModel);

            editModel = new EditModel();
            editModel.type = 6;
            editModel.title = "视频变速";
            editModel.desc = "调整播放倍速";
            editModel.icon = R.drawable.ic_editor_speed;
            editModels.add(editModel);

            editModel = new EditModel();
            editModel.type = 5;
            editModel.title = "视频倒放";
            editModel.desc = "一键视频倒放";
            editModel.icon = R.drawable.ic_editor_reverse;
            editModels.add(editModel);

            editModel = new EditModel();
            // Type 9 reaches the VideoEditActivity branch, the only one that passes MediaData
            // objects instead of path strings.
            editModel.type = 9;
            editModel.title = "视频拼接";
            editModel.desc = "多个视频合一";
            editModel.icon = R.drawable.ic_editor_together;
            editModels.add(editModel);

            editModel = new EditModel();
            // Type 15 runs videoMd5Encode in this fragment instead of opening an editing screen.
            editModel.type = 15;
            editModel.title = "MD5转码";
            editModel.desc = "视频无损MD5转码";
            editModel.icon = R.drawable.ic_editor_md5;
            editModels.add(editModel);

            editModel = new EditModel();
            // Types 12 and 13 both call extractVideoOrAudio, with video false and true
            // respectively.
            editModel.type = 12;
            editModel.title = "音频提取";
            editModel.desc = "提取音频文件";
            editModel.icon = R.drawable.ic_editor_extract_audio;
            editModels.add(editModel);

            editModel = new EditModel();
            editModel.type = 13;
            editModel.title = "视频提取";
            editModel.desc = "去掉视频的声音";
            editModel.icon = R.drawable.icon_m_extract;
            editModels.add(editModel);

            editModel = new EditModel();
            editModel.type = 11;
            editModel.title = "视频特效";
            editModel.desc = "添加炫酷特效";
            editModel.icon = R.drawable.icon_operate_effect;
            editModels.add(editModel);

            editModel = new EditModel();
            editModel.type = 8;
            editModel.title = "多屏播放";
            editModel.desc = "两个视频同屏";
            editModel.icon = R.drawable.ic_editor_together;
            editModels.add(editModel);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_more_editor, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ViewHolder viewHolder = (ViewHolder) holder;
            EditModel editModel = editModels.get(position);
            viewHolder.iv_icon.setImageResource(editModel.icon);
            viewHolder.tv_title.setText(editModel.title);
            // Unlike the hot grid, this one shows desc and sets no background resource; the item
            // layout's own background applies.
            viewHolder.tv_desc.setText(editModel.desc);
            // No type is skipped here, so every tile in this grid opens the picker.
            viewHolder.content_view.setOnClickListener(view -> {
                Intent intent = new Intent(mContext, SelectAlbumActivity.class);
                intent.putExtra("media", 1);
                intent.putExtra("model", editModel.type);
                // Type 9 joins several clips, so the picker allows up to 9 selections, and type 8
                // plays two side by side. All other tiles allow one.
                if (editModel.type == 9) {
                    intent.putExtra("max", 9);
                } else if (editModel.type == 8) {
                    intent.putExtra("max", 2);
                } else {
                    intent.putExtra("max", 1);
                }
                // The result comes back as model = this tile's type plus the max chosen above,
                // which decides whether the target screen gets "path" or "pathList".
                mActivity.startActivityForResult(intent, 1000);
            });
        }

        @Override
        public int getItemCount() {
            // Eleven, the number of tiles added in the constructor.
            return editModels.size();
        }

        /**
         * Caches item_more_editor views per holder. This layout has no ll_bg, so there is no
         * background field.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView iv_icon;
            public TextView tv_title;
            public TextView tv_desc;
            public View content_view;

            public ViewHolder(View view) {
                super(view);
                content_view = view.findViewById(R.id.content_view);
                iv_icon = view.findViewById(R.id.iv_icon);
                tv_title = view.findViewById(R.id.tv_title);
                tv_desc = view.findViewById(R.id.tv_desc);
            }
        }
    }
}
