/*
 * Draws a framed chart with three labelled horizontal guides (10x at the top, 1x in the middle,
 * 0.1x at the bottom) and a smooth curve through points given in view pixel coordinates. onMeasure
 * caches the size that drawLine uses. updatePoint swaps the point list and schedules a redraw.
 * drawCurve joins consecutive points with cubic Bezier segments whose control points are offset by
 * smoothness times half the span between neighbouring points.
 */
package com.soldalio.shortvideo.master.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import com.zz.ui.utils.MeasureUtil;

import java.util.ArrayList;
import java.util.List;

public class CurveView extends View {
    private float mHeight;
    private float mWidth;
    private Paint linePaint;
    private Paint textPaint;
    private Paint mPaint;
    private Paint circlePaint;
    /**
     * Larger values push the control points further out and round the curve more; 0 gives straight
     * segments.
     */
    private float smoothness = 0.36F; // 平滑系数
    private Path mPath;
    /**
     * Points are drawn as given, with no scaling to the view size.
     */
    public List<PointF> points = new ArrayList<>();

    public CurveView(Context context) {
        super(context);
        initPaint();
    }

    public CurveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {

        linePaint = new Paint();
        linePaint.setColor(Color.parseColor("#17CAAA"));
        linePaint.setAntiAlias(true);
        linePaint.setTextSize(MeasureUtil.dip2px(getContext(), 12));
        linePaint.setStrokeWidth(MeasureUtil.dip2px(getContext(), 1));

        mPaint = new Paint();
        mPaint.setColor(Color.parseColor("#17CAAA"));
        //画笔宽度
        mPaint.setStrokeWidth(MeasureUtil.dip2px(getContext(), 2));
        //空心效果
        mPaint.setStyle(Paint.Style.STROKE);
        //设置线冒样式,有圆形样式，方形样式
        mPaint.setStrokeCap(Paint.Cap.ROUND);

        circlePaint = new Paint();
        circlePaint.setColor(Color.parseColor("#8BE4D4"));
        circlePaint.setStyle(Paint.Style.FILL);

        textPaint = new Paint();
        textPaint.setColor(Color.parseColor("#999999"));
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(MeasureUtil.dip2px(getContext(), 11));

        //初始化Path
        mPath = new Path();

    }

    public void updatePoint(List<PointF> pointFS) {
        // Keeps the caller's list object, and postInvalidate lets this be called off the UI
        // thread.
        points = pointFS;
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mHeight = this.getMeasuredHeight();
        mWidth = this.getMeasuredWidth();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawLine(canvas);
        drawCurve(canvas);

    }

    private void drawCurve(Canvas canvas) {
        //每次绘制时先重置路径
        mPath.reset();
        // An empty list draws no curve. A single point only moves the path, so nothing is visible.
        if (points.isEmpty()) {
            return;
        }
        //移到第一个点
        mPath.moveTo(points.get(0).x, points.get(0).y);
        float px0 = 0;
        float py0 = 0;
        for (int i = 1; i < points.size(); i++) {
            PointF cur = points.get(i);
            PointF pre = points.get(i - 1);

            // 第一个控制点沿用上一段计算出的偏移
            float px = pre.x + px0;
            float py = pre.y + py0;

            //下一点
            int nextIndex = i + 1;
            PointF next = cur;
            // At the last point, next is the point itself, so the end tangent uses only pre and
            // cur.
            if (nextIndex < points.size()) {//到最后一个点的时候别越界了
                next = points.get(nextIndex);
            }
            //计算出当前点的控制点偏移
            px0 = (next.x - pre.x) / 2 * smoothness;
            py0 = (next.y - pre.y) / 2 * smoothness;

            //绘制贝塞尔曲线
            mPath.cubicTo(px,
                    py,
                    cur.x - px0,
                    py == cur.y ? py : cur.y - py0,
                    cur.x, cur.y);
        }
        //把Path对象给到Canvas中
        canvas.drawPath(mPath, mPaint);
    }

    private void drawLine(Canvas canvas) {
        // The labels sit at x = 20 above each guide, and the guides and frame use the grey text
        // paint.
        canvas.drawText("0.1x", 20, mHeight - 20, textPaint);
        canvas.drawLine(0, mHeight, mWidth, mHeight, textPaint);
        canvas.drawText("1x", 20, mHeight / 2 - 20, textPaint);
        canvas.drawLine(0, mHeight / 2, mWidth, mHeight / 2, textPaint);
        canvas.drawText("10x", 20, 40, textPaint);
        // Top edge, then the left and right borders close the frame together with the bottom
        // guide.
        canvas.drawLine(0, 0, mWidth, 0, textPaint);
        canvas.drawLine(0, 0, 0, mHeight, textPaint);
        canvas.drawLine(mWidth, 0, mWidth, mHeight, textPaint);
    }

}
