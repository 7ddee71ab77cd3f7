/*
 * Lets the user type a caption, colour its text, background and shadow, and return it as a bitmap.
 * Typed text is mirrored from the EditText into tv_text, and each colour bar applies its colour to
 * both views. currentTab decides which of the three bars updateTab shows. OK draws tv_text into an
 * ARGB_8888 bitmap and returns it as the "image" extra with RESULT_OK. A KeyboardHeightProvider
 * reports keyboard height; the placeholder view takes that height, and the colour panel is hidden
 * while the keyboard is up.
 */
package com.soldalio.shortvideo.master.activity.videoedit;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.base.BaseFragmentActivity;
import com.soldalio.shortvideo.master.utils.BannerUtils;
import com.zz.ui.keyboard.KeyboardHeightObserver;
import com.zz.ui.keyboard.KeyboardHeightProvider;
import com.zz.ui.view.ColorSeekBar;
import com.zz.utils.DLog;

public class EditTextActivity extends BaseFragmentActivity implements View.OnClickListener, KeyboardHeightObserver {

    private EditText et_text;
    private TextView tv_text;

    private TextView tv_tab_text;
    private TextView tv_tab_bg;
    private TextView tv_tab_shadow;
    private ColorSeekBar textColorSeekBar, bgColorSeekBar, shadowColorSeekBar;
    private View rl_color_layout;
    private View rl_zhanwei;

    private KeyboardHeightProvider mKeyboardHeightProvider;

    /**
     * 0 selects the text colour bar, 1 the background bar and 2 the shadow bar, matching the cases
     * in updateTab.
     */
    private int currentTab = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_text);
        BannerUtils.setBannerStyle(mActivity, true);
        BannerUtils.setTitle(mActivity, "文字水印");
        mKeyboardHeightProvider = new KeyboardHeightProvider(this);

        View rootView = findViewById(R.id.root_layout);
        // Deferred with post so the provider starts only after the root view has been attached and
        // laid out.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                mKeyboardHeightProvider.start();
            }
        });
    }

    @Override
    public void initViewAndEvent() {
        findViewById(R.id.iv_banner_close).setOnClickListener(this);
        findViewById(R.id.iv_banner_ok).setOnClickListener(this);
        et_text = findViewById(R.id.et_text);
        tv_text = findViewById(R.id.tv_text);
        et_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                tv_text.setText(s.toString());
            }
        });
        rl_color_layout = findViewById(R.id.rl_color_layout);
        rl_zhanwei = findViewById(R.id.rl_zhanwei);
        textColorSeekBar =  findViewById(R.id.textColorSeekBar);
        bgColorSeekBar =  findViewById(R.id.bgColorSeekBar);
        shadowColorSeekBar =  findViewById(R.id.shadowColorSeekBar);
        textColorSeekBar.setShowAlphaView(true);
        bgColorSeekBar.setShowAlphaView(true);
        shadowColorSeekBar.setShowAlphaView(true);
        textColorSeekBar.setOnColorChangeListener(new ColorSeekBar.OnColorChangeListener() {
            @Override
            public void onColorChange(int color) {
                // 0xffffff has a zero alpha byte, so this replacement applies a fully transparent
                // colour.
                if (color == -100) {
                    color = 0xffffff;
                }
                et_text.setTextColor(color);
                tv_text.setTextColor(color);
            }
        });
        bgColorSeekBar.setOnColorChangeListener(new ColorSeekBar.OnColorChangeListener() {
            @Override
            public void onColorChange(int color) {
                if (color == -100) {
                    color = 0xffffff;
                }
                et_text.setBackgroundColor(color);
                tv_text.setBackgroundColor(color);
            }
        });
        shadowColorSeekBar.setOnColorChangeListener(new ColorSeekBar.OnColorChangeListener() {
            @Override
            public void onColorChange(int color) {
                if (color == -100) {
                    color = 0xffffff;
                }
                // Shadow radius 3 and offset (3, 3) in pixels are fixed; only the colour changes.
                et_text.setShadowLayer(3f, 3f, 3f, color);
                tv_text.setShadowLayer(3f, 3f, 3f, color);

            }
        });

        tv_tab_text = findViewById(R.id.tv_tab_text);
        tv_tab_bg = findViewById(R.id.tv_tab_bg);
        tv_tab_shadow = findViewById(R.id.tv_tab_shadow);
        tv_tab_text.setOnClickListener(this);
        tv_tab_bg.setOnClickListener(this);
        tv_tab_shadow.setOnClickListener(this);
        updateTab();

        et_text.setText(R.string.app_name);
        showSoftInput();
    }

    /**
     * Clears every tab and hides every bar first, then turns on the one pair for currentTab; any
     * other value leaves all three hidden.
     */
    private void updateTab() {
        tv_tab_text.setSelected(false);
        tv_tab_bg.setSelected(false);
        tv_tab_shadow.setSelected(false);

        textColorSeekBar.setVisibility(View.GONE);
        bgColorSeekBar.setVisibility(View.GONE);
        shadowColorSeekBar.setVisibility(View.GONE);

        switch (currentTab) {
            case 0:
                tv_tab_text.setSelected(true);
                textColorSeekBar.setVisibility(View.VISIBLE);
                break;
            case 1:
                tv_tab_bg.setSelected(true);
                bgColorSeekBar.setVisibility(View.VISIBLE);
                break;
            case 2:
                tv_tab_shadow.setSelected(true);
                shadowColorSeekBar.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void showSoftInput() {
        InputMethodManager imm = (InputMethodManager) et_text.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(et_text, 0);
    }

    private void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(et_text.getWindowToken(), 0);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_banner_close:
                finish();
                break;
            case R.id.iv_banner_ok:
                // The bitmap takes tv_text's current laid-out size, and Bitmap.createBitmap throws
                // if the width or height is zero. The bitmap is then passed back inside the result
                // Intent.
                Bitmap bitmap = Bitmap.createBitmap(tv_text.getWidth(), tv_text.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                tv_text.draw(canvas);
                Intent intent = new Intent();
                intent.putExtra("image", bitmap);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.tv_tab_bg:
                // Refreshes only when the tab actually changes; the same pattern is used for the
                // other two tabs.
                if (currentTab != 1) {
                    currentTab = 1;
                    updateTab();
                }
                break;
            case R.id.tv_tab_shadow:
                if (currentTab != 2) {
                    currentTab = 2;
                    updateTab();
                }
                break;
            case R.id.tv_tab_text:
                if (currentTab != 0) {
                    currentTab = 0;
                    updateTab();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The observer is attached only while the activity is resumed, so keyboard reports do not
        // resize views while it is paused.
        mKeyboardHeightProvider.setKeyboardHeightObserver(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // remove the listener
        mKeyboardHeightProvider.setKeyboardHeightObserver(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the provider; it was started in onCreate.
        mKeyboardHeightProvider.close();
    }

    /**
     * Offset learned from a negative height report and added to every later report. For example, a
     * report of -48 sets this to 48 and yields 0; a later report of 800 becomes 848.
     */
    private int defHeight = 0;

    @Override
    public void onKeyboardHeightChanged(int height, int orientation) {
        DLog.d(TAG, "onKeyboardHeightChanged: " + height);
        if (height < 0) {
            defHeight = -height;
        }

        height = height + defHeight;

        ViewGroup.LayoutParams params = rl_zhanwei.getLayoutParams();
        params.height = height;
        // A zero adjusted height means the keyboard is hidden, so the colour panel is shown; any
        // other height hides it behind the placeholder.
        if (height == 0) {
            rl_color_layout.setVisibility(View.VISIBLE);
        } else {
            rl_color_layout.setVisibility(View.GONE);
        }
        rl_zhanwei.setLayoutParams(params);
    }
}
