/*
 * Keeps a time-ordered list of (x, y) points and returns the position at any time by linear
 * interpolation between the neighboring points. Two times less than 150000 apart count as the same
 * point: adding overwrites it, and find and remove by time match it. Only times within
 * 0..videoDuration can be added or removed by time.
 */
package com.soldalio.shortvideo.master.manager;

import java.util.ArrayList;
import java.util.List;

/**
 * 坐标点管理类
 * 完成坐标点的映射、计算
 */

public class LSCoordinatePointLine {
    /**
     * Defaults to 100 until setVideoDuration or update is called; until then any add at a time
     * above 100 is rejected.
     */
    private long videoDuration = 100;
    private List<CoordinatePoint> coordinatePointList = new ArrayList<>();

    /**
     * 获取点列表
     */
    public List<CoordinatePoint> getCoordinatePointList() {
        return coordinatePointList;
    }

    public void setVideoDuration(long videoDuration) {
        this.videoDuration = videoDuration;
    }

    public LSCoordinatePointLine() {

    }

    /**
     * Both ends of the range are inclusive.
     */
    private boolean isContainTime(long time) {
        if (time >= 0 && time <= videoDuration) {
            return true;
        }
        return false;
    }

    /**
     * 删除指定时间附近的坐标点
     */
    public void removePointAtTime(long time) {
        if (!isContainTime(time)) return;
        for (int i = coordinatePointList.size() - 1; i >= 0; i--) {
            if (coordinatePointList.get(i).atTimeUs - 150000 < time && coordinatePointList.get(i).atTimeUs + 150000 > time) {
                coordinatePointList.remove(i);
                return;
            }
        }
    }

    /**
     * 根据指定位置删除当前坐标点
     */
    public void removePointAtTime(int position) {
        if (coordinatePointList.size() == 0) return;
        if (position >= coordinatePointList.size()) return;
        coordinatePointList.remove(position);
    }

    /**
     * 删除所有点
     */
    public void removeAllPoint() {
        coordinatePointList.clear();
    }

    /**
     * 向数据指定点添加数据
     *
     * @return 是否新增了关键轴
     */
    public boolean addCoordinatePointAtTime(float x, float y, long time) {
        if (!isContainTime(time)) return false;
        int index = -1;
        if (coordinatePointList.size() != 0) {
            for (int i = 0; i < coordinatePointList.size(); i++) {
                if (coordinatePointList.get(i).atTimeUs - 150000 < time && coordinatePointList.get(i).atTimeUs + 150000 > time) {
                    //如果添加的数据在很小的时间间隔内，则直接覆盖这个点。
                    coordinatePointList.set(i, new CoordinatePoint(x, y, time));
                    return false;
                }
                if (coordinatePointList.get(i).atTimeUs > time) {
                    index = i;
                    break;
                }
            }
        }

        if (index == -1) {
            coordinatePointList.add(new CoordinatePoint(x, y, time));
        } else {
            coordinatePointList.add(index, new CoordinatePoint(x, y, time));
        }
        return true;
    }

    /**
     * Returns the first index in list order whose open window contains time, or -1.
     */
    public int findCoordinatePoint(long time) {
        for (int i = 0; i < coordinatePointList.size(); i++) {
            if (coordinatePointList.get(i).atTimeUs - 150000 < time && coordinatePointList.get(i).atTimeUs + 150000 > time) {
                return i;
            }
        }
        return -1;
    }

    public void update(long videoDuration) {
        setVideoDuration(videoDuration);
    }

    /**
     * 输入当前时间戳获取坐标
     */

    public float[] getCoordinatePointAtTimeUs(long timeUs) {
        if (coordinatePointList.size() == 0) return null;
        if (coordinatePointList.size() == 1) return new float[]{coordinatePointList.get(0).x, coordinatePointList.get(0).y};
        int index = -1;
        for (int i = 0; i < coordinatePointList.size(); i++) {
            if (coordinatePointList.get(i).atTimeUs == timeUs) {
                return new float[]{coordinatePointList.get(i).x, coordinatePointList.get(i).y};
            }
            if (coordinatePointList.get(i).atTimeUs > timeUs) {
                index = i;
                break;
            }
        }

        if (index == -1) {
            return new float[]{coordinatePointList.get(coordinatePointList.size() - 1).x, coordinatePointList.get(coordinatePointList.size() - 1).y};
        } else {
            if (index == 0) {
                return new float[]{coordinatePointList.get(0).x, coordinatePointList.get(0).y};
            } else {
                // Equal neighbors are returned directly and the interpolation is skipped.
                if (coordinatePointList.get(index - 1).x == coordinatePointList.get(index).x && coordinatePointList.get(index - 1).y == coordinatePointList.get(index).y) {
                    return new float[]{coordinatePointList.get(index).x, coordinatePointList.get(index).y};
                } else {
                    long c = coordinatePointList.get(index).atTimeUs - coordinatePointList.get(index - 1).atTimeUs;
                    float r = (timeUs - coordinatePointList.get(index - 1).atTimeUs) * 1f / c;
                    float a = coordinatePointList.get(index).x - coordinatePointList.get(index - 1).x;
                    float b = coordinatePointList.get(index).y - coordinatePointList.get(index - 1).y;
                    float x = coordinatePointList.get(index - 1).x + a * r;
                    float y = coordinatePointList.get(index - 1).y + b * r;
                    return new float[]{x, y};
                }
            }
        }

    }

    /**
     * A non-static inner class with public mutable fields; points are created only inside the line
     * here.
     */
    public class CoordinatePoint {
        public float x;
        public float y;
        public long atTimeUs;

        public CoordinatePoint(float x, float y, long timeUs) {
            this.x = x;
            this.y = y;
            this.atTimeUs = timeUs;
        }

        @Override
        public String toString() {
            return "CoordinatePoint{" +
                    "x=" + x +
                    ", y=" + y +
                    ", atTimeUs=" + atTimeUs +
                    '}';
        }
    }


}
