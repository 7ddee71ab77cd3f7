/*
 * Pairs a special effect's title and thumbnail resource with its effect file path.
 */
package com.soldalio.shortvideo.master.model;

public class SpecialEffectsInfo {

    public String title;
    public int imageRes;
    public String effectsPath;
}
