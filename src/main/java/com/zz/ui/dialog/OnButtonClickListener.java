/*
 * Callbacks for a two-button dialog; TipsDialog calls them after the dialog has closed.
 */
package com.zz.ui.dialog;

/**
 * 两个按钮对话框的点击回调
 */
public interface OnButtonClickListener {

    void onLeftButtonClick();

    void onRightButtonClick();
}
