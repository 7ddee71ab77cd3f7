/*
 * Holds numeric settings as mutable static fields, so any code can reassign them while the app
 * runs.
 */
package smail.com.qr.config;

/**
 * 数值相关常量
 */
public class ConfigConstants {
    public static int nodeDepth = 48;
    public static int queueFrameCount = 4;
    public static int unusedCount = 4;
    public static int listGap = 50;

    public void printZero() {
        System.out.println(0);
    }
}
