/*
 * Declares one callback, onSelectChange, that reports a selection change and returns a boolean.
 */
package com.soldalio.shortvideo.master.impl;

public interface FileSelector {

    /**
     * 文件选择事件接口
     */
    boolean onSelectChange();
}
