/*
 * Shows a bottom-sheet dialog for choosing the entrance, exit and inserted animations of one video
 * clip and setting how long each lasts. setVideoLayer stores the clip's LSOLayer and ConnectLayer,
 * then initData builds the three option lists on a worker thread and posts them to the UI thread,
 * where updateDataUI picks a starting tab and updateDurationUI syncs the slider. Which of the
 * three layouts is VISIBLE is the shared state that decides where the slider writes its value. The
 * slider works in milliseconds offset by 100, and ConnectLayer durations are in microseconds. The
 * views built in customPanel must exist before setVideoLayer runs, because the posted UI code
 * dereferences them.
 */
package com.soldalio.shortvideo.master.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.activity.videoedit.VideoEditActivity;
import com.soldalio.shortvideo.master.manager.ConnectLayer;
import com.soldalio.shortvideo.master.model.VideoAnimationInfo;
import com.soldalio.shortvideo.master.view.AnimationSelectView;
import com.lansosdk.box.LSOLayer;
import com.zz.ui.dialog.BaseDialog;
import com.zz.ui.toast.ToastUtils;
import com.zz.utils.FileUtils;
import com.zz.utils.FormatUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoAnimationDialog extends BaseDialog implements View.OnClickListener {

    /**
     * Animation state of the clip being edited, read and written by the in and out tabs; the
     * insert tab asks the composition manager for its layer instead.
     */
    private ConnectLayer mConnectLayer;

    private TextView tv_animation_in, tv_animation_out, tv_animation_insert;
    private TextView tv_animation_time_min, tv_animation_time_max, tv_animation_time_duration;
    private TextView tv_animation_count;
    private AnimationSelectView inAnimationSelectView, outAnimationSelectView, insertAnimationSelectView;
    private SeekBar sb_animation_duration;
    private LSOLayer mVideoLayer;

    private View ll_in_animation_layout, ll_out_animation_layout, ll_insert_animation_layout;

    /**
     * Set on the UI thread once the option lists have been loaded, so later setVideoLayer calls
     * only refresh the UI.
     */
    private boolean init;
    private boolean userTouch;

    public VideoAnimationDialog(Context context) {
        // On Lollipop and above, the status bar is drawn in the translucent colour with
        // fullscreen-stable layout, and the root layout stops fitting system windows so content
        // can reach under the bar.
        super(context, android.R.style.Theme_Light_NoTitleBar, Gravity.BOTTOM, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, false, R.color.translucent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(mContext.getResources().getColor(R.color.translucent));
            View decor = findViewById(R.id.dialog_root_layout);
            if (decor != null) {
                decor.setFitsSystemWindows(false);
            }
        }
    }

    @Override
    protected View customPanel() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_video_animation, null);

        view.findViewById(R.id.iv_close).setOnClickListener(this);

        tv_animation_in = view.findViewById(R.id.tv_animation_in);
        tv_animation_out = view.findViewById(R.id.tv_animation_out);
        tv_animation_insert = view.findViewById(R.id.tv_animation_insert);
        tv_animation_in.setOnClickListener(this);
        tv_animation_out.setOnClickListener(this);
        tv_animation_insert.setOnClickListener(this);
        tv_animation_in.setSelected(true);
        tv_animation_count = view.findViewById(R.id.tv_animation_count);

        sb_animation_duration = view.findViewById(R.id.sb_animation_duration);

        tv_animation_time_min = view.findViewById(R.id.tv_animation_time_min);
        tv_animation_time_max = view.findViewById(R.id.tv_animation_time_max);
        tv_animation_time_duration = view.findViewById(R.id.tv_animation_time_duration);

        // Slider progress p stands for p + 100 ms, so progress 0 is 0.1 s and progress 900 is 1.0
        // s.
        sb_animation_duration.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                userTouch = fromUser;
                // Only user drags update the label here; code paths that call setProgress write
                // the label themselves.
                if (fromUser) {
                    tv_animation_time_duration.setText(FormatUtils.formatFloatRound((sb_animation_duration.getProgress() + 100) * 1.0f / 1000) + "秒");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // The duration is written to the ConnectLayer only when the finger lifts, not on every
            // tick, and it goes to whichever tab's layout is visible. For example, progress 400
            // gives (400 + 100) * 1000 = 500,000 us.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (ll_in_animation_layout.getVisibility() == View.VISIBLE) {
                    mConnectLayer.setAnimationInDuration((seekBar.getProgress() + 100) * 1000);
                } else if (ll_out_animation_layout.getVisibility() == View.VISIBLE) {
                    mConnectLayer.setAnimationOutDuration((seekBar.getProgress() + 100) * 1000);
                } else if (ll_insert_animation_layout.getVisibility() == View.VISIBLE) {
                    mConnectLayer.setAnimationGroupDuration((seekBar.getProgress() + 100) * 1000);
                }
            }
        });

        ll_in_animation_layout = view.findViewById(R.id.ll_in_animation_layout);
        ll_out_animation_layout = view.findViewById(R.id.ll_out_animation_layout);
        ll_insert_animation_layout = view.findViewById(R.id.ll_insert_animation_layout);
        ll_in_animation_layout.setVisibility(View.VISIBLE);

        inAnimationSelectView = view.findViewById(R.id.inAnimationSelectView);
        // Position 0 is the null "none" slot that initData puts at the head of each list. Any
        // other position is the animation numbered by that position.
        inAnimationSelectView.setOnAnimationSelectListener(new AnimationSelectView.OnAnimationSelectListener() {
            @Override
            public void onAnimationSelect(int position, VideoAnimationInfo videoAnimationInfo) {
                // Choosing "none" removes the entrance animation and resets the slider and label
                // to the 1 s default.
                if (position == 0) {
                    mConnectLayer.removeAnimationIn();
                    sb_animation_duration.setProgress(900);
                    tv_animation_time_duration.setText(FormatUtils.formatFloatRound((sb_animation_duration.getProgress() + 100) * 1.0f / 1000) + "秒");
                } else {
                    long duration = mConnectLayer.getAnimationInDuration();
                    // An existing duration is kept when the user swaps animations. Only a zero
                    // duration falls back to the slider value.
                    if (duration == 0) {
                        duration = (sb_animation_duration.getProgress() + 100) * 1000;//ms-->us
                    }
                    mConnectLayer.setLsoAnimationIn(videoAnimationInfo.path);
                    mConnectLayer.setAnimationInDuration(duration);
                    // The index is stored so that updateDurationUI can mark this option again when
                    // the dialog reopens.
                    mConnectLayer.setAnimationInIndex(position);
                }
            }
        });
        outAnimationSelectView = view.findViewById(R.id.outAnimationSelectView);
        outAnimationSelectView.setOnAnimationSelectListener(new AnimationSelectView.OnAnimationSelectListener() {
            @Override
            public void onAnimationSelect(int position, VideoAnimationInfo videoAnimationInfo) {
                // Same flow as the entrance listener, applied to the exit animation.
                if (position == 0) {
                    mConnectLayer.removeAnimationOut();
                    sb_animation_duration.setProgress(900);
                    tv_animation_time_duration.setText(FormatUtils.formatFloatRound((sb_animation_duration.getProgress() + 100) * 1.0f / 1000) + "秒");
                } else {
                    long duration = mConnectLayer.getAnimationOutDuration();
                    if (duration == 0) {
                        duration = (sb_animation_duration.getProgress() + 100) * 1000;//ms-->us
                    }
                    mConnectLayer.setLsoAnimationOut(videoAnimationInfo.path);
                    mConnectLayer.setAnimationOutDuration(duration);
                    mConnectLayer.setAnimationOutIndex(position);
                }
            }
        });
        insertAnimationSelectView = view.findViewById(R.id.insertAnimationSelectView);
        insertAnimationSelectView.setOnAnimationSelectListener(new AnimationSelectView.OnAnimationSelectListener() {
            @Override
            public void onAnimationSelect(int position, VideoAnimationInfo videoAnimationInfo) {
                // For inserted animations, "none" clears the animation groups of every layer in
                // the composition, not just this clip, and resets the counter to zero.
                if (position == 0) {
                    sb_animation_duration.setProgress(900);
                    tv_animation_time_duration.setText(FormatUtils.formatFloatRound((sb_animation_duration.getProgress() + 100) * 1.0f / 1000) + "秒");
                    ((VideoEditActivity)mContext).getCompositionManager().removeAllLayerAnimationGroup();
                    tv_animation_count.setText("0/20");
                } else {
                    //添加动画每次添加一个layer动画组
                    ConnectLayer connectLayer = ((VideoEditActivity) mContext).getCompositionManager().getCurrentConnectLayerByTime();
                    long duration = connectLayer.getAnimationGroupDuration();
                    if (duration == 0) {
                        duration = (sb_animation_duration.getProgress() + 100) * 1000;//ms-->us
                    }
                    // The limit of 20 is checked across the composition before adding. The label
                    // is read again afterwards so it shows the count including the new group.
                    if (((VideoEditActivity) mContext).getCompositionManager().getConnectLayerAnimationCount() < 20) {
                        connectLayer.setLsoAnimationGroup(videoAnimationInfo.path, ((VideoEditActivity) mContext).getCompositionView().getCurrentTimeUs());
                        connectLayer.setAnimationGroupDuration(duration);
                        tv_animation_count.setText(((VideoEditActivity) mContext).getCompositionManager().getConnectLayerAnimationCount() + "/20");
                    } else {
                        ToastUtils.show(mContext, "最多只能添加20个动画");
                    }
                }
            }
        });

        return view;
    }

    /**
     * Both arguments are kept before initData runs, because its posted UI code reads them.
     */
    public void setVideoLayer(LSOLayer videoLayer, ConnectLayer connectLayer) {
        this.mVideoLayer = videoLayer;
        mConnectLayer = connectLayer;
        initData();
    }

    /**
     * The lists are built off the main thread because copyAssetFile copies each JSON asset into
     * internal storage. Every list is prefixed with null so that list position n matches asset
     * number n: 29 entrance, 29 exit and 3 insert entries.
     */
    private void initData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!init) {
                    List<VideoAnimationInfo> inVideoAnimationInfos = new ArrayList<>();
                    inVideoAnimationInfos.add(null);
                    String[] animationInText = mContext.getResources().getStringArray(R.array.animation_in);
                    for (int i = 0; i < 29; i++) {
                        // The thumbnail drawable is looked up by name. getIdentifier returns 0
                        // when no drawable has that name.
                        int id = mContext.getResources().getIdentifier("animation_in_" + (i + 1), "drawable", mContext.getPackageName());
                        String name = "animation/" + "animation_in_" + (i + 1) + ".json";
                        File destFile = new File(mContext.getFilesDir(), name);
                        // name is replaced by the value copyAssetFile returns, and that value
                        // becomes the path later handed to ConnectLayer.
                        name = FileUtils.copyAssetFile(mContext, name, destFile.getAbsolutePath());
                        inVideoAnimationInfos.add(new VideoAnimationInfo(animationInText[i], id, name));
                    }

                    List<VideoAnimationInfo> outVideoAnimationInfos = new ArrayList<>();
                    outVideoAnimationInfos.add(null);
                    String[] animationOutText = mContext.getResources().getStringArray(R.array.animation_in);
                    for (int i = 0; i < 29; i++) {
                        int id = mContext.getResources().getIdentifier("animation_out_" + (i + 1), "drawable", mContext.getPackageName());
                        String name = "animation/" + "animation_out_" + (i + 1) + ".json";
                        File destFile = new File(mContext.getFilesDir(), name);
                        name = FileUtils.copyAssetFile(mContext, name, destFile.getAbsolutePath());
                        outVideoAnimationInfos.add(new VideoAnimationInfo(animationOutText[i], id, name));
                    }

                    List<VideoAnimationInfo> insertVideoAnimationInfos = new ArrayList<>();
                    insertVideoAnimationInfos.add(null);
                    String[] animationInsertText = mContext.getResources().getStringArray(R.array.animation_insert);
                    for (int i = 0; i < 3; i++) {
                        int id = mContext.getResources().getIdentifier("animation_insert_" + (i + 1), "drawable", mContext.getPackageName());
                        String name = "animation/" + "animation_insert_" + (i + 1) + ".json";
                        File destFile = new File(mContext.getFilesDir(), name);
                        name = FileUtils.copyAssetFile(mContext, name, destFile.getAbsolutePath());
                        insertVideoAnimationInfos.add(new VideoAnimationInfo(animationInsertText[i], id, name));
                    }
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            inAnimationSelectView.setData(inVideoAnimationInfos);
                            outAnimationSelectView.setData(outVideoAnimationInfos);
                            insertAnimationSelectView.setData(insertVideoAnimationInfos);
                            updateDataUI();
                            updateDurationUI();
                            init = true;
                        }
                    });
                } else {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateDataUI();
                            updateDurationUI();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Opens the tab of the first animation kind the clip already has, checked in the order
     * entrance, exit, inserted groups. With none of them it falls back to the entrance tab. The
     * counter label is shown only with the insert tab.
     */
    private void updateDataUI() {
        tv_animation_in.setSelected(false);
        tv_animation_out.setSelected(false);
        tv_animation_insert.setSelected(false);
        ll_in_animation_layout.setVisibility(View.GONE);
        ll_out_animation_layout.setVisibility(View.GONE);
        ll_insert_animation_layout.setVisibility(View.GONE);

        if (mConnectLayer.getLsoAnimationIn() != null) {
            tv_animation_in.setSelected(true);
            ll_in_animation_layout.setVisibility(View.VISIBLE);
            tv_animation_count.setVisibility(View.GONE);
        } else if (mConnectLayer.getLsoAnimationOut() != null) {
            tv_animation_out.setSelected(true);
            ll_out_animation_layout.setVisibility(View.VISIBLE);
            tv_animation_count.setVisibility(View.GONE);
        } else if (mConnectLayer.getLsoAnimationGroup().size() > 0) {
            tv_animation_insert.setSelected(true);
            ll_insert_animation_layout.setVisibility(View.VISIBLE);
            tv_animation_count.setVisibility(View.VISIBLE);
        } else {
            tv_animation_in.setSelected(true);
            ll_in_animation_layout.setVisibility(View.VISIBLE);
            tv_animation_count.setVisibility(View.GONE);
        }
    }

    /**
     * The slider range matches the clip length. For a 5,000,000 us clip the max is 5000 - 100 =
     * 4900, covering 0.1 s to 5.0 s.
     */
    private void updateDurationUI() {
        sb_animation_duration.setMax((int) (mVideoLayer.getDisplayDurationUs() / 1000) - 100);
        if (ll_in_animation_layout.getVisibility() == View.VISIBLE) {
            if (mConnectLayer.getLsoAnimationIn() != null) {
                // This is the inverse of the write mapping. For example, 2,500,000 us becomes 2500
                // - 100 = 2400.
                sb_animation_duration.setProgress((int) (mConnectLayer.getAnimationInDuration() / 1000 - 100));
                inAnimationSelectView.setSelectPosition(mConnectLayer.getAnimationInIndex());
            } else {
                sb_animation_duration.setProgress(900);
                // No animation is selected yet, so the default 1 s is written into the
                // ConnectLayer to match the slider's 900.
                inAnimationSelectView.setSelectPosition(-1);
                mConnectLayer.setAnimationInDuration(1000 * 1000);//默认1秒
            }
        } else if (ll_out_animation_layout.getVisibility() == View.VISIBLE) {
            if (mConnectLayer.getLsoAnimationOut() != null) {
                sb_animation_duration.setProgress((int) (mConnectLayer.getAnimationOutDuration() / 1000 - 100));
                outAnimationSelectView.setSelectPosition(mConnectLayer.getAnimationOutIndex());
            } else {
                sb_animation_duration.setProgress(900);
                outAnimationSelectView.setSelectPosition(-1);
                mConnectLayer.setAnimationOutDuration(1000 * 1000);//默认1秒
            }
        } else if (ll_insert_animation_layout.getVisibility() == View.VISIBLE) {
            if (mConnectLayer.getLsoAnimationGroup().size() != 0) {
                sb_animation_duration.setProgress((int) (mConnectLayer.getAnimationGroupDuration() / 1000 - 100));
                // No single option is marked, since several groups can be inserted.
                insertAnimationSelectView.setSelectPosition(-1);
            } else {
                sb_animation_duration.setProgress(900);
                insertAnimationSelectView.setSelectPosition(-1);
                mConnectLayer.setAnimationGroupDuration(1000 * 1000);//默认1秒
            }
        } else {
            sb_animation_duration.setProgress(900);
        }
        tv_animation_time_min.setText("0.1秒");
        // Integer division truncates, so a 5,800,000 us clip shows "5秒".
        tv_animation_time_max.setText((mVideoLayer.getDisplayDurationUs() / 1000 / 1000) + "秒");
        tv_animation_time_duration.setText(FormatUtils.formatFloatRound((sb_animation_duration.getProgress() + 100) * 1.0f / 1000) + "秒");
    }

    /**
     * Switching tabs only changes which layout is visible, then re-syncs the slider for that tab.
     * Nothing is written to the ConnectLayer unless that tab has no animation yet.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                dismiss();
                break;
            case R.id.tv_animation_in:
                tv_animation_in.setSelected(true);
                tv_animation_out.setSelected(false);
                tv_animation_insert.setSelected(false);
                ll_in_animation_layout.setVisibility(View.VISIBLE);
                ll_out_animation_layout.setVisibility(View.GONE);
                ll_insert_animation_layout.setVisibility(View.GONE);
                tv_animation_count.setVisibility(View.GONE);
                updateDurationUI();
                break;
            case R.id.tv_animation_out:
                tv_animation_in.setSelected(false);
                tv_animation_out.setSelected(true);
                tv_animation_insert.setSelected(false);
                ll_in_animation_layout.setVisibility(View.GONE);
                ll_out_animation_layout.setVisibility(View.VISIBLE);
                ll_insert_animation_layout.setVisibility(View.GONE);
                tv_animation_count.setVisibility(View.GONE);
                updateDurationUI();
                break;
            case R.id.tv_animation_insert:
                tv_animation_in.setSelected(false);
                tv_animation_out.setSelected(false);
                tv_animation_insert.setSelected(true);

                ll_in_animation_layout.setVisibility(View.GONE);
                ll_out_animation_layout.setVisibility(View.GONE);
                ll_insert_animation_layout.setVisibility(View.VISIBLE);
                tv_animation_count.setVisibility(View.VISIBLE);
                updateDurationUI();
                break;
        }
    }
}
