/*
 * Bottom sheet for choosing a time range on one video layer. setCurrentLayer loads the layer's
 * duration and thumbnails into a grid, and it starts the range as the whole clip. Dragging the
 * ThumbnailView borders maps their positions to start and end times in milliseconds and refreshes
 * the labels. On confirm, onDismissed passes the range to OnCutTimeListener in microseconds.
 * setCurrentLayer uses the adapter and labels, so customPanel must have built them first.
 */
package com.soldalio.shortvideo.master.dialog;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.view.ThumbnailView;
import com.lansosdk.box.LSOLayer;
import com.zz.ui.dialog.BaseDialog;
import com.zz.utils.DLog;
import com.zz.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

public class CutTimeDialog extends BaseDialog implements View.OnClickListener {

    private TextView tv_start_time;
    private TextView tv_end_time;
    private TextView tv_total_time;
    private GridView gv_thumb;
    private ThumbAdapter thumbAdapter;
    private ThumbnailView mThumbnailView;
    /**
     * startTime, endTime and duration are all held in milliseconds.
     */
    private long startTime;
    private long endTime;
    private long duration;
    private LSOLayer currentLayer;
    private OnCutTimeListener onCutTimeListener;
    /**
     * The button that closed the dialog; only iv_ok leads to a callback.
     */
    private View view;

    public CutTimeDialog(Context mContext) {
        super(mContext, android.R.style.Theme_Light_NoTitleBar, Gravity.BOTTOM, MATCH_PARENT, WRAP_CONTENT, 0, false, R.color.translucent);
        //5.0以上系统设置statusbar颜色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            //设置让布局显示到状态栏上
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            );
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(mContext.getResources().getColor(R.color.translucent));
            View rootView = findViewById(R.id.dialog_root_layout);
            if (rootView != null) {
                rootView.setFitsSystemWindows(false);
            }
        }
    }

    public void setOnCutTimeListener(OnCutTimeListener onCutTimeListener) {
        this.onCutTimeListener = onCutTimeListener;
    }

    @Override
    protected View customPanel() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_cut_time, null);
        view.findViewById(R.id.iv_close).setOnClickListener(this);
        view.findViewById(R.id.iv_ok).setOnClickListener(this);
        tv_start_time = view.findViewById(R.id.tv_start_time);
        tv_end_time = view.findViewById(R.id.tv_end_time);
        tv_total_time = view.findViewById(R.id.tv_total_time);
        gv_thumb = view.findViewById(R.id.gv_thumb);
        thumbAdapter = new ThumbAdapter();
        gv_thumb.setAdapter(thumbAdapter);

        mThumbnailView = view.findViewById(R.id.thumbView);
        mThumbnailView.setOnScrollBorderListener(new ThumbnailView.OnScrollBorderListener() {
            @Override
            public void OnScrollBorder(float leftInterval, float rightInterval) {
                // Border drags are ignored until a layer is set, and again after dismissal clears
                // it.
                if (currentLayer != null) {
                    // Border offsets are read from the view and divided by its width to get a
                    // fraction of the clip. For example, 10000 ms, width 1000 px, left 250 and
                    // right 800 give startTime 2500 and endTime 8000. The int cast drops fractions
                    // of a millisecond.
                    float leftPercent = mThumbnailView.getLeftInterval() / mThumbnailView.getWidth();
                    startTime = (int) (duration * leftPercent);
                    float rightPercent = mThumbnailView.getRightInterval() / mThumbnailView.getWidth();
                    endTime = (int) (duration * rightPercent);
                    changeTime();
                }
            }

            @Override
            public void onScrollStateChange() {

            }
        });
        return view;
    }

    public void setCurrentLayer(LSOLayer currentLayer) {
        this.currentLayer = currentLayer;
        // Microseconds become milliseconds, so 12345678 us gives 12345 ms.
        duration = currentLayer.getDisplayDurationUs() / 1000;
        startTime = 0L;
        endTime = duration;
        // Asks for 15 thumbnails, matching the adapter's cap of 15 cells.
        List<Bitmap> thumbnailList = currentLayer.getThumbnailListWithCount(15);
        thumbAdapter.addList(thumbnailList);
        changeTime();
    }

    private void changeTime() {
        DLog.d(TAG, "changeTime: startTime=" + startTime + ",endTime=" + endTime);
        // The start label stays at 0 and the end label at the full duration. Only the total label
        // follows the selection, in whole seconds by integer division, so 5500 ms passes 5 to
        // parseSecond.
        tv_start_time.setText(DateUtils.parseSecond(0));
        tv_end_time.setText(DateUtils.parseSecond(duration / 1000));
        tv_total_time.setText(DateUtils.parseSecond((endTime - startTime) / 1000));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_close://关闭图标
            case R.id.iv_ok:
                view = v;
                dismiss();
                break;
        }
    }

    @Override
    protected void onDismissed() {
        super.onDismissed();
        if (view != null) {
            if ( R.id.iv_ok == view.getId()){
                // Converts milliseconds back to microseconds, so 2500 becomes 2500000; precision
                // below a millisecond is not restored.
                onCutTimeListener.success(startTime*1000,endTime*1000);
            }
        }
        if (currentLayer != null) {
            // Clearing the layer stops border drags from changing the times until setCurrentLayer
            // is called again.
            currentLayer = null;
        }
    }

    private class ThumbAdapter extends BaseAdapter {

        private LayoutInflater mLayoutInflater;
        private List<Bitmap> images;

        public ThumbAdapter() {
            images = new ArrayList<>();
            mLayoutInflater = LayoutInflater.from(mContext);
        }

        public void addItem(Bitmap image) {
            images.add(image);
            notifyDataSetChanged();
        }

        public void addList(List<Bitmap> list) {
            // Replaces the held list with the one passed in instead of appending to it.
            images = list;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Caps the grid at 15 cells even if more bitmaps are supplied.
            return images.size() <= 15 ? images.size() : 15;
        }

        @Override
        public Object getItem(int position) {
            return images.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Holder holder;
            // Recycled cells reuse their Holder from the view tag, and Glide reloads the bitmap
            // for the position each time.
            if (null == convertView) {
                convertView = mLayoutInflater.inflate(R.layout.item_video_thumb, null);
                holder = new Holder();
                holder.iv_image = convertView.findViewById(R.id.iv_image);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            Glide.with(mContext).load(images.get(position)).into(holder.iv_image);
            return convertView;
        }

        private class Holder {
            private ImageView iv_image;
        }
    }

    public interface OnCutTimeListener {
        void success(long startTime, long endTime);
    }
}
