/*
 * Builds the whole picker in code with no layout file: a horizontal row of twelve round swatches,
 * then an alpha row and a size row, each a label beside a 0..100 SeekBar. Tapping a swatch goes
 * through selectSwatch, which redraws the old and the new swatch and passes the raw colour int to
 * the colour listener. Both bars are made by barRow, whose callback divides progress by 100 before
 * the matching listener gets it. The three listener fields are read when an event happens, so they
 * may be set before or after the view is shown, and both bar rows start hidden.
 */
package com.zz.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.soldalio.shortvideo.master.R;
import com.zz.ui.utils.MeasureUtil;

/**
 * Colour picker built in code: a row of colour swatches, an optional alpha bar and an optional
 * size bar (id ll_size_layout). The first swatch means "no colour" and reports -100.
 * Alpha and size are reported as 0..1. The size row shows once a size listener is set.
 */
public class ColorSeekBar extends LinearLayout {
    /** Reported by the first swatch. */
    private static final int COLOR_NONE = -100;

    /**
     * Order here is the order on screen, left to right; the first entry is the no-colour marker
     * and is drawn as an empty ring, not filled.
     */
    private static final int[] COLORS = {COLOR_NONE, Color.WHITE, Color.BLACK, 0xFF9E9E9E, 0xFFF44336, 0xFFFF9800,
            0xFFFFEB3B, 0xFF4CAF50, 0xFF00BCD4, 0xFF2196F3, 0xFF9C27B0, 0xFFE91E63};

    private OnColorChangeListener onColorChangeListener;
    private OnAlphaChangeListener onAlphaChangeListener;
    private OnSizeChangeListener onSizeChangeListener;

    private final LinearLayout alphaRow;
    private final LinearLayout sizeRow;
    /**
     * The swatch last tapped, or null until the first tap, so no swatch shows as selected at
     * start.
     */
    private View selectedSwatch;

    public ColorSeekBar(Context context) {
        this(context, null);
    }

    public ColorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int pad = MeasureUtil.dip2px(context, 8);
        setPadding(pad, pad, pad, pad);

        LinearLayout swatches = new LinearLayout(context);
        swatches.setOrientation(HORIZONTAL);
        int size = MeasureUtil.dip2px(context, 24);
        for (int color : COLORS) {
            View swatch = new View(context);
            // The colour is kept as the view's tag so selectSwatch can later redraw this swatch
            // unselected without a lookup table.
            swatch.setTag(color);
            swatch.setBackground(swatchDrawable(color, false));
            swatch.setOnClickListener(v -> selectSwatch(v, color));
            // Zero width with weight 1 splits the row's width equally among the twelve swatches;
            // height is a fixed 24dp, so a wide cell gives an oval rather than a circle, and the
            // side margins are a quarter of the padding (24px padding at density 3 gives 6px).
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, size, 1);
            lp.setMargins(pad / 4, 0, pad / 4, 0);
            swatches.addView(swatch, lp);
        }
        addView(swatches, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Starts at 100, which would read 1.0, but the bar reports only user drags, so this start
        // value never reaches the listener; a drag to 40 reports 0.4.
        alphaRow = barRow("透明度", 100, progress -> {
            if (onAlphaChangeListener != null) {
                onAlphaChangeListener.onAlphaChange(progress / 100f);
            }
        });
        alphaRow.setVisibility(GONE);
        addView(alphaRow);

        // Same scheme as the alpha row with a start of 50, which would read 0.5; the size listener
        // also hears only user drags.
        sizeRow = barRow("大小", 50, progress -> {
            if (onSizeChangeListener != null) {
                onSizeChangeListener.onSizeChange(progress / 100f);
            }
        });
        // The id lets callers show or hide this row through setViewVisibility(R.id.ll_size_layout,
        // ...).
        sizeRow.setId(R.id.ll_size_layout);
        sizeRow.setVisibility(GONE);
        addView(sizeRow);
    }

    /** Shows or hides the alpha bar. */
    public void setShowAlphaView(boolean show) {
        alphaRow.setVisibility(show ? VISIBLE : GONE);
    }

    /** Sets the visibility of one of this view's children, e.g. R.id.ll_size_layout. */
    public void setViewVisibility(int viewId, int visibility) {
        View view = findViewById(viewId);
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        this.onColorChangeListener = listener;
    }

    public void setOnAlphaChangeListener(OnAlphaChangeListener listener) {
        this.onAlphaChangeListener = listener;
    }

    public void setOnSizeChangeListener(OnSizeChangeListener listener) {
        this.onSizeChangeListener = listener;
        // The row is only ever shown here, never hidden: passing null later leaves it visible, but
        // it then reports to no one.
        if (listener != null && sizeRow.getVisibility() == GONE) {
            sizeRow.setVisibility(VISIBLE);
        }
    }

    private void selectSwatch(View swatch, int color) {
        // Tapping the already selected swatch redraws it unselected and then selected again, and
        // reports its colour again.
        if (selectedSwatch != null) {
            selectedSwatch.setBackground(swatchDrawable((Integer) selectedSwatch.getTag(), false));
        }
        swatch.setBackground(swatchDrawable(color, true));
        selectedSwatch = swatch;
        if (onColorChangeListener != null) {
            onColorChangeListener.onColorChange(color);
        }
    }

    private GradientDrawable swatchDrawable(int color, boolean selected) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        // The selected ring is 3dp and uses one accent colour for every swatch, the unselected
        // ring 1dp; the no-colour swatch keeps a grey ring because its transparent fill would
        // otherwise leave nothing visible.
        int stroke = MeasureUtil.dip2px(getContext(), selected ? 3 : 1);
        if (color == COLOR_NONE) {
            drawable.setColor(Color.TRANSPARENT);
            drawable.setStroke(stroke, selected ? 0xFFFF5A5F : 0xFF9E9E9E);
        } else {
            drawable.setColor(color);
            drawable.setStroke(stroke, selected ? 0xFFFF5A5F : 0x33000000);
        }
        return drawable;
    }

    private LinearLayout barRow(String label, int initial, ProgressCallback callback) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, MeasureUtil.dip2px(getContext(), 8), 0, 0);
        TextView title = new TextView(getContext());
        title.setText(label);
        title.setTextSize(13);
        title.setTextColor(0xFF999999);
        // A fixed 52dp label width lines both bars up at the same x whatever the label length; the
        // bar takes the rest of the row through weight 1.
        row.addView(title, new LayoutParams(MeasureUtil.dip2px(getContext(), 52), LayoutParams.WRAP_CONTENT));
        SeekBar seekBar = new SeekBar(getContext());
        seekBar.setMax(100);
        seekBar.setProgress(initial);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Changes made in code, such as setProgress(initial) above, are ignored, so
                // listeners only see moves the user makes.
                if (fromUser) {
                    callback.onProgress(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        row.addView(seekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return row;
    }

    private interface ProgressCallback {
        void onProgress(int progress);
    }

    public interface OnColorChangeListener {
        void onColorChange(int color);
    }

    public interface OnAlphaChangeListener {
        void onAlphaChange(float alpha);
    }

    public interface OnSizeChangeListener {
        void onSizeChange(float size);
    }
}
