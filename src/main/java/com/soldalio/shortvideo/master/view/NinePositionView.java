/*
 * Draws a 3 by 3 grid of rounded rectangles over a grey outline with a centre cross, paints the
 * touched cell white and reports its index, 0 to 8 row by row, to an onClickPosition listener.
 * onDraw rebuilds the cell rectangles that onTouchEvent hit-tests, so touches before the first
 * draw select nothing.
 */
package com.soldalio.shortvideo.master.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zz.utils.DPUtils;

import java.util.ArrayList;

public class NinePositionView extends View {

    private Paint paint = new Paint();
    private int cornerRadius = DPUtils.dip2px(getContext(), 3.0F);
    private int rectangleWidth = DPUtils.dip2px(getContext(), 40.0F);
    private int rectangleHeight = DPUtils.dip2px(getContext(), 18.0F);
    /**
     * Grid origin in raw pixels, not dp; onDraw resets both because it moves startY down one row
     * at a time.
     */
    private int startX = 10;
    private int startY = 10;
    private int leftAndRightInterval = DPUtils.dip2px(getContext(), 10.0F);
    private int topAndBottomInterval = DPUtils.dip2px(getContext(), 17.0F);
    /**
     * Index of the white cell, or -1 for none.
     */
    private int checkRect = -1;
    private boolean isFirst = true;
    private ArrayList<RectF> rectFS = new ArrayList<>();
    private onClickPosition onClickPosition;

    public NinePositionView(Context context) {
        super(context);
    }

    public NinePositionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NinePositionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        startX = 10;
        startY = 10;
        paint.setColor(Color.parseColor("#898989"));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        // Outline through the centres of the 3x3 cells, with a cross in the middle
        RectF oval = new RectF();
        // The outline runs from the centre of the first cell to the centre of the last, two cell
        // pitches across and two down.
        oval.left = startX + rectangleWidth / 2;
        oval.top = startY + rectangleHeight / 2;
        oval.right = oval.left + (leftAndRightInterval + rectangleWidth) * 2;
        oval.bottom = oval.top + (topAndBottomInterval + rectangleHeight) * 2;
        canvas.drawRect(oval, paint);
        canvas.drawLine(oval.left + (oval.right - oval.left) / 2, oval.top, oval.left + (oval.right - oval.left) / 2, oval.bottom, paint);
        canvas.drawLine(oval.left, oval.top + (oval.bottom - oval.top) / 2, oval.left + (oval.right - oval.left), oval.top + (oval.bottom - oval.top) / 2, paint);
        rectFS.clear();
        paint.setStyle(Paint.Style.FILL);
        // Cells go row by row: count is the column, and startY moves down one pitch at each new
        // row. At density 1, cell 4 is column 1 of row 1: left 10+50=60, right 100, top 10+35=45,
        // bottom 63.
        for (int i = 0; i < 9; i++) {
            int count = i % 3;
            if (count == 0) {
                if (i != 0) {
                    startY += topAndBottomInterval + rectangleHeight;
                }
            }
            RectF rectF = new RectF();
            rectF.left = startX + (leftAndRightInterval + rectangleWidth) * count;
            rectF.top = startY;
            rectF.right = startX + rectangleWidth + (leftAndRightInterval + rectangleWidth) * count;
            rectF.bottom = startY + rectangleHeight;
            rectFS.add(rectF);
            if (checkRect == -1 || checkRect != i) {
                paint.setColor(Color.parseColor("#898989"));
            } else {
                paint.setColor(Color.parseColor("#ffffff"));
            }
            canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
        }
    }

    /**
     * Redraws only when a cell was selected.
     */
    public void clearCheck() {
        if (checkRect != -1) {
            checkRect = -1;
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the press is checked, so a cell is selected on touch down, and the listener hears
        // the index before the redraw.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float x = event.getX();
            float y = event.getY();
            for (int i = 0; i < rectFS.size(); i++) {
                if (rectFS.get(i).contains(x, y)) {
                    checkRect = i;
                    if (onClickPosition != null) {
                        onClickPosition.onClickPos(i);
                    }
                    invalidate();
                }
            }
        }
        return super.onTouchEvent(event);
    }

    public interface onClickPosition {
        void onClickPos(int pos);
    }

    public void setOnClickPosition(NinePositionView.onClickPosition onClickPosition) {
        this.onClickPosition = onClickPosition;
    }

}
