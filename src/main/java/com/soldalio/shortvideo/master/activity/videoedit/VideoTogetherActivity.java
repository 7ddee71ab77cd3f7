/*
 * Lets the user line up several videos and join them into one. The controller holds and plays the
 * video list, while the adapter draws one thumbnail per video from that same list, plus an add
 * tile while fewer than nine are held. The adapter's currentPosition picks the video that the move
 * and remove buttons act on. On done, a worker thread copies each video into a fresh folder and
 * writes a concat list there, then FFmpeg is started on the UI thread and its output goes to the
 * preview screen.
 */
package com.soldalio.shortvideo.master.activity.videoedit;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.coder.ffmpeg.call.IFFmpegCallBack;
import com.coder.ffmpeg.jni.FFmpegCommand;
import com.coder.ffmpeg.utils.FFmpegUtils;
import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.base.BaseFragmentActivity;
import com.soldalio.shortvideo.master.gsyvideo.GSYTogetherHorizontalVideoController;
import com.soldalio.shortvideo.master.model.MediaData;
import com.soldalio.shortvideo.master.utils.BannerUtils;
import com.soldalio.shortvideo.master.utils.Constants;
import com.shuyu.gsyvideoplayer.player.IjkPlayerManager;
import com.shuyu.gsyvideoplayer.player.PlayerFactory;
import com.zz.ui.toast.ToastUtils;
import com.zz.utils.DLog;
import com.zz.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VideoTogetherActivity extends BaseFragmentActivity implements View.OnClickListener {

    private RecyclerView rv_video;
    /**
     * First video, taken from the "path" extra and added to the controller before any other.
     */
    private String videoPath;
    private VideoAdapter videoAdapter;
    private RelativeLayout videoContainer;
    private ProgressDialog progressDialog;
    private TextView btn_done;

    public class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Index of the highlighted row; it starts at 0, the first video, and is the index passed
         * to moveLeft, moveRight and remove.
         */
        private int currentPosition;

        public void setCurrentPosition(int currentPosition) {
            this.currentPosition = currentPosition;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(mContext).inflate(R.layout.item_together_video, parent, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            ViewHolder viewHolder = (ViewHolder) holder;
            // The add tile takes the last slot only while the list holds fewer than nine videos;
            // with three videos there are four rows and row 3 is the tile, while with nine there
            // are nine rows and no tile.
            if (videoController.getVideoPathList().size() < 9 && position == getItemCount() - 1) {//显示item加号图片
                viewHolder.iv_add.setVisibility(View.VISIBLE);
                viewHolder.iv_image.setVisibility(View.GONE);
                viewHolder.contentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //选择视频
                        Intent intent = new Intent(mContext, SelectAlbumActivity.class);
                        intent.putExtra("media", 1);
                        // Request code 1000 is the one onActivityResult checks before adding the
                        // chosen video.
                        mActivity.startActivityForResult(intent, 1000);
                    }
                });
            } else {
                viewHolder.iv_add.setVisibility(View.GONE);
                viewHolder.iv_image.setVisibility(View.VISIBLE);
                // Video rows come before the add tile, so a row's position is also its index in
                // the controller's list.
                final MediaData mediaData = videoController.getVideoPathList().get(position);
                RequestBuilder<Drawable> requestBuilder = Glide.with(mActivity)
                        .load(mediaData.path)
                        .transform(new RoundedCorners(3));
                requestBuilder.into(viewHolder.iv_image);

                viewHolder.contentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // position is the one captured when the row was bound; a new selection
                        // redraws every row so the old highlight clears and the new one shows.
                        if (currentPosition != position) {
                            currentPosition = position;
                            notifyDataSetChanged();
                        }
                    }
                });

            }

            // The highlight is set by position alone, for video rows and the add tile alike.
            if (position == currentPosition) {
                viewHolder.contentView.setBackgroundResource(R.drawable.shape_cut_size_bg_2);
            } else {
                viewHolder.contentView.setBackgroundResource(R.color.transparent);
            }

        }

        @Override
        public int getItemCount() {
            // One extra row for the add tile, capped at nine rows: 4 videos give 5 rows, while 9
            // or more give 9.
            return videoController.getVideoPathList().size() < 9 ? videoController.getVideoPathList().size() + 1 : 9;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private class ViewHolder extends RecyclerView.ViewHolder {
            private View contentView;
            private ImageView iv_image;
            private ImageView iv_add;

            private ViewHolder(View itemView) {
                super(itemView);
                contentView = itemView.findViewById(R.id.content_view);
                iv_image = itemView.findViewById(R.id.iv_image);
                iv_add = itemView.findViewById(R.id.iv_add);
            }
        }
    }

    private GSYTogetherHorizontalVideoController videoController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_together);
        // Makes the video player library use its IJK player manager.
        PlayerFactory.setPlayManager(IjkPlayerManager.class);
        BannerUtils.setBannerStyle(mActivity, true);
        BannerUtils.setTitle(mActivity, "视频拼接");
    }

    @Override
    public void initViewAndEvent() {
        videoPath = getIntent().getStringExtra("path");


        btn_done = findViewById(R.id.btn_done);
        btn_done.setVisibility(View.VISIBLE);
        btn_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mergeVideo();
            }
        });

        rv_video = findViewById(R.id.rv_video);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rv_video.setLayoutManager(layoutManager);

        videoContainer = findViewById(R.id.videoContainer);
        videoController = findViewById(R.id.gsyVideoController);

        // Gives the controller this activity and the container it plays in, before the first video
        // is added to it.
        videoController.setVideoContainer(this, videoContainer);

        videoController.addVideo(videoPath);

        findViewById(R.id.btn_move_left).setOnClickListener(this);
        findViewById(R.id.btn_move_right).setOnClickListener(this);
        findViewById(R.id.btn_remove).setOnClickListener(this);

        videoAdapter = new VideoAdapter();
        rv_video.setAdapter(videoAdapter);
    }

    @Override
    public void onClick(View v) {
        // Each button acts on the adapter's highlighted index, which the adapter's row clicks set.
        switch (v.getId()) {
            case R.id.btn_move_left:
                videoController.moveLeft(videoAdapter.currentPosition);
                break;
            case R.id.btn_move_right:
                videoController.moveRight(videoAdapter.currentPosition);
                break;
            case R.id.btn_remove:
                videoController.remove(videoAdapter.currentPosition);
                break;
        }
    }

    private void mergeVideo() {
        // Joining needs at least two videos; with fewer, only a toast is shown and nothing starts.
        if (videoController.getVideoPathList().size() < 2) {
            ToastUtils.show(mContext, "至少两个视频才可以合成");
            return;
        }

        progressDialog = new ProgressDialog(mContext);
        progressDialog.setMessage("合成中：0%");
        // Cancelling the dialog only hides it; the merge keeps running, and the done button stays
        // disabled until FFmpeg reports back.
        progressDialog.setCancelable(true);
        progressDialog.show();

        // Blocks a second merge while one is running. It is re-enabled when FFmpeg ends.
        btn_done.setEnabled(false);
        // The worker reads its own copy, since the list can change on the UI thread meanwhile.
        final List<MediaData> videos = new ArrayList<>(videoController.getVideoPathList());

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each merge works in its own folder under the video directory, named by the
                // current time in milliseconds, so separate runs do not share files.
                final String folder = new File(Constants.VIDEO_PATH, String.valueOf(System.currentTimeMillis())).getAbsolutePath();
                FileUtils.createMediaFolder(folder);
                //生成执行的串联文件
                String write = "";
                int count = 0;
                for (MediaData mediaData : videos) {
                    String sourceVideo = mediaData.path;
                    // Copies are named 0.mp4, 1.mp4 and so on in list order, so the concat list
                    // keeps the order shown in the strip.
                    String targetVideo = new File(folder, count + ".mp4").getAbsolutePath();


                    try {
                        FileUtils.copyFile(new File(sourceVideo), new File(targetVideo));
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A join with a video missing is no join: FFmpeg fails on the empty list.
                        write = "";
                        break;
                    }

                    if (!TextUtils.isEmpty(sourceVideo)) {
                        // Only entries after the first get a leading newline, so two videos give
                        // "file '0.mp4'", a newline, then "file '1.mp4'".
                        if (write.isEmpty()) {
                            write = write + (String.format("file '%s'", new File(targetVideo).getName()));
                        } else {
                            write = write + (String.format("\nfile '%s'", new File(targetVideo).getName()));
                        }

                    }
                    count++;
                }
                // Entries are bare file names, which FFmpeg's concat demuxer resolves against the
                // list file's own folder, so input.txt must sit beside the copies.
                final String inputTxtPath = new File(folder, "input.txt").getAbsolutePath();
                DLog.d(TAG, "fileContent: " + write);
                FileUtils.write(inputTxtPath, write);
                // FFmpeg is started on the UI thread once the list file is written.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // FFmpeg writes only tempVideo; targetVideo is just passed on to the
                        // preview screen.
                        final String targetVideo = Constants.getCameraTargetPath();
                        final String tempVideo = Constants.getVideoTempPath();

                        String[] cmd = FFmpegUtils.concatVideo(inputTxtPath, tempVideo);
                        FFmpegCommand.runAsync(cmd, new IFFmpegCallBack() {
                            @Override
                            public void onCancel() {
                                DLog.d(TAG, "mergeVideo onCancel");
                                // Only onDestroy cancels, and the dialog goes with the window.
                                btn_done.setEnabled(true);
                                // The copied videos are deleted on every outcome: cancel, error
                                // and completion.
                                FileUtils.deleteFileByPath(folder);
                            }

                            @Override
                            public void onError(Throwable error) {
                                DLog.d(TAG, "mergeVideo onError: " + error.getMessage());
                                progressDialog.dismiss();
                                ToastUtils.show(mContext, "合成失败，请重试");
                                btn_done.setEnabled(true);
                                FileUtils.deleteFileByPath(folder);
                            }

                            @Override
                            public void onProgress(int progress) {
                                DLog.d(TAG, "mergeVideo onProgress: " + progress);
                                // Each progress value replaces the number in the dialog text,
                                // after the same prefix used when the dialog opened.
                                progressDialog.setMessage("合成中：" + progress + "%");
                            }

                            @Override
                            public void onComplete() {
                                DLog.d(TAG, "mergeVideo onComplete");
                                progressDialog.dismiss();
                                VideoPreviewActivity.start(mContext, tempVideo, targetVideo);

                                btn_done.setEnabled(true);
                                //删除存储拼接的视频文件夹
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        FileUtils.deleteFileByPath(folder);
                                    }
                                }).start();


                            }

                            @Override
                            public void onStart() {
                                DLog.d(TAG, "mergeVideo onStart");
                            }
                        });
                    }
                });

            }
        }).start();

    }

    /**
     * Gives other code the adapter whose currentPosition marks the selected video.
     */
    public VideoAdapter getVideoAdapter() {
        return videoAdapter;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DLog.d(this.TAG, "onActivityResult: requestCode=" + requestCode + ",resultCode=" + resultCode);

        // Only a successful pick for request 1000 that carries data is handled, and only the first
        // picked item is added.
        if (requestCode == 1000 && resultCode == RESULT_OK && data != null) {
            //是否选择的视频
            List<MediaData> mediaDataList = (List<MediaData>) data.getSerializableExtra("list");
            if (mediaDataList != null && !mediaDataList.isEmpty()) {
                String path = mediaDataList.get(0).path;

                videoController.addVideo(path);

                // A full refresh is needed because the row count changes, and the add tile goes
                // once nine videos are held.
                videoAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The null checks cover lifecycle calls that come before the controller is assigned.
        if (videoController != null && videoController.isPause()) {
            videoController.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoController != null && videoController.isPlaying()) {
            videoController.pause();
        }
    }

    @Override
    protected void onDestroy() {
        // Ends the FFmpeg work started by mergeVideo before the activity is torn down.
        FFmpegCommand.exit();
        super.onDestroy();
    }
}
