/*
 * Draws a circular recording-progress indicator: a thick translucent outer ring, a filled centre
 * disc, and a thin arc that grows clockwise from the top as setProgress is called. startAmim
 * pulses the outer ring's alpha until stopAnim or detachment from the window cancels it. The
 * geometry is rebuilt from the view size in onSizeChanged, and onDraw draws nothing before that.
 */
package com.soldalio.shortvideo.master.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.soldalio.shortvideo.master.R;
import com.zz.utils.DPUtils;

public class CameraProgressView extends View {

    private Paint paint1,paint2,paint3;
    private RectF rectF,rectF2,rectF3;
    private int dp20,dp4;
    /**
     * Current alpha of the outer ring; 120 equals the first animated frame, 40 + 80.
     */
    private int alpha = 120;

    private int stopAngle;
    private boolean  animing;

    private ValueAnimator valueAnimator;

    public CameraProgressView(Context context) {
        super(context);
        init();
    }

    public CameraProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CameraProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        initRect();
    }

    private void init(){
        dp4 = DPUtils.dip2px(getContext(), 4);
        dp20 = DPUtils.dip2px(getContext(), 20);
        paint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint1.setDither(true);
        paint1.setColor(getResources().getColor(R.color.video_progress_color));
        paint1.setStyle(Paint.Style.STROKE);
        paint1.setAlpha(alpha);
        paint1.setStrokeWidth(dp20);

        paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint2.setDither(true);
        paint2.setColor(getResources().getColor(R.color.video_progress_color));
        paint2.setStyle(Paint.Style.FILL);

        paint3 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint3.setDither(true);
        paint3.setColor(getResources().getColor(R.color.video_progress_color));
        paint3.setStyle(Paint.Style.STROKE);
        paint3.setStrokeWidth(dp4);

        initRect();
    }


    private void initRect(){
        int w = getWidth();
        int h = getHeight();
        if (w>0){
            // Insets: the 20 dp ring covers 0..dp20 from each edge. The progress stroke's centre
            // line sits at dp20 - dp4/2, so its 4 dp width lies along the ring's inner edge. The
            // disc starts a further dp4 in, at dp20 + dp4.
            rectF = new RectF(dp20/2,dp20/2,w-dp20/2,h-dp20/2);
            rectF2 = new RectF(dp20+dp4,dp20+dp4,w-(dp20+dp4),h-(dp20+dp4));
            rectF3 = new RectF(dp20-dp4/2,dp20-dp4/2,w-(dp20-dp4/2),h-(dp20-dp4/2));
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (rectF!=null) {
            canvas.drawArc(rectF, 0, 360, false, paint1);
            canvas.drawArc(rectF2, 0, 360, false, paint2);
            // A start of -90 is the top of the oval, and a positive sweep runs clockwise.
            canvas.drawArc(rectF3, -90, stopAngle, false, paint3);
        }
    }

    /**
     * 设置进度
     * @param progress 0-100
     */
    public void setProgress(int progress){
        // Integer maths truncates: 25 gives 90 degrees and 33 gives 118 (11880 / 100). Values
        // outside 0-100 are not clamped.
        stopAngle = 360*progress/100;
        invalidate();
    }

    public void startAmim(){
        // Cancelling first means only one animator updates paint1 at a time.
        stopAnim();
        animing = true;
        alpha = 120;
        valueAnimator = ValueAnimator.ofInt(40, -40);
        valueAnimator.setDuration(600);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int a = (int) animation.getAnimatedValue();
                // The value swings 40 to -40 and back, so alpha moves between 120 and 40, 600 ms
                // each way, with no end. Cancelling leaves paint1 at the last frame's alpha.
                alpha = a+80;
                paint1.setAlpha(alpha);
                invalidate();
            }
        });
        valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        valueAnimator.setRepeatMode(ValueAnimator.REVERSE);
        valueAnimator.start();
    }

    public void stopAnim(){
        animing = false;
        if (valueAnimator != null){
            valueAnimator.cancel();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the endless animator so it no longer invalidates a view that has left the window.
        stopAnim();
    }
}
