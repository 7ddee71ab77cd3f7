/*
 * Bottom-sheet dialog that applies a mask transition to one LSOLayer and sets how long it plays.
 * Picking an entry in the mask list cancels any running transition, applies the chosen mask path
 * with the current duration, plays it and swaps the icon of an external view. Once a path is set,
 * the seek bar retimes the transition and replays it. setLsoLayer and setTransitionView must be
 * called before the user picks a transition, since the handlers use both without null checks.
 */
package com.soldalio.shortvideo.master.dialog;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.activity.videoedit.VideoEditActivity;
import com.soldalio.shortvideo.master.model.TransitionAnimInfo;
import com.soldalio.shortvideo.master.view.TransitionAnimView;
import com.lansosdk.box.LSOLayer;
import com.zz.ui.dialog.BaseDialog;
import com.zz.utils.FormatUtils;

public class TransitionAnimDialog extends BaseDialog implements View.OnClickListener {

    private View transitionView;
    private LSOLayer lsoLayer;
    private String path;
    /**
     * Transition length passed to the layer; the default equals the seek bar's initial progress of
     * 1000 times 1000.
     */
    private long transitionDuration = 1000 * 1000;

    private TextView tv_transition_base;
    private TextView tv_transition_mask;
    private TransitionAnimView baseTransitionAnimView;
    private TransitionAnimView maskTransitionAnimView;
    private TextView tv_anim_time;
    private SeekBar sb_anim_time;

    public TransitionAnimDialog(Context context) {
        super(context, android.R.style.Theme_Light_NoTitleBar,
                Gravity.BOTTOM, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                0, false, R.color.translucent);

        // On Lollipop and later the status bar is tinted with the translucent color and the window
        // lays out behind it, with the root no longer padding for system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(mContext.getResources().getColor(R.color.translucent));

            View view = findViewById(R.id.dialog_root_layout);
            if (view != null) {
                view.setFitsSystemWindows(false);
            }
        }
    }

    @Override
    protected View customPanel() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_transition_anim, null);
        view.findViewById(R.id.iv_close).setOnClickListener(this);
        view.findViewById(R.id.iv_ok).setOnClickListener(this);

        tv_transition_base = view.findViewById(R.id.tv_transition_base);
        tv_transition_mask = view.findViewById(R.id.tv_transition_mask);
        tv_transition_base.setOnClickListener(this);
        tv_transition_mask.setOnClickListener(this);

        maskTransitionAnimView = view.findViewById(R.id.maskTransitionAnimView);
        maskTransitionAnimView.setType(2);
        maskTransitionAnimView.setOnTransitionSelectListener(new TransitionAnimView.OnTransitionSelectListener() {
            @Override
            public void onTransitionSelect(TransitionAnimInfo transitionAnimInfo) {
                // Clearing path first means a null selection leaves the seek bar inactive, and the
                // previous transition is cancelled before any new one is set.
                path = null;
                lsoLayer.cancelTransition();
                // A non-null entry sets the transition icon on transitionView, which must be an
                // ImageView for the cast; a null entry restores the add icon.
                if (transitionAnimInfo != null) {
                   ((ImageView) transitionView).setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_transition));
                    // Exceptions while applying the mask are printed and swallowed, and the
                    // activity key-frame call after this block still runs.
                    try {
                        path = transitionAnimInfo.maskPath;
                        lsoLayer.setTransitionMaskPath(path);
                        lsoLayer.setTransitionDurationUs(transitionDuration);
                        lsoLayer.playTransition();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ((VideoEditActivity) mContext).removeAllKeyFrame(-1);
                } else {
                    ((ImageView) transitionView).setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_add_transition));
                }
            }
        });

        tv_anim_time = view.findViewById(R.id.tv_anim_time);
        sb_anim_time = view.findViewById(R.id.sb_anim_time);
        // Progress is the transition length divided by 1000, capped at 5000, which means
        // 5,000,000. It starts at 1000 to match transitionDuration.
        sb_anim_time.setMax(5000);
        sb_anim_time.setProgress(1000);
        sb_anim_time.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label is progress divided by 1000 plus the seconds suffix, so progress 2500
                // passes 2.5 to FormatUtils. It updates on every change, programmatic ones
                // included.
                tv_anim_time.setText(FormatUtils.formatFloatRound((seekBar.getProgress() * 1.0f) / 1000) + "秒");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Applied only on release and only once a mask path is set; before that, dragging
                // changes the label but leaves transitionDuration as it was.
                if (!TextUtils.isEmpty(path)) {
                    transitionDuration = seekBar.getProgress() * 1000L;
                    lsoLayer.setTransitionDurationUs(transitionDuration);
                    lsoLayer.playTransition();
                }
            }
        });
        return view;
    }

    public void setTransitionView(View transitionView) {
        this.transitionView = transitionView;
    }

    public void setLsoLayer(LSOLayer lsoLayer) {
        this.lsoLayer = lsoLayer;
    }

    /**
     * Close and OK both just dismiss: the transition was already applied to the layer when it was
     * picked, so neither reverts nor commits anything.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
            case R.id.iv_ok:
                dismiss();
                break;
            case R.id.tv_transition_base:
                tv_transition_base.setSelected(true);
                tv_transition_mask.setSelected(false);
                // the base transition view is never inflated here
                if (baseTransitionAnimView != null) {
                    baseTransitionAnimView.setVisibility(View.VISIBLE);
                }
                maskTransitionAnimView.setVisibility(View.GONE);
                break;
            // The mask tab shows the mask list and hides the base list only if it exists.
            case R.id.tv_transition_mask:
                tv_transition_base.setSelected(false);
                tv_transition_mask.setSelected(true);
                if (baseTransitionAnimView != null) {
                    baseTransitionAnimView.setVisibility(View.GONE);
                }
                maskTransitionAnimView.setVisibility(View.VISIBLE);
                break;
        }
    }
}
