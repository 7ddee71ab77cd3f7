/*
 * Shows a bottom sheet with two tabs of effects, each backed by a SpecialEffectsView: the base
 * view with type 1 and the film view with type 2. The tab titles toggle which view is visible and
 * which title is selected. Picking an effect in either view calls OnSpecialEffectsAdd at once,
 * before any confirm, while OK and close only record the tapped view and dismiss. onDismissed then
 * reports OnConfirm for OK and OnCancel otherwise. The listener is called without null checks, so
 * it must not be null.
 */
package com.soldalio.shortvideo.master.dialog;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.model.SpecialEffectsInfo;
import com.soldalio.shortvideo.master.view.SpecialEffectsView;
import com.zz.ui.dialog.BaseDialog;
import com.zz.utils.DLog;

/**
 * 选择特效
 */
public class SpecialEffectsDialog extends BaseDialog implements View.OnClickListener {

    private OnSpecialEffectsAddListener onSpecialEffectsAddListener;
    private TextView tv_effects_base;
    private TextView tv_effects_film;
    /**
     * Both views are found in the layout rather than created here. After a tab tap, only one of
     * them is visible.
     */
    private SpecialEffectsView baseSpecialEffectsView, filmSpecialEffectsView;
    private View view;

    public SpecialEffectsDialog(Context context, OnSpecialEffectsAddListener onSpecialEffectsAddListener) {
        super(context, android.R.style.Theme_Light_NoTitleBar, Gravity.BOTTOM, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, false, R.color.translucent);
        this.onSpecialEffectsAddListener = onSpecialEffectsAddListener;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(mContext.getResources().getColor(R.color.translucent));

            View rootview = findViewById(R.id.dialog_root_layout);
            if (rootview != null) {
                rootview.setFitsSystemWindows(false);
            }
        }
    }

    @Override
    protected View customPanel() {
        View panel = LayoutInflater.from(mContext).inflate(R.layout.dialog_special_effects, null);
        panel.findViewById(R.id.iv_close).setOnClickListener(this);
        panel.findViewById(R.id.iv_ok).setOnClickListener(this);

        tv_effects_base = panel.findViewById(R.id.tv_effects_base);
        tv_effects_film = panel.findViewById(R.id.tv_effects_film);
        tv_effects_base.setOnClickListener(this);
        tv_effects_film.setOnClickListener(this);

        // The base tab starts selected. The initial visibility of the two views comes from the
        // layout, since none is set here.
        tv_effects_base.setSelected(true);

        baseSpecialEffectsView = panel.findViewById(R.id.baseSpecialEffectsView);
        baseSpecialEffectsView.setType(1);
        // Each pick is passed on immediately, so the listener receives effects while the dialog is
        // still open, whether or not OK is pressed later.
        baseSpecialEffectsView.setOnEffectsSelectListener(new SpecialEffectsView.OnEffectsSelectListener() {
            @Override
            public void onEffectsSelect(SpecialEffectsInfo specialEffectsInfo) {
                onSpecialEffectsAddListener.OnSpecialEffectsAdd(specialEffectsInfo);
            }
        });

        filmSpecialEffectsView = panel.findViewById(R.id.filmSpecialEffectsView);
        filmSpecialEffectsView.setType(2);
        filmSpecialEffectsView.setOnEffectsSelectListener(new SpecialEffectsView.OnEffectsSelectListener() {
            @Override
            public void onEffectsSelect(SpecialEffectsInfo specialEffectsInfo) {
                // Film picks are also logged with their title and effect path before being
                // forwarded.
                DLog.d(TAG, "onEffectsSelect: " + specialEffectsInfo.title + "_" + specialEffectsInfo.effectsPath);
                onSpecialEffectsAddListener.OnSpecialEffectsAdd(specialEffectsInfo);
            }
        });

        return panel;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The two tab cases mirror each other, so exactly one title is selected and exactly
            // one view is visible.
            case R.id.tv_effects_base:
                tv_effects_base.setSelected(true);
                tv_effects_film.setSelected(false);
                baseSpecialEffectsView.setVisibility(View.VISIBLE);
                filmSpecialEffectsView.setVisibility(View.GONE);
                break;
            case R.id.tv_effects_film:
                tv_effects_base.setSelected(false);
                tv_effects_film.setSelected(true);
                baseSpecialEffectsView.setVisibility(View.GONE);
                filmSpecialEffectsView.setVisibility(View.VISIBLE);
                break;
            case R.id.iv_close:
            case R.id.iv_ok:
                this.view = v;
                dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDismissed() {
        super.onDismissed();
        // Every dismissal reports exactly one of OnConfirm or OnCancel. One not started by iv_ok,
        // including a dismiss() from elsewhere, counts as a cancel.
        if (view != null && view.getId() == R.id.iv_ok) {
            onSpecialEffectsAddListener.OnConfirm();
        } else {
            onSpecialEffectsAddListener.OnCancel();
        }
        // The dialog is reused, so the next dismissal must not count as OK.
        view = null;
    }

    public interface OnSpecialEffectsAddListener {
        void OnSpecialEffectsAdd(SpecialEffectsInfo specialEffectsInfo);

        void OnConfirm();

        void OnCancel();
    }
}
