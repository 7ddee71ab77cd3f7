package com.coder.ffmpeg.utils;

/**
 * Stand-in for the FFmpegCommand library's command builder (com.coder.ffmpeg, no registry serves
 * it). Each method returns an ffmpeg argument array whose first element is "ffmpeg"; FFmpegCommand
 * runs it with the system ffmpeg.
 */
public class FFmpegUtils {

    /** Keeps the video stream of input as is and drops the audio. */
    public static String[] extractVideo(String input, String output) {
        return new String[]{"ffmpeg", "-y", "-i", input, "-an", "-c:v", "copy", output};
    }

    /** Drops the video; the audio is encoded with the default codec of the output's container. */
    public static String[] extractAudio(String input, String output) {
        return new String[]{"ffmpeg", "-y", "-i", input, "-vn", output};
    }

    /** Draws the image over the video with its top-left corner at (x, y). */
    public static String[] addWaterMark(String input, String image, int x, int y, String output) {
        return new String[]{"ffmpeg", "-y", "-i", input, "-i", image,
                "-filter_complex", "overlay=" + x + ":" + y, output};
    }

    /** One second per .jpg image of the folder, in name order. */
    public static String[] image2Video(String folder, String output) {
        return new String[]{"ffmpeg", "-y", "-framerate", "1", "-pattern_type", "glob", "-i", folder + "/*.jpg",
                "-vf", "scale=trunc(iw/2)*2:trunc(ih/2)*2", "-pix_fmt", "yuv420p", output};
    }

    /**
     * Joins the files named in an ffmpeg concat list ("file 'name'" per line, names relative to the
     * list's folder) without re-encoding, so the inputs must share codecs and sizes.
     */
    public static String[] concatVideo(String listFile, String output) {
        return new String[]{"ffmpeg", "-y", "-f", "concat", "-safe", "0", "-i", listFile, "-c", "copy", output};
    }

    /**
     * Re-encodes at scale (0..1] of the displayed size (even sides) with the given video bitrate, so
     * the file gets smaller.
     */
    public static String[] compressVideo(String input, float scale, int bitrateKbps, String output) {
        return new String[]{"ffmpeg", "-y", "-i", input, "-vf", "scale=trunc(iw*" + scale + "/2)*2:trunc(ih*" + scale + "/2)*2",
                "-c:v", "libx264", "-preset", "veryfast", "-b:v", bitrateKbps + "k", "-c:a", "aac", "-b:a", "64k", output};
    }

    /** Keeps the width x height area whose top-left corner is (x, y). */
    public static String[] cropVideo(String input, int width, int height, int x, int y, String output) {
        return new String[]{"ffmpeg", "-y", "-i", input, "-vf", "crop=" + width + ":" + height + ":" + x + ":" + y, output};
    }

    /**
     * Blurs a logo out of the width x height area at (x, y), filling it from its border. The area
     * must keep one pixel of frame on every side.
     */
    public static String[] delogo(String input, int x, int y, int width, int height, String output) {
        return new String[]{"ffmpeg", "-y", "-i", input,
                "-vf", "delogo=x=" + x + ":y=" + y + ":w=" + width + ":h=" + height, output};
    }

    /**
     * Two videos side by side, both scaled to height (even) at 30 fps; the sound is the first
     * one's. It lasts as long as the longer video, whose partner keeps its last frame.
     */
    public static String[] hstackVideo(String input1, String input2, int height, String output) {
        String scale = "scale=-2:" + height + ",setsar=1,fps=30";
        return new String[]{"ffmpeg", "-y", "-i", input1, "-i", input2,
                "-filter_complex", "[0:v]" + scale + "[a];[1:v]" + scale + "[b];[a][b]hstack=inputs=2[v]",
                "-map", "[v]", "-map", "0:a?", output};
    }
}
