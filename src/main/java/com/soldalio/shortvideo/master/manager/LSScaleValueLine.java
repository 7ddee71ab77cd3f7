/*
 * Holds scale keyframes for a clip, sorted by time. It returns the scale factor at any time by
 * linear interpolation and turns it into a width and height from the base size set through
 * setWidth and setHeight. Points come either as a ready factor or as a target width and height,
 * which are reduced to one factor. Adding and finding use a 150000 us window and removing by time
 * uses a 300000 us window. As with the other keyframe lines, times must lie in [0, videoDuration],
 * and videoDuration starts at 100 us.
 */
package com.soldalio.shortvideo.master.manager;

import java.util.ArrayList;
import java.util.List;

public class LSScaleValueLine {

    /**
     * Inclusive limit for accepted times; only 0 to 100 us pass until it is set.
     */
    private long videoDuration=100;
    public void setVideoDuration(long videoDuration) {
        this.videoDuration = videoDuration;
    }

    /**
     * Base size; both stay 0 until set, and the two-size add method and
     * getScaleWidth/getScaleHeight multiply or divide by them, so set them first.
     */
    private float width;
    private float height;

    public void setWidth(float width) {
        this.width = width;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    private List<ScalePoint> scaleValueList=new ArrayList<>();
    /**
     * Exposes the live list; getScaleValueAtTimeUs depends on it staying sorted by atTimeUs.
     */
    public List<ScalePoint> getScaleValueList() {
        return scaleValueList;
    }

    private boolean isContainTime(long timeUs){
        if(timeUs >= 0 && timeUs <= videoDuration){
            return true;
        }else{
            return false;
        }
    }

    /**
     * 根据传入的时间删除点(在300毫秒内会被删除  所以要传入当前时间)
     */
    public void removePointAtTime(long timeUs){
        if(!isContainTime(timeUs)){
            return;
        }
        // This match is 300000 us wide, while add and findScalePoint use 150000 us. A time that
        // findScalePoint reports as -1 can still remove a point here.
        for (int i = scaleValueList.size() - 1; i >= 0; i--){
            // Example: a point at 1000000 us is removed for any time from 700001 to 1299999 us.
            if(scaleValueList.get(i).atTimeUs - 300000 < timeUs
                    && scaleValueList.get(i).atTimeUs + 300000 > timeUs){
                scaleValueList.remove(i);
                break;
            }
        }
    }

    /**
     * 根据传入的索引删除点
     */
    public void removePointAtTime(int scaleIndex){
        if(scaleValueList.size()==0){
            return;
        }
        // Indices at or above the size are ignored.
        if(scaleIndex<scaleValueList.size()){
            scaleValueList.remove(scaleIndex);
        }
    }

    public void removeAllPoint(){
        scaleValueList.clear();
    }
    /**
     *
     * 添加缩放动画点  以整体缩放
     * @param scaleValue
     * @param atTimeUs
     */
    public void addScaleValuePointAtTime(float scaleValue, long atTimeUs) {
        // Returns without a signal on both a rejected time and a replacement, unlike the boolean
        // overload.
        if (!isContainTime(atTimeUs)) {
            return;
        }

        //时间精确到150毫秒
        int insertIndex = -1;

        if (scaleValueList.size() != 0) {
            for (int i = 0; i < scaleValueList.size(); i++) {
                // A point within 150000 us is overwritten with the new factor and the new time
                // instead of adding a second point.
                if (scaleValueList.get(i).atTimeUs - 150000 < atTimeUs
                        && scaleValueList.get(i).atTimeUs + 150000 > atTimeUs) {
                    scaleValueList.set(i, new ScalePoint(scaleValue, atTimeUs));
                    return;
                }

                // Inserting before the first later point keeps a sorted list sorted; with no later
                // point the new one is appended.
                if (scaleValueList.get(i).atTimeUs > atTimeUs) {
                    insertIndex = i;
                    break;
                }
            }
        }

        if (insertIndex == -1) {
            scaleValueList.add(new ScalePoint(scaleValue, atTimeUs));
        } else {
            scaleValueList.add(insertIndex, new ScalePoint(scaleValue, atTimeUs));
        }
    }

    /**
     *
     *添加缩放动画点
     * （返回是否添加成功）
     * @param scaleWidth
     * @param scaleHeight
     * @param atTimeUs
     * @return 是否成功
     */
    public boolean addScaleValuePointAtTime(float scaleWidth, float scaleHeight, long atTimeUs) {
        if (!isContainTime(atTimeUs)) {
            return false;
        }

        // The two ratios to the base size are averaged into one uniform factor. Example: base 100
        // x 200 with target 150 x 300 gives (1.5 + 1.5) / 2 = 1.5; target 200 x 200 gives (2.0 +
        // 1.0) / 2 = 1.5 as well.
        float scaleValue=(scaleWidth/width+scaleHeight/height)/2;

        //时间精确到150毫秒
        int insertIndex = -1;

        if (scaleValueList.size() != 0) {
            for (int i = 0; i < scaleValueList.size(); i++) {
                // On a match the point is replaced and false is returned, so false covers both a
                // rejected time and a replacement.
                if (scaleValueList.get(i).atTimeUs - 150000 < atTimeUs
                        && scaleValueList.get(i).atTimeUs + 150000 > atTimeUs) {
                    scaleValueList.set(i, new ScalePoint(scaleValue, atTimeUs));
                    return false;
                }

                if (scaleValueList.get(i).atTimeUs > atTimeUs) {
                    insertIndex = i;
                    break;
                }
            }
        }

        if (insertIndex == -1) {
            scaleValueList.add(new ScalePoint(scaleValue, atTimeUs));
        } else {
            scaleValueList.add(insertIndex, new ScalePoint(scaleValue, atTimeUs));
        }

        return true;
    }

    /**
     * 判断 添加的点  是否已经存在
     * @param currentTimeUs
     * @return 已经存在的点的索引
     */
    public int findScalePoint(long currentTimeUs) {
        // Returns the first point whose 150000 us window contains the time, or -1. This window is
        // narrower than the one removePointAtTime(long) uses.
        for (int i = 0; i < scaleValueList.size(); i++) {
            if (scaleValueList.get(i).atTimeUs - 150000 < currentTimeUs
                    && scaleValueList.get(i).atTimeUs + 150000 > currentTimeUs) {
                return i;
            }
        }

        return -1;
    }

    /**
     * 更新 操作
     * @param newDurationUs
     */
    public void update(long newDurationUs) {
        // Only the accepted range changes; points past the new duration are kept.
        setVideoDuration(newDurationUs);
    }

    /**
     * 获取指定时间的缩放动画
     * @param atTimeUs
     * @return
     */
    public float getScaleValueAtTimeUs(long atTimeUs) {
        // -1 means there are no points; a single point gives a constant scale.
        if (this.scaleValueList.size() == 0) {
            return -1;
        }

        if (this.scaleValueList.size() == 1) {
            return this.scaleValueList.get(0).scale;
        }

        int insertIndex = -1;

        for (int i = 0; i < this.scaleValueList.size(); i++) {
            if (this.scaleValueList.get(i).atTimeUs == atTimeUs) {
                return this.scaleValueList.get(i).scale;
            }
            if (this.scaleValueList.get(i).atTimeUs > atTimeUs) {
                insertIndex = i;
                break;
            }
        }

        // The last factor is held after the final point, and the first factor applies before the
        // first point.
        if (insertIndex == -1) {
            return this.scaleValueList.get(this.scaleValueList.size() - 1).scale;
        } else if (insertIndex == 0) {
            return this.scaleValueList.get(0).scale;
        } else {
            int leftIndex = insertIndex - 1;
            if (this.scaleValueList.size() != 0) {
                if (this.scaleValueList.get(insertIndex).scale == this.scaleValueList.get(leftIndex).scale) {
                    return this.scaleValueList.get(insertIndex).scale;
                } else {
                    //计算范围
                    long intervalTime = this.scaleValueList.get(insertIndex).atTimeUs - this.scaleValueList.get(leftIndex).atTimeUs;
                    // Example: (0 us, 1.0) and (1000000 us, 2.0) read at 400000 us give
                    // intervalPercent 0.4 and scale 1.4.
                    float intervalPercent = (atTimeUs - this.scaleValueList.get(leftIndex).atTimeUs) * 1.0f / intervalTime;
                    float intervalScaleLength = this.scaleValueList.get(insertIndex).scale - this.scaleValueList.get(leftIndex).scale;

                    return this.scaleValueList.get(leftIndex).scale + intervalScaleLength * intervalPercent;
                }
            }
        }

        return -1;
    }


    public float getScaleWidth(long atTimeUs){
        // Example: base width 720 at a scale of 1.5 gives 1080. With no points the scale is -1, so
        // the result is -width.
        float scaleValue=getScaleValueAtTimeUs(atTimeUs);
        return width*1.0f*scaleValue;
    }

    public float getScaleHeight(long atTimeUs){
        float scaleValue=getScaleValueAtTimeUs(atTimeUs);
        return height*1.0f*scaleValue;
    }

    /**
     * Non-static inner keyframe with public mutable fields; setting them directly skips the range
     * check and the ordering done by the add methods.
     */
    public class ScalePoint{
        public float scale;
        public long atTimeUs;

        public ScalePoint(float scale, long atTimeUs) {
            this.scale = scale;
            this.atTimeUs = atTimeUs;
        }

        @Override
        public String toString() {
            return "ScalePoint{" +
                    "scale=" + scale +
                    ", atTimeUs=" + atTimeUs +
                    '}';
        }
    }
}
