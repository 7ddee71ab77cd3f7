/*
 * Wraps a LanSong concatenation composition view and keeps a parallel model of its content: the
 * ordered clips joined end to end (connectLayers, with their source paths at the same indexes in
 * paths) and the overlays placed on top (addedLayers: bitmap/text, audio, effect and MV records).
 * Clips are appended or replaced through the view asynchronously. connectLayers is only extended
 * in the SDK completion callbacks, while paths grows at once. A single currentPosition picks the
 * clip that trimming, reversing, key frame, effect and subtitle calls act on; it is set directly
 * or found by walking clip durations against a playhead time. Thumbnail, mute and lock helpers
 * iterate over both lists, and clean drops the lists and releases the view.
 */
package com.soldalio.shortvideo.master.manager;

import android.graphics.Bitmap;

import com.soldalio.shortvideo.master.model.MediaData;
import com.soldalio.shortvideo.master.utils.FileManager;
import com.lansosdk.box.LSOAsset;
import com.lansosdk.box.LSOAudioLayer;
import com.lansosdk.box.LSOBitmapAsset;
import com.lansosdk.box.LSOBitmapLayer;
import com.lansosdk.box.LSOBitmapListLayer;
import com.lansosdk.box.LSOEffect;
import com.lansosdk.box.LSOLayer;
import com.lansosdk.box.LSOLayerPosition;
import com.lansosdk.box.LSOMVAsset;
import com.lansosdk.box.LSOMVLayer;
import com.lansosdk.box.LSOVideoAsset;
import com.lansosdk.box.OnLanSongSDKAddVideoProgressListener;
import com.lansosdk.videoeditor.AudioEditor;
import com.lansosdk.videoeditor.LSOConcatCompositionView;
import com.zz.utils.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @describe 用于操作合成器
 */

public class CompositionManager {

    /**
     * 拼接视频的回调
     */
    public interface OnConnectVideoListener {

        /**
         * 拼接时的回调
         */
        void onProgress(int index, int total, int code);

        /**
         * 拼接完成的回调
         */
        void onComplete();
    }

    /**
     * Receives the previously selected clip index and the new one. Only
     * getCurrentConnectLayerByTime, autoChangeCurrentPosition and getCurrentLayerByTime fire it,
     * and only when the index really changes; setCurrentPosition, checkLayer and autoCheckLayer
     * change the index without notifying.
     */
    public interface OnCurrentLayerChangeListener {
        /**
         * 当前选中图层改变的接口
         */
        void onCurrentLayerChange(int oldPosition, int newPosition);
    }


    //当前选中图层
    private int currentPosition = 0;

    //存放视频的路径
    private List<String> paths = new ArrayList<>();
    //用于存储音频的路径
    private Map<String, String> mWavPaths;

    /**
     * Ordered clips of the concatenation, one ConnectLayer per SDK layer. Index i here lines up
     * with index i in paths, which getAudioByPath, replaceVideoLayer and deleteCurrentLayer rely
     * on, so both lists have to be changed together.
     */
    private List<ConnectLayer> connectLayers = new ArrayList<>();
    //当前图层改变的监听
    private OnCurrentLayerChangeListener onCurrentLayerChangeListener;

    //处理后视频的缩略图
    private int mVideoThumbnailsWidth;
    /**
     * This count, the width above and the duration below are totals across all clips that only
     * getThumbnails recomputes; they hold 0 until it has run and keep their old values after clips
     * change until it runs again.
     */
    private int mVideoThumbnailsCount;
    /**
     * Sum of getThumbnailDurationUs over all clips. addBitmapLayer and addLogo size their layers
     * from it, so getThumbnails must have run first for them to get a nonzero span.
     */
    private long mTotalDurationMs = 0;

    /**
     * The SDK view that owns playback time, the real layers and their removal; clean releases it
     * and sets it to null.
     */
    private LSOConcatCompositionView concatCompositionView;


    public boolean isQ;

    /**
     * 记录添加的图层（贴纸、音频、特效、MV）
     */
    private List<TotalLayer> addedLayers = new ArrayList<>();

    /**
     * Starts with an empty audio cache and no clips; clips only appear once a connect method's
     * completion callback has run.
     */
    public CompositionManager(LSOConcatCompositionView concatCompositionView) {
        mWavPaths = new HashMap<>();
        this.concatCompositionView = concatCompositionView;
        isQ = false;
    }


    /**
     * 获取当前路径对应的音频
     *
     * @return
     */
    public String getAudioByPath() {

        AudioEditor editor = new AudioEditor();
        // Images have no sound track, so they yield null before any cache lookup.
        if (FileManager.isImage(paths.get(currentPosition))) {
            return null;
        }
        // Converted audio is cached per source path, and a cached file is reused only while it
        // still exists on disk; otherwise the clip is converted again.
        String wav = mWavPaths.get(paths.get(currentPosition));
        if (wav != null && FileUtils.exists(wav)) {
            return wav;
        } else {
            // The conversion returns the output path directly, so it finishes on the calling
            // thread; a null result is not cached, so the next call tries again.
            wav = editor.executeConvertToXunFeiAudio(paths.get(currentPosition));
            if (wav != null) {
                mWavPaths.put(paths.get(currentPosition), wav);
            } else {
                return null;
            }
        }
        return wav;
    }


    public List<ConnectLayer> getConnectLayers() {
        return connectLayers;
    }

    public List<TotalLayer> getAddedLayers() {
        return addedLayers;
    }

    /**
     * Resolves the SDK layer of the selected clip; it throws IndexOutOfBoundsException when there
     * are no clips yet or currentPosition is past the end, for example right after
     * deleteCurrentLayer removed the last clip.
     */
    public LSOLayer getCurrentLayer() {
        return connectLayers.get(currentPosition).getLsoConcatVideoLayer();
    }

    public LSOLayer getCurrentLayerByIndex(int position) {
        return connectLayers.get(position).getLsoConcatVideoLayer();
    }

    public ConnectLayer getConnectLayer(int position) {
        return connectLayers.get(position);
    }

    public ConnectLayer getCurrentConnectLayer() {
        return connectLayers.get(currentPosition);
    }

    /**
     * 获取当前时间，选中的图层
     *
     * @return
     */
    @Deprecated
    public ConnectLayer getCurrentConnectLayerByTime() {
        // Subtracts each clip's display duration from the playhead and stops at the first clip
        // whose end is at or after it. With clips of 3 s and 5 s and the playhead at 4 s: 4−3=1
        // keeps going, 1−5=−4 stops at index 1. At exactly 3 s, 3−3=0 stops at index 0, so a
        // boundary belongs to the earlier clip. A playhead past the total length changes nothing.
        long duration = concatCompositionView.getCurrentTimeUs();
        for (int i = 0; i < connectLayers.size(); i++) {
            duration -= getCurrentLayerByIndex(i).getDisplayDurationUs();
            if (duration > 0) {
                continue;
            }

            //只有通知改变了，才去回调监听
            if (i != currentPosition) {
                if (onCurrentLayerChangeListener != null) {
                    onCurrentLayerChangeListener.onCurrentLayerChange(currentPosition, i);
                }
                currentPosition = i;
                checkLayer(currentPosition);
            }
            break;
        }

        return getCurrentConnectLayer();
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }

    /**
     * 选中某个图层
     *
     * @param currentPosition 当前图层位置
     */
    public void checkLayer(int currentPosition) {
        // Deselection runs before the range check, so −1 or an out-of-range index leaves every
        // clip and bitmap/text overlay unselected and currentPosition unchanged.
        unselectedAllLayer();
        if (currentPosition == -1 || currentPosition >= connectLayers.size()) {
            return;
        }
        getCurrentLayerByIndex(currentPosition).setSelected(true);
        this.currentPosition = currentPosition;
    }

    /**
     * 自动选中当前图层
     *
     * @param isSelected true选中，false未选中
     * @deprecated 请使用 autoChangeCurrentPosition
     */
    @Deprecated
    public void autoCheckLayer(boolean isSelected) {
        unselectedAllLayer();
        // Uses a strict < 0 test, so a playhead exactly on a boundary picks the following clip;
        // when the playhead is at or past the end the loop finds nothing and currentPosition keeps
        // its old value.
        long tempTime = concatCompositionView.getCurrentTimeUs();
        for (int i = 0; i < connectLayers.size(); i++) {
            tempTime = tempTime - getCurrentLayerByIndex(i).getDisplayDurationUs();
            if (tempTime < 0) {
                currentPosition = i;
                break;
            }
        }

        // An index left beyond the clip list, for example after removals, is reset to 0 and
        // nothing is selected.
        if (currentPosition >= connectLayers.size()) {
            currentPosition = 0;
            return;
        }
        getCurrentLayer().setSelected(isSelected);
    }

    /**
     * 根据当前的时间，更新选中的layer
     *
     * @param currentTimeUs
     */
    public void autoChangeCurrentPosition(long currentTimeUs) {
        // Same boundary rule as getCurrentConnectLayerByTime (a time equal to a clip's end stays
        // on that clip), but the time comes from the caller and no layer is selected or
        // deselected. A time beyond the last clip leaves the index as it was.
        long tempTime = currentTimeUs;
        for (int i = 0; i < connectLayers.size(); i++) {
            tempTime = tempTime - getCurrentLayerByIndex(i).getDisplayDurationUs();
            if (tempTime > 0) {
                continue;
            }

            //只有通知改变了，才去回调监听
            if (currentPosition != i) {
                if (onCurrentLayerChangeListener != null) {
                    //前面一个回调是上一个选中的，第二个回调是当前选中的
                    onCurrentLayerChangeListener.onCurrentLayerChange(currentPosition, i);
                }
                currentPosition = i;
            }
            break;
        }
    }

    /**
     * 根据当前时间获取 Layer
     *
     * @return
     */
    @Deprecated
    public LSOLayer getCurrentLayerByTime() {
        // Unlike getCurrentConnectLayerByTime it keeps going while the remainder is >= 0, so with
        // clips of 3 s and 5 s a playhead at exactly 3 s picks index 1. The returned layer is
        // always read through currentPosition.
        long duration = concatCompositionView.getCurrentTimeUs();
        for (int i = 0; i < connectLayers.size(); i++) {
            duration -= getCurrentLayerByIndex(i).getDisplayDurationUs();
            if (duration >= 0) {
                continue;
            }

            //只有通知改变了，才去回调监听
            if (i != currentPosition) {
                if (onCurrentLayerChangeListener != null) {
                    onCurrentLayerChangeListener.onCurrentLayerChange(currentPosition, i);
                }
                currentPosition = i;
                checkLayer(currentPosition);
            }
            break;
        }

        return getCurrentLayer();
    }

    /**
     * 获取总的缩略图列表
     */
    public List<List<Bitmap>> getThumbnails() {
        // Totals are zeroed first so repeated calls recompute rather than accumulate.
        mVideoThumbnailsCount = 0;
        mTotalDurationMs = 0;
        mVideoThumbnailsWidth = 0;
        List<List<Bitmap>> lists = new ArrayList<>();
        for (int i = 0; i < connectLayers.size(); i++) {
            // One entry per clip, in clip order, so outer index i matches connectLayers index i.
            lists.add(getCurrentLayerByIndex(i).getDisplayThumbnailList());
            mVideoThumbnailsCount = mVideoThumbnailsCount + getCurrentLayerByIndex(i).getDisplayThumbnailList().size();
            // Durations are summed from getThumbnailDurationUs, not from the display duration used
            // for the time lookups above, and each ConnectLayer also keeps its own value.
            mTotalDurationMs = mTotalDurationMs + getCurrentLayerByIndex(i).getThumbnailDurationUs();
            // 将图层的缩略图的时间存起来
            connectLayers.get(i).setDuration(getCurrentLayerByIndex(i).getThumbnailDurationUs());
        }

        //计算缩略图宽度;
        for (int i = 0; i < lists.size(); i++) {
            // A clip's width is the sum of its bitmap widths, for example three 120 px thumbnails
            // give 360; the same widths also add into the overall total.
            int thumbnailsWidth = 0;
            List<Bitmap> bitmaps = lists.get(i);
            for (int k = 0; k < bitmaps.size(); k++) {
                thumbnailsWidth = thumbnailsWidth + bitmaps.get(k).getWidth();
                mVideoThumbnailsWidth = mVideoThumbnailsWidth + bitmaps.get(k).getWidth();
            }
            //设置缩略图宽度
            getConnectLayer(i).setThumbnailsWidth(thumbnailsWidth);
        }
        return lists;
    }

    /**
     * 获取某个拼接图层的缩略图。所有图层的总时长、缩略图数量和宽度随之重新计算
     */
    public List<Bitmap> getThumbnailsByIndexInLayer(int index) {
        // Rebuilds every clip's list just to return one, so index has to be a valid clip index.
        return getThumbnails().get(index);
    }

    public int getmVideoThumbnailsWidth() {
        return mVideoThumbnailsWidth;
    }

    public int getmVideoThumbnailsCount() {
        return mVideoThumbnailsCount;
    }

    public long getmTotalDurationMs() {
        return mTotalDurationMs;
    }

    /**
     * 计算当前时间的 相对位置 ，截取某一个图层 某个部分才用到
     */
    public long calculateRelativeTime(long currentTimeUs) {
        // For the first clip the time is already relative and is returned unchanged. Otherwise the
        // display durations of all earlier clips are subtracted: with clips of 3 s and 5 s and
        // clip 1 selected, 4 s becomes 1 s, while 2 s falls before the clip and yields −1.
        long relativeTimeUs = currentTimeUs;
        if (currentPosition >= 1) {
            for (int i = 0; i < currentPosition; i++) {
                currentTimeUs -= getCurrentLayerByIndex(i).getDisplayDurationUs();
            }
            if (currentTimeUs >= 0) {
                relativeTimeUs = currentTimeUs;
            } else {
                relativeTimeUs = -1;
            }
        }
        return relativeTimeUs;
    }

    /**
     * 添加到链接列表
     *
     * @param layers
     */
    private void addToConnectLayers(List layers) {
        // Each new ConnectLayer takes the list size before it is appended as its index, so a batch
        // gets consecutive indexes after the existing clips. The key frame listeners passed are
        // the ones set at this moment, so setOnKeyFrameListener and setOnPassKeyFrameListener must
        // be called before connecting clips for those clips to report.
        for (int i = 0; i < layers.size(); i++) {
            ConnectLayer connectLayer = new ConnectLayer((LSOLayer) layers.get(i), connectLayers.size());
            connectLayer.setOnPassKeyFrameListener(viewPassKeyFrameListener);
            connectLayer.setOnKeyFrameListener(viewKeyFrameListener);
            connectLayers.add(connectLayer);
        }
    }

    /**
     * 替换图层
     *
     * @param layers
     */
    private void replaceConnectLayer(List layers) {
        // Every returned layer is wrapped and stored in the currentPosition slot, replacing the
        // old wrapper and its key frame state; the new wrapper receives the current list size as
        // its index argument.
        for (int i = 0; i < layers.size(); i++) {
            ConnectLayer connectLayer = new ConnectLayer((LSOLayer) layers.get(i), connectLayers.size());
            connectLayer.setOnPassKeyFrameListener(viewPassKeyFrameListener);
            connectLayer.setOnKeyFrameListener(viewKeyFrameListener);
            connectLayers.set(currentPosition, connectLayer);
        }
    }

    /**
     * 拼接视频图层信息
     *
     * @param srcData   资源数据
     * @param listener  拼接时的回调
     * @throws Exception 拼接失败会抛出异常
     */
    public void connectVideoLayer(final List<MediaData> srcData, final OnConnectVideoListener listener) throws Exception {
        // Null or empty input fails before anything is queued.
        if (srcData == null || srcData.size() == 0) {
            throw new Exception("resource path is null");
        }
        List<LSOAsset> videoAssetList = new ArrayList<>();
        for (MediaData data : srcData) {
            LSOAsset asset = new LSOVideoAsset(data.path);
            videoAssetList.add(asset);
            // Paths are recorded now, while the matching ConnectLayer entries only appear when the
            // SDK finishes, so in between paths is longer than connectLayers.
            paths.add(data.path);
        }
        if (videoAssetList.size() == 0) {
            throw new Exception("resource error");
        }

        // Loading is asynchronous; SDK progress is forwarded to the caller as index, total and
        // code in that order.
        concatCompositionView.addConcatLayerListAsync(videoAssetList, new OnLanSongSDKAddVideoProgressListener() {
            @Override
            public void onAddVideoProgress(int frameIndex, int totalFrame, int layerIndex) {
                listener.onProgress(frameIndex, totalFrame, layerIndex);
            }

            @Override
            public void onAddVideoCompleted(List layers, boolean isCompleted) {
                // On completion the new clips are appended, the last one becomes currentPosition
                // without being marked selected, and only then is the caller told.
                addToConnectLayers(layers);
                setCurrentPosition(connectLayers.size() - 1);
                listener.onComplete();
            }
        });
    }

    /**
     * 拼接图片图层信息
     *
     * @param srcData   资源数据
     * @param listener  拼接时的回调
     * @throws Exception 拼接失败会抛出异常
     */

    public void connectBitmapLayer(final List<MediaData> srcData,final OnConnectVideoListener listener) throws Exception {
        // Same flow as connectVideoLayer, but every path becomes a still-image asset.
        if (srcData == null || srcData.size() == 0) {
            throw new Exception("resource path is null");
        }
        List<LSOAsset> bitmapAssetList = new ArrayList<>();
        for (MediaData data : srcData) {
            LSOAsset asset = new LSOBitmapAsset(data.path);
            bitmapAssetList.add(asset);
            paths.add(data.path);
        }

        if (bitmapAssetList.size() == 0) {
            throw new Exception("resource error");
        }

        concatCompositionView.addConcatLayerListAsync(bitmapAssetList, new OnLanSongSDKAddVideoProgressListener() {
            @Override
            public void onAddVideoProgress(int frameIndex, int totalFrame, int layerIndex) {
                listener.onProgress(frameIndex, totalFrame, layerIndex);
            }

            @Override
            public void onAddVideoCompleted(List layers, boolean isCompleted) {
                addToConnectLayers(layers);
                setCurrentPosition(connectLayers.size() - 1);
                listener.onComplete();
            }
        });
    }

    /**
     * 图片和视频混合拼接
     */
    public void connectMixLayer(final List<MediaData> srcData, final OnConnectVideoListener listener) throws Exception {
        if (srcData == null || srcData.size() == 0) {
            throw new Exception(" resource path is null ");
        }
        List<LSOAsset> mixAsset = new ArrayList<>();
        for (MediaData data : srcData) {
            // Video becomes a video asset, audio adds no asset and no path, and anything else is
            // treated as an image.
            if (data.isAudio || data.isVideo) {
                if (data.isVideo) {
                    LSOAsset asset = new LSOVideoAsset(data.path);
                    mixAsset.add(asset);
                    paths.add(data.path);
                }
            } else {
                LSOAsset asset = new LSOBitmapAsset(data.path);
                mixAsset.add(asset);
                paths.add(data.path);
            }
        }

        // A list holding only audio items leaves no asset, so it is rejected here rather than
        // passed to the view.
        if (mixAsset.size() == 0) {
            throw new Exception(" resource error ");
        }
        concatCompositionView.addConcatLayerListAsync(mixAsset, new OnLanSongSDKAddVideoProgressListener() {
            @Override
            public void onAddVideoProgress(int frameIndex, int totalFrame, int layerIndex) {
                listener.onProgress(frameIndex, totalFrame, layerIndex);
            }

            @Override
            public void onAddVideoCompleted(List layers, boolean isCompleted) {
                // Completion handling matches connectVideoLayer: append, move currentPosition to
                // the last clip, notify.
                addToConnectLayers(layers);
                setCurrentPosition(connectLayers.size() - 1);
                listener.onComplete();
            }
        });
    }

    /**
     * 替换当前选择图层的内容
     *
     * @param srcData
     * @param listener
     * @throws Exception
     */
    public void replaceVideoLayer(final MediaData srcData, final OnConnectVideoListener listener) throws Exception {
        if (srcData == null) {
            throw new Exception(" resource path is null ");
        }
        LSOAsset replaceAsset = null;
        // Video becomes a video asset and any other non-audio item an image asset; an audio item
        // leaves replaceAsset null and is rejected below.
        if (srcData.isVideo) {
            replaceAsset = new LSOVideoAsset(srcData.path);
        } else if (!srcData.isAudio) {
            replaceAsset = new LSOBitmapAsset(srcData.path);
        }

        if (replaceAsset == null) {
            throw new Exception(" resource error ");
        }
        // The SDK replaces the currently selected clip, and the callback writes into the
        // currentPosition slot of both lists, so the selection has to stay the same until the
        // callback has run.
        concatCompositionView.replaceConcatLayerListAsync(replaceAsset, getCurrentLayer(), new OnLanSongSDKAddVideoProgressListener() {
            @Override
            public void onAddVideoProgress(int frameIndex, int totalFrame, int layerIndex) {
                listener.onProgress(frameIndex, totalFrame, layerIndex);
            }

            @Override
            public void onAddVideoCompleted(List layers, boolean isCompleted) {
                replaceConnectLayer(layers);
                listener.onComplete();
                // The path is updated after onComplete, so a listener reading paths at that moment
                // still sees the old source.
                paths.set(currentPosition, srcData.path);
            }
        });
    }

    /**
     * 截取某个图层的一部分
     *
     * @param fromUs 起始的位置
     * @param toUs   结束的位置
     */
    public void cutoffLayerDuration(long fromUs, long toUs) {
        // Trims the selected clip, then refreshes its key frames after the trim.
        getCurrentLayer().setCutDurationUs(fromUs, toUs);
        getCurrentConnectLayer().updateKeyFrame();
    }

    /**
     * 删除当前图层
     */
    public int deleteCurrentLayer() {
        //判断一下是否越界了
        if (currentPosition - 1 >= 0) {
            // The transition cancelled is the one on the clip before the deleted one; when the
            // first clip is deleted it is its own.
            getCurrentLayerByIndex(currentPosition - 1).cancelTransition();
        } else {
            getCurrentLayerByIndex(currentPosition).cancelTransition();
        }
        // The SDK removal is asynchronous, while the clip, its cached audio entry and its path are
        // dropped from the local lists at once, all at the same index.
        concatCompositionView.removeLayerAsync(getCurrentLayer());
        connectLayers.remove(currentPosition);
        mWavPaths.remove(paths.get(currentPosition));
        paths.remove(currentPosition);
        // currentPosition is not adjusted, so it now names the clip that followed the deleted one,
        // or equals the clip count when the last clip was deleted; that index is what is returned.
        return currentPosition;
    }


    /**
     * 查找图层的位置
     *
     * @return
     */
    public int findConnectLSOLayer(LSOLayer lsoLayer) {
        // Matches by reference against each clip's SDK layer and returns the first index, or −1
        // when none matches.
        for (int i = 0; i < connectLayers.size(); i++) {
            if (getCurrentLayerByIndex(i) ==lsoLayer) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 退出的时候,清理
     */
    public void clean() {
        // Each list is cleared and set to null and the view is released, so the manager cannot be
        // reused afterwards; getConnectLayerAnimationCount returns 0 in that state.
        if (paths != null) {
            paths.clear();
            paths = null;
        }
        if (mWavPaths != null) {
            mWavPaths.clear();
            mWavPaths = null;
        }
        if (connectLayers != null) {
            connectLayers.clear();
            connectLayers = null;
        }
        if (addedLayers != null) {
            addedLayers.clear();
            addedLayers = null;
        }

        if (concatCompositionView != null) {
            concatCompositionView.release();
            concatCompositionView = null;
        }
    }

    /**
     * 设置贴纸/字幕/片头/片尾 , 等图层
     *
     * @param bitmap
     * @param tag
     */
    public LSOBitmapLayer addBitmapLayer(Bitmap bitmap, String tag) {
        // The layer starts at the playhead and lasts until mTotalDurationMs, e.g. a total of
        // 10,000,000 with the playhead at 4,000,000 gives 6,000,000; the total comes from the last
        // getThumbnails call.
        LSOBitmapLayer layer = concatCompositionView.addBitmapLayer(bitmap, concatCompositionView.getCurrentTimeUs());
        if (layer == null) {
            return null;
        }
        layer.setDisplayDurationUs(mTotalDurationMs - concatCompositionView.getCurrentTimeUs());
        layer.setTag(tag);

        // Only the "sticker" tag gets a fixed 300×300 scaled size; other tags keep the size the
        // SDK gives them.
        if ("sticker".equals(tag)) {
            layer.setScaledValue(300, 300);
        }
        // Recording the layer in addedLayers is what lets selection, locking, lookup and deletion
        // find it later.
        addedLayers.add(new TotalLayer(layer));
        return layer;
    }

    /**
     * 添加水印图层，显示在右下角
     *
     * @param bitmap
     */
    public void addLogo(Bitmap bitmap) {
        // The watermark starts at 0, spans mTotalDurationMs, loops and ignores touch. It is not
        // added to addedLayers, so deleteAddedLayer, selectLSOLayer and the lock methods never
        // reach it.
        LSOBitmapLayer layer = concatCompositionView.addBitmapLayer(bitmap, 0);
        if (layer != null) {
            layer.setDisplayDurationUs(mTotalDurationMs);
            layer.setLooping(true);
            layer.setTag("sticker");
            layer.setTouchEnable(false);
            layer.setPosition(LSOLayerPosition.RIGHT_BOTTOM);
        }

    }

    /**
     * 添加字幕
     */
    public LSOLayer addBitmapListLayer(Map<Long, Bitmap> bitmapMap) {
        //根据语音识别的数据拼接字幕
        LSOBitmapListLayer layer = concatCompositionView.addVoiceRecognitionFromLayer(bitmapMap, getCurrentLayer());
        // Built from the bitmap map against the selected clip, tagged "subtitle_list" and recorded
        // in addedLayers so the lookup and delete methods can reach it through its record.
        layer.setTag("subtitle_list");
        addedLayers.add(new TotalLayer(layer));
        return layer;
    }

    /**
     * 设置音频
     *
     * @param path 音频路径
     */
    public LSOAudioLayer setAudioLayer(String path) {
        LSOAudioLayer layer = concatCompositionView.addAudioLayer(path, concatCompositionView.getCurrentTimeUs());
        if (layer == null) {
            return null;
        }
        // The audio starts at the playhead and plays from the file's start for at most the
        // composition time remaining after the playhead.
        layer.setCutDurationUs(0L, concatCompositionView.getDurationUs() - concatCompositionView.getCurrentTimeUs());
        layer.setTag("audio");
        // Recorded in addedLayers so the mute, duration and delete helpers can reach it.
        addedLayers.add(new TotalLayer(layer));
        return layer;
    }

    /**
     * 设置音频
     *
     * @param path xxxx.m4a  xxx.pcm   xxx.mp3 音频路径
     */
    public LSOAudioLayer setAudioLayer(String path, long startTime) {
        // Unlike the one-argument version it starts at the given time and applies no cut.
        LSOAudioLayer audioLayer = concatCompositionView.addAudioLayer(path, startTime);
        audioLayer.setTag("audio");
        addedLayers.add(new TotalLayer(audioLayer));
        return audioLayer;
    }

    /**
     * 添加某个效果
     */
    public LSOEffect setLSOEffect(String path) {
        // The effect is attached to the selected clip at the playhead and played at once. The
        // record keeps that clip, so a later removal goes to the clip that owns the effect even if
        // the selection has moved.
        LSOEffect lsoEffect = getCurrentLayer().addEffectAtCompTimeUs(path, concatCompositionView.getCurrentTimeUs());
        if (lsoEffect == null) {
            return null;
        }
        getCurrentLayer().playEffect(lsoEffect);
        lsoEffect.setTag("effect");
        addedLayers.add(new TotalLayer(lsoEffect, getCurrentLayer()));
        return lsoEffect;
    }

    /**
     * 删除某一个效果
     *
     * @param lsoEffect
     */
    public void removeLSOEffect(LSOEffect lsoEffect) {
        // Removal goes through the recorded owner clip rather than the current selection, and the
        // record is then dropped from addedLayers.
        TotalLayer effect = findAddedLSOEffect(lsoEffect);
        if (effect.getInfluenceLayer() != null) {
            effect.getInfluenceLayer().removeEffect(lsoEffect);
        }
        addedLayers.remove(effect);
    }

    /**
     * 设置MV图层
     *
     * @param originalPath
     * @param overlayPath
     * @param listener
     */

    public void setLSOMVLayer(String originalPath, String overlayPath, OnLanSongSDKAddVideoProgressListener listener) {
        try {
            LSOMVAsset mvAsset = new LSOMVAsset(originalPath, overlayPath);
            // The MV layer is added asynchronously and is not recorded in addedLayers here. If
            // creating the asset throws, the listener is told the add failed.
            concatCompositionView.addMVLayerAsync(mvAsset, concatCompositionView.getCurrentTimeUs(), listener);
        } catch (Exception e) {
            e.printStackTrace();
            listener.onAddVideoCompleted(null, false);
        }
    }

    /**
     * 删除MV图层
     *
     * @param layer
     */
    public void removeLSOMVLayer(LSOMVLayer layer) {
        // Removes the MV layer from the view and drops its record; when no record matches,
        // remove(null) leaves addedLayers unchanged.
        concatCompositionView.removeLayerAsync(layer);
        TotalLayer mvLayer = findAddedLSOMVLayer(layer);
        addedLayers.remove(mvLayer);
    }

    /**
     * 通过当前图层设置图层的显示时长和起始位置
     *
     * @param totalLayer
     * @param startUs
     * @param durationUs
     * @param isLooping
     */
    public void setDuration(TotalLayer totalLayer, long startUs, long durationUs, boolean isLooping) {
        // Applies start, length and looping according to the record type. Audio length is set as a
        // cut from 0, so the first durationUs of the file plays. Effects and MV layers take no
        // looping flag, and an unrecognised type changes nothing.
        switch (totalLayer.getType()) {
            //贴纸
            case Constant.LAYER_TYPE_BITMAP_AND_TEXT:
                totalLayer.getLsoLayer().setStartTimeOfComp(startUs);
                totalLayer.getLsoLayer().setDisplayDurationUs(durationUs);
                totalLayer.getLsoLayer().setLooping(isLooping);
                break;
            case Constant.LAYER_TYPE_AUDIO:
                totalLayer.getLsoAudioLayer().setStartTimeOfComp(startUs);
                totalLayer.getLsoAudioLayer().setCutDurationUs(0L, durationUs);
                totalLayer.getLsoAudioLayer().setLooping(isLooping);
                break;
            case Constant.LAYER_TYPE_EFFECT:
                totalLayer.getLsoEffect().setStartTimeOfComp(startUs);
                totalLayer.getLsoEffect().setDisplayDurationUs(durationUs);
                break;
            case Constant.LAYER_TYPE_MV:
                totalLayer.getLSOMVLayer().setStartTimeOfComp(startUs);
                totalLayer.getLSOMVLayer().setDisplayDurationUs(durationUs);
                break;
        }
    }

    /**
     * 删除当前图层
     *
     * @param position
     */
    public void deleteAddedLayer(int position) {
        // Each type is removed its own way: bitmap/text and MV layers through the view's async
        // removal, audio through the audio removal call, effects from their owner clip. An unknown
        // type returns early and its record stays in the list.
        switch (addedLayers.get(position).getType()) {
            //贴纸
            case Constant.LAYER_TYPE_BITMAP_AND_TEXT:
                concatCompositionView.removeLayerAsync(addedLayers.get(position).getLsoLayer());
                break;
            case Constant.LAYER_TYPE_AUDIO:
                concatCompositionView.removeAudioLayerAsync(addedLayers.get(position).getLsoAudioLayer());
                break;
            case Constant.LAYER_TYPE_EFFECT:
                addedLayers.get(position).getInfluenceLayer().removeEffect(addedLayers.get(position).getLsoEffect());
                break;
            case Constant.LAYER_TYPE_MV:
                concatCompositionView.removeLayerAsync(addedLayers.get(position).getLSOMVLayer());
                break;
            default:
                return;
        }
        addedLayers.remove(position);
    }

    /**
     * 删除当前图层
     *
     * @param totalLayer
     */
    public boolean deleteAddedLayer(TotalLayer totalLayer) {
        if (totalLayer == null) {
            return false;
        }

        // Only records of the same type are compared, by reference to the wrapped SDK object
        // rather than to the record itself. The result is false only for an unknown type and true
        // even when no record matched.
        for (int i = 0; i < addedLayers.size(); i++) {
            if (addedLayers.get(i).getType() == totalLayer.getType()) {
                switch (totalLayer.getType()) {
                    //贴纸
                    case Constant.LAYER_TYPE_BITMAP_AND_TEXT:
                        if (addedLayers.get(i).getLsoLayer() == totalLayer.getLsoLayer()) {
                            concatCompositionView.removeLayerAsync(addedLayers.get(i).getLsoLayer());
                            addedLayers.remove(i);
                        }
                        break;
                    case Constant.LAYER_TYPE_AUDIO:
                        if (addedLayers.get(i).getLsoAudioLayer() == totalLayer.getLsoAudioLayer()) {
                            concatCompositionView.removeAudioLayerAsync(addedLayers.get(i).getLsoAudioLayer());
                            addedLayers.remove(i);
                        }
                        break;
                    case Constant.LAYER_TYPE_EFFECT:
                        if (addedLayers.get(i).getLsoEffect() == totalLayer.getLsoEffect()) {
                            addedLayers.get(i).getInfluenceLayer().removeEffect(addedLayers.get(i).getLsoEffect());
                            addedLayers.remove(i);
                        }
                        break;
                    case Constant.LAYER_TYPE_MV:
                        if (addedLayers.get(i).getLSOMVLayer() == totalLayer.getLSOMVLayer()) {
                            concatCompositionView.removeLayerAsync(addedLayers.get(i).getLSOMVLayer());
                            addedLayers.remove(i);
                        }
                        break;
                    default:
                        return false;
                }
            }
        }
        return true;
    }

    /**
     * 查找LSOLayer图层
     *
     * @param lsoLayer
     * @return
     */
    public TotalLayer findAddedLSOLayer(LSOLayer lsoLayer) {
        // Matches bitmap/text and MV records by their wrapped layer reference and returns the
        // first match, or null.
        int i;
        for (i = 0; i < addedLayers.size(); i++) {
            if (addedLayers.get(i).getType() == Constant.LAYER_TYPE_BITMAP_AND_TEXT) {
                if (addedLayers.get(i).getLsoLayer() == lsoLayer) {
                    return addedLayers.get(i);
                }
            } else if (addedLayers.get(i).getType() == Constant.LAYER_TYPE_MV) {
                if (addedLayers.get(i).getLSOMVLayer() == lsoLayer) {
                    return addedLayers.get(i);
                }
            }
        }
        return null;
    }

    /**
     * 查找LSOEffect图层
     *
     * @param lsoEffect
     * @return
     */
    public TotalLayer findAddedLSOEffect(LSOEffect lsoEffect) {
        // Only effect records are checked, by reference; null when the effect has no record.
        int i;
        for (i = 0; i < addedLayers.size(); i++) {
            if (addedLayers.get(i).getType() == Constant.LAYER_TYPE_EFFECT) {
                if (addedLayers.get(i).getLsoEffect() == lsoEffect) {
                    return addedLayers.get(i);
                }
            }
        }
        return null;
    }

    /**
     * 查找LSOMVLayer图层
     *
     * @param lsomvLayer
     * @return
     */
    public TotalLayer findAddedLSOMVLayer(LSOMVLayer lsomvLayer) {
        // Only MV records are checked, by reference; null when none matches.
        int i;
        for (i = 0; i < addedLayers.size(); i++) {
            if (addedLayers.get(i).getType() == Constant.LAYER_TYPE_MV) {
                if (addedLayers.get(i).getLSOMVLayer() == lsomvLayer) {
                    return addedLayers.get(i);
                }
            }
        }
        return null;
    }

    /**
     * 查找LSOAudioLayer图层
     *
     * @param lsoAudioLayer
     * @return
     */
    public TotalLayer findAddedLSOAudio(LSOAudioLayer lsoAudioLayer) {
        // Only audio records are checked, by reference; null when none matches.
        int i;
        for (i = 0; i < addedLayers.size(); i++) {
            if (addedLayers.get(i).getType() == Constant.LAYER_TYPE_AUDIO) {
                if (addedLayers.get(i).getLsoAudioLayer() == lsoAudioLayer) {
                    return addedLayers.get(i);
                }
            }
        }
        return null;
    }

    /**
     * 通过LSolayer获取当前图层在下标
     *
     * @param lsoLayer 查找的图层
     * @return 查找图层的下标
     */
    public int findAddedLSOLayerPosition(LSOLayer lsoLayer) {
        // Resolves the record for lsoLayer on each pass and returns the index holding that same
        // record; when lsoLayer has no record the result is −1.
        int i;
        for (i = 0; i < addedLayers.size(); i++) {
            if (addedLayers.get(i) == findAddedLSOLayer(lsoLayer)) {
                return i;
            }
        }
        return -1;
    }

    //根据TotlaLayer 查找当前图层的下标
    public int findTotalLayerPosition(TotalLayer layer) {
        // Compares records by reference, so a different record wrapping the same layer is not
        // found.
        int i;
        for (i = 0; i < addedLayers.size(); i++) {
            if (addedLayers.get(i) == layer) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 选中添加图层的某一个图层
     *
     * @param position
     */
    public void selectLSOLayer(int position) {
        // Everything is deselected first; only a bitmap/text record is then marked, so choosing
        // any other type leaves nothing selected.
        unselectedAllLayer();
        if (addedLayers.get(position).getType() == Constant.LAYER_TYPE_BITMAP_AND_TEXT) {
            addedLayers.get(position).getLsoLayer().setSelected(true);
        }
    }


    /**
     * 取消所有选中的图层，包括 connectLayer 与 TotalLayer
     */
    public void unselectedAllLayer() {
        int i;
        // Audio, effect and MV records are skipped; in this class only clips and bitmap/text
        // overlays are ever marked selected.
        for (i = 0; i < addedLayers.size(); i++) {
            if (addedLayers.get(i).getType() == Constant.LAYER_TYPE_BITMAP_AND_TEXT) {
                addedLayers.get(i).getLsoLayer().setSelected(false);
            }
        }
        for (i = 0; i < connectLayers.size(); i++) {
            getCurrentLayerByIndex(i).setSelected(false);
        }
    }


    /**
     * 锁定所有的图层为不可操作
     */
    public void lockAllLayer() {
        int i;
        // Disables touch on every clip and every bitmap/text overlay without changing the
        // per-record lock flag, so unLockAllLayer can still honour it.
        for (i = 0; i < connectLayers.size(); i++) {
            getCurrentLayerByIndex(i).setTouchEnable(false);
        }
        for (i = 0; i < addedLayers.size(); i++) {
            if (addedLayers.get(i).getType() == Constant.LAYER_TYPE_BITMAP_AND_TEXT) {
                addedLayers.get(i).getLsoLayer().setTouchEnable(false);
            }
        }
    }

    /**
     * 将所有的图层锁定解掉，要考虑到之前是锁定的情况
     */
    public void unLockAllLayer() {
        int i;
        // Clips are always re-enabled, while a bitmap/text overlay is re-enabled only if its
        // record's isLayerLock is false, so overlays locked one by one stay locked.
        for (i = 0; i < connectLayers.size(); i++) {
            getCurrentLayerByIndex(i).setTouchEnable(true);
        }
        for (i = 0; i < addedLayers.size(); i++) {
            if (addedLayers.get(i).getType() == Constant.LAYER_TYPE_BITMAP_AND_TEXT) {
                if (!addedLayers.get(i).isLayerLock()) {
                    addedLayers.get(i).getLsoLayer().setTouchEnable(true);
                }
            }
        }
    }

    /**
     * 获取当前图层所有的动画
     */
    public int getConnectLayerAnimationCount() {
        if (connectLayers == null) {
            return 0;
        }

        // Sums the size of every clip's animation group.
        int animationCount = 0;
        for (int i = 0; i < connectLayers.size(); i++) {
            animationCount = animationCount + connectLayers.get(i).getLsoAnimationGroup().size();
        }
        return animationCount;
    }

    /**
     * 删除图层所有动画
     */
    public void removeAllLayerAnimationGroup() {
        for (int i = 0; i < connectLayers.size(); i++) {
            // The SDK animations are removed first, then the local group list is cleared when
            // present, so the count above drops to 0 for that clip.
            connectLayers.get(i).getLsoConcatVideoLayer().removeAllAnimationList();
            if (connectLayers.get(i).getLsoAnimationGroup() != null) {
                connectLayers.get(i).getLsoAnimationGroup().clear();
            }
        }
    }

    /**
     * Volumes saved by setMute, one slot per clip and one per addedLayers record; cancelMute
     * writes them back by index.
     */
    float[] volume;
    float[] layerVolume;

    /**
     * 静音
     * 视频的音量为0    音频图层音量为0
     */
    public void setMute() {
        // The snapshot follows the lists as they are now, so cancelMute only lines up when setMute
        // has run first and no clip or overlay was added or removed in between.
        volume = new float[connectLayers.size()];
        int i;
        for (i = 0; i < connectLayers.size(); i++) {
            volume[i] = connectLayers.get(i).getLsoConcatVideoLayer().getAudioVolume();
            connectLayers.get(i).getLsoConcatVideoLayer().setAudioVolume(0.0f);

        }
        layerVolume = new float[addedLayers.size()];
        // Slots for non-audio records stay 0.0 and those records are left untouched.
        for (i = 0; i < addedLayers.size(); i++) {
            if (addedLayers.get(i).getType() == Constant.LAYER_TYPE_AUDIO) {
                layerVolume[i] = addedLayers.get(i).getLsoAudioLayer().getAudioVolume();
                addedLayers.get(i).getLsoAudioLayer().setAudioVolume(0.0f);
            }
        }
    }

    /**
     * 取消静音
     */
    public void cancelMute() {
        int i;
        // Writes saved values back by position, skipping non-audio records the same way setMute
        // did.
        for (i = 0; i < connectLayers.size(); i++) {
            connectLayers.get(i).getLsoConcatVideoLayer().setAudioVolume(volume[i]);

        }
        for (i = 0; i < addedLayers.size(); i++) {
            if (addedLayers.get(i).getType() == Constant.LAYER_TYPE_AUDIO) {
                addedLayers.get(i).getLsoAudioLayer().setAudioVolume(layerVolume[i]);
            }
        }
    }

    /**
     * 倒放
     */
    public List<Bitmap> reverseVideo(boolean isReverse) {
        //设置当前图层倒放
        if (isReverse) {
            // Either branch sets the reverse flag on the selected clip and then returns its
            // display thumbnails, read after the change.
            getCurrentLayer().setVideoReverse(true);
            return getCurrentLayer().getDisplayThumbnailList();
        } else {
            getCurrentLayer().setVideoReverse(false);
            return getCurrentLayer().getDisplayThumbnailList();
        }
    }

    public void setOnCurrentLayerChangeListener(OnCurrentLayerChangeListener onCurrentLayerChangeListener) {
        this.onCurrentLayerChangeListener = onCurrentLayerChangeListener;
    }

    /**
     * Passed to each ConnectLayer when it is created, so a later change does not reach clips
     * already wrapped.
     */
    private ConnectLayer.OnKeyFrameListener viewKeyFrameListener;

    public void setOnKeyFrameListener(ConnectLayer.OnKeyFrameListener listener) {
        viewKeyFrameListener = listener;
    }


    /**
     * Same as the key frame listener above: handed to each ConnectLayer at creation only.
     */
    private ConnectLayer.OnPassKeyFrameListener viewPassKeyFrameListener;

    public void setOnPassKeyFrameListener(ConnectLayer.OnPassKeyFrameListener listener) {
        viewPassKeyFrameListener = listener;
    }

    /**
     * 手动设置关键帧
     *
     * @param currentTimeUs
     */
    public void setKeyFrameManual(long currentTimeUs) {
        // Adds a key frame only when the selected clip is not already on one. The playhead is
        // first converted to clip-relative time by calculateRelativeTime, which gives −1 when it
        // lies before the clip.
        if (!getCurrentConnectLayer().inKeyFrame) {
            currentTimeUs = calculateRelativeTime(currentTimeUs);
            getCurrentConnectLayer().setKeyFrame(currentTimeUs);
        }
    }

    /**
     * 自动设置关键帧
     *
     * @param currentTimeUs
     */
    public void setKeyFrameAuto(long currentTimeUs) {
        // Acts only when hasKeyFrame is set on the selected clip, with the same conversion to
        // clip-relative time.
        if (getCurrentConnectLayer().hasKeyFrame) {
            currentTimeUs = calculateRelativeTime(currentTimeUs);
            getCurrentConnectLayer().setKeyFrame(currentTimeUs);
        }
    }

    /**
     * 获取当前时间节点的关键帧信息
     *
     * @param currentTimeUs
     */
    public void setValueAtTimeUs(long currentTimeUs) {
        // Same guard and time conversion, then ConnectLayer.getValueAtTimeUs is called with the
        // relative time.
        if (getCurrentConnectLayer().hasKeyFrame) {
            currentTimeUs = calculateRelativeTime(currentTimeUs);
            getCurrentConnectLayer().getValueAtTimeUs(currentTimeUs);
        }
    }

    /**
     * 查找关键帧
     *
     * @param currentTimeUs
     */
    public void findKeyFrame(long currentTimeUs) {
        // Same guard and time conversion before ConnectLayer.findKeyFrame searches at that
        // relative time.
        if (getCurrentConnectLayer().hasKeyFrame) {
            currentTimeUs = calculateRelativeTime(currentTimeUs);
            getCurrentConnectLayer().findKeyFrame(currentTimeUs);
        }
    }

    /**
     * 删除关键帧
     *
     * @param currentKeyFrameIndex
     */
    public void removeKeyFrame(int currentKeyFrameIndex) {
        // Both flags must be set, so the index is only acted on while the selected clip has key
        // frames and inKeyFrame is true.
        if (getCurrentConnectLayer().hasKeyFrame && getCurrentConnectLayer().inKeyFrame) {
            getCurrentConnectLayer().removeKeyFrame(currentKeyFrameIndex);
        }
    }

    /**
     * 删除当前图层所有的关键帧
     */
    public void removeVideoAllKeyFrame() {
        if (getCurrentConnectLayer().hasKeyFrame) {
            getCurrentConnectLayer().deleteAllKeyFrame();
        }
    }

    /**
     * 删除指定图层所有的关键帧
     * @param currentTabPosition
     */
    public void removeVideoAllKeyFrame(int currentTabPosition) {
        // Loops over all clips but acts only on the one at currentTabPosition, and only if it has
        // key frames.
        for (int i = 0; i < connectLayers.size(); i++) {
            if (connectLayers.get(i).hasKeyFrame && i == currentTabPosition) {
                connectLayers.get(i).deleteAllKeyFrame();
            }
        }
    }

    /*** 删除所有图层的关键帧**/
    public void removeAllKeyFrame() {
        // Clears key frames on every clip that has any, regardless of selection.
        for (int i = 0; i < connectLayers.size(); i++) {
            if (connectLayers.get(i).hasKeyFrame) {
                connectLayers.get(i).deleteAllKeyFrame();
            }
        }
    }

    /**
     * 更新当前图层的关键帧
     */
    public void updateKeyFrame() {
        // Refreshes only the selected clip's key frames.
        getCurrentConnectLayer().updateKeyFrame();
    }

}
