/*
 * Draws a round shutter button: a half-transparent ring stroked 4 dp wide along the edge and a
 * solid disc inset 8 dp, both in video_progress_color. The ovals depend on the view size, so they
 * are built in onSizeChanged, and nothing is drawn before then.
 */
package com.soldalio.shortvideo.master.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.soldalio.shortvideo.master.R;
import com.zz.utils.DPUtils;

/**
 * 拍摄按钮：半透明外环加实心圆
 */

public class CameraBtnView extends View {

    private int dp4;
    private int dp16;
    private RectF rectF;
    private RectF rectF2;

    private Paint paint1;
    private Paint paint2;

    public CameraBtnView(Context context) {
        super(context);
        init();
    }

    public CameraBtnView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CameraBtnView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        initRect();
    }

    private void init() {
        dp4 = DPUtils.dip2px(getContext(), 4);
        dp16 = DPUtils.dip2px(getContext(), 16);
        paint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint1.setDither(true);
        paint1.setColor(getResources().getColor(R.color.video_progress_color));
        paint1.setStyle(Paint.Style.STROKE);
        paint1.setAlpha(125);
        paint1.setStrokeWidth(dp4);

        paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint2.setDither(true);
        paint2.setColor(getResources().getColor(R.color.video_progress_color));
        paint2.setStyle(Paint.Style.FILL);
        initRect();

    }

    private void initRect() {
        int w = getWidth();
        int h = getHeight();
        // During construction the width is still 0, so init only requests a redraw and the rects
        // wait for onSizeChanged.
        if (w > 0) {
            // Insetting by half the stroke keeps the ring inside the view. For example, an 80 px
            // view with dp4 = 8 px gives an oval of 4..76 whose stroke fills 0..8 on each side.
            // With dp16 = 32 px the disc spans 16..64, leaving an 8 px gap.
            rectF = new RectF(dp4 / 2, dp4 / 2, w - dp4 / 2, h - dp4 / 2);
            rectF2 = new RectF(dp16 / 2, dp16 / 2, w - dp16 / 2, h - dp16 / 2);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (rectF != null) {
            canvas.drawArc(rectF, 0, 360, false, paint1);
            canvas.drawArc(rectF2, 0, 360, false, paint2);
        }

    }
}
