/*
 * Lets the user pick gallery videos and images, either to hand one path back to the caller
 * (replace mode) or to fill the replaceable slots of an AE template before opening the template
 * editor. initViewAndEvent reads the type, replace and info extras and builds two four-column
 * grids. Each grid is filled either at once from FileManager's cached list or row by row, as
 * worker threads query MediaStore and post each row through mHandler onto the main thread. When a
 * template is given, parseAEVideo prepares an LSOAexModule off the main thread and stores it on
 * MyApplication; on success jsonPathPrepared pre-fills fixed and text slots and builds the
 * horizontal slot strip. Grid taps then go through VideoSelectAdapter.updatePhotoData, and the OK
 * button caches both lists and opens TemplateVideoEditActivity once every slot has a path.
 */
package com.soldalio.shortvideo.master.activity.aevideo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.signature.ObjectKey;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.ae.AeConfigUtils;
import com.soldalio.shortvideo.master.application.MyApplication;
import com.soldalio.shortvideo.master.base.BaseFragmentActivity;
import com.soldalio.shortvideo.master.model.AEConfig;
import com.soldalio.shortvideo.master.model.MediaData;
import com.soldalio.shortvideo.master.model.VideoTemplateInfo;
import com.soldalio.shortvideo.master.utils.BannerUtils;
import com.soldalio.shortvideo.master.utils.FileManager;
import com.lansosdk.aex.LSOAexImage;
import com.lansosdk.box.LSOAexModule;
import com.lansosdk.box.OnAexJsonPrepareListener;
import com.zz.ui.toast.ToastUtils;
import com.zz.ui.utils.ZZProgressDialog;
import com.zz.utils.DLog;
import com.zz.utils.DateUtils;
import com.zz.utils.HASH;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AEVideoSelectActivity extends BaseFragmentActivity implements View.OnClickListener {

    private RecyclerView rv_video;
    private RecyclerView rv_select;
    private RecyclerView rv_image;
    private TextView tv_video_number;
    private TextView tv_video;
    private TextView tv_image;
    private TextView btn_ok;
    /**
     * Defaults to true when the extra is absent. When true, the slot strip section is hidden and a
     * grid tap returns the picked path instead of filling a slot.
     */
    private boolean replace;
    /**
     * Created only in jsonPathPrepared, so it stays null in replace mode and until the template
     * has been prepared successfully.
     */
    private VideoSelectAdapter videoSelectAdapter;//模版选择适配器
    private VideoTemplateInfo videoTemplateInfo;
    private VideoAdapter videoAdapter;//视频适配器
    private VideoAdapter imageAdapter;//图片适配器
    /**
     * Slots of the prepared module, and the very list handed to VideoSelectAdapter. It is null
     * until jsonPathPrepared runs, so readers reach it only once videoSelectAdapter is non-null.
     */
    private List<LSOAexImage> mAexImageList;
    /**
     * Only chooses the visible grid when type is 0; for type 1 or 2 initViewAndEvent forces it to
     * match and the tab row is hidden.
     */
    private int showIndex = 1;//1显示视频，2显示图片
    private int type;//0全部，1视频，2图片

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ae_video_select);
        BannerUtils.setBannerStyle(mActivity, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        }
    }

    @Override
    public void initViewAndEvent() {
        // Null when launched through start(Activity, int, boolean), which puts no info extra, so
        // no template is parsed then.
        videoTemplateInfo = (VideoTemplateInfo) getIntent().getSerializableExtra("info");
        type = getIntent().getIntExtra("type", 0);
        // A type outside 0 to 2 leaves the title as it was.
        if (type == 0) {
            BannerUtils.setTitle(mActivity, "选择素材");
        } else if (type == 1) {
            BannerUtils.setTitle(mActivity, "选择视频");
        } else if (type == 2) {
            BannerUtils.setTitle(mActivity, "选择图片");
        }
        replace = getIntent().getBooleanExtra("replace", true);

        btn_ok = findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(this);
        tv_video = findViewById(R.id.tv_video);
        tv_image = findViewById(R.id.tv_image);
        tv_video.setOnClickListener(this);
        tv_image.setOnClickListener(this);
        // The hidden section holds the slot strip, which has no use when a single picked path is
        // returned.
        if (replace) {
            findViewById(R.id.ll_ae_video_select).setVisibility(View.GONE);
        }

        // For type 0, showIndex keeps its initial 1, so the video tab opens first.
        if (type == 1) {
            showIndex = 1;
        } else if (type == 2) {
            showIndex = 2;
        }
        rv_video = findViewById(R.id.rv_video);
        // Both grids use four columns; nested scrolling is turned off so they do not hand scroll
        // gestures to an enclosing scrolling parent.
        GridLayoutManager layoutManager = new GridLayoutManager(mContext, 4, RecyclerView.VERTICAL, false);
        rv_video.setLayoutManager(layoutManager);
        rv_video.setHasFixedSize(true);
        rv_video.setNestedScrollingEnabled(false);
        videoAdapter = new VideoAdapter(mContext);
        rv_video.setAdapter(videoAdapter);

        tv_video_number = findViewById(R.id.tv_video_number);
        rv_image = findViewById(R.id.rv_image);
        GridLayoutManager imageLayoutManager = new GridLayoutManager(mContext, 4, RecyclerView.VERTICAL, false);
        rv_image.setLayoutManager(imageLayoutManager);
        rv_image.setHasFixedSize(true);
        rv_image.setNestedScrollingEnabled(false);
        imageAdapter = new VideoAdapter(mContext);
        rv_image.setAdapter(imageAdapter);

        // The strip gets its adapter only later, in jsonPathPrepared, once the template's slots
        // are known.
        rv_select = findViewById(R.id.rv_select);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rv_select.setLayoutManager(linearLayoutManager);

        // Must run after both grids have been found, since it toggles their visibility.
        updateTabUI();

        // Type 0 loads both media kinds; any type other than 0, 1 or 2 loads neither.
        if (type == 0) {
            loadVideoData();
            loadImageData();
        } else if (type == 1) {
            loadVideoData();
        } else if (type == 2) {
            loadImageData();
        }

        if (videoTemplateInfo != null) {
            parseAEVideo();
        }
    }

    /**
     * With type 0, exactly one tab is marked selected and only its grid is shown. With any other
     * type the tab row is removed and the grid is fixed: type 1 shows videos, and every other
     * value shows images.
     */
    private void updateTabUI() {
        if (type == 0) {
            tv_image.setSelected(false);
            tv_video.setSelected(false);
            if (showIndex == 1) {
                tv_video.setSelected(true);
                rv_video.setVisibility(View.VISIBLE);
                rv_image.setVisibility(View.GONE);
            } else {
                tv_image.setSelected(true);
                rv_video.setVisibility(View.GONE);
                rv_image.setVisibility(View.VISIBLE);
            }
        } else {
            if (type == 1) {
                rv_video.setVisibility(View.VISIBLE);
                rv_image.setVisibility(View.GONE);
            } else {
                rv_video.setVisibility(View.GONE);
                rv_image.setVisibility(View.VISIBLE);
            }
            findViewById(R.id.ll_tab).setVisibility(View.GONE);
        }
    }

    /**
     * Constructing the module and calling its setters run on a new thread, with a progress dialog
     * shown meanwhile. prepareAsync reports through the listener, and every view and dialog change
     * is posted with runOnUiThread. An exception thrown while building the module also dismisses
     * the dialog and shows the same error toast. The module is kept on MyApplication.getInstance()
     * so that jsonPathPrepared reads the same instance.
     */
    private void parseAEVideo() {
        DLog.d(TAG, "parseAEVideo 开始");
        final long startTime = System.currentTimeMillis();
        ZZProgressDialog.showMessage(mActivity, "正在解析模版...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Replaces any module a previous template left on the application object.
                    MyApplication.getInstance().mLsoAexModule = new LSOAexModule(videoTemplateInfo.aeConfig.aeJson);
                    MyApplication.getInstance().mLsoAexModule.setBackGroundVideo(videoTemplateInfo.aeConfig.bgVideo);
                    MyApplication.getInstance().mLsoAexModule.setMvVideo(videoTemplateInfo.aeConfig.mvColor, videoTemplateInfo.aeConfig.mvMask);
                    MyApplication.getInstance().mLsoAexModule.addAudioPath(videoTemplateInfo.aeConfig.music);
                    MyApplication.getInstance().mLsoAexModule.prepareAsync(getApplicationContext(), new OnAexJsonPrepareListener() {
                        @Override
                        public void onPrepared(final boolean success, String msg) {
                            if (!success) {
                                DLog.e(TAG, "onPrepared errorCode: " + msg);
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ZZProgressDialog.releaseDialog();
                                    if (success) {
                                        jsonPathPrepared();
                                    } else {
                                        ToastUtils.show(mContext, "模版有误，请重试");
                                    }
                                }
                            });
                            // Elapsed milliseconds divided by 1000f give seconds; for example,
                            // 2350 ms logs 2.35.
                            long endTime = System.currentTimeMillis();
                            DLog.d(TAG, "parseAEVideo 用时： " + (endTime - startTime) / 1000f + "秒");
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(() -> {
                        ZZProgressDialog.releaseDialog();
                        ToastUtils.show(mContext, "模版有误，请重试");
                    });
                }
            }
        }).start();
    }

    /**
     * Runs on the main thread after a successful prepare. Slots whose element is fixed or holds
     * editable text get the template-folder file aePath/imageName as their path at once, so
     * getSelectCount counts them without any pick by the user.
     */
    private void jsonPathPrepared() {
        mAexImageList = MyApplication.getInstance().mLsoAexModule.getAexImageList();
        for (LSOAexImage mAexImage : mAexImageList) {
            DLog.d(TAG, "index=" + mAexImage.index + ",image_id=" + mAexImage.imageId);
            AEConfig.Element element = AeConfigUtils.getElement(videoTemplateInfo.aeConfig.elements, mAexImage);
            if (AeConfigUtils.cannotChange(element) || (AeConfigUtils.canEditText(element))) {
                mAexImage.updatePath(videoTemplateInfo.aePath + "/" + element.imageName, null);
                if (AeConfigUtils.canEditText(element)) {
                    // A text slot also records its path on the element and gets a fresh updateKey,
                    // the MD5 of the current time. convert passes that key to Glide as a
                    // signature, so an image rewritten at the same path is not served from cache.
                    element.imagePath = videoTemplateInfo.aePath + "/" + element.imageName;
                    element.updateKey = HASH.md5(String.valueOf(System.currentTimeMillis()));
                }
            }
        }
        // The count covers every slot, the pre-filled ones included.
        tv_video_number.setText("可选择" + mAexImageList.size() + "个图片或视频");
        videoSelectAdapter = new VideoSelectAdapter(R.layout.item_ae_video_select, mAexImageList);
        rv_select.setAdapter(videoSelectAdapter);
    }

    /**
     * A non-empty cached list in FileManager, stored by the OK button, is shown directly, and the
     * adapter then holds that list object itself, not a copy. Otherwise MediaStore videos are
     * queried on a worker thread, newest modification first, and each row is posted as a what=1
     * message. An empty or null cursor posts nothing.
     */
    private void loadVideoData() {
        if (FileManager.getInstance().getVideoList() != null && FileManager.getInstance().getVideoList().size() > 0) {
            videoAdapter.setList(FileManager.getInstance().getVideoList());
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = mContext.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Video.Media.DATE_MODIFIED + " DESC ");
                if (cursor != null && cursor.moveToFirst()) {
                    int count = cursor.getCount();
                    DLog.d(TAG, "共有视频: " + count);
                    do {
                        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                        long mediaId = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                        long modified = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED));
                        long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.SIZE));
                        // MediaStore durations are in milliseconds; the grid divides by 1000
                        // before display.
                        long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.DURATION));
                        MediaData info = new MediaData();
                        info.id = mediaId;
                        info.path = path;
                        info.lastModified = modified;
                        info.size = size;
                        // mHandler routes rows by this flag, sending these to the video grid.
                        info.isVideo = true;
                        info.duration = duration;
                        Message message = new Message();
                        message.what = 1;
                        message.obj = info;
                        mHandler.sendMessage(message);
                    } while (cursor.moveToNext());
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }).start();
    }

    /**
     * Same flow as loadVideoData, but for images, with its own FileManager cache.
     */
    private void loadImageData() {
        if (FileManager.getInstance().getImageList() != null && FileManager.getInstance().getImageList().size() > 0) {
            imageAdapter.setList(FileManager.getInstance().getImageList());
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC ");
                if (cursor != null && cursor.moveToFirst()) {
                    int count = cursor.getCount();
                    DLog.d(TAG, "共有图片: " + count);
                    do {
                        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                        long mediaId = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                        long modified = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));
                        long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));
                        DLog.d(TAG, path);
                        File file = new File(path);
                        // Skips names ending in "gif" in any case, for example "Clip.GIF". Other
                        // rows are posted and may still point to a missing file.
                        if (!file.getName().toLowerCase().endsWith("gif")) {
                            // isVideo is never set here, unlike the video loader; mHandler picks
                            // the grid by that flag.
                            MediaData info = new MediaData();
                            info.id = mediaId;
                            info.path = path;
                            info.lastModified = modified;
                            info.size = size;
                            Message message = new Message();
                            message.what = 1;
                            message.obj = info;
                            mHandler.sendMessage(message);
                        }
                    } while (cursor.moveToNext());
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }).start();
    }

    /**
     * Built by the no-argument constructor while the activity is being created on the main thread,
     * so it runs on the main looper. Each what=1 message carries one MediaData and appends it to
     * one grid; other what values are ignored.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                MediaData data = (MediaData) msg.obj;
                if (data.isVideo) {
                    videoAdapter.addItem(data);
                } else {
                    imageAdapter.addItem(data);
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_video:
                // A tap on the tab already shown does nothing.
                if (showIndex != 1) {
                    showIndex = 1;
                    updateTabUI();
                }
                break;
            case R.id.tv_image:
                if (showIndex != 2) {
                    showIndex = 2;
                    updateTabUI();
                }
                break;
            case R.id.btn_ok:
                // Proceeds only when every slot, pre-filled ones included, has a non-empty path;
                // before the template is prepared there are no slots yet.
                if (videoSelectAdapter != null && videoSelectAdapter.getSelectCount() == mAexImageList.size()) {
                    // Caching both lists lets the next visit skip the MediaStore query through the
                    // early return in loadVideoData and loadImageData.
                    if (videoAdapter != null) {
                        FileManager.getInstance().setVideoList(videoAdapter.photoDataList);
                    }
                    if (imageAdapter != null) {
                        FileManager.getInstance().setImageList(imageAdapter.photoDataList);
                    }
                    // Passes the same template object whose elements onActivityResult may have
                    // replaced with edited ones.
                    TemplateVideoEditActivity.start(mContext, videoTemplateInfo);
                    finish();
                } else {
                    ToastUtils.show(mContext, "请替换全部素材后再进行下一步操作");
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1002 carries an edited element back from the text editor opened in convert.
        if (requestCode == 1002 && resultCode == Activity.RESULT_OK && data != null) {
            AEConfig.Element element = (AEConfig.Element) data.getSerializableExtra("element");
            if (element != null) {
                // The returned element replaces the first template element with the same aeKey;
                // when none matches, the list is left unchanged.
                for (int i = 0; i < videoTemplateInfo.aeConfig.elements.size(); i++) {
                    if (element.aeKey.equals(videoTemplateInfo.aeConfig.elements.get(i).aeKey)) {
                        videoTemplateInfo.aeConfig.elements.set(i, element);
                        break;
                    }
                }

                // The slot whose imageId equals that aeKey is pointed at the new image path, and
                // the strip is redrawn.
                for (int i = 0; i < videoSelectAdapter.getItemCount(); i++) {
                    LSOAexImage item = videoSelectAdapter.getItem(i);
                    if (item != null && element.aeKey.equals(item.imageId)) {
                        item.updatePath(element.imagePath, null);
                        videoSelectAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Drives the horizontal slot strip. currentPosition is the focused slot that the next grid
     * pick fills.
     */
    private class VideoSelectAdapter extends BaseQuickAdapter<LSOAexImage, BaseViewHolder> {

        private int currentPosition = 0;//当前选中了哪一个

        /**
         * Focuses the first slot that is user-fillable, meaning it has no element or an element
         * that is neither fixed nor text. It stores that slot's index field, which updatePhotoData
         * then uses as a position in mAexImageList. If no slot is fillable, focus stays at 0.
         */
        public VideoSelectAdapter(int layoutResId, List<LSOAexImage> data) {
            super(layoutResId, data);
            for (LSOAexImage item : data) {
                AEConfig.Element element = AeConfigUtils.getElement(videoTemplateInfo.aeConfig.elements, item);
                if (element == null || (!AeConfigUtils.canEditText(element) && !AeConfigUtils.cannotChange(element))) {
                    currentPosition = item.index;
                    break;
                }
            }
        }

        /**
         * Counts slots of mAexImageList with a non-empty path. For example, five slots with two
         * pre-filled and two picked give 4, so OK is refused.
         */
        public int getSelectCount() {
            int count = 0;
            for (int i = 0; i < mAexImageList.size(); i++) {
                if (!TextUtils.isEmpty(mAexImageList.get(i).getUpdatePath())) {
                    count++;
                }
            }
            return count;
        }

        /**
         * Enforces the slot's media kind: element type 0 accepts only images, and type 1 only
         * videos. A slot with no element, or of any other type, takes either kind. A rejected pick
         * only shows a toast and leaves the path and focus unchanged.
         */
        public void updatePhotoData(MediaData photoData) {
            LSOAexImage item = mAexImageList.get(currentPosition);
            AEConfig.Element element = AeConfigUtils.getElement(videoTemplateInfo.aeConfig.elements, item);
            // With no slot for the user, the focus stays on a fixed or text slot, which no pick
            // may fill.
            if (AeConfigUtils.cannotChange(element) || AeConfigUtils.canEditText(element)) {
                return;
            }
            if (element != null && element.type == 0) {
                if (photoData.isVideo) {
                    ToastUtils.show(mContext, "该素材仅可选择图片");
                    return;
                }
            } else if (element != null && element.type == 1) {
                if (!photoData.isVideo) {
                    ToastUtils.show(mContext, "该素材仅可选择视频");
                    return;
                }
            }
            item.updatePath(photoData.path, null);
            notifyDataSetChanged();

            // A forward search from the next slot picks the first empty, user-fillable slot.
            if (currentPosition < mAexImageList.size() - 1) {
                for (int i = currentPosition + 1; i < mAexImageList.size(); i++) {
                    if (TextUtils.isEmpty(mAexImageList.get(i).getUpdatePath())) {
                        AEConfig.Element slotElement = AeConfigUtils.getElement(videoTemplateInfo.aeConfig.elements, mAexImageList.get(i));
                        if (slotElement == null || (!AeConfigUtils.canEditText(slotElement) && !AeConfigUtils.cannotChange(slotElement))) {
                            currentPosition = i;
                            notifyDataSetChanged();
                            break;
                        }
                    }
                }
            }

            // This search always runs afterwards from slot 0, so the focus ends on the
            // lowest-index empty, fillable slot when one exists. For example, with slots 0 and 2
            // empty and slot 1 focused, a pick fills 1, the forward pass moves focus to 2, and
            // this pass moves it to 0. If no such slot remains, focus stays on the slot just
            // filled.
            for (int i = 0; i < mAexImageList.size(); i++) {
                if (TextUtils.isEmpty(mAexImageList.get(i).getUpdatePath())) {
                    AEConfig.Element slotElement = AeConfigUtils.getElement(videoTemplateInfo.aeConfig.elements, mAexImageList.get(i));
                    if (slotElement == null || (!AeConfigUtils.canEditText(slotElement) && !AeConfigUtils.cannotChange(slotElement))) {
                        currentPosition = i;
                        notifyDataSetChanged();
                        break;
                    }
                }
            }
            // Keeps the focused slot visible in the strip.
            rv_select.scrollToPosition(currentPosition);
        }

        @Override
        protected void convert(BaseViewHolder holder, LSOAexImage item) {
            // Captured at bind time for the click listeners; every notifyDataSetChanged rebinds
            // all rows, which refreshes it.
            final int position = holder.getAdapterPosition();
            AEConfig.Element element = AeConfigUtils.getElement(videoTemplateInfo.aeConfig.elements, item);
            // The slot duration is shown as given, with no formatting.
            holder.setText(R.id.tv_time, String.valueOf(item.durationS));
            TextView btn_edit = holder.getView(R.id.btn_edit);
            ImageView iv_image = holder.getView(R.id.iv_image);
            ImageView iv_delete = holder.getView(R.id.iv_delete);
            // The label is the 1-based index plus a kind. For example, index 0 of an editable type
            // 1 element shows "1.视频". Only editable type 2 (text) slots show the edit button.
            if (element != null) {
                if (element.canEdit) {
                    if (element.type == 2) {
                        btn_edit.setVisibility(View.VISIBLE);
                        holder.setText(R.id.tv_position, String.valueOf(item.index + 1) + ".文字");
                    } else if (element.type == 1) {
                        btn_edit.setVisibility(View.GONE);
                        holder.setText(R.id.tv_position, String.valueOf(item.index + 1) + ".视频");
                    } else {
                        btn_edit.setVisibility(View.GONE);
                        holder.setText(R.id.tv_position, String.valueOf(item.index + 1) + ".图片");
                    }
                } else {
                    btn_edit.setVisibility(View.GONE);
                    holder.setText(R.id.tv_position, String.valueOf(item.index + 1) + ".不可替换");
                }
            } else {
                btn_edit.setVisibility(View.GONE);
                holder.setText(R.id.tv_position, String.valueOf(item.index + 1) + ".图片/视频");
            }

            // For a text slot, skipping the disk cache and using updateKey as the signature makes
            // an image re-edited at the same path reload. The delete icon appears only on filled
            // slots the user can refill.
            if (!TextUtils.isEmpty(item.getUpdatePath())) {
                if (AeConfigUtils.canEditText(element)) {
                    Glide.with(mActivity).load(new File(item.getUpdatePath()))
                            .transform(new RoundedCorners(3))
                            .signature(new ObjectKey(element.updateKey))
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .into(iv_image);
                } else {
                    Glide.with(mActivity).load(new File(item.getUpdatePath()))
                            .transform(new RoundedCorners(3))
                            .into(iv_image);
                }
                if (AeConfigUtils.cannotChange(element) || AeConfigUtils.canEditText(element)) {
                    iv_delete.setVisibility(View.GONE);
                } else {
                    iv_delete.setVisibility(View.VISIBLE);
                }
            } else {
                // Rows are recycled, so an empty slot must clear any thumbnail left over from
                // another slot.
                iv_delete.setVisibility(View.GONE);
                iv_image.setImageBitmap(null);
            }
            iv_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the path drops the slot from getSelectCount and moves the focus
                    // there, so the next grid pick refills it.
                    item.updatePath(null, null);
                    currentPosition = position;
                    notifyDataSetChanged();
                }
            });

            View content_view = holder.getView(R.id.content_view);
            content_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A text slot opens the editor, whose result returns through onActivityResult;
                    // a fixed slot ignores the tap; any other slot takes the focus.
                    if (AeConfigUtils.canEditText(element)) {
                        AEImageEditTextActivity.start(mActivity, videoTemplateInfo.aePath, element);
                        return;
                    }
                    if (AeConfigUtils.cannotChange(element)) {
                        return;
                    }

                    if (currentPosition != position) {
                        currentPosition = position;
                        notifyDataSetChanged();
                    }
                }
            });

            // Only the focused slot gets the highlighted background; the rest are reset to
            // transparent because rows are reused.
            if (position == currentPosition) {
                content_view.setBackgroundResource(R.drawable.shape_cut_size_bg_2);
            } else {
                content_view.setBackgroundResource(R.color.transparent);
            }
        }
    }

    /**
     * One class backs both grids; loaders fill it either all at once with setList or one row at a
     * time with addItem.
     */
    private class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<MediaData> photoDataList = new ArrayList<>();
        private Context mContext;

        public VideoAdapter(Context context) {
            this.mContext = context;
        }

        public void setList(List<MediaData> list) {
            photoDataList = list;
            notifyDataSetChanged();
        }

        /**
         * Each appended row rebinds the whole grid through notifyDataSetChanged.
         */
        public void addItem(MediaData mediaData) {
            photoDataList.add(mediaData);
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ae_video, parent, false);
            return new ItemHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ItemHolder itemHolder = (ItemHolder) holder;
            MediaData photoData = photoDataList.get(position);
            // Loads a tenth-size thumbnail first and caches both the original and the transformed
            // image on disk.
            Glide.with(mContext).load(new File(photoData.path))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop().thumbnail(0.1f)
                    .into(itemHolder.iv_image);

            itemHolder.content_view.setOnClickListener(v -> {
                // In replace mode the picked path is returned as the "path" extra with RESULT_OK
                // and the screen closes. Otherwise, once the template is prepared, it fills the
                // focused template slot.
                if (replace) {
                    Intent intent = new Intent();
                    intent.putExtra("path", photoData.path);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else if (videoSelectAdapter != null) {
                    videoSelectAdapter.updatePhotoData(photoData);
                }
            });
            if (photoData.isVideo) {
                itemHolder.tv_duration.setVisibility(View.VISIBLE);
                // Integer division by 1000 turns milliseconds into whole seconds before
                // formatting; for example, 65400 ms gives 65.
                itemHolder.tv_duration.setText(DateUtils.parseSecond((photoData.duration / 1000)));
            } else {
                itemHolder.tv_duration.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return photoDataList.size();
        }

        /**
         * Holds the three child views looked up once per inflated row, so binding does no lookups.
         */
        class ItemHolder extends RecyclerView.ViewHolder {
            public View content_view;
            public ImageView iv_image;
            public TextView tv_duration;

            public ItemHolder(View v) {
                super(v);
                content_view = v.findViewById(R.id.content_view);
                iv_image = v.findViewById(R.id.iv_image);
                tv_duration = v.findViewById(R.id.tv_duration);
            }
        }
    }

    /**
     * @param replace 是否替换
     */
    public static void start(Activity activity, int type, boolean replace) {
        // Puts no info extra, so no template is parsed. Request code 1000; in replace mode the
        // result carries the picked file under "path".
        Intent intent = new Intent(activity, AEVideoSelectActivity.class);
        intent.putExtra("replace", replace);
        intent.putExtra("type", type);
        activity.startActivityForResult(intent, 1000);
    }

    public static void start(Context context, VideoTemplateInfo info) {
        // Template mode: replace is false and type is 0, so both grids and the slot strip are
        // used. Plain startActivity delivers no result to the caller.
        Intent intent = new Intent(context, AEVideoSelectActivity.class);
        intent.putExtra("info", info);
        intent.putExtra("replace", false);
        intent.putExtra("type", 0);
        context.startActivity(intent);
    }


}
