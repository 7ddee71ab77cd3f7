/*
 * Stores rotation keyframes for a clip in a list ordered by time and returns the angle at any time
 * by linear interpolation. Adds, removes and lookups share one rule: a stored point within 150000
 * us of the given time is treated as that time's point. Times outside [0, videoDuration] are
 * refused. Because videoDuration starts at 100 us, update or setVideoDuration has to run before
 * points later in the clip are accepted.
 */
package com.soldalio.shortvideo.master.manager;

import java.util.ArrayList;
import java.util.List;

public class LSRotationLine {


    /**
     * Inclusive top of the accepted time range; the default of 100 limits keyframes to the first
     * 100 us.
     */
    private long videoDuration = 100;

    private List<RotationValue> rotationValueList = new ArrayList<>();
    /**
     * Hands out the internal list itself; getRotationValueAtTimeUs assumes it stays sorted by
     * atTimeUs, so callers editing it must keep that order.
     */
    public List<RotationValue> getRotationValueList() {
        return rotationValueList;
    }

    public void setVideoDuration(long videoDuration) {
        this.videoDuration = videoDuration;
    }

    private boolean isContainTime(long timeUs) {
        if (timeUs >= 0 && timeUs <= videoDuration) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 根据传入的时间删除点(在150毫秒内会被删除  所以要传入当前时间)
     */
    public void removePointAtTime(long timeUs) {
        if (!isContainTime(timeUs)) {
            return;
        }
        // Scanning from the end removes the last matching point only.
        for (int i = rotationValueList.size() - 1; i >= 0; i--){
            // Example: a point at 2000000 us is removed for any time from 1850001 to 2149999 us.
            if(rotationValueList.get(i).atTimeUs - 150000 < timeUs
                    && rotationValueList.get(i).atTimeUs + 150000 > timeUs){
                rotationValueList.remove(i);
                break;
            }
        }
    }

    /**
     * 根据传入的索引删除点
     */
    public void removePointAtTime(int index) {
        if (rotationValueList.size() == 0) {
            return;
        }
        // Out-of-range indices at or above the size do nothing.
        if (index < rotationValueList.size()) {
            rotationValueList.remove(index);
        }
    }

    public void removeAllPoint() {
        rotationValueList.clear();
    }

    /**
     * 添加旋转动画点
     *
     * @param rotationValue
     * @param atTimeUs
     * @return 是否成功
     */
    public boolean addRotationValueAtTime(float rotationValue, long atTimeUs) {
        if (!isContainTime(atTimeUs)) {
            return false;
        }

        //时间精确到150毫秒
        int insertIndex = -1;

        if (rotationValueList.size() != 0) {
            for (int i = 0; i < rotationValueList.size(); i++) {
                // A point inside the window is replaced by one with the new angle and the new
                // time, and false is returned, the same result as an out-of-range time.
                if (rotationValueList.get(i).atTimeUs - 150000 < atTimeUs
                        && rotationValueList.get(i).atTimeUs + 150000 > atTimeUs) {
                    rotationValueList.set(i, new RotationValue(rotationValue, atTimeUs));
                    return false;
                }

                // Stopping at the first later point places the new point just before it, so an
                // ordered list remains ordered; if no point is later, it is appended at the end.
                if (rotationValueList.get(i).atTimeUs > atTimeUs) {
                    insertIndex = i;
                    break;
                }
            }
        }

        if (insertIndex == -1) {
            rotationValueList.add(new RotationValue(rotationValue, atTimeUs));
        } else {
            rotationValueList.add(insertIndex, new RotationValue(rotationValue, atTimeUs));
        }

        return true;
    }

    /**
     * 判断 添加的点  是否已经存在
     *
     * @param currentTimeUs
     * @return 已经存在的点的索引
     */
    public int findRotationPoint(long currentTimeUs) {
        // Returns the first index whose window contains the time, or -1. On a sorted list this is
        // the point addRotationValueAtTime would replace.
        for (int i = 0; i < rotationValueList.size(); i++) {
            if (rotationValueList.get(i).atTimeUs - 150000 < currentTimeUs
                    && rotationValueList.get(i).atTimeUs + 150000 > currentTimeUs) {
                return i;
            }
        }

        return -1;
    }

    /**
     * 更新 操作
     *
     * @param newDurationUs
     */
    public void update(long newDurationUs) {
        // Existing points past the new duration are neither removed nor clamped.
        setVideoDuration(newDurationUs);
    }

    /**
     * 获取指定时间的旋转角度
     *
     * @param atTimeUs
     * @return
     */
    public float getRotationValueAtTimeUs(long atTimeUs) {
        // An empty list yields -1, and a single point gives its angle for every time.
        if (this.rotationValueList.size() == 0) {
            return -1;
        }

        if (this.rotationValueList.size() == 1) {
            return this.rotationValueList.get(0).rotation;
        }

        int insertIndex = -1;

        for (int i = 0; i < this.rotationValueList.size(); i++) {
            if (this.rotationValueList.get(i).atTimeUs == atTimeUs) {
                return this.rotationValueList.get(i).rotation;
            }
            if (this.rotationValueList.get(i).atTimeUs > atTimeUs) {
                insertIndex = i;
                break;
            }
        }

        // Times after the last point hold the last angle; times before the first point take the
        // first angle.
        if (insertIndex == -1) {
            return this.rotationValueList.get(this.rotationValueList.size() - 1).rotation;
        } else if (insertIndex == 0) {
            return this.rotationValueList.get(0).rotation;
        } else {
            int leftIndex = insertIndex - 1;
            if (this.rotationValueList.size() != 0) {
                // Equal neighbouring angles are returned as they are, without computing a
                // fraction.
                if (this.rotationValueList.get(insertIndex).rotation == this.rotationValueList.get(leftIndex).rotation) {
                    return this.rotationValueList.get(insertIndex).rotation;
                } else {
                    //计算范围
                    long intervalTime = this.rotationValueList.get(insertIndex).atTimeUs - this.rotationValueList.get(leftIndex).atTimeUs;
                    // Example: (0 us, 0) and (2000000 us, 90) read at 500000 us give
                    // intervalPercent 0.25 and a rotation of 22.5.
                    float intervalPercent = (atTimeUs - this.rotationValueList.get(leftIndex).atTimeUs) * 1.0f / intervalTime;
                    float intervalRotationLength = this.rotationValueList.get(insertIndex).rotation - this.rotationValueList.get(leftIndex).rotation;

                    return this.rotationValueList.get(leftIndex).rotation + intervalRotationLength * intervalPercent;
                }
            }
        }

        return -1;
    }

    /**
     * Non-static inner keyframe; its public fields can be reassigned directly, outside the checks
     * in addRotationValueAtTime.
     */
    public class RotationValue {
        public float rotation;
        public long atTimeUs;

        public RotationValue(float rotation, long atTimeUs) {
            this.rotation = rotation;
            this.atTimeUs = atTimeUs;
        }

        @Override
        public String toString() {
            return "RotationValue{" +
                    "ration=" + rotation +
                    ", atTimeUs=" + atTimeUs +
                    '}';
        }
    }
}
