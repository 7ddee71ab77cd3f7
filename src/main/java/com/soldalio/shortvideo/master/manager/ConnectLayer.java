/*
 * Wraps one LSOLayer and keeps its keyframes in four parallel lines for position, opacity,
 * rotation and scale, each bounded by the layer's display duration. setKeyFrame samples the
 * layer's current state into all four lines at a given time. getValueAtTimeUs reads the lines back
 * and writes the results onto the layer. findKeyFrame reports through OnPassKeyFrameListener when
 * successive times enter or leave the window around a stored point, and adding or deleting a
 * keyframe is reported through OnKeyFrameListener with the layer's position index. The class also
 * attaches head, end and composition-time animations to the layer and stores their durations and
 * indices.
 */
package com.soldalio.shortvideo.master.manager;

import com.lansosdk.box.LSOAnimation;
import com.lansosdk.box.LSOLayer;
import com.lansosdk.box.LSOLayerPosition;

import java.util.ArrayList;
import java.util.List;

public class ConnectLayer {
    private LSOLayer lsoConcatVideoLayer;//编辑的图层
    private long duration;//时长
    private LSOAnimation lsoAnimationIn, lsoAnimationOut;//入场动画、出场动画
    private List<LSOAnimation> lsoAnimationGroup = new ArrayList<>();//动画组

    /**
     * The four lines are public and are meant to stay aligned by index: removeKeyFrame removes the
     * same index from each, so they must hold their points in the same order.
     */
    public LSCoordinatePointLine lsCoordinatePointLine = new LSCoordinatePointLine();//关键轴坐标点
    public LSOpacityLine lsOpacityLine = new LSOpacityLine();//关键轴透明度
    public LSRotationLine lsRotationLine = new LSRotationLine();//关键轴旋转度
    public LSScaleValueLine lsScaleValueLine = new LSScaleValueLine();//关键轴比例大小

    /**
     * Only stored and returned here; no method in this class reads it.
     */
    private int thumbnailsWidth = 0;//缩略图宽度
    private long animationGroupDuration;//动画时长
    private long animationInDuration;
    private long animationOutDuration;

    private int animationInIndex;
    private int animationOutIndex;
    private int position;

    /**
     * Every line is bounded by the layer's display duration read at construction, and the scale
     * line also gets the layer's size; position is the caller's index for this layer and is passed
     * back in every OnKeyFrameListener callback.
     */
    public ConnectLayer(LSOLayer lsoConcatVideoLayer, int position) {

        this.lsoConcatVideoLayer = lsoConcatVideoLayer;

        lsCoordinatePointLine.setVideoDuration(lsoConcatVideoLayer.getDisplayDurationUs());
        lsOpacityLine.setVideoDuration(lsoConcatVideoLayer.getDisplayDurationUs());
        lsRotationLine.setVideoDuration(lsoConcatVideoLayer.getDisplayDurationUs());
        lsScaleValueLine.setVideoDuration(lsoConcatVideoLayer.getDisplayDurationUs());
        lsScaleValueLine.setWidth(lsoConcatVideoLayer.getLayerWidth());
        lsScaleValueLine.setHeight(lsoConcatVideoLayer.getLayerHeight());
        this.position = position;
        this.duration = lsoConcatVideoLayer.getDisplayDurationUs();
    }

    /**
     * 获取当前图层所在的位置索引
     */
    public int getPosition() {
        return position;
    }


    public long getDuration() {
        return duration;
    }

    /**
     * The lines keep the old bound until updateKeyFrame is called, so a later add beyond the old
     * duration is still rejected.
     */
    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getThumbnailsWidth() {
        return thumbnailsWidth;
    }

    public void setThumbnailsWidth(int thumbnailsWidth) {
        this.thumbnailsWidth = thumbnailsWidth;
    }


    /**
     * Times come from the coordinate line only and are ascending, because addCoordinatePointAtTime
     * inserts each new point before the first later one.
     */
    public List<Long> getKeyFrameTimePoints() {
        List<Long> timeList = new ArrayList<>();
        for (int i = 0; i < lsCoordinatePointLine.getCoordinatePointList().size(); i++) {
            timeList.add(lsCoordinatePointLine.getCoordinatePointList().get(i).atTimeUs);
        }
        return timeList;
    }

    /**
     * Only the coordinate line's result decides whether this counts as a new keyframe. A time
     * outside 0..duration, or within 150000 of an existing point (which is then overwritten),
     * gives false and no OnKeyFrameAdd.
     */
    public void setKeyFrame(long timeUs) {
        boolean isAdd = lsCoordinatePointLine.addCoordinatePointAtTime(lsoConcatVideoLayer.getPositionX(), lsoConcatVideoLayer.getPositionY(), timeUs);
        lsOpacityLine.addOpacityValueAtTimeUs(lsoConcatVideoLayer.getOpacityPercent(), timeUs);
        lsRotationLine.addRotationValueAtTime(lsoConcatVideoLayer.getRotation(), timeUs);
        lsScaleValueLine.addScaleValuePointAtTime(lsoConcatVideoLayer.getScaleWidth(), lsoConcatVideoLayer.getScaleHeight(), timeUs);


        // hasKeyFrame is only set here, never cleared; removeKeyFrame and deleteAllKeyFrame clear
        // it.
        if (lsCoordinatePointLine.getCoordinatePointList().size() != 0) {
            hasKeyFrame = true;
        }

        // onKeyFrameListener is called without a null check, so it must be set before the first
        // add. The following findKeyFrame fires an entry event only if the previous check was
        // outside a window.
        if (isAdd) {
            onKeyFrameListener.OnKeyFrameAdd(lsCoordinatePointLine.findCoordinatePoint(timeUs), position, timeUs);
            findKeyFrame(timeUs);
        }
    }

    /**
     * 根据当前时间戳获取图层的参数信息
     */
    public void getValueAtTimeUs(long timeUs) {
        float[] values = this.lsCoordinatePointLine.getCoordinatePointAtTimeUs(timeUs);
        float value = this.lsOpacityLine.getOpacityValueAtTimeUs(timeUs);
        float angle = this.lsRotationLine.getRotationValueAtTimeUs(timeUs);
        float scale_width = this.lsScaleValueLine.getScaleWidth(timeUs);
        float scale_height = this.lsScaleValueLine.getScaleHeight(timeUs);

        if (values != null) {
            lsoConcatVideoLayer.setPosition(values[0], values[1]);
        }

        if (value != -1) {
            lsoConcatVideoLayer.setOpacityPercent(value);
        }

        if (angle != -1) {
            lsoConcatVideoLayer.setTouchRotateAngle(angle);
            lsoConcatVideoLayer.setRotation(angle);
        }

        if (scale_width > 0 || scale_height > 0) {
            lsoConcatVideoLayer.setScaledValue(scale_width, scale_height);
        }


    }


    public boolean first = true;
    /**
     * Tells findKeyFrame and removeKeyFrame whether any coordinate point exists.
     */
    boolean hasKeyFrame = false;

    /**
     * inKeyFrame remembers whether the last findKeyFrame call fell inside a window, so pass events
     * fire only on transitions. lastTimeUs keeps the key time of the window last entered, which is
     * reported on exit.
     */
    boolean inKeyFrame = false;
    private long lastTimeUs = 0;

    public boolean isHasKeyFrame() {
        return hasKeyFrame;
    }

    /**
     * Returns the index of the first point within 150000 of timeUs, or -1. Example with one point
     * at 1000000: a call at 900000 returns 0 and fires (true, 0, 1000000); a call at 950000 fires
     * nothing; a call at 1200000 returns -1 and fires (false, -1, 1000000).
     */
    public int findKeyFrame(long timeUs) {
        if (!hasKeyFrame) {
            inKeyFrame = false;
            return -1;
        }
        boolean InYuZhi = false;
        int index = lsCoordinatePointLine.findCoordinatePoint(timeUs);
        long keyTimeUs = -1;
        if (index == -1) {
            InYuZhi = false;
        } else {
            InYuZhi = true;
            keyTimeUs = lsCoordinatePointLine.getCoordinatePointList().get(index).atTimeUs;
            lastTimeUs = keyTimeUs;
        }
        if (InYuZhi) {
            if (!inKeyFrame) {
                inKeyFrame = true;
                if (onPassKeyFrameListener != null) {
                    onPassKeyFrameListener.OnPassKeyFrame(true, index, keyTimeUs);
                }
            }
        }
        if (!InYuZhi) {
            if (inKeyFrame) {
                inKeyFrame = false;
                if (onPassKeyFrameListener != null) {
                    onPassKeyFrameListener.OnPassKeyFrame(false, index, lastTimeUs);
                }
            }
        }


        return index;
    }

    /**
     * index refers to the coordinate list. For -1 or an out-of-range index the lines are
     * untouched. OnKeyFrameDelete fires before removal, so it still carries the removed point's
     * time. Both listeners are called without null checks and must be set beforehand.
     */
    public void removeKeyFrame(int index) {
        if (hasKeyFrame) {
            if (index == -1) {
            } else {
                if (lsCoordinatePointLine.getCoordinatePointList().size() > index) {
                    onKeyFrameListener.OnKeyFrameDelete(index, position, lsCoordinatePointLine.getCoordinatePointList().get(index).atTimeUs);
                    lsCoordinatePointLine.removePointAtTime(index);
                    lsOpacityLine.removePointAtTime(index);
                    lsRotationLine.removePointAtTime(index);
                    lsScaleValueLine.removePointAtTime(index);
                    onPassKeyFrameListener.OnPassKeyFrame(false, -1, -1);
                    inKeyFrame = false;
                }
            }
        }
        // This runs even when hasKeyFrame was false, so the call also resets a layer that has no
        // keyframes. The defaults are rotation 0, full opacity, scale 1 and a centered position.
        if (lsCoordinatePointLine.getCoordinatePointList().size() == 0) {
            hasKeyFrame = false;
            lsoConcatVideoLayer.setRotation(0f);
            lsoConcatVideoLayer.setOpacityPercent(1f);
            lsoConcatVideoLayer.setScaleFactor(1.0f);
            lsoConcatVideoLayer.setTouchRotateAngle(0f);
            lsoConcatVideoLayer.setPosition(LSOLayerPosition.CENTER);
        }
    }

    /**
     * Pushes the current duration to each line; for the coordinate line this becomes the upper
     * bound used by its range check.
     */
    public void updateKeyFrame() {
        lsCoordinatePointLine.update(duration);
        lsOpacityLine.update(duration);
        lsRotationLine.update(duration);
        lsScaleValueLine.update(duration);
    }

    /**
     * Clears all four lines and the entry-tracking state and resets the layer to its defaults, but
     * notifies neither listener.
     */
    public void deleteAllKeyFrame() {
        lsCoordinatePointLine.removeAllPoint();
        lsScaleValueLine.removeAllPoint();
        lsRotationLine.removeAllPoint();
        lsOpacityLine.removeAllPoint();
        hasKeyFrame = false;
        inKeyFrame = false;
        lastTimeUs = 0;
        lsoConcatVideoLayer.setRotation(0f);
        lsoConcatVideoLayer.setOpacityPercent(1f);
        lsoConcatVideoLayer.setScaleFactor(1.0f);
        lsoConcatVideoLayer.setPosition(LSOLayerPosition.CENTER);
        lsoConcatVideoLayer.setTouchRotateAngle(0f);
    }

    /**
     * 添加入场动画设置
     */
    public void setLsoAnimationIn(String path) {
        if (lsoAnimationIn != null) {
            removeAnimationIn();
        }
        lsoAnimationIn = lsoConcatVideoLayer.setAnimationAtLayerHead(path);
        lsoConcatVideoLayer.playAnimation(lsoAnimationIn);
    }

    /**
     * 添加出场动画设置
     */
    public void setLsoAnimationOut(String path) {
        // Works like setLsoAnimationIn but attaches the animation at the layer's end.
        if (lsoAnimationOut != null) {
            removeAnimationOut();
        }
        lsoAnimationOut = lsoConcatVideoLayer.setAnimationAtLayerEnd(path);
        lsoConcatVideoLayer.playAnimation(lsoAnimationOut);

    }

    /**
     * 添加多个动画组设置
     */
    public void setLsoAnimationGroup(String path, long time) {
        if (lsoAnimationGroup == null) {
            lsoAnimationGroup = new ArrayList<>();
        }
        LSOAnimation lsoAnimation = lsoConcatVideoLayer.addAnimationAtCompTimeUs(path, time);
        lsoConcatVideoLayer.playAnimation(lsoAnimation);
        lsoAnimationGroup.add(lsoAnimation);
    }

    public void setAnimationInDuration(long animationInDuration) {
        this.animationInDuration = animationInDuration;
        if (lsoAnimationIn != null) {
            lsoAnimationIn.setDisplayDurationUs(animationInDuration);
            lsoConcatVideoLayer.playAnimation(lsoAnimationIn);
        }
    }

    public void setAnimationOutDuration(long animationOutDuration) {
        this.animationOutDuration = animationOutDuration;
        if (lsoAnimationOut != null) {
            lsoAnimationOut.setDisplayDurationUs(animationOutDuration);
            lsoConcatVideoLayer.playAnimation(lsoAnimationOut);
        }
    }

    /**
     * Only the most recently added group animation gets the new duration; earlier ones keep
     * theirs.
     */
    public void setAnimationGroupDuration(long animationGroupDuration) {
        this.animationGroupDuration = animationGroupDuration;
        if (lsoAnimationGroup != null && lsoAnimationGroup.size() != 0) {
            lsoAnimationGroup.get(lsoAnimationGroup.size() - 1).setDisplayDurationUs(animationGroupDuration);
            lsoConcatVideoLayer.playAnimation(lsoAnimationGroup.get(lsoAnimationGroup.size() - 1));
        }
    }

    public long getAnimationInDuration() {
        return animationInDuration;
    }

    public long getAnimationOutDuration() {
        return animationOutDuration;
    }

    public long getAnimationGroupDuration() {
        return animationGroupDuration;
    }

    /**
     * The in and out indices are only stored and returned here.
     */
    public int getAnimationInIndex() {
        return animationInIndex;
    }

    public void setAnimationInIndex(int animationInIndex) {
        this.animationInIndex = animationInIndex;
    }

    public int getAnimationOutIndex() {
        return animationOutIndex;
    }

    public void setAnimationOutIndex(int animationOutIndex) {
        this.animationOutIndex = animationOutIndex;
    }

    public void removeAnimationIn() {
        lsoConcatVideoLayer.removeAnimation(lsoAnimationIn);
        lsoAnimationIn = null;
    }

    public void removeAnimationOut() {
        lsoConcatVideoLayer.removeAnimation(lsoAnimationOut);
        lsoAnimationOut = null;
    }

    public LSOLayer getLsoConcatVideoLayer() {
        return lsoConcatVideoLayer;
    }

    public LSOAnimation getLsoAnimationIn() {
        return lsoAnimationIn;
    }

    public LSOAnimation getLsoAnimationOut() {
        return lsoAnimationOut;
    }

    /**
     * Returns the list field itself, so changes made by the caller affect which animation
     * setAnimationGroupDuration changes.
     */
    public List<LSOAnimation> getLsoAnimationGroup() {
        return lsoAnimationGroup;
    }

    private OnPassKeyFrameListener onPassKeyFrameListener;

    public void setOnPassKeyFrameListener(OnPassKeyFrameListener onPassKeyFrameListener) {
        this.onPassKeyFrameListener = onPassKeyFrameListener;
    }

    /**
     * Fired by findKeyFrame on entering or leaving a window, and by removeKeyFrame with (false,
     * -1, -1).
     */
    public interface OnPassKeyFrameListener {
        /**
         * 是否移动进或移出关键轴
         * true进
         * false移出
         *
         * @param in
         * @param index 当前的关键轴点如果不在点上则为-1
         * @param timeUs 关键轴对应的时间戳
         */
        void OnPassKeyFrame(boolean in, int index, long timeUs);
    }


    private OnKeyFrameListener onKeyFrameListener;

    public void setOnKeyFrameListener(OnKeyFrameListener onKeyFrameListener) {
        this.onKeyFrameListener = onKeyFrameListener;
    }


    /**
     * Fired by setKeyFrame only when a new point is inserted, and by removeKeyFrame before the
     * point is removed.
     */
    public interface OnKeyFrameListener {
        /**
         * 添加关键轴后回调
         * @param index
         * @param position
         * @param timeUs 时间戳
         *
         */
        void OnKeyFrameAdd(int index, int position, long timeUs);

        /**
         * 删除关键轴后回调
         * @param index
         * @param position
         * @param timeUs 时间戳
         */
        void OnKeyFrameDelete(int index, int position, long timeUs);
    }
}
