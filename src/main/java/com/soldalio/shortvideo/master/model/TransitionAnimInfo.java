/*
 * Holds the mask file path of one transition animation.
 */
package com.soldalio.shortvideo.master.model;

public class TransitionAnimInfo {

    public String maskPath;
}
