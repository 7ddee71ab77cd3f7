/*
 * Declares a single no-argument callback, nextPage, for implementers to act on.
 */
package com.soldalio.shortvideo.master.impl;

public interface NextPageListener {
    void nextPage();
}
