/*
 * Keeps three long values, current, duration and time, together as one record.
 */
package com.soldalio.shortvideo.master.model;

public class VideoRecord {

    public long current;
    public long duration;
    public long time;
}
