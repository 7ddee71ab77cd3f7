/*
 * Keeps opacity keyframes for a clip in a list sorted by time and gives the opacity at any time by
 * linear interpolation between the two nearest points. Points are only added or removed at times
 * inside [0, videoDuration]. Any point within 150000 us of a requested time counts as the same
 * point. Until setVideoDuration or update raises the starting limit of 100 us, later times are
 * rejected.
 */
package com.soldalio.shortvideo.master.manager;

import java.util.ArrayList;
import java.util.List;

public class LSOpacityLine {

    /**
     * Inclusive upper bound for accepted times; with the starting value 100, only 0 to 100 us pass
     * isContainTime.
     */
    private long videoDuration=100;

    private List<OpacityValue> opacityValueList=new ArrayList<>();

    public void setVideoDuration(long videoDuration) {
        this.videoDuration = videoDuration;
    }

    /**
     * Returns the live list, not a copy, so a caller's edits affect later lookups and must keep
     * the list sorted by atTimeUs.
     */
    public List<OpacityValue> getOpacityValueList(){
        return opacityValueList;
    }

    private boolean isContainTime(long timeUs){
        if(timeUs >= 0 && timeUs <= videoDuration){
            return true;
        }else{
            return false;
        }
    }

    public void removePointAtTime(long timeUs){
        if(!isContainTime(timeUs)){
            return;
        }

        // The loop runs from the end. At most one point, strictly within 150000 us, is removed.
        for (int i = opacityValueList.size() - 1; i >= 0; i--) {
            // Example: a point at 1000000 us is matched by any time from 850001 to 1149999 us.
            if(opacityValueList.get(i).atTimeUs - 150000 < timeUs
                    && opacityValueList.get(i).atTimeUs + 150000 > timeUs){
                opacityValueList.remove(i);
                break;
            }
        }
    }

    /**
     * Removes by position; an index equal to or above the list size is ignored.
     */
    public void removePointAtTime(int index){
        if(opacityValueList.size()==0){
            return;
        }

        if(index<opacityValueList.size()){
            opacityValueList.remove(index);
        }
    }

    public void removeAllPoint(){
        opacityValueList.clear();
    }

    /**
     * 添加透明度动画点
     *
     * @param opacityValue
     * @param atTimeUs
     * @return 是否成功
     */
    public boolean addOpacityValueAtTimeUs(float opacityValue, long atTimeUs) {
        if (!isContainTime(atTimeUs)) {
            return false;
        }

        //时间精确到150毫秒
        int insertIndex = -1;

        if (opacityValueList.size() != 0) {
            for (int i = 0; i < opacityValueList.size(); i++) {
                // A nearby point is overwritten with both the new opacity and the new time, and
                // false is returned, so false does not always mean the list is unchanged.
                if (opacityValueList.get(i).atTimeUs - 150000 < atTimeUs
                        && opacityValueList.get(i).atTimeUs + 150000 > atTimeUs) {
                    opacityValueList.set(i, new OpacityValue(opacityValue, atTimeUs));
                    return false;
                }

                // The first later point marks the insert position, which keeps a sorted list
                // sorted; if there is no later point, insertIndex stays -1 and the point is
                // appended.
                if (opacityValueList.get(i).atTimeUs > atTimeUs) {
                    insertIndex = i;
                    break;
                }
            }
        }

        if (insertIndex == -1) {
            opacityValueList.add(new OpacityValue(opacityValue,atTimeUs));
        } else {
            opacityValueList.add(insertIndex, new OpacityValue(opacityValue,atTimeUs));
        }

        return true;
    }


    /**
     * 判断 添加的点  是否已经存在
     * @param currentTimeUs
     * @return 已经存在的点的索引
     */
    public int findOpacityPoint(long currentTimeUs) {
        // Uses the same window and order as the add method, so on a sorted list a non-negative
        // result is the index an add at this time would overwrite.
        for (int i = 0; i < opacityValueList.size(); i++) {
            if (opacityValueList.get(i).atTimeUs - 150000 < currentTimeUs
                    && opacityValueList.get(i).atTimeUs + 150000 > currentTimeUs) {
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
        // Only the accepted range changes; points already beyond the new duration stay and still
        // take part in interpolation.
        setVideoDuration(newDurationUs);
    }

    /**
     *
     * 获取指定时间的透明度
     *
     * @param atTimeUs
     * @return
     */
    public float getOpacityValueAtTimeUs(long atTimeUs) {
        // -1 means there are no keyframes; with one point, that opacity applies at every time.
        if (this.opacityValueList.size() == 0) {
            return -1;
        }

        if (this.opacityValueList.size() == 1) {
            return this.opacityValueList.get(0).opacity;
        }

        int insertIndex = -1;

        for (int i = 0; i < this.opacityValueList.size(); i++) {
            if (this.opacityValueList.get(i).atTimeUs == atTimeUs) {
                return this.opacityValueList.get(i).opacity;
            }
            if (this.opacityValueList.get(i).atTimeUs > atTimeUs) {
                insertIndex = i;
                break;
            }
        }

        // After the last point its value is held, and before the first point the first value is
        // used.
        if (insertIndex == -1) {
            return this.opacityValueList.get(this.opacityValueList.size() - 1).opacity;
        } else if (insertIndex == 0) {
            return this.opacityValueList.get(0).opacity;
        } else {
            int leftIndex = insertIndex - 1;
            if (this.opacityValueList.size() != 0) {
                if (this.opacityValueList.get(insertIndex).opacity == this.opacityValueList.get(leftIndex).opacity) {
                    return this.opacityValueList.get(insertIndex).opacity;
                } else {
                    //计算范围
                    long intervalTime = this.opacityValueList.get(insertIndex).atTimeUs - this.opacityValueList.get(leftIndex).atTimeUs;
                    // Example: points (0 us, 0.0) and (1000000 us, 1.0) read at 250000 us give
                    // intervalPercent 0.25, so opacity 0.25.
                    float intervalPercent = (atTimeUs - this.opacityValueList.get(leftIndex).atTimeUs) * 1.0f / intervalTime;
                    float intervalOpacityLength = this.opacityValueList.get(insertIndex).opacity - this.opacityValueList.get(leftIndex).opacity;

                    return this.opacityValueList.get(leftIndex).opacity + intervalOpacityLength * intervalPercent;
                }
            }
        }

        return -1;
    }

    /**
     * Non-static inner keyframe whose public fields can be changed in place, which skips the range
     * check and the ordering done by the add method.
     */
    public class OpacityValue{
        public float opacity;
        public long atTimeUs;

        public OpacityValue(float opacity,long atTimeUs){
            this.opacity =opacity;
            this.atTimeUs=atTimeUs;
        }

        @Override
        public String toString() {
            return "OpacityValue{" +
                    "opacity=" + opacity +
                    ", atTimeUs=" + atTimeUs +
                    '}';
        }
    }
}
