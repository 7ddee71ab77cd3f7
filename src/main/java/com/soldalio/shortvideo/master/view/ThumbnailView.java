package com.soldalio.shortvideo.master.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 盖在缩略图上的选择框：左右两条可拖动的边，边外区域变暗。
 * getLeftInterval()/getRightInterval() 为两条边的 x（像素，0..getWidth()），初始为整段。
 */
public class ThumbnailView extends View {

    private static final int SHADE_COLOR = 0x99000000;
    private static final int BORDER_COLOR = 0xFFFF4F6E;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float handleWidth;
    private final float frameWidth;
    private final float touchSlop;
    private float leftInterval = 0;
    /**
     * 小于 0 表示尚未布局，此时右边界就是整个宽度
     */
    private float rightInterval = -1;
    /**
     * 0 未拖动，1 拖左边，2 拖右边
     */
    private int dragging;
    private OnScrollBorderListener onScrollBorderListener;

    public ThumbnailView(Context context) {
        this(context, null);
    }

    public ThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        handleWidth = 12 * density;
        frameWidth = 2 * density;
        touchSlop = 24 * density;
    }

    public float getLeftInterval() {
        return leftInterval;
    }

    public float getRightInterval() {
        return rightInterval < 0 ? getWidth() : rightInterval;
    }

    public void setOnScrollBorderListener(OnScrollBorderListener onScrollBorderListener) {
        this.onScrollBorderListener = onScrollBorderListener;
    }

    /**
     * 两边最小间距：两个把手宽，且不少于一格缩略图（15 格）
     */
    private float minGap() {
        return Math.max(2 * handleWidth, getWidth() / 15f);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (rightInterval < 0 || oldw <= 0) {
            leftInterval = 0;
            rightInterval = w;
        } else {
            // 尺寸变化时保持选中比例
            leftInterval = leftInterval * w / oldw;
            rightInterval = rightInterval * w / oldw;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float right = getRightInterval();
        int height = getHeight();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(SHADE_COLOR);
        canvas.drawRect(0, 0, leftInterval, height, paint);
        canvas.drawRect(right, 0, getWidth(), height, paint);
        paint.setColor(BORDER_COLOR);
        canvas.drawRect(leftInterval, 0, leftInterval + handleWidth, height, paint);
        canvas.drawRect(right - handleWidth, 0, right, height, paint);
        canvas.drawRect(leftInterval, 0, right, frameWidth, paint);
        canvas.drawRect(leftInterval, height - frameWidth, right, height, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                float right = getRightInterval();
                float toLeft = Math.abs(x - (leftInterval + handleWidth / 2));
                float toRight = Math.abs(x - (right - handleWidth / 2));
                if (Math.min(toLeft, toRight) > touchSlop) {
                    return false;
                }
                dragging = toLeft <= toRight ? 1 : 2;
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
            case MotionEvent.ACTION_MOVE:
                if (dragging == 0) {
                    return false;
                }
                if (dragging == 1) {
                    leftInterval = Math.max(0, Math.min(x, getRightInterval() - minGap()));
                } else {
                    rightInterval = Math.min(getWidth(), Math.max(x, leftInterval + minGap()));
                }
                invalidate();
                if (onScrollBorderListener != null) {
                    onScrollBorderListener.OnScrollBorder(leftInterval, getRightInterval());
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging == 0) {
                    return false;
                }
                dragging = 0;
                getParent().requestDisallowInterceptTouchEvent(false);
                if (onScrollBorderListener != null) {
                    onScrollBorderListener.onScrollStateChange();
                }
                return true;
        }
        return false;
    }

    public interface OnScrollBorderListener {
        /**
         * 拖动边界时持续回调
         */
        void OnScrollBorder(float leftInterval, float rightInterval);

        /**
         * 拖动结束
         */
        void onScrollStateChange();
    }
}
