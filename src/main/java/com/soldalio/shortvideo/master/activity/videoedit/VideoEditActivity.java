/*
 * Runs the video editing screen. Video and picture clips are joined into one composition,
 * previewed, scrubbed along a horizontal thumbnail strip, and layered with subtitle, sticker,
 * watermark, audio, effect and MV overlays before export. The composition view must report its
 * size before compositionManager exists; after that, initCompositionManager, initVideo and
 * startPreview run in that order, and each clip's thumbnails fill one entry of mVideoBitmapList.
 * Every confirmed overlay is held twice: once as an added layer in compositionManager and once as
 * an AddPicAndMusicBean row in mAddPicAndMusicList. The delete and duration callbacks find a row
 * by the layer's manager index, so the two lists rely on matching indexes. Playback progress and
 * touch scrolling both convert between time and scroll x through mTotalDurationMs and
 * mVideoTotalWidth, and album results come back through onActivityResult, where the isAdd flags
 * set before launching decide what each result becomes.
 */
package com.soldalio.shortvideo.master.activity.videoedit;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.activity.LoginActivity;
import com.soldalio.shortvideo.master.activity.VipActivity;
import com.soldalio.shortvideo.master.activity.videoedit.adapter.AddPicAndMusicAdapter;
import com.soldalio.shortvideo.master.activity.videoedit.adapter.VideoBitmapAdapter;
import com.soldalio.shortvideo.master.activity.videoedit.adapter.VideoOperateAdapter;
import com.soldalio.shortvideo.master.ae.ConcatCompositionViewController;
import com.soldalio.shortvideo.master.application.MyApplication;
import com.soldalio.shortvideo.master.base.BaseFragmentActivity;
import com.soldalio.shortvideo.master.dialog.AudioLayerSettingsDialog;
import com.soldalio.shortvideo.master.dialog.AudioRecordingDialog;
import com.soldalio.shortvideo.master.dialog.BitmapLayerSettingsDialog;
import com.soldalio.shortvideo.master.dialog.CanvasSelectDialog;
import com.soldalio.shortvideo.master.dialog.CutTimeDialog;
import com.soldalio.shortvideo.master.dialog.EffectsLayerSettingsDialog;
import com.soldalio.shortvideo.master.dialog.LanSongFilterSelectDialog;
import com.soldalio.shortvideo.master.dialog.MVLayerSettingsDialog;
import com.soldalio.shortvideo.master.dialog.MvEffectsDialog;
import com.soldalio.shortvideo.master.dialog.SoundEffectsDialog;
import com.soldalio.shortvideo.master.dialog.SpecialEffectsDialog;
import com.soldalio.shortvideo.master.dialog.StickerSelectDialog;
import com.soldalio.shortvideo.master.dialog.SubtitleDialog;
import com.soldalio.shortvideo.master.dialog.SubtitleStyleDialog;
import com.soldalio.shortvideo.master.dialog.TextLayerSettingsDialog;
import com.soldalio.shortvideo.master.dialog.TransitionAnimDialog;
import com.soldalio.shortvideo.master.dialog.VideoAnimationDialog;
import com.soldalio.shortvideo.master.dialog.VideoBeautyDialog;
import com.soldalio.shortvideo.master.dialog.VideoExportDialog;
import com.soldalio.shortvideo.master.dialog.VideoMusicDialog;
import com.soldalio.shortvideo.master.dialog.VideoParameterAdjustDialog;
import com.soldalio.shortvideo.master.dialog.VideoSpeedDialog;
import com.soldalio.shortvideo.master.dialog.VideoTransparentDialog;
import com.soldalio.shortvideo.master.dialog.VideoVolumeDialog;
import com.soldalio.shortvideo.master.manager.CompositionManager;
import com.soldalio.shortvideo.master.manager.ConnectLayer;
import com.soldalio.shortvideo.master.manager.Constant;
import com.soldalio.shortvideo.master.manager.TotalLayer;
import com.soldalio.shortvideo.master.model.AddPicAndMusicBean;
import com.soldalio.shortvideo.master.model.MediaData;
import com.soldalio.shortvideo.master.model.MusicInfo;
import com.soldalio.shortvideo.master.model.MvEffectsInfo;
import com.soldalio.shortvideo.master.model.SoundInfo;
import com.soldalio.shortvideo.master.model.SpecialEffectsInfo;
import com.soldalio.shortvideo.master.model.VideoOperateInfo;
import com.soldalio.shortvideo.master.utils.BannerUtils;
import com.soldalio.shortvideo.master.utils.Constants;
import com.soldalio.shortvideo.master.utils.LoadingUtil;
import com.soldalio.shortvideo.master.utils.TextPictureFactory;
import com.soldalio.shortvideo.master.view.MvEffectsView;
import com.soldalio.shortvideo.master.view.ObservableHorizontalScrollView;
import com.soldalio.shortvideo.master.view.SoundEffectsView;
import com.soldalio.shortvideo.master.view.StickerSelectView;
import com.soldalio.shortvideo.master.view.VideoMusicView;
import com.lansosdk.box.LSOAudioLayer;
import com.lansosdk.box.LSOBitmapLayer;
import com.lansosdk.box.LSOConcatVideoLayer;
import com.lansosdk.box.LSOEffect;
import com.lansosdk.box.LSOLayer;
import com.lansosdk.box.LSOMVLayer;
import com.lansosdk.box.LSOVideoAsset;
import com.lansosdk.box.OnLanSongSDKAddVideoProgressListener;
import com.lansosdk.box.OnLanSongSDKBeforeRenderFrameListener;
import com.lansosdk.box.OnLanSongSDKCompDurationChangedListener;
import com.lansosdk.box.OnLanSongSDKErrorListener;
import com.lansosdk.box.OnLanSongSDKExportCompletedListener;
import com.lansosdk.box.OnLanSongSDKExportProgressListener;
import com.lansosdk.box.OnLanSongSDKLayerTouchEventListener;
import com.lansosdk.box.OnLanSongSDKPlayProgressListener;
import com.lansosdk.box.OnLanSongSDKUserSelectedLayerListener;
import com.lansosdk.videoeditor.LSOConcatCompositionView;
import com.lansosdk.videoeditor.MediaInfo;
import com.lansosdk.videoeditor.OnCompositionSizeReadyListener;
import com.zz.ui.dialog.OnButtonClickListener;
import com.zz.ui.dialog.TipsDialog;
import com.zz.ui.toast.ToastUtils;
import com.zz.ui.utils.MeasureUtil;
import com.zz.ui.utils.ViewCalculateUtils;
import com.zz.ui.utils.ZZProgressDialog;
import com.zz.utils.DLog;
import com.zz.utils.DPUtils;
import com.zz.utils.DeviceUtils;
import com.zz.utils.DrawableUtils;
import com.zz.utils.ParserUtils;
import com.zz.utils.SelectPicUtil;
import com.zz.utils.permissions.PermissionsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles the back button and the add-clip button through onClick; every other view gets its own
 * listener inside the init methods.
 */
public class VideoEditActivity extends BaseFragmentActivity implements View.OnClickListener {

    /**
     * Preview and export surface. Its size-ready callback creates compositionManager, and the
     * listeners attached to it drive the timeline, the key frames and the overlay dialogs.
     */
    LSOConcatCompositionView compositionView;
    /**
     * Null until the composition size is ready and null again after onDestroy. Listener code that
     * touches it therefore depends on onSizeReady having already run.
     */
    CompositionManager compositionManager;
    ConcatCompositionViewController compositionViewController;
    private LanSongFilterSelectDialog filterSelectDialog;
    private VideoParameterAdjustDialog videoParameterAdjustDialog;
    private VideoVolumeDialog videoVolumeDialog;
    private VideoBeautyDialog videoBeautyDialog;
    private VideoTransparentDialog videoTransparentDialog;
    private VideoAnimationDialog videoAnimationDialog;
    private VideoSpeedDialog videoSpeedDialog;
    ObservableHorizontalScrollView scrollView;
    private RecyclerView rv_video_pic;
    private TextView tv_video_rotation;
    private VideoBitmapAdapter mVideoBitmapAdapter;
    /**
     * Holds one thumbnail list per joined clip, indexed by clip position. It is replaced wholesale
     * by getVideoThumbnails and changed per item by the cut, delete and reverse actions.
     */
    private List<List<Bitmap>> mVideoBitmapList;
    private RecyclerView rvPicMusic;
    private AddPicAndMusicAdapter mAddPicAndMusicAdapter;
    /**
     * Holds one row per confirmed overlay, in insertion order. Row i's startX offsets the i-th row
     * scroll view of the adapter, and delete and duration callbacks reach a row through the
     * manager's index for the same layer.
     */
    private List<AddPicAndMusicBean> mAddPicAndMusicList;
    private TextView btn_export;
    /**
     * Reused only by the music menu's album picks; onClick and the replace action each build their
     * own local Intent.
     */
    private Intent intent;
    private VideoOperateAdapter videoOperateAdapter;
    private VideoOperateAdapter videoCutOperateAdapter;
    private VideoMusicDialog videoMusicDialog;
    private SoundEffectsDialog soundEffectsDialog;
    private AudioRecordingDialog audioRecordingDialog;
    private VideoExportDialog videoExportDialog;
    private VideoOperateAdapter videoMusicMenuAdapter;
    /**
     * The audio layer picked in the music or sound dialog but not yet confirmed. Both dialogs
     * share it, so a pick in one replaces a pending pick from the other. Confirm clears it so the
     * next pick keeps the confirmed layer.
     */
    private LSOAudioLayer lsoAudioLayer;
    private MusicInfo selectMusicInfo;
    private SoundInfo selectSoundInfo;
    private SpecialEffectsDialog specialEffectsDialog;
    private List<MediaData> pathList;
    /**
     * The special effect picked but not yet confirmed. A new pick removes it from the composition
     * first, and cancel removes it.
     */
    private LSOEffect lsoEffect;
    private MvEffectsDialog mvEffectsDialog;
    /**
     * The MV layer created by the last pick and awaiting confirm or cancel. It is set only once
     * the asynchronous add reports success.
     */
    private LSOMVLayer selectLsoMvLayer;
    private MvEffectsInfo selectMVEffectsInfo;
    private CanvasSelectDialog canvasSelectDialog;
    private StickerSelectDialog stickerSelectDialog;
    private TransitionAnimDialog transitionAnimDialog;
    private ImageView iv_add_key_frame;
    private ImageView iv_delete_key_frame;
    private View rl_music;
    private View rl_cut;
    /**
     * Shared by both panel toggles. While either panel is animating, any further toggle of either
     * panel is ignored until that animation ends.
     */
    private boolean anim;
    private LoadingUtil loadingUtil;
    private View rl_logo;
    /**
     * The subtitle layer being styled. Text and size changes replace it with a new layer, so the
     * style callbacks always read this field rather than a captured value.
     */
    private LSOBitmapLayer subTitleBitmapLayer;
    /**
     * True while the subtitle style dialog is open. It stops a tap on the subtitle layer from also
     * opening the text settings dialog.
     */
    private boolean styleChanging = false;
    /**
     * Set by move, scale and rotate touches and consumed on touch up, so a key frame is written
     * only for a gesture that actually changed the layer.
     */
    private boolean hasPropertyChange = false;
    /**
     * These flags record why the album picker was opened; onActivityResult reads them to decide
     * whether the result adds clips, adds audio, replaces a clip, or becomes a sticker, watermark
     * or canvas.
     */
    private boolean isAddVideo;
    private boolean isAddAudio;
    private boolean isAddCanvas;
    private boolean isAddSticker;
    private boolean isAddMarker;
    /**
     * Current subtitle text. Style callbacks that only change colours or borders re-render the
     * bitmap from it.
     */
    private String subtitle;
    /**
     * Schedules hiding of the rotation label. Clearing all of its callbacks on each new rotate
     * keeps the label visible while the user is still rotating.
     */
    private Handler mHandler = new Handler();

    /**
     * Total composition length from compositionManager. Scroll mapping multiplies a fraction of
     * the strip by this value and passes the result to seekToTimeUs, so it is treated in that same
     * time unit throughout.
     */
    private long mTotalDurationMs;
    /**
     * Pixel width of the whole thumbnail strip. Every overlay row's width and startX is a fraction
     * of this value.
     */
    private int mVideoTotalWidth;
    private long mShowFrameIntervalMs;
    /**
     * Set to one sixth of the device width for both dimensions, the same per-thumbnail size that
     * updateVideoInfo uses.
     */
    private int mFrameWidth;
    private int mFrameHeight;
    /**
     * Size of the first readable video, or 1088x1920 when there is none. It sets the composition
     * size and picks the landscape or portrait export sizes.
     */
    private int videoWidth;
    private int videoHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only the layout, banner and back button are set up here; the back button leads to the
        // exit confirmation through onClick.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_edit);
        BannerUtils.setBannerStyle(mActivity, true);
        BannerUtils.setTitle(mActivity, "视频编辑");
        findViewById(R.id.iv_back).setOnClickListener(this);
    }

    @Override
    public void initViewAndEvent() {
        // This list must not be null: the size loop below calls pathList.size() without a check,
        // even though initVideo tests for null later.
        pathList = (List<MediaData>) getIntent().getSerializableExtra("pathList");
        btn_export = findViewById(R.id.btn_export);
        btn_export.setVisibility(View.VISIBLE);
        // Export starts with a login check inside exportVideo, and only then is the definition
        // dialog shown.
        btn_export.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exportVideo();
            }
        });
        loadingUtil = new LoadingUtil(mContext);
        rl_logo = findViewById(R.id.rl_logo);
        // The logo overlay on the preview can be dismissed only by a logged-in VIP user. Anyone
        // else is sent to login or to the VIP screen, and the overlay stays.
        rl_logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!MyApplication.getInstance().getUserInfo().isLogin) {
                    LoginActivity.start(mContext);
                    return;
                }
                if (!MyApplication.getInstance().getUserInfo().isVip) {
                    VipActivity.start(mContext);
                    return;
                }
                rl_logo.setVisibility(View.GONE);
            }
        });
        //预览画面初始化
        compositionView = findViewById(R.id.compositionView);
        // The controller is bound to the preview view so that its play, pause and seek calls act
        // on the composition.
        compositionViewController = findViewById(R.id.compositionViewController);
        compositionViewController.setVideoView(compositionView);
        // Starting playback ends any clip or overlay editing: both key-frame buttons are hidden
        // and every selection is cleared.
        compositionViewController.setPlayClickListener(new ConcatCompositionViewController.PlayClickListener() {
            @Override
            public void onPlayClick() {
                iv_add_key_frame.setVisibility(View.GONE);
                iv_delete_key_frame.setVisibility(View.GONE);
                mVideoBitmapAdapter.cancelSelect();
                compositionManager.unselectedAllLayer();
            }
        });
        //时间轴初始化
        scrollView = findViewById(R.id.scroll_view);
        rv_video_pic = findViewById(R.id.rv_video_pic);
        tv_video_rotation = findViewById(R.id.tv_video_rotation);
        findViewById(R.id.iv_add_video).setOnClickListener(this);
        iv_add_key_frame = findViewById(R.id.iv_add_key_frame);
        iv_delete_key_frame = findViewById(R.id.iv_delete_key_frame);
        mVideoBitmapList = new ArrayList<>();

        mVideoBitmapAdapter = new VideoBitmapAdapter(mContext, mVideoBitmapList);
        rv_video_pic.setAdapter(mVideoBitmapAdapter);
        rv_video_pic.setItemAnimator(null);
        // The strip is padded by half the screen width on the right and half the screen width
        // minus 10dp on the left. That padding lets scroll x 0 and the strip's last pixel both
        // reach the middle of the screen.
        ViewCalculateUtils.setRelativePadding(rv_video_pic, DeviceUtils.getDeviceWidth(mContext) / 2 - MeasureUtil.dip2px(this, 10f), 0, DeviceUtils.getDeviceWidth(mContext) / 2, 0);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rv_video_pic.setLayoutManager(layoutManager);
        // Every thumbnail item after the first is pulled 10dp to the left, so neighbouring clips
        // overlap by 10dp. The 10dp subtracted from the left padding matches this overlap.
        rv_video_pic.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                if (parent.getChildPosition(view) != 0) {
                    outRect.left = DPUtils.dip2px(mContext, -10f);
                }
            }
        });
        // The strip reports two kinds of clicks: a tap on a clip's thumbnails selects that clip
        // for the cut panel, and a tap on a transition icon opens the transition dialog for the
        // clip before it.
        mVideoBitmapAdapter.setOnClickListener(new VideoBitmapAdapter.OnClickListener() {
            @Override
            public void onClickListener(int position, View view) {
                if (view.getId() == R.id.ll_video_pic) {//点击视频片段 选中图层
                    mAddPicAndMusicAdapter.cancelSelect();
                    compositionManager.checkLayer(position);
                    mVideoBitmapAdapter.refreshItem(position);
                    // The cut panel and the add-key-frame button are shown only when the panel is
                    // closed. Tapping another clip while the panel is open just moves the
                    // selection.
                    if (rl_cut.getVisibility() != View.VISIBLE) {
                        toggleCutOperateView();
                        iv_add_key_frame.setVisibility(View.VISIBLE);
                        iv_delete_key_frame.setVisibility(View.GONE);
                    }
                } else if (view.getId() == R.id.iv_transitions) {
                    // The transition icon belongs to the boundary before this clip, so the first
                    // clip has no previous clip to animate from and its icon does nothing.
                    if (position - 1 < 0) {
                        return;
                    }
                    showTransitionDialog(position, view);
                }
                // Every path except the ignored first-clip transition pauses playback, so edits
                // apply to a still frame.
                compositionViewController.pause();
            }
        });
        // Fallback portrait size, used only when no video in the list reports a non-zero width and
        // height.
        videoWidth = 1088;
        videoHeight = 1920;
        // The first video whose asset opens with a non-zero size sets the composition size and
        // stops the loop. Pictures are skipped, and an asset that throws is logged and passed
        // over.
        for (int i = 0; i < pathList.size(); i++) {
            if (pathList.get(i).isVideo) {
                try {
                    LSOVideoAsset videoAsset = new LSOVideoAsset(pathList.get(i).path);
                    if (videoAsset.getWidth() != 0 && videoAsset.getHeight() != 0) {
                        videoWidth = videoAsset.getWidth();
                        videoHeight = videoAsset.getHeight();
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Everything that needs compositionManager waits for this callback, because the manager is
        // created inside it.
        compositionView.setCompositionSizeAsync(videoWidth, videoHeight, new OnCompositionSizeReadyListener() {
            @Override
            public void onSizeReady() {
                DLog.d(TAG, "compWidth: " + compositionView.getCompWidth());
                DLog.d(TAG, "compHeight: " + compositionView.getCompHeight());
                // The order matters: the manager's listeners must be attached before clips are
                // joined, and preview listeners come last. A failure in any step closes the screen
                // after a toast.
                try {
                    initCompositionManager();
                    initVideo();
                    startPreview();
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.show(mContext, "素材加载失败");
                    finish();
                }
            }
        });
        // A tap on the preview either selects a joined clip (a layer with no tag, or no layer at
        // all) or selects a tagged overlay, which then opens its settings dialog.
        compositionView.setOnLanSongSDKUserSelectedLayerListener(new OnLanSongSDKUserSelectedLayerListener() {
            @Override
            public void onSelected(LSOLayer layer) {
                // Untagged layers are the joined clips. The manager picks the clip itself, and
                // findConnectLSOLayer then gives its strip position; -1 means the strip has no
                // item for it and only a toast is shown.
                if (layer == null || layer.getTag() == null) {
                    mAddPicAndMusicAdapter.cancelSelect();
                    compositionManager.autoCheckLayer(true);
                    int position = compositionManager.findConnectLSOLayer(layer);
                    if (position == -1) {
                        ToastUtils.show(mContext, "当前视频缩略图不存在");
                    } else {
                        mVideoBitmapAdapter.refreshItem(position);
                        if (rl_cut.getVisibility() != View.VISIBLE) {
                            toggleCutOperateView();
                            iv_add_key_frame.setVisibility(View.VISIBLE);
                            iv_delete_key_frame.setVisibility(View.GONE);
                        }
                    }
                    return;
                }
                DLog.d(TAG, "LanSongSDKUserSelectedLayer: " + layer.getTag());
                // Clip selections are cleared before the overlay is looked up, so at most one kind
                // of selection is active at a time.
                compositionManager.unselectedAllLayer();
                TotalLayer totalLayer = compositionManager.findAddedLSOLayer(layer);
                if (totalLayer == null) {
                    ToastUtils.show(mContext, "当前选中的效果未被添加");
                    return;
                }
                // The layer must be both registered with the manager and present in the row list.
                // Either lookup failing shows a toast and opens nothing.
                int index = compositionManager.findAddedLSOLayerPosition(layer);
                if (index == -1) {
                    ToastUtils.show(mContext, "当前选中的效果没有添加时间轴");
                    return;
                }
                mVideoBitmapAdapter.cancelSelect();
                mAddPicAndMusicAdapter.refreshItem(index);
                // The tag decides the dialog. A subtitle opens its text dialog only when the style
                // dialog is closed, and "subtitle_list" and unknown tags open nothing.
                if (layer.getTag().equals("sticker")) {
                    showBitmapSettingDialog("贴纸", "sticker", totalLayer);
                } else if (layer.getTag().equals("water_mark")) {
                    showBitmapSettingDialog("水印", "water_mark", totalLayer);
                } else if (layer.getTag().equals("subtitle")) {
                    if (!styleChanging) {
                        showTextSettingDialog("文字", "subtitle", totalLayer);
                    }
                } else if (layer.getTag().equals("subtitle_list")) {
                    return;
                } else if (layer.getTag().equals("mv")) {
                    showMVLayerSettingDialog("mv特效", "mv", totalLayer);
                }
            }

            @Override
            public void onCancel() {

            }
        });
        // Any change to the composition length rebuilds the thumbnails, the total duration and the
        // strip width without starting playback.
        compositionView.setOnLanSongSDKCompDurationChangedListener(new OnLanSongSDKCompDurationChangedListener() {
            @Override
            public void onLanSongSDKDurationChanged(long timeUs) {
                getVideoThumbnails(false);
            }
        });
        // Runs before each rendered frame. The manager follows which clip is current, applies the
        // key-framed values for that time and checks whether the time crosses a key frame, which
        // fires the pass listener set in initCompositionManager.
        compositionView.setOnLanSongSDKBeforeRenderFrameListener(new OnLanSongSDKBeforeRenderFrameListener() {
            @Override
            public void onBeforeRenderFrame(long timeUs) {
                compositionManager.autoChangeCurrentPosition(timeUs);
                compositionManager.setValueAtTimeUs(timeUs);
                compositionManager.findKeyFrame(timeUs);
            }
        });
        // Touch gestures only mark a change here; the key frame is written once, on touch up.
        compositionView.setOnLanSongSDKLayerTouchEventListener(new OnLanSongSDKLayerTouchEventListener() {
            @Override
            public void onLayerTouchDown(LSOLayer layer) {

            }

            @Override
            public void onLayerTouchMove(LSOLayer layer, float newPtx, float newPty) {
                hasPropertyChange = true;
            }

            @Override
            public void onLayerTouchScale(LSOLayer layer, float scaleX, float scaleY) {
                hasPropertyChange = true;
            }

            @Override
            public void onLayerTouchRotate(LSOLayer layer, float rotateZ) {
                hasPropertyChange = true;
                // The first rotate event shows the label. Later events cancel the pending hide
                // that an earlier touch-up may have posted, so the label is not hidden while the
                // user is still rotating.
                if (tv_video_rotation.getVisibility() == View.GONE) {
                    tv_video_rotation.setVisibility(View.VISIBLE);
                } else {
                    mHandler.removeCallbacksAndMessages(null);
                }
                // The angle is cut to an int before display, so 45.9 is shown as 45°.
                tv_video_rotation.setText((int) rotateZ + "°");
            }

            @Override
            public void onLayerTouchRotate3D(LSOLayer layer, float rotateX, float rotateY, float rotateZ) {

            }

            @Override
            public void onLayerTouchUp() {
                // A tap with no move, scale or rotate adds no key frame. Otherwise a key frame is
                // written at the current time and the flag is reset for the next gesture.
                if (hasPropertyChange) {
                    compositionManager.setKeyFrameAuto(compositionView.getCurrentTimeUs());
                    hasPropertyChange = false;
                    if (tv_video_rotation.getVisibility() == View.VISIBLE) {
                        // The rotation label disappears 2000 ms after the last touch-up, unless
                        // another rotate cancels this callback first.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                tv_video_rotation.setVisibility(View.GONE);
                            }
                        }, 2000);
                    }
                }
            }
        });
        // Only touch-driven scrolls seek the composition; programmatic scrolls during playback are
        // ignored by the listener.
        scrollView.setOnScrollListener(new OnViewScrollListener());
        mFrameWidth = mFrameHeight = DeviceUtils.getDeviceWidth(mContext) / 6;
        // One thousand milliseconds between shown frames.
        mShowFrameIntervalMs = 1 * 1000L;

        // The menus and the overlay timeline are built synchronously here, before the composition
        // size is ready, so their click handlers can exist while compositionManager is still null.
        initOperate();
        initCutOperate();
        initMusicMenu();
        initRvPicMusic();
    }

    /**
     * Wires the manager's callbacks into the UI and sets up the add-key-frame button. It must run
     * before initVideo so that the clips joined there already report key frames and clip changes.
     */
    private void initCompositionManager() {
        compositionManager = new CompositionManager(compositionView);
        // Work done on a clip change that touches views is posted through runOnUiThread. It closes
        // the cut panel, hides both key-frame buttons and clears the strip selection.
        compositionManager.setOnCurrentLayerChangeListener(new CompositionManager.OnCurrentLayerChangeListener() {
            @Override
            public void onCurrentLayerChange(int previous, int currentIndex) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (rl_cut.getVisibility() == View.VISIBLE) {
                            toggleCutOperateView();
                        }
                        iv_add_key_frame.setVisibility(View.GONE);
                        iv_delete_key_frame.setVisibility(View.GONE);
                        mVideoBitmapAdapter.cancelSelect();
                    }
                });
                // The clip that has just become current is deselected, so playback moving into a
                // new clip never leaves it looking selected.
                compositionManager.getCurrentLayerByIndex(currentIndex).setSelected(false);
            }
        });
        compositionManager.setOnKeyFrameListener(new ConnectLayer.OnKeyFrameListener() {
            @Override
            public void OnKeyFrameAdd(int LSOConcatVideoLayerIndex, int keyIndex, long atTimeUs) {
                // Places a key-frame marker on the current clip's thumbnails in proportion to its
                // time. Example: duration 4,000,000 with thumbnails 720 px wide and a key frame at
                // 1,000,000 gives x = 0.25 * 720 = 180.
                int x = (int) (atTimeUs * 1.0f / compositionManager.getCurrentConnectLayer().getDuration() * compositionManager.getCurrentConnectLayer().getThumbnailsWidth());
                // A key frame within the clip's last 300 * 1000 (in atTimeUs's unit) is pulled 8dp
                // left. Example: at 3,800,000 in a 4,000,000 clip, x 684 becomes 684 minus 8dp.
                if (atTimeUs > compositionManager.getCurrentConnectLayer().getDuration() - 300 * 1000) {
                    x -= MeasureUtil.dip2px(mContext, 8);
                }
                // When there are several clips and the current one is not the first, 10dp is
                // added. This matches the 10dp overlap that the item decoration gives every clip
                // after the first.
                if (compositionManager.getConnectLayers().size() > 1 && compositionManager.getCurrentPosition() > 0) {
                    x += MeasureUtil.dip2px(mContext, 10);
                }
                mVideoBitmapAdapter.addKeyFrameNode(atTimeUs, x);
            }

            // Markers are matched by time, so deleting removes the marker whose atTimeUs matches.
            @Override
            public void OnKeyFrameDelete(int LSOConcatVideoLayerIndex, int lsoVideoKeyFrameIndex, long atTimeUs) {
                mVideoBitmapAdapter.deleteKeyFrameNode(atTimeUs);
            }
        });
        compositionManager.setOnPassKeyFrameListener(new ConnectLayer.OnPassKeyFrameListener() {
            @Override
            public void OnPassKeyFrame(boolean isCross, int keyIndex, long atTimeUs) {
                // isCross is true while playback sits on a key frame. The delete button then
                // replaces the add button, and false swaps them back. Both changes apply only
                // while the cut panel is open.
                if (isCross) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (rl_cut.getVisibility() == View.VISIBLE) {
                                mVideoBitmapAdapter.findKeyFrameNode(atTimeUs);
                                iv_delete_key_frame.setVisibility(View.VISIBLE);
                                // The listener is re-created on every crossing so that it captures
                                // this key frame's index and time. After removal, the current
                                // frame is re-evaluated and the marker is dropped.
                                iv_delete_key_frame.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        compositionManager.removeKeyFrame(keyIndex);
                                        compositionManager.setValueAtTimeUs(compositionView.getCurrentTimeUs());
                                        mVideoBitmapAdapter.deleteKeyFrameNode(atTimeUs);
                                    }
                                });
                                iv_add_key_frame.setVisibility(View.GONE);
                            }
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (rl_cut.getVisibility() == View.VISIBLE) {
                                iv_delete_key_frame.setVisibility(View.GONE);
                                iv_add_key_frame.setVisibility(View.VISIBLE);
                                mVideoBitmapAdapter.cancelFindKeyFrameNode(atTimeUs);
                            }

                        }
                    });
                }
            }
        });
        // Adds a key frame at the current time even when the layer has not been touched, unlike
        // the automatic one written on touch up.
        iv_add_key_frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                compositionManager.setKeyFrameManual(compositionView.getCurrentTimeUs());
            }
        });
    }

    /**
     * Joins the clips passed to the screen as mixed video and picture layers. On completion the
     * loading message is dismissed, thumbnails are built, the preview starts paused, and non-VIP
     * users see the logo overlay.
     */
    private void initVideo() {
        if (pathList != null && pathList.size() > 0) {
            try {
                compositionManager.connectMixLayer(pathList, new CompositionManager.OnConnectVideoListener() {
                    @Override
                    public void onProgress(int percent, int completed, int total) {
                        loadingUtil.setMessage("增加素材, 进度: " + percent + "(" + completed + "/" + total + ")");
                    }

                    @Override
                    public void onComplete() {
                        loadingUtil.dismiss();
                        getVideoThumbnails(true);
                        if (!MyApplication.getInstance().getUserInfo().isVip) {
                            rl_logo.setVisibility(View.VISIBLE);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtils.show(mContext, "添加素材失败");
            }
            // pathList is emptied right after the join call returns, whether or not it threw, so
            // initVideo adds the initial clips only once.
            pathList.clear();
        }
    }

    /**
     * Builds the main operation bar. Labels and type codes come from resources and icons from the
     * local array, all zipped by index.
     */
    private void initOperate() {
        String[] operates = getResources().getStringArray(R.array.video_edit_operate);
        int[] ints = getResources().getIntArray(R.array.video_edit_operate_type);
        int[] ids = {R.drawable.icon_operate_cut,
                R.drawable.icon_operate_text,
                R.drawable.icon_operate_audio,
                R.drawable.icon_operate_add_sticker,
                R.drawable.icon_operate_effect,
                R.drawable.icon_operate_effect,
                R.drawable.icon_operate_add_sticker,
                R.drawable.icon_operate_background};
        List<VideoOperateInfo> infos = new ArrayList<>();
        // The loop runs over the label array and indexes the other two arrays. The resource arrays
        // must therefore have no more than the 8 icons listed, or ids[i] throws.
        for (int i = 0; i < operates.length; i++) {
            VideoOperateInfo info = new VideoOperateInfo(operates[i], ids[i], ints[i]);
            infos.add(info);
        }
        RecyclerView recyclerView = findViewById(R.id.rv_operate);
        videoOperateAdapter = new VideoOperateAdapter(mContext, infos);
        recyclerView.setAdapter(videoOperateAdapter);

        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(manager);

        videoOperateAdapter.setOnClickListener((view, info) -> {
            // Type codes 1 to 8 come from video_edit_operate_type. Any other value falls through
            // and does nothing.
            switch (info.type) {
                case 1:
                    // Opens or closes the cut panel for the manager's current clip and refreshes
                    // that strip item to show the selection.
                    toggleCutOperateView();
                    iv_add_key_frame.setVisibility(View.VISIBLE);
                    iv_delete_key_frame.setVisibility(View.GONE);
                    mVideoBitmapAdapter.refreshItem(compositionManager.getCurrentPosition());
                    break;
                case 2:
                    showCreateSubtitleDialog();
                    break;
                case 3:
                    toggleMusicMenuView();
                    iv_add_key_frame.setVisibility(View.GONE);
                    iv_delete_key_frame.setVisibility(View.GONE);
                    break;
                case 4:
                    showStickerDialog();
                    break;
                case 5:
                    showSpecialEffectsDialog();
                    break;
                case 6:
                    try {
                        // Marks the album pick as a watermark, so onActivityResult scales the
                        // picked image and adds it as a "water_mark" layer.
                        isAddMarker = true;
                        SelectPicUtil.getByAlbum(mActivity);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 7:
                    showCanvasDialog();
                    break;
                case 8:
                    showMVEffectsDialog();
                    break;
            }
        });
    }

    /**
     * Builds the cut panel that edits the current clip. Its actions use
     * compositionManager.getCurrentLayer(), so they act on whichever clip was last selected or
     * reached by playback.
     */
    private void initCutOperate() {
        rl_cut = findViewById(R.id.rl_cut);
        String[] operates = getResources().getStringArray(R.array.video_cut_operate);
        int[] ints = getResources().getIntArray(R.array.video_cut_operate_type);
        int[] ids = {R.drawable.icon_t_zhuanchang,
                R.drawable.icon_t_jiequ,
                R.drawable.icon_t_lujing,
                R.drawable.icon_t_tiaose,
                R.drawable.icon_t_biansu,
                R.drawable.icon_t_yinliang,
                R.drawable.icon_t_meiyan,
                R.drawable.icon_t_toumingdu,
                R.drawable.icon_t_shanchu,
                R.drawable.icon_t_daoxu,
                R.drawable.icon_t_animation,
                R.drawable.icon_t_xuanzhuan,
                R.drawable.icon_t_zuoyou,
                R.drawable.icon_t_shangxia};
        List<VideoOperateInfo> infos = new ArrayList<>();
        for (int i = 0; i < operates.length; i++) {
            VideoOperateInfo info = new VideoOperateInfo(operates[i], ids[i], ints[i]);
            infos.add(info);
        }
        // Closing the panel also ends clip editing: both key-frame buttons are hidden and all
        // layer and strip selections are cleared.
        findViewById(R.id.iv_cut_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleCutOperateView();
                iv_add_key_frame.setVisibility(View.GONE);
                iv_delete_key_frame.setVisibility(View.GONE);
                compositionManager.unselectedAllLayer();
                mVideoBitmapAdapter.cancelSelect();
            }
        });
        RecyclerView recyclerView = findViewById(R.id.rv_cut_operate);
        videoCutOperateAdapter = new VideoOperateAdapter(mContext, infos);
        recyclerView.setAdapter(videoCutOperateAdapter);

        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(manager);

        videoCutOperateAdapter.setOnClickListener((view, info) -> {
            // Type codes 101 to 114 come from video_cut_operate_type; an unknown code does
            // nothing.
            switch (info.type) {
                case 101:
                    // Both flags are cleared, so onActivityResult treats the single picked item as
                    // a replacement for the current clip.
                    isAddVideo = false;
                    isAddAudio = false;
                    Intent intent = new Intent(mContext, SelectAlbumActivity.class);
                    intent.putExtra("media", 1);
                    intent.putExtra("model", 0);
                    intent.putExtra("max", 1);
                    mActivity.startActivityForResult(intent, 1001);
                    break;
                case 102:
                    // The cut dialog opens only when a current clip exists.
                    if (compositionManager.getCurrentLayer() != null) {
                        CutTimeDialog cutTimeDialog = new CutTimeDialog(mContext);
                        cutTimeDialog.setOnCutTimeListener(new CutTimeDialog.OnCutTimeListener() {
                            @Override
                            public void success(long startUs, long endUs) {
                                // Only a non-empty range shorter than the layer's duration is
                                // accepted. The clip is cut to it, then the thumbnails of that one
                                // clip are regenerated and the duration UI is refreshed.
                                if (endUs > startUs && endUs - startUs < compositionManager.getCurrentLayer().getDurationUs()) {
                                    int currentPosition = compositionManager.getCurrentPosition();
                                    compositionManager.cutoffLayerDuration(startUs, endUs);
                                    List<Bitmap> newBitmapList = compositionManager.getThumbnailsByIndexInLayer(currentPosition);
                                    mVideoBitmapList.set(currentPosition, newBitmapList);
                                    mVideoBitmapAdapter.setBitmapList(mVideoBitmapList);
                                    compositionView.updateDurationUi();
                                    updateVideoInfo();
                                }
                            }
                        });
                        cutTimeDialog.setCurrentLayer(compositionManager.getCurrentLayer());
                        cutTimeDialog.show();
                    }
                    break;
                case 103:
                    // Each settings dialog is created once and reused, but it is re-bound to the
                    // current clip every time it opens.
                    if (filterSelectDialog == null) {
                        filterSelectDialog = new LanSongFilterSelectDialog(mContext);
                    }
                    filterSelectDialog.setVideoLayer(compositionManager.getCurrentLayer());
                    filterSelectDialog.show();
                    break;
                case 104:
                    if (videoParameterAdjustDialog == null) {
                        videoParameterAdjustDialog = new VideoParameterAdjustDialog(mContext);
                    }
                    videoParameterAdjustDialog.setVideoLayer(compositionManager.getCurrentLayer());
                    videoParameterAdjustDialog.show();
                    break;
                case 105:
                    if (videoVolumeDialog == null) {
                        videoVolumeDialog = new VideoVolumeDialog(mContext);
                    }
                    videoVolumeDialog.setVideoLayer(compositionManager.getCurrentLayer());
                    videoVolumeDialog.show();
                    break;
                case 106:
                    if (videoBeautyDialog == null) {
                        videoBeautyDialog = new VideoBeautyDialog(mContext);
                    }
                    videoBeautyDialog.setVideoLayer(compositionManager.getCurrentLayer());
                    videoBeautyDialog.show();
                    break;
                case 107:
                    if (videoTransparentDialog == null) {
                        videoTransparentDialog = new VideoTransparentDialog(mContext);
                    }
                    videoTransparentDialog.setVideoLayer(compositionManager.getCurrentLayer());
                    videoTransparentDialog.show();
                    break;
                case 108:
                    // At least one clip must remain; with a single thumbnail list a toast is shown
                    // instead.
                    if (mVideoBitmapList.size() > 1) {
                        // deleteCurrentLayer's return value chooses which thumbnail entry is
                        // removed. The manager then selects a clip automatically and the duration
                        // and strip width are recomputed.
                        mVideoBitmapList.remove(compositionManager.deleteCurrentLayer());
                        mVideoBitmapAdapter.notifyDataSetChanged();
                        compositionManager.autoCheckLayer(false);

                        updateVideoInfo();

                    } else {
                        ToastUtils.show(mContext, "必须保留1个素材");
                    }
                    break;
                case 109:
                    // Only joined video layers can be reversed; for a picture clip a toast is
                    // shown.
                    if (compositionManager.getCurrentLayer() instanceof LSOConcatVideoLayer) {
                        if (((LSOConcatVideoLayer) compositionManager.getCurrentLayer()).isVideoReverse()) {
                            // Reversing toggles the current state, and the new thumbnails replace
                            // that clip's entry.
                            mVideoBitmapList.set(compositionManager.getCurrentPosition(), compositionManager.reverseVideo(false));
                        } else {
                            mVideoBitmapList.set(compositionManager.getCurrentPosition(), compositionManager.reverseVideo(true));
                        }
                        mVideoBitmapAdapter.notifyItemChanged(compositionManager.getCurrentPosition());
                        // After reversing, playback and the strip go back to the start and all key
                        // frames of every clip are cleared, through removeAllKeyFrame(-1).
                        compositionView.seekToTimeUs(0);
                        scrollView.smoothScrollTo(0, 0);
                        compositionViewController.pause();
                        removeAllKeyFrame(-1);
                    } else {
                        ToastUtils.show(mContext, "图片无法倒叙");
                    }
                    break;
                case 110:
                    if (videoAnimationDialog == null) {
                        videoAnimationDialog = new VideoAnimationDialog(mContext);
                    }
                    videoAnimationDialog.setVideoLayer(compositionManager.getCurrentLayer(), compositionManager.getCurrentConnectLayer());
                    videoAnimationDialog.show();
                    break;
                case 111:
                    // Rotation goes through 90, 180, 270 and 360 on repeated taps. On the fourth
                    // tap 360 is applied, angle resets to 0 and then becomes 90, so the cycle
                    // restarts.
                    compositionManager.getCurrentLayer().setRotation(angle);
                    if (angle == 360) {
                        angle = 0;
                    }
                    angle += 90;
                    break;
                case 112:
                    // When the clip is already mirrored horizontally, cancelLayerMirror is used to
                    // undo it, which clears the mirror on both axes; otherwise only the X mirror
                    // is turned on. The vertical case below works the same way for Y.
                    if (compositionManager.getCurrentLayer().isMirrorX()) {
                        compositionManager.getCurrentLayer().cancelLayerMirror();
                    } else {
                        compositionManager.getCurrentLayer().setLayerMirror(true, false);
                    }
                    break;
                case 113:
                    if (compositionManager.getCurrentLayer().isMirrorY()) {
                        compositionManager.getCurrentLayer().cancelLayerMirror();
                    } else {
                        compositionManager.getCurrentLayer().setLayerMirror(false, true);
                    }
                    break;
                case 114:
                    if (videoSpeedDialog == null) {
                        videoSpeedDialog = new VideoSpeedDialog(mContext);
                    }
                    // The speed dialog is given the whole composition view rather than the current
                    // clip.
                    videoSpeedDialog.setConcatCompositionView(compositionView);
                    videoSpeedDialog.show();
                    break;
            }
        });
    }

    /**
     * Next rotation to apply. It starts at 90 so the first tap turns the clip a quarter turn.
     */
    private int angle = 90;

    /**
     * Slides the cut panel out or in. The state is read from its visibility: it counts as open
     * only when VISIBLE.
     */
    private void toggleCutOperateView() {
        if (anim) {
            return;
        }
        anim = true;
        // Closing hides the panel as INVISIBLE, and only when the animation ends, so the panel
        // still counts as open while it slides away.
        if (rl_cut.getVisibility() == View.VISIBLE) {
            Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.to_bottom_no_alpha);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    anim = false;
                    rl_cut.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            rl_cut.startAnimation(animation);
        } else {
            // Opening sets VISIBLE before the animation starts, so checks made during the slide
            // already see the panel as open.
            rl_cut.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.in_from_bottom_no_alpha);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    anim = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            rl_cut.startAnimation(animation);
        }
    }

    /**
     * Builds the audio panel from resource labels and type codes zipped with five icons. As in
     * initOperate, the resource arrays must have no more than five entries.
     */
    private void initMusicMenu() {
        rl_music = findViewById(R.id.rl_music);
        String[] operates = getResources().getStringArray(R.array.video_music_menu);
        int[] ints = getResources().getIntArray(R.array.video_music_menu_type);
        int[] ids = {R.drawable.icon_m_music,
                R.drawable.icon_m_sound,
                R.drawable.icon_m_recording,
                R.drawable.icon_m_extract,
                R.drawable.icon_m_storage};
        List<VideoOperateInfo> infos = new ArrayList<>();
        for (int i = 0; i < operates.length; i++) {
            VideoOperateInfo info = new VideoOperateInfo(operates[i], ids[i], ints[i]);
            infos.add(info);
        }
        findViewById(R.id.iv_music_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMusicMenuView();
            }
        });
        RecyclerView recyclerView = findViewById(R.id.rv_music_menu);
        videoMusicMenuAdapter = new VideoOperateAdapter(mContext, infos);
        recyclerView.setAdapter(videoMusicMenuAdapter);

        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(manager);

        videoMusicMenuAdapter.setOnClickListener((view, info) -> {
            // Type codes 301 to 305: music, sound effect and recording open dialogs, while 304 and
            // 305 go through the album picker.
            switch (info.type) {
                case 301:
                    showMusicDialog();
                    break;
                case 302:
                    showSoundDialog();
                    break;
                case 303:
                    showRecordingDialog();
                    break;
                case 304:
                    // With isAddAudio set, onActivityResult passes the first picked item to
                    // addAudioLayerByVideo, which adds that file as an audio track.
                    isAddVideo = false;
                    isAddAudio = true;
                    intent = new Intent(mContext, SelectAlbumActivity.class);
                    intent.putExtra("media", 1);
                    intent.putExtra("model", 0);
                    intent.putExtra("max", 1);
                    mActivity.startActivityForResult(intent, 1001);
                    break;
                // A local audio file is added as a track, as in case 304.
                case 305:
                    isAddVideo = false;
                    isAddAudio = true;
                    intent = new Intent(mContext, SelectAlbumActivity.class);
                    intent.putExtra("media", 3);
                    intent.putExtra("model", 0);
                    intent.putExtra("max", 1);
                    mActivity.startActivityForResult(intent, 1001);
                    break;
            }
        });
    }

    /**
     * Slides the audio panel. It follows the same rules as the cut panel toggle and shares the
     * same anim guard.
     */
    private void toggleMusicMenuView() {
        if (anim) {
            return;
        }
        anim = true;
        if (rl_music.getVisibility() == View.VISIBLE) {
            Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.to_bottom_no_alpha);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    anim = false;
                    rl_music.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            rl_music.startAnimation(animation);
        } else {
            rl_music.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.in_from_bottom_no_alpha);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    anim = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            rl_music.startAnimation(animation);
        }
    }

    /**
     * Sets up the vertical list of overlay rows. Tapping a row opens the settings dialog for the
     * matching added layer.
     */
    private void initRvPicMusic() {
        rvPicMusic = findViewById(R.id.rv_pic_music);
        mAddPicAndMusicList = new ArrayList<>();
        mAddPicAndMusicAdapter = new AddPicAndMusicAdapter(R.layout.item_pic_music, mAddPicAndMusicList);
        mAddPicAndMusicAdapter.setOnClickTimerShaftListener(new AddPicAndMusicAdapter.onClickTimerShaftListener() {
            @Override
            public void onClickTimerShaft(int pos, int type) {
                // All layers are unlocked and deselected first, which also undoes the lock left by
                // the subtitle style dialog.
                compositionManager.unLockAllLayer();
                compositionManager.unselectedAllLayer();
                iv_add_key_frame.setVisibility(View.GONE);
                iv_delete_key_frame.setVisibility(View.GONE);
                mVideoBitmapAdapter.cancelSelect();
                compositionManager.unselectedAllLayer();
                // The row position is used directly as an index into the manager's added layers,
                // relying on both lists being kept in the same order.
                TotalLayer totalLayer = compositionManager.getAddedLayers().get(pos);
                // A null entry only shows a toast; each show…Dialog method then returns on null,
                // so no dialog opens.
                if (totalLayer == null) {
                    ToastUtils.show(mContext, "当前选中的效果未被添加");
                }
                if (type == Constant.STICKER) {
                    showBitmapSettingDialog("贴纸", "sticker", totalLayer);
                } else if (type == Constant.WATERMARK) {
                    showBitmapSettingDialog("水印", "water_mark", totalLayer);
                } else if (type == Constant.AUDIO) {
                    showAudioSettingDialog("音乐", "audio", totalLayer);
                } else if (type == Constant.SUBTITLE_LIST) {
                } else if (type == Constant.SUBTITLE) {
                    showTextSettingDialog("文字", "subtitle", totalLayer);
                } else if (type == Constant.EFFECT) {
                    showEffectsSettingDialog("特效", "effect", totalLayer);
                } else if (type == 7) {
                    showMVLayerSettingDialog("mv特效", "mv", totalLayer);
                }
                // The strip selection is cleared and the tapped row refreshed, so a row and a clip
                // are never shown as selected together.
                mVideoBitmapAdapter.cancelSelect();
                mAddPicAndMusicAdapter.refreshItem(pos);
            }
        });

        rvPicMusic.setLayoutManager(new LinearLayoutManager(this));
        rvPicMusic.setItemAnimator(null);
        rvPicMusic.setAdapter(mAddPicAndMusicAdapter);
    }

    /**
     * Clears key frames and their strip markers, for every clip when position is -1 or for one
     * clip otherwise, and puts the add button back. It does nothing before the manager exists or
     * after onDestroy.
     */
    public void removeAllKeyFrame(int position) {
        if (compositionManager == null || mVideoBitmapAdapter == null) {
            return;
        }
        if (position == -1) {
            mVideoBitmapAdapter.deleteAllKeyFrame();
            compositionManager.removeAllKeyFrame();
        } else {
            mVideoBitmapAdapter.deleteVideoAllKeyFrame(position);
            compositionManager.removeVideoAllKeyFrame(position);
        }
        iv_add_key_frame.setVisibility(View.VISIBLE);
        iv_delete_key_frame.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                showTipsDialog();
                break;
            case R.id.iv_add_video:
                // Adding clips allows up to 9 items; onActivityResult then checks whether the
                // first item is a video to choose between adding videos and inserting pictures.
                isAddVideo = true;
                isAddAudio = false;
                Intent intent = new Intent(mContext, SelectAlbumActivity.class);
                intent.putExtra("media", 0);
                intent.putExtra("model", 0);
                intent.putExtra("max", 9);
                mActivity.startActivityForResult(intent, 1001);
                break;
        }
    }

    /**
     * Refreshes the cached duration and strip width after a cut or delete, without rebuilding all
     * thumbnails.
     */
    private void updateVideoInfo() {
        mTotalDurationMs = compositionManager.getmTotalDurationMs();
        // Strip width is the thumbnail count times one sixth of the screen. Example: a 1080 px
        // screen gives 180 px per thumbnail, so 12 thumbnails make 2160 px.
        mVideoTotalWidth = compositionManager.getmVideoThumbnailsCount() * (MeasureUtil.getScreenWidth(this) / 6);
        compositionViewController.setTotalDurationMs(mTotalDurationMs);
    }

    /**
     * Rebuilds the whole strip from the manager. With isPlay the preview is started and then
     * paused at once, which the initial load uses to show the first frame.
     */
    private void getVideoThumbnails(boolean isPlay) {
        // With no joined clips there is nothing to draw, and the cached duration and width keep
        // their old values.
        if (compositionManager.getConnectLayers().size() == 0) {
            return;
        }
        if (mVideoBitmapList != null && mVideoBitmapList.size() != 0) {
            mVideoBitmapList.clear();
        }
        // The field is replaced by the manager's list, so later item edits change that returned
        // list.
        mVideoBitmapList = compositionManager.getThumbnails();
        mVideoBitmapAdapter.setBitmapList(mVideoBitmapList);
        mTotalDurationMs = compositionManager.getmTotalDurationMs();
        mVideoTotalWidth = compositionManager.getmVideoThumbnailsWidth();
        // Key-frame markers are rebuilt after the thumbnails, because their positions depend on
        // the new thumbnail widths.
        compositionManager.updateKeyFrame();
        compositionViewController.setTotalDurationMs(mTotalDurationMs);
        if (isPlay) {
            compositionView.startPreview(true);
            compositionViewController.pause();
        }
    }

    /**
     * Attaches the error and progress listeners only once, when the preview is not already
     * running.
     */
    private void startPreview() {
        if (compositionView.isRunning()) {
            return;
        }
        compositionView.setOnLanSongSDKErrorListener(new OnLanSongSDKErrorListener() {
            @Override
            public void onLanSongSDKError(int code) {
                DLog.d(TAG, "视频播放失败：" + code);
            }
        });
        // Each progress report scrolls the strip and overlay rows to the playing time and moves
        // the controller's time and seek bar.
        compositionView.setOnLanSongSDKPlayProgressListener(new OnLanSongSDKPlayProgressListener() {
            @Override
            public void onLanSongSDKPlayProgress(long timeUs, int progress) {
                scrollToTime(timeUs, progress);
                compositionViewController.setCurrentDurationMs(timeUs);
                compositionViewController.seekTo(progress);

                // At 100 percent the controller's time and seek bar go back to zero.
                if (progress == 100) {
                    compositionViewController.setCurrentDurationMs(0);
                    compositionViewController.seekTo(0);
                }
            }
        });
    }

    /**
     * Scrolls the thumbnail strip and every overlay row to match the play time. The parameter
     * carries the time value passed in by the progress listener.
     */
    private void scrollToTime(long timeMs, int progress) {
        int x = getScrollLengthByTime(timeMs);
        scrollView.smoothScrollTo(x, 0);

        // At the end of playback, after 100 ms, all rows and the strip are scrolled to 0, the
        // composition seeks to 0, oldXX resets and playback pauses.
        if (progress == 100) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mAddPicAndMusicAdapter != null && mAddPicAndMusicAdapter.getObservableHorizontalScrollView().size() > 0) {
                        for (int i = 0; i < mAddPicAndMusicAdapter.getObservableHorizontalScrollView().size(); i++) {
                            mAddPicAndMusicAdapter.getObservableHorizontalScrollView().get(i).smoothScrollTo(0, 0);
                        }
                        mAddPicAndMusicAdapter.setScrollX(0);
                    }
                    scrollView.smoothScrollTo(0, 0);
                    compositionView.seekToTimeUs(0);
                    oldXX = 0;
                    compositionViewController.pause();
                }
            }, 100L);
        } else {
            // Each overlay row is scrolled by x minus its own startX, so a row that starts at 600
            // px shows its start while the strip is at 600. The i-th scroll view is paired with
            // the i-th row.
            if (mAddPicAndMusicAdapter != null && mAddPicAndMusicAdapter.getObservableHorizontalScrollView().size() > 0) {
                for (int i = 0; i < mAddPicAndMusicAdapter.getObservableHorizontalScrollView().size(); i++) {
                    mAddPicAndMusicAdapter.getObservableHorizontalScrollView().get(i).smoothScrollTo(x - mAddPicAndMusicList.get(i).startX, 0);
                }
                mAddPicAndMusicAdapter.setScrollX(x);
            }
            // The last strip position is kept so that new overlays start where the playhead is.
            oldXX = x;

        }
    }

    /**
     * Last strip scroll x, written by playback scrolling and touch scrolling. Overlays added at
     * the playhead use it as their startX.
     */
    private int oldXX;

    /**
     * Maps a time to strip x as its share of the total. The division in double keeps the fraction;
     * whole-number division would give 0 for any time below the total. Example: 3,000,000 of
     * 12,000,000 on a 2160 px strip gives 540.
     */
    private int getScrollLengthByTime(long timeUs) {
        return (int) (timeUs / (double) mTotalDurationMs * mVideoTotalWidth);
    }

    /**
     * Creates a subtitle from the entered text. It renders the text to a bitmap no wider than the
     * composition, adds it as a "subtitle" layer and opens the style dialog on it.
     */
    private void showCreateSubtitleDialog() {
        SubtitleDialog subtitleDialog = new SubtitleDialog(mContext);
        subtitleDialog.setOnSubtitleListener(new SubtitleDialog.OnSubtitleListener() {
            @Override
            public void onStartRecognition(boolean isStartRecognition) {

            }

            @Override
            public void onCreateSubtitle(String text) {
                TextPictureFactory factory = new TextPictureFactory();
                factory.setMaxWidth(compositionView.getCompWidth());
                Bitmap bitmap = factory.textAsBitmap(text);
                LSOBitmapLayer layer = compositionManager.addBitmapLayer(bitmap, "subtitle");
                // If the layer cannot be added, a toast is shown and no style dialog opens.
                if (layer == null) {
                    ToastUtils.show(mContext, "字幕创建失败");
                    return;
                }
                showSubtitleStyleDialog(text, factory, layer);
            }
        });
        subtitleDialog.show();
    }

    /**
     * Lets the user restyle a new subtitle before it joins the timeline. Confirm adds its row, and
     * cancel deletes the layer.
     */
    private void showSubtitleStyleDialog(String text, TextPictureFactory factory, LSOBitmapLayer layer) {
        this.subTitleBitmapLayer = layer;
        styleChanging = true;
        subtitle = text;
        compositionManager.unselectedAllLayer();
        // All other layers are locked and only the subtitle stays touchable and selected, so drags
        // during styling move only the subtitle.
        compositionManager.lockAllLayer();
        subTitleBitmapLayer.setTouchEnable(true);
        subTitleBitmapLayer.setSelected(true);
        // The subtitle runs from the current time to the end. Example: 10,000,000 total at
        // 4,000,000 gives 6,000,000.
        subTitleBitmapLayer.setDisplayDurationUs(compositionView.getDurationUs() - compositionView.getCurrentTimeUs());
        SubtitleStyleDialog subtitleStyleDialog = new SubtitleStyleDialog(mContext);
        subtitleStyleDialog.setOnTextChangeListener(new SubtitleStyleDialog.OnTextChangeListener() {
            @Override
            public void onTextChange(String text) {
                subtitle = text;
                // A text change replaces the layer: the old one is removed from the view and from
                // the manager's added layers, then a new bitmap layer is added. Resetting the
                // factory width to 0 lets the bitmap resize to the new text.
                compositionView.removeLayerAsync(subTitleBitmapLayer);
                factory.setWidth(0);
                TotalLayer totalLayer = compositionManager.findAddedLSOLayer(subTitleBitmapLayer);
                compositionManager.deleteAddedLayer(totalLayer);
                subTitleBitmapLayer = compositionManager.addBitmapLayer(factory.textAsBitmap(text), "subtitle");
            }

            @Override
            public void onTextSizeChange(float newSize) {
                // A size change rebuilds the layer the same way, because the bitmap's dimensions
                // change.
                compositionView.removeLayerAsync(subTitleBitmapLayer);
                factory.setWidth(0);
                factory.setTextSize(newSize);
                TotalLayer totalLayer = compositionManager.findAddedLSOLayer(subTitleBitmapLayer);
                compositionManager.deleteAddedLayer(totalLayer);
                subTitleBitmapLayer = compositionManager.addBitmapLayer(factory.textAsBitmap(subtitle), "subtitle");
            }

            @Override
            public void onTextColorChange(int newColor) {
                factory.setTextColor(newColor);
                // Colour, alpha, background, shadow and border changes keep the bitmap's size, so
                // the layer's bitmap is swapped in place and the old one recycled.
                subTitleBitmapLayer.switchBitmapWithRecycle(factory.textAsBitmap(subtitle), true);
            }

            @Override
            public void onTextColorAlphaChange(float newAlpha) {
                factory.setTextAlpha((int) (255 * newAlpha));
                subTitleBitmapLayer.switchBitmapWithRecycle(factory.textAsBitmap(subtitle), true);
            }
        });
        subtitleStyleDialog.setOnBackgroundColorListener(new SubtitleStyleDialog.OnBackgroundColorListener() {
            @Override
            public void onBackgroundColorChange(int newColor) {
                factory.setBackgroundColor(newColor);
                subTitleBitmapLayer.switchBitmapWithRecycle(factory.textAsBitmap(subtitle), true);
            }
        });
        subtitleStyleDialog.setOnShadowColorListener(new SubtitleStyleDialog.OnShadowColorListener() {
            @Override
            public void onShadowColorChange(int newColor) {
                factory.setShadowColor(newColor);
                subTitleBitmapLayer.switchBitmapWithRecycle(factory.textAsBitmap(subtitle), true);
            }
        });
        subtitleStyleDialog.setOnBorderChangeListener(new SubtitleStyleDialog.OnBorderChangeListener() {
            @Override
            public void onBorderColorChange(int newColor) {
                factory.setBorderColor(newColor);
                subTitleBitmapLayer.switchBitmapWithRecycle(factory.textAsBitmap(subtitle), true);
            }

            @Override
            public void onBorderSizeChange(float newSize) {
                factory.setBorderSize((int) newSize);
                subTitleBitmapLayer.switchBitmapWithRecycle(factory.textAsBitmap(subtitle), true);
            }
        });
        subtitleStyleDialog.setOnConfirmListener(new SubtitleStyleDialog.OnConfirmListener() {
            @Override
            public void onConfirm() {
                // Row width is the layer's display duration as a share of the total, in strip
                // pixels. Example: 6,000,000 of 10,000,000 on a 2000 px strip gives 1200.
                long currentTimeUs = subTitleBitmapLayer.getDisplayDurationUs();
                double totalTime = mTotalDurationMs;
                int totalWidth = mVideoTotalWidth;
                double width = currentTimeUs / totalTime * totalWidth;
                AddPicAndMusicBean addPicAndMusicBean = new AddPicAndMusicBean();
                addPicAndMusicBean.width = width;
                addPicAndMusicBean.type = Constant.SUBTITLE;
                addPicAndMusicBean.description = subtitle;
                // The row starts at the last playhead scroll x.
                addPicAndMusicBean.startX = oldXX;
                mAddPicAndMusicList.add(addPicAndMusicBean);
                mAddPicAndMusicAdapter.setVideoTotalWidth(mVideoTotalWidth);
                mAddPicAndMusicAdapter.setVideoTotalTime(mTotalDurationMs);
                mAddPicAndMusicAdapter.notifyItemInsertData();
                // The last added layer is refreshed as the new row, which assumes that the
                // subtitle is the newest entry in the manager.
                mAddPicAndMusicAdapter.refreshItem(compositionManager.getAddedLayers().size() - 1);
                subTitleBitmapLayer.setSelected(true);
            }

            // Cancelling removes the subtitle from the manager, unlocks the other layers and
            // clears the pending text.
            @Override
            public void onCancel() {
                compositionManager.deleteAddedLayer(compositionManager.findAddedLSOLayer(subTitleBitmapLayer));
                compositionManager.unLockAllLayer();
                compositionView.setSelected(true);
                subtitle = null;
            }
        });
        // styleChanging is reset on any dismissal, whether by confirm, cancel or back.
        subtitleStyleDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                styleChanging = false;
            }
        });
        subtitleStyleDialog.show();
    }

    /**
     * Burns the logo into the composition only for non-VIP users; the export dialog calls it just
     * before export starts.
     */
    private void addLogo() {
        if (!MyApplication.getInstance().getUserInfo().isVip) {
            Bitmap bitmap = DrawableUtils.getBitmap(mContext, R.drawable.ic_logo);
            compositionManager.addLogo(bitmap);
        }
    }

    /**
     * Lets the user try music tracks, keeping at most one pending audio layer, and adds a timeline
     * row only on confirm.
     */
    private void showMusicDialog() {
        if (videoMusicDialog == null) {
            videoMusicDialog = new VideoMusicDialog(mContext);
            // The music list is loaded once, when the dialog is first created; later opens reuse
            // it.
            videoMusicDialog.loadMusicData();
        }
        // Listeners are set again on every open, so they always refer to this activity's current
        // pending state.
        videoMusicDialog.setOnMusicSelectListener(new VideoMusicView.OnMusicSelectListener() {
            @Override
            public void onMusicSelect(MusicInfo musicInfo) {
                selectMusicInfo = musicInfo;
                // A new pick first removes the previous unconfirmed layer, even if the new file
                // then fails the checks below.
                if (lsoAudioLayer != null) {
                    compositionManager.deleteAddedLayer(compositionManager.findAddedLSOAudio(lsoAudioLayer));
                    lsoAudioLayer = null;
                }
                // The file must exist and have a supported audio format; otherwise a toast is
                // shown and nothing stays pending.
                if (!new File(musicInfo.path).exists()) {
                    ToastUtils.show(mContext, "文件不存在");
                    return;
                }
                if (!ParserUtils.supportAudioFormat(musicInfo.path)) {
                    ToastUtils.show(mContext, "仅支持mp3,mp4,wav,m4a格式");
                    return;
                }
                lsoAudioLayer = compositionManager.setAudioLayer(musicInfo.path);
                if (lsoAudioLayer == null) {
                    ToastUtils.show(mContext, "添加失败");
                }
            }
        });
        videoMusicDialog.setOnConfirmListener(new VideoMusicDialog.OnConfirmListener() {
            @Override
            public void onConfirm() {
                // Confirm with nothing pending does nothing. Otherwise a row of type AUDIO is
                // added at the playhead, its width set by the layer's display duration.
                if (lsoAudioLayer != null) {
                    long currentTimeUs = lsoAudioLayer.getDisplayDurationUs();
                    double totalTime = mTotalDurationMs;
                    int totalWidth = mVideoTotalWidth;
                    double width = currentTimeUs / totalTime * totalWidth;
                    AddPicAndMusicBean addPicAndMusicBean = new AddPicAndMusicBean();
                    addPicAndMusicBean.width = width;
                    addPicAndMusicBean.type = Constant.AUDIO;
                    addPicAndMusicBean.description = "音乐: " + selectMusicInfo.name;
                    addPicAndMusicBean.startX = oldXX;
                    mAddPicAndMusicList.add(addPicAndMusicBean);
                    mAddPicAndMusicAdapter.setVideoTotalWidth(mVideoTotalWidth);
                    mAddPicAndMusicAdapter.setVideoTotalTime(mTotalDurationMs);
                    mAddPicAndMusicAdapter.notifyItemInsertData();

                    // The pending fields are cleared so that the next pick does not delete the
                    // confirmed layer.
                    lsoAudioLayer = null;
                    selectMusicInfo = null;
                }
            }

            @Override
            public void onCancel() {
                // Cancel removes only the pending layer; confirmed rows and layers stay.
                if (lsoAudioLayer != null) {
                    compositionManager.deleteAddedLayer(compositionManager.findAddedLSOAudio(lsoAudioLayer));
                    lsoAudioLayer = null;
                    selectMusicInfo = null;
                }
            }
        });
        videoMusicDialog.show();
    }

    /**
     * Same pick, confirm and cancel flow as the music dialog, sharing lsoAudioLayer, but the row
     * starts where the layer starts in the composition rather than at the playhead.
     */
    private void showSoundDialog() {
        if (soundEffectsDialog == null) {
            soundEffectsDialog = new SoundEffectsDialog(mContext);
            soundEffectsDialog.loadSoundData();
        }
        soundEffectsDialog.setOnSoundSelectListener(new SoundEffectsView.OnSoundSelectListener() {
            @Override
            public void onSoundSelect(SoundInfo soundInfo) {
                selectSoundInfo = soundInfo;
                if (lsoAudioLayer != null) {
                    compositionManager.deleteAddedLayer(compositionManager.findAddedLSOAudio(lsoAudioLayer));
                    lsoAudioLayer = null;
                }
                if (!new File(soundInfo.path).exists()) {
                    ToastUtils.show(mContext, "文件不存在");
                    return;
                }
                if (!ParserUtils.supportAudioFormat(soundInfo.path)) {
                    ToastUtils.show(mContext, "仅支持mp3,mp4,wav,m4a格式");
                    return;
                }
                lsoAudioLayer = compositionManager.setAudioLayer(soundInfo.path);
                if (lsoAudioLayer == null) {
                    ToastUtils.show(mContext, "添加失败");
                }
            }
        });
        soundEffectsDialog.setOnConfirmListener(new SoundEffectsDialog.OnConfirmListener() {
            @Override
            public void onConfirm() {
                if (lsoAudioLayer != null) {
                    long currentTimeUs = lsoAudioLayer.getDisplayDurationUs();
                    long startTimeUs = lsoAudioLayer.getStartTimeOfComp();
                    double totalTime = mTotalDurationMs;
                    int totalWidth = mVideoTotalWidth;
                    double width = currentTimeUs / totalTime * totalWidth;
                    double startTime = startTimeUs;
                    // startX maps the layer's start time to strip pixels. Example: a start of
                    // 2,000,000 of 10,000,000 on a 2000 px strip gives 400.
                    int startX = (int) (startTime / mTotalDurationMs * mVideoTotalWidth);
                    AddPicAndMusicBean addPicAndMusicBean = new AddPicAndMusicBean();
                    addPicAndMusicBean.width = width;
                    addPicAndMusicBean.type = Constant.AUDIO;
                    addPicAndMusicBean.description = "音效: " + selectSoundInfo.name;
                    addPicAndMusicBean.startX = startX;
                    mAddPicAndMusicList.add(addPicAndMusicBean);
                    mAddPicAndMusicAdapter.setVideoTotalWidth(mVideoTotalWidth);
                    mAddPicAndMusicAdapter.setVideoTotalTime(mTotalDurationMs);
                    mAddPicAndMusicAdapter.notifyItemInsertData();

                    lsoAudioLayer = null;
                    selectSoundInfo = null;
                }
            }

            @Override
            public void onCancel() {
                if (lsoAudioLayer != null) {
                    compositionManager.deleteAddedLayer(compositionManager.findAddedLSOAudio(lsoAudioLayer));
                    lsoAudioLayer = null;
                    selectSoundInfo = null;
                }
            }
        });
        soundEffectsDialog.show();
    }

    /**
     * Adds a recorded clip as audio at the time the recording dialog reports. Nothing opens when
     * checkRecording returns false.
     */
    private void showRecordingDialog() {
        if (!PermissionsUtils.checkRecording(mActivity, 0)) {
            return;
        }
        if (audioRecordingDialog == null) {
            audioRecordingDialog = new AudioRecordingDialog(mContext);

        }
        audioRecordingDialog.setOnAudioAddListener(new AudioRecordingDialog.OnAudioAddListener() {
            @Override
            public void onAudioAdd(String path, long atTimeUs) {
                if (!new File(path).exists()) {
                    ToastUtils.show(mContext, "文件不存在");
                    return;
                }
                if (!ParserUtils.supportAudioFormat(path)) {
                    ToastUtils.show(mContext, "仅支持mp3,mp4,wav,m4a格式");
                    return;
                }
                // The layer is used without a null check, unlike the music and sound paths.
                LSOAudioLayer lsoAudioLayer = compositionManager.setAudioLayer(path, atTimeUs);
                long currentTimeUs = lsoAudioLayer.getDisplayDurationUs();
                double totalTime = mTotalDurationMs;
                int totalWidth = mVideoTotalWidth;
                double width = currentTimeUs / totalTime * totalWidth;
                double startTime = atTimeUs;
                // The row starts at the recording's own time, not at the playhead.
                int startX = (int) (startTime / totalTime * totalWidth);
                AddPicAndMusicBean addPicAndMusicBean = new AddPicAndMusicBean();
                addPicAndMusicBean.width = width;
                addPicAndMusicBean.type = Constant.AUDIO;
                addPicAndMusicBean.description = "录音";
                addPicAndMusicBean.startX = startX;
                mAddPicAndMusicList.add(addPicAndMusicBean);
                mAddPicAndMusicAdapter.setVideoTotalWidth(mVideoTotalWidth);
                mAddPicAndMusicAdapter.setVideoTotalTime(mTotalDurationMs);
                mAddPicAndMusicAdapter.notifyItemInsertData();
            }
        });
        audioRecordingDialog.show();
    }

    /**
     * The transition dialog edits the clip before the tapped boundary, so position must be at
     * least 1; the click handler ensures this.
     */
    private void showTransitionDialog(int position, View view) {
        if (transitionAnimDialog == null) {
            transitionAnimDialog = new TransitionAnimDialog(mContext);
        }
        LSOLayer previousLayer = compositionManager.getCurrentLayerByIndex(position - 1);
        transitionAnimDialog.setTransitionView(view);
        transitionAnimDialog.setLsoLayer(previousLayer);
        transitionAnimDialog.show();
    }

    /**
     * The MV dialog and its listeners are built once. Later opens reuse them and keep any
     * unconfirmed MV layer.
     */
    private void showMVEffectsDialog() {
        if (mvEffectsDialog == null) {
            mvEffectsDialog = new MvEffectsDialog(mContext);
            mvEffectsDialog.setOnMVSelectListener(new MvEffectsView.OnMVSelectListener() {
                @Override
                public void onMVSelect(MvEffectsInfo info) {
                    // Picking another MV replaces the unconfirmed one.
                    if (selectLsoMvLayer != null) {
                        compositionManager.removeLSOMVLayer(selectLsoMvLayer);
                        selectLsoMvLayer = null;
                    }
                    selectMVEffectsInfo = info;
                    // The MV is built asynchronously from a colour path and a mask path; progress
                    // updates the loading message.
                    compositionManager.setLSOMVLayer(selectMVEffectsInfo.mvColorPath, selectMVEffectsInfo.mvMaskPath, new OnLanSongSDKAddVideoProgressListener() {
                        @Override
                        public void onAddVideoProgress(int percent, int currentNumber, int totalNumber) {
                            DLog.d(TAG, "onAddVideoProgress: " + percent);
                            loadingUtil.setMessage("增加特效, 进度: " + percent + "(" + currentNumber + "/" + totalNumber + ")");
                        }

                        @Override
                        public void onAddVideoCompleted(List<LSOLayer> layers, boolean success) {
                            DLog.d(TAG, "onAddVideoCompleted: " + success);
                            if (success) {
                                // The first returned layer is taken as the MV. It is made
                                // untouchable, tagged "mv" for the preview tap handler, and
                                // registered as an added layer before it becomes pending.
                                LSOMVLayer mvLayer = (LSOMVLayer) layers.get(0);
                                mvLayer.setTouchEnable(false);
                                mvLayer.setTag("mv");
                                compositionManager.getAddedLayers().add(new TotalLayer(mvLayer));
                                selectLsoMvLayer = mvLayer;
                            } else {
                                ToastUtils.show(mContext, "添加失败");
                            }
                            loadingUtil.dismiss();
                        }
                    });
                }
            });
            mvEffectsDialog.setOnConfirmListener(new MvEffectsDialog.OnConfirmListener() {
                @Override
                public void onConfirm() {
                    // Confirm needs both a picked entry and a created layer; a pick whose add
                    // failed or is still running produces no row.
                    if (selectMVEffectsInfo == null || selectLsoMvLayer == null) {
                        return;
                    }
                    long currentTimeUs = selectLsoMvLayer.getDisplayDurationUs();
                    double totalTime = mTotalDurationMs;
                    int totalWidth = mVideoTotalWidth;
                    double width = currentTimeUs / totalTime * totalWidth;
                    AddPicAndMusicBean bean = new AddPicAndMusicBean();
                    bean.width = width;
                    // Type 7 marks MV rows; the row click handler uses the same value to open the
                    // MV settings dialog.
                    bean.type = 7;
                    bean.description = "mv特效: " + selectMVEffectsInfo.name;
                    bean.startX = oldXX;
                    mAddPicAndMusicList.add(bean);
                    mAddPicAndMusicAdapter.setVideoTotalWidth(mVideoTotalWidth);
                    mAddPicAndMusicAdapter.setVideoTotalTime(mTotalDurationMs);
                    mAddPicAndMusicAdapter.notifyItemInsertData();

                    selectMVEffectsInfo = null;
                    selectLsoMvLayer = null;
                }

                @Override
                public void onCancel() {
                    // Cancel does nothing unless a layer was actually created for the pick.
                    if (selectMVEffectsInfo == null || selectLsoMvLayer == null) {
                        return;
                    }
                    compositionManager.removeLSOMVLayer(selectLsoMvLayer);
                    selectLsoMvLayer = null;
                    selectMVEffectsInfo = null;
                }
            });
            mvEffectsDialog.loadMVData();
        }
        mvEffectsDialog.show();
    }

    /**
     * Same pending-effect flow as audio: a pick replaces the unconfirmed effect, confirm adds a
     * row, cancel removes it. The dialog is built once.
     */
    private void showSpecialEffectsDialog() {
        if (specialEffectsDialog == null) {
            specialEffectsDialog = new SpecialEffectsDialog(mContext,
                    new SpecialEffectsDialog.OnSpecialEffectsAddListener() {
                        @Override
                        public void OnSpecialEffectsAdd(SpecialEffectsInfo info) {
                            if (lsoEffect != null) {
                                compositionManager.removeLSOEffect(lsoEffect);
                            }
                            lsoEffect = compositionManager.setLSOEffect(info.effectsPath);
                            // A null effect is reported with a toast and leaves nothing pending.
                            if (lsoEffect == null) {
                                ToastUtils.show(mContext, "特效不能加在视频结尾");
                            }
                        }

                        @Override
                        public void OnConfirm() {
                            if (lsoEffect != null) {
                                long currentTimeUs = lsoEffect.getDisplayDurationUs();
                                double totalTime = mTotalDurationMs;
                                int totalWidth = mVideoTotalWidth;
                                double width = currentTimeUs / totalTime * totalWidth;
                                // The row starts at the effect's start time in the composition,
                                // mapped to strip pixels.
                                int startX = (int) (lsoEffect.getStartTimeOfComp() / (double) mTotalDurationMs * mVideoTotalWidth);
                                AddPicAndMusicBean addPicAndMusicBean = new AddPicAndMusicBean();
                                addPicAndMusicBean.width = width;
                                addPicAndMusicBean.type = Constant.EFFECT;
                                addPicAndMusicBean.description = "特效";
                                addPicAndMusicBean.startX = startX;
                                mAddPicAndMusicList.add(addPicAndMusicBean);
                                mAddPicAndMusicAdapter.setVideoTotalWidth(mVideoTotalWidth);
                                mAddPicAndMusicAdapter.setVideoTotalTime(mTotalDurationMs);
                                mAddPicAndMusicAdapter.notifyItemInsertData();

                                lsoEffect = null;

                            }
                        }

                        @Override
                        public void OnCancel() {
                            if (lsoEffect != null) {
                                compositionManager.removeLSOEffect(lsoEffect);
                                lsoEffect = null;
                            }
                        }
                    });
        }
        specialEffectsDialog.show();
    }

    /**
     * Opens settings for an effect overlay. Its callbacks keep the manager's added layers and the
     * timeline rows in step on delete and on duration change.
     */
    private void showEffectsSettingDialog(String name, String tag, TotalLayer lsoLayer) {
        if (lsoLayer == null) {
            return;
        }
        EffectsLayerSettingsDialog dialog = new EffectsLayerSettingsDialog(mContext, new EffectsLayerSettingsDialog.OnMenuListener() {
            @Override
            public void onLayerDelete(TotalLayer totalLayer) {
                // The manager's index for the layer is also used as the row index.
                int index = compositionManager.findTotalLayerPosition(totalLayer);
                if (index == -1) {
                    ToastUtils.show(mContext, "删除失败");
                    return;
                }
                compositionManager.deleteAddedLayer(totalLayer);
                // The layer is deleted from the manager first. The row list is changed only when
                // index names an existing row; an empty list or an index equal to the size leaves
                // it alone.
                if (mAddPicAndMusicList.size() == 0 || index == mAddPicAndMusicList.size()) {
                    return;
                }
                mAddPicAndMusicList.remove(index);
                mAddPicAndMusicAdapter.cancelSelect();
                mAddPicAndMusicAdapter.notifyData();
            }

            @Override
            public void onDurationChange(TotalLayer totalLayer, long oldStartUs, long oldDur) {
                int index = compositionManager.findTotalLayerPosition(totalLayer);
                DLog.d(TAG, "index=" + index + ",mAddPicAndMusicList: " + mAddPicAndMusicList.size());
                if (index == -1 || index >= mAddPicAndMusicList.size()) {
                    ToastUtils.show(mContext, "修改时长失败");
                    return;
                }
                // The end is clamped to the composition. Example: total 10,000,000, start
                // 8,000,000, duration 5,000,000 gives a duration of 2,000,000.
                if (oldStartUs + oldDur > compositionManager.getmTotalDurationMs()) {
                    oldDur = compositionManager.getmTotalDurationMs() - oldStartUs;
                }
                compositionManager.setDuration(totalLayer, oldStartUs, oldDur, false);
                // The row is resized and moved to the new start. Example: 2,000,000 and 8,000,000
                // of 10,000,000 on a 2000 px strip give width 400 and startX 1600.
                mAddPicAndMusicList.get(index).width = oldDur / (double) mTotalDurationMs * mVideoTotalWidth;
                mAddPicAndMusicList.get(index).startX = (int) (oldStartUs / (double) mTotalDurationMs * mVideoTotalWidth);
                mAddPicAndMusicAdapter.notifyItemChanged(index);
            }
        });
        dialog.setLayerInfo(name, tag, lsoLayer);
        dialog.show();
    }

    /**
     * Same delete and duration handling as the effect dialog, with a repeat flag passed to the
     * manager.
     */
    private void showMVLayerSettingDialog(String name, String tag, TotalLayer lsoLayer) {
        if (lsoLayer == null) {
            return;
        }
        MVLayerSettingsDialog dialog = new MVLayerSettingsDialog(mContext, new MVLayerSettingsDialog.OnMenuListener() {
            @Override
            public void onLayerDelete(TotalLayer totalLayer) {
                int index = compositionManager.findTotalLayerPosition(totalLayer);
                if (index == -1) {
                    ToastUtils.show(mContext, "删除失败");
                    return;
                }
                compositionManager.deleteAddedLayer(totalLayer);
                if (mAddPicAndMusicList.size() == 0 || index == mAddPicAndMusicList.size()) {
                    return;
                }
                mAddPicAndMusicList.remove(index);
                mAddPicAndMusicAdapter.cancelSelect();
                mAddPicAndMusicAdapter.notifyData();
            }

            @Override
            public void onDurationChange(TotalLayer totalLayer, long oldStartUs, long oldDur, boolean isRepeat) {
                int index = compositionManager.findTotalLayerPosition(totalLayer);
                DLog.d(TAG, "index=" + index + ",mAddPicAndMusicList: " + mAddPicAndMusicList.size());
                if (index == -1 || index >= mAddPicAndMusicList.size()) {
                    ToastUtils.show(mContext, "修改时长失败");
                    return;
                }
                if (oldStartUs + oldDur > compositionManager.getmTotalDurationMs()) {
                    oldDur = compositionManager.getmTotalDurationMs() - oldStartUs;
                }
                compositionManager.setDuration(totalLayer, oldStartUs, oldDur, isRepeat);
                // Besides the manager's duration change, looping is set directly on the MV layer.
                totalLayer.getLSOMVLayer().setLooping(isRepeat);
                mAddPicAndMusicList.get(index).width = oldDur / (double) mTotalDurationMs * mVideoTotalWidth;
                mAddPicAndMusicList.get(index).startX = (int) (oldStartUs / (double) mTotalDurationMs * mVideoTotalWidth);
                mAddPicAndMusicAdapter.notifyItemChanged(index);
            }
        });
        dialog.setLayerInfo(name, tag, lsoLayer);
        dialog.show();
    }

    /**
     * isAddCanvas routes an album result to the canvas dialog while it is showing.
     */
    private void showCanvasDialog() {
        isAddCanvas = true;
        if (canvasSelectDialog == null) {
            canvasSelectDialog = new CanvasSelectDialog(mContext);
            canvasSelectDialog.setCompostionView(compositionView);
        }
        canvasSelectDialog.show();
    }

    private void showStickerDialog() {
        if (stickerSelectDialog == null) {
            stickerSelectDialog = new StickerSelectDialog(mContext, new StickerSelectView.OnImageSelectListener() {
                @Override
                public void onImageSelect(Bitmap bitmap) {
                    if (bitmap != null) {
                        addSticker(bitmap);
                    } else {
                        try {
                            isAddSticker = true;
                            SelectPicUtil.getByAlbum(mActivity);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            stickerSelectDialog.loadStickerData();
        }
        stickerSelectDialog.show();
    }

    /**
     * Same delete and duration handling for text overlays; the repeat flag goes to the manager's
     * setDuration.
     */
    private void showTextSettingDialog(String name, String tag, TotalLayer lsoLayer) {
        if (lsoLayer == null) {
            return;
        }
        TextLayerSettingsDialog dialog = new TextLayerSettingsDialog(mContext, new TextLayerSettingsDialog.OnMenuListener() {
            @Override
            public void onLayerDelete(TotalLayer totalLayer) {
                int index = compositionManager.findTotalLayerPosition(totalLayer);
                if (index == -1) {
                    ToastUtils.show(mContext, "删除失败");
                    return;
                }
                compositionManager.deleteAddedLayer(totalLayer);
                if (mAddPicAndMusicList.size() == 0 || index == mAddPicAndMusicList.size()) {
                    return;
                }
                mAddPicAndMusicList.remove(index);
                mAddPicAndMusicAdapter.cancelSelect();
                mAddPicAndMusicAdapter.notifyData();
            }

            @Override
            public void onDurationChange(TotalLayer totalLayer, long oldStartUs, long oldDur, boolean isRepeat) {
                int index = compositionManager.findTotalLayerPosition(totalLayer);
                DLog.d(TAG, "index=" + index + ",mAddPicAndMusicList: " + mAddPicAndMusicList.size());
                if (index == -1 || index >= mAddPicAndMusicList.size()) {
                    ToastUtils.show(mContext, "修改时长失败");
                    return;
                }
                if (oldStartUs + oldDur > compositionManager.getmTotalDurationMs()) {
                    oldDur = compositionManager.getmTotalDurationMs() - oldStartUs;
                }
                compositionManager.setDuration(totalLayer, oldStartUs, oldDur, isRepeat);
                mAddPicAndMusicList.get(index).width = oldDur / (double) mTotalDurationMs * mVideoTotalWidth;
                mAddPicAndMusicList.get(index).startX = (int) (oldStartUs / (double) mTotalDurationMs * mVideoTotalWidth);
                mAddPicAndMusicAdapter.notifyItemChanged(index);
            }
        });
        dialog.setLayerInfo(name, tag, lsoLayer);
        dialog.show();
    }

    /**
     * Same delete and duration handling, for sticker and watermark layers.
     */
    private void showBitmapSettingDialog(String name, String tag, TotalLayer lsoLayer) {
        if (lsoLayer == null) {
            return;
        }
        BitmapLayerSettingsDialog dialog = new BitmapLayerSettingsDialog(mContext, new BitmapLayerSettingsDialog.OnMenuListener() {
            @Override
            public void onLayerDelete(TotalLayer totalLayer) {
                int index = compositionManager.findTotalLayerPosition(totalLayer);
                if (index == -1) {
                    ToastUtils.show(mContext, "删除失败");
                    return;
                }
                compositionManager.deleteAddedLayer(totalLayer);
                if (mAddPicAndMusicList.size() == 0 || index == mAddPicAndMusicList.size()) {
                    return;
                }
                mAddPicAndMusicList.remove(index);
                mAddPicAndMusicAdapter.cancelSelect();
                mAddPicAndMusicAdapter.notifyData();
            }

            @Override
            public void onDurationChange(TotalLayer totalLayer, long oldStartUs, long oldDur, boolean isRepeat) {
                int index = compositionManager.findTotalLayerPosition(totalLayer);
                DLog.d(TAG, "index=" + index + ",mAddPicAndMusicList: " + mAddPicAndMusicList.size());
                if (index == -1 || index >= mAddPicAndMusicList.size()) {
                    ToastUtils.show(mContext, "修改时长失败");
                    return;
                }
                if (oldStartUs + oldDur > compositionManager.getmTotalDurationMs()) {
                    oldDur = compositionManager.getmTotalDurationMs() - oldStartUs;
                }
                compositionManager.setDuration(totalLayer, oldStartUs, oldDur, isRepeat);
                mAddPicAndMusicList.get(index).width = oldDur / (double) mTotalDurationMs * mVideoTotalWidth;
                mAddPicAndMusicList.get(index).startX = (int) (oldStartUs / (double) mTotalDurationMs * mVideoTotalWidth);
                mAddPicAndMusicAdapter.notifyItemChanged(index);
            }
        });
        dialog.setLayerInfo(name, tag, lsoLayer);
        dialog.show();
    }

    /**
     * Same delete and duration handling, for audio layers; the loop flag is passed as
     * setDuration's last argument.
     */
    private void showAudioSettingDialog(String name, String tag, TotalLayer lsoLayer) {
        if (lsoLayer == null) {
            return;
        }
        AudioLayerSettingsDialog dialog = new AudioLayerSettingsDialog(mContext, new AudioLayerSettingsDialog.OnMenuListener() {
            @Override
            public void onLayerDelete(TotalLayer totalLayer) {
                int index = compositionManager.findTotalLayerPosition(totalLayer);
                if (index == -1) {
                    ToastUtils.show(mContext, "删除失败");
                    return;
                }
                compositionManager.deleteAddedLayer(totalLayer);
                if (mAddPicAndMusicList.size() == 0 || index == mAddPicAndMusicList.size()) {
                    return;
                }
                mAddPicAndMusicList.remove(index);
                mAddPicAndMusicAdapter.cancelSelect();
                mAddPicAndMusicAdapter.notifyData();
            }

            @Override
            public void onDurationChange(TotalLayer totalLayer, long oldStartUs, long oldDur, boolean isLoop) {
                int index = compositionManager.findTotalLayerPosition(totalLayer);
                DLog.d(TAG, "index=" + index + ",mAddPicAndMusicList: " + mAddPicAndMusicList.size());
                if (index == -1 || index >= mAddPicAndMusicList.size()) {
                    ToastUtils.show(mContext, "修改时长失败");
                    return;
                }
                if (oldStartUs + oldDur > compositionManager.getmTotalDurationMs()) {
                    oldDur = compositionManager.getmTotalDurationMs() - oldStartUs;
                }
                compositionManager.setDuration(totalLayer, oldStartUs, oldDur, isLoop);
                mAddPicAndMusicList.get(index).width = oldDur / (double) mTotalDurationMs * mVideoTotalWidth;
                mAddPicAndMusicList.get(index).startX = (int) (oldStartUs / (double) mTotalDurationMs * mVideoTotalWidth);
                mAddPicAndMusicAdapter.notifyItemChanged(index);
            }
        });
        dialog.setLayerInfo(name, tag, lsoLayer);
        dialog.show();
    }

    /**
     * Adds the picked file as an audio track straight away, with no pending step. The row starts
     * at the playhead.
     */
    private void addAudioLayerByVideo(MediaData mediaData) {
        if (mediaData == null || !new File(mediaData.path).exists()) {
            ToastUtils.show(mContext, "音频文件不存在");
            return;
        }
        if (!ParserUtils.supportAudioFormat(mediaData.path)) {
            ToastUtils.show(mContext, "仅支持mp3,mp4,wav,m4a格式");
            return;
        }
        LSOAudioLayer audioLayer = compositionManager.setAudioLayer(mediaData.path);
        if (audioLayer == null) {
            ToastUtils.show(mContext, "添加失败");
            return;
        }
        // Width is the audio's display duration as a share of the total, in strip pixels.
        long currentTimeUs = audioLayer.getDisplayDurationUs();
        double totalTime = mTotalDurationMs;
        int totalWidth = mVideoTotalWidth;
        double width = currentTimeUs / totalTime * totalWidth;
        AddPicAndMusicBean addPicAndMusicBean = new AddPicAndMusicBean();
        addPicAndMusicBean.width = width;
        addPicAndMusicBean.type = Constant.AUDIO;
        addPicAndMusicBean.description = "音乐: 来自" + mediaData.name;
        addPicAndMusicBean.startX = oldXX;
        mAddPicAndMusicList.add(addPicAndMusicBean);
        mAddPicAndMusicAdapter.setVideoTotalWidth(mVideoTotalWidth);
        mAddPicAndMusicAdapter.setVideoTotalTime(mTotalDurationMs);
        mAddPicAndMusicAdapter.notifyItemInsertData();
    }

    /**
     * Adds the sticker bitmap as a "sticker" layer and a row at the playhead; the row shows the
     * same bitmap.
     */
    private void addSticker(Bitmap bitmap) {
        LSOBitmapLayer bitmapLayer = compositionManager.addBitmapLayer(bitmap, "sticker");
        if (bitmapLayer == null) {
            ToastUtils.show(mContext, "素材添加失败");
            return;
        }
        long displayDurationUs = bitmapLayer.getDisplayDurationUs();
        DLog.d(TAG, "bitmapLayer DisplayDurationUs: " + displayDurationUs);
        double totalTime = mTotalDurationMs;
        int totalWidth = mVideoTotalWidth;
        double width = displayDurationUs / totalTime * totalWidth;
        AddPicAndMusicBean addPicAndMusicBean = new AddPicAndMusicBean();
        addPicAndMusicBean.width = width;
        addPicAndMusicBean.type = Constant.STICKER;
        addPicAndMusicBean.bitmap = bitmap;
        addPicAndMusicBean.description = "贴纸";
        addPicAndMusicBean.startX = oldXX;
        mAddPicAndMusicList.add(addPicAndMusicBean);
        mAddPicAndMusicAdapter.setVideoTotalWidth(mVideoTotalWidth);
        mAddPicAndMusicAdapter.setVideoTotalTime(mTotalDurationMs);
        mAddPicAndMusicAdapter.notifyItemInsertData();
    }

    /**
     * Adds a watermark bitmap as a "water_mark" layer and a row at the playhead.
     */
    private void addWaterMarker(Bitmap bitmap) {
        LSOBitmapLayer bitmapLayer = compositionManager.addBitmapLayer(bitmap, "water_mark");
        if (bitmapLayer == null) {
            ToastUtils.show(mContext, "水印添加失败");
            return;
        }
        long displayDurationUs = bitmapLayer.getDisplayDurationUs();
        double totalTime = mTotalDurationMs;
        int totalWidth = mVideoTotalWidth;
        double width = displayDurationUs / totalTime * totalWidth;
        AddPicAndMusicBean addPicAndMusicBean = new AddPicAndMusicBean();
        addPicAndMusicBean.width = width;
        addPicAndMusicBean.type = Constant.WATERMARK;
        // The row shows the layer's first display thumbnail rather than the source bitmap.
        addPicAndMusicBean.bitmap = bitmapLayer.getDisplayThumbnailList().get(0);
        addPicAndMusicBean.description = "水印";
        addPicAndMusicBean.startX = oldXX;
        mAddPicAndMusicList.add(addPicAndMusicBean);
        mAddPicAndMusicAdapter.setVideoTotalWidth(mVideoTotalWidth);
        mAddPicAndMusicAdapter.setVideoTotalTime(mTotalDurationMs);
        mAddPicAndMusicAdapter.notifyItemInsertData();
    }

    /**
     * Appends videos to the composition. Thumbnails are rebuilt on completion, without starting
     * playback.
     */
    private void addVideo(List<MediaData> datas) {
        try {
            compositionManager.connectVideoLayer(datas, new CompositionManager.OnConnectVideoListener() {
                @Override
                public void onProgress(int percent, int completed, int total) {
                    loadingUtil.setMessage("增加素材, 进度: " + percent + "(" + completed + "/" + total + ")");
                }

                @Override
                public void onComplete() {
                    loadingUtil.dismiss();
                    getVideoThumbnails(false);
                }
            });
            // Clip editing is ended right after the call, before loading completes: the cut panel
            // closes and all selections and key-frame buttons are cleared.
            if (rl_cut.getVisibility() == View.VISIBLE) {
                toggleCutOperateView();
            }
            iv_add_key_frame.setVisibility(View.GONE);
            iv_delete_key_frame.setVisibility(View.GONE);
            mVideoBitmapAdapter.cancelSelect();
            compositionManager.unselectedAllLayer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Swaps the current clip for the picked item. It also closes the cut panel and clears every
     * clip's key frames.
     */
    private void replaceVideo(MediaData data) {
        try {
            compositionManager.replaceVideoLayer(data, new CompositionManager.OnConnectVideoListener() {
                @Override
                public void onProgress(int percent, int completed, int total) {
                    loadingUtil.setMessage("增加素材, 进度:  " + percent + "% (" + completed + "/" + total + ")");
                }

                @Override
                public void onComplete() {
                    loadingUtil.dismiss();
                    getVideoThumbnails(false);


                }
            });
            if (rl_cut.getVisibility() == View.VISIBLE) {
                toggleCutOperateView();
            }
            iv_add_key_frame.setVisibility(View.GONE);
            iv_delete_key_frame.setVisibility(View.GONE);
            mVideoBitmapAdapter.cancelSelect();
            compositionManager.unselectedAllLayer();
            removeAllKeyFrame(-1);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.show(mContext, "添加素材失败");

        }
    }

    /**
     * Inserts pictures as clips. Unlike addVideo, it leaves the cut panel and selections as they
     * are.
     */
    private void insertPicture(List<MediaData> datas) {
        try {
            compositionManager.connectBitmapLayer(datas, new CompositionManager.OnConnectVideoListener() {
                @Override
                public void onProgress(int percent, int completed, int total) {
                    loadingUtil.setMessage("增加素材, 进度: " + percent + "(" + completed + "/" + total + ")");
                }

                @Override
                public void onComplete() {
                    loadingUtil.dismiss();
                    getVideoThumbnails(false);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.show(mContext, "添加素材失败");
        }
    }

    //视频导出
    private void exportVideo() {
        // Without login nothing is set up and the login screen opens.
        if (!MyApplication.getInstance().getUserInfo().isLogin) {
            LoginActivity.start(mContext);
            return;
        }
        // The progress and completion listeners are set again on every export attempt.
        compositionView.setOnLanSongSDKExportProgressListener(new OnLanSongSDKExportProgressListener() {
            @Override
            public void onLanSongSDKExportProgress(long timeUs, int percent) {
                ZZProgressDialog.showMessage((Activity) mContext, "视频导出中: " + percent + "%");
            }
        });
        compositionView.setOnLanSongSDKExportCompletedListener(new OnLanSongSDKExportCompletedListener() {
            @Override
            public void onLanSongSDKExportCompleted(String path) {
                ZZProgressDialog.releaseDialog();
                MediaInfo.checkFile(path);
                // After export the screen always closes; it opens the preview screen when the
                // output file exists and otherwise shows a toast.
                if (new File(path).exists()) {
                    finish();
                    VideoPreviewActivity.start(mContext, path, Constants.getCameraTargetPath());
                } else {
                    finish();
                    ToastUtils.show(mContext, "导出失败，请重试");
                }
            }
        });

        // The definition dialog is built once; its handler reads the VIP state at the time of each
        // export.
        if (videoExportDialog == null) {
            videoExportDialog = new VideoExportDialog(mContext, new VideoExportDialog.OnExportListener() {
                @Override
                public void onExport(int selectedDefinition) {
                    switch (selectedDefinition) {
                        case 1://标清
                            // Standard definition is open to all users, and non-VIP exports get
                            // the logo added first.
                            addLogo();
                            rl_logo.setVisibility(View.GONE);
                            // Width greater than height chooses the landscape size; a square
                            // source falls to the portrait branch.
                            if (videoWidth > videoHeight) {
                                compositionView.startExport(960, 544);
                            } else {
                                compositionView.startExport(544, 960);
                            }
                            break;
                        case 2://高清
                            // High and ultra definition need VIP. Because VIP is checked first,
                            // the addLogo call that follows adds nothing in these cases.
                            if (!MyApplication.getInstance().getUserInfo().isVip) {
                                startActivity(new Intent(mContext, VipActivity.class));
                                return;
                            }
                            addLogo();
                            rl_logo.setVisibility(View.GONE);
                            if (videoWidth > videoHeight) {
                                compositionView.startExport(1280, 720);
                            } else {
                                compositionView.startExport(720, 1280);
                            }
                            break;
                        case 3://超清
                            if (!MyApplication.getInstance().getUserInfo().isVip) {
                                startActivity(new Intent(mContext, VipActivity.class));
                                return;
                            }
                            addLogo();
                            rl_logo.setVisibility(View.GONE);
                            if (videoWidth > videoHeight) {
                                compositionView.startExport(1920, 1088);
                            } else {
                                compositionView.startExport(1088, 1920);
                            }
                            break;
                    }
                }
            });
        }
        videoExportDialog.show();
    }

    /**
     * Turns a user drag of the thumbnail strip into a seek and keeps the overlay rows aligned with
     * it.
     */
    private class OnViewScrollListener implements ObservableHorizontalScrollView.OnScrollListener {
        @Override
        public void onScrollChanged(ObservableHorizontalScrollView scrollView, int x, int y, int oldX, int oldY, boolean isTouchEvent) {
            // Scrolls caused by playback are not touch events, so they are ignored here and cannot
            // seek back into the playing composition.
            if (isTouchEvent) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (compositionView.isPlaying()) {
                            compositionViewController.pause();
                        }
                        // The strip position becomes a fraction clamped to 0..1 and then a time.
                        // Example: x 540 on a 2160 px strip gives 0.25, so 3,000,000 when the
                        // total is 12,000,000.
                        float percentage = x * 1.0f / (mVideoTotalWidth * 1.0f);
                        if (percentage > 1f) {
                            percentage = 1f;
                        } else if (percentage < 0) {
                            percentage = 0f;
                        }
                        long currentTimeMs = (long) (percentage * mTotalDurationMs);
                        compositionView.seekToTimeUs(currentTimeMs);
                        compositionViewController.setCurrentDurationMs(currentTimeMs);
                    }
                });
                // Rows follow the strip as in scrollToTime, each offset by its own startX.
                if (mAddPicAndMusicAdapter != null && mAddPicAndMusicAdapter.getObservableHorizontalScrollView().size() > 0) {
                    for (int i = 0; i < mAddPicAndMusicAdapter.getObservableHorizontalScrollView().size(); i++) {
                        mAddPicAndMusicAdapter.getObservableHorizontalScrollView().get(i).smoothScrollTo(x - mAddPicAndMusicList.get(i).startX, 0);
                    }
                    mAddPicAndMusicAdapter.setScrollX(x);
                }
                oldXX = x;
            }
        }
    }

    public LSOConcatCompositionView getCompositionView() {
        return compositionView;
    }

    public CompositionManager getCompositionManager() {
        return compositionManager;
    }

    public VideoBitmapAdapter getVideoBitmapAdapter() {
        return mVideoBitmapAdapter;
    }

    public ConcatCompositionViewController getCompositionViewController() {
        return compositionViewController;
    }

    /**
     * Returns the cached total, which is last updated by getVideoThumbnails or updateVideoInfo.
     */
    public long getTotalDurationMs() {
        return mTotalDurationMs;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1001 is used by every album picker that returns a "list" extra; other picks are
        // handled by the flag checks further down.
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            if (data != null) {
                List<MediaData> mediaDataList = (List<MediaData>) data.getSerializableExtra("list");
                if (mediaDataList != null && mediaDataList.size() > 0) {
                    // With isAddVideo, the first item decides whether the whole selection is added
                    // as videos or inserted as pictures.
                    if (isAddVideo) {
                        if (mediaDataList.get(0).isVideo) {//添加视频
                            addVideo(mediaDataList);
                        } else {//添加图片
                            insertPicture(mediaDataList);
                        }
                    } else {
                        // Otherwise the first item becomes an audio track when isAddAudio is set,
                        // or replaces the current clip when neither flag is set.
                        if (isAddAudio) {//添加音频
                            addAudioLayerByVideo(mediaDataList.get(0));
                        } else {//替换视频
                            replaceVideo(mediaDataList.get(0));
                        }
                    }
                }
            }

        }
        // These picks are handled regardless of request code. isAddSticker takes precedence over
        // isAddMarker, which takes precedence over isAddCanvas (only while its dialog shows). Any
        // result ends a pending sticker or watermark pick.
        if (isAddSticker) {
            Bitmap bitmap = SelectPicUtil.onActivityResult(mActivity, requestCode, resultCode, data);
            if (bitmap != null) {
                addSticker(bitmap);
            }
        } else if (isAddMarker && null != data) {
            String picturePath = SelectPicUtil.getFilePathByUri(mContext, data.getData());
            Bitmap bitmap = DrawableUtils.getBitmap(picturePath);
            if (bitmap != null) {
                // The picked image is scaled by composition width over device width. Example: a
                // 1088 px composition on a 1080 px screen scales by about 1.007.
                float scale = compositionView.getCompWidth() * 1.0f / DeviceUtils.getDeviceWidth(mContext);
                addWaterMarker(DrawableUtils.scaleTo(bitmap, scale, scale));
            }
        } else if (isAddCanvas && null != data && canvasSelectDialog != null && canvasSelectDialog.isShowing()) {
            String picturepath = SelectPicUtil.getFilePathByUri(mContext, data.getData());
            canvasSelectDialog.setCanvas2Album(picturepath);
        }
        // Sticker and watermark picks end with any result, so a cancelled pick does not affect the
        // next one.
        isAddSticker = isAddMarker = false;
    }

    /**
     * Asks before leaving: the left button closes the screen, and the right button keeps editing.
     */
    private void showTipsDialog() {
        TipsDialog tipsDialog = new TipsDialog(mContext, new OnButtonClickListener() {
            @Override
            public void onLeftButtonClick() {
                finish();
            }

            @Override
            public void onRightButtonClick() {

            }
        });
        tipsDialog.setLeftButtonName("退出");
        tipsDialog.setRightButtonName("继续编辑");
        tipsDialog.setMessage("视频还未保存，是否退出编辑？");
        tipsDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each time the view becomes available after a resume, playback is paused, even when the
        // first pause throws.
        compositionView.setOnViewAvailable(new LSOConcatCompositionView.onViewAvailable() {
            @Override
            public void viewAvailable(LSOConcatCompositionView view) {
                try {
                    compositionViewController.pause();
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.show(mContext, "素材加载错误");
                    compositionViewController.pause();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        // Playback pauses whenever the screen loses focus. The null check covers a pause before
        // initViewAndEvent has set the controller.
        super.onPause();
        if (compositionViewController != null) {
            compositionViewController.pause();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the cut panel first, clearing clip selection and key-frame buttons, then the
        // audio panel, and only then asks whether to leave.
        if (rl_cut.getVisibility() == View.VISIBLE) {
            toggleCutOperateView();
            iv_add_key_frame.setVisibility(View.GONE);
            iv_delete_key_frame.setVisibility(View.GONE);
            compositionManager.unselectedAllLayer();
            mVideoBitmapAdapter.cancelSelect();
        } else if (rl_music.getVisibility() == View.VISIBLE) {
            toggleMusicMenuView();
        } else {
            showTipsDialog();
        }
    }

    /**
     * The controller is released before the manager is cleaned. The manager is then nulled so
     * removeAllKeyFrame returns early. It is still null if the screen closes before the
     * composition size was ready.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (compositionViewController != null) {
            compositionViewController.release();
        }
        mVideoBitmapList.clear();
        if (compositionManager != null) {
            compositionManager.clean();
            compositionManager = null;
        }
    }
}
