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
}
