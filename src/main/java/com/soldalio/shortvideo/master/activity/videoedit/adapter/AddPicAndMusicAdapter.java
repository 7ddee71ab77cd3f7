/*
 * Lays out the rows of an editing timeline, one per sticker, watermark, audio, subtitle or effect
 * item, each drawn as a coloured bar of the item's width inside its own horizontal scroll view. As
 * rows bind, their scroll view, content layout and select layout are stored in three lists at the
 * row's position. setScrollX and setStartTime later move those views directly by item index and
 * write the new offsets back into the items, so a row must be bound before either touches it.
 * notifyData empties the lists so the next binds fill them again, and selectedPos with oldPos
 * track the one selected row.
 */
package com.soldalio.shortvideo.master.activity.videoedit.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.manager.Constant;
import com.soldalio.shortvideo.master.model.AddPicAndMusicBean;
import com.soldalio.shortvideo.master.view.ObservableHorizontalScrollView;
import com.zz.ui.utils.MeasureUtil;

import java.util.ArrayList;
import java.util.List;

public class AddPicAndMusicAdapter extends BaseQuickAdapter<AddPicAndMusicBean, BaseViewHolder> {

    /**
     * Width of one frame: a sixth of the screen width, recomputed on each setStartTime call; a
     * 1080 px screen gives 180 px.
     */
    private int mFrameWidth;
    /**
     * -1 means no row is selected; oldPos holds the row to redraw when the selection moves.
     */
    private int selectedPos = -1;
    private int oldPos = -1;
    /**
     * Base width of every row's track; each row adds its own item's startX to it.
     */
    private int mVideoTotalWidth;
    /**
     * Filled as rows are bound, at each row's position, and emptied in notifyData.
     */
    private List<ObservableHorizontalScrollView> observableHorizontalScrollViewList;
    /**
     * Indexed like observableHorizontalScrollViewList: entry i belongs to row i, in both this list
     * and rlSelectList.
     */
    private List<RelativeLayout> rlContentList;
    private List<RelativeLayout> rlSelectList;
    /**
     * The list passed to the constructor; startX and offsetX are written into its items.
     */
    private List<AddPicAndMusicBean> dataList;
    private long mVideoTotalTime;
    private onClickTimerShaftListener onClickTimerShaftListener;

    public AddPicAndMusicAdapter(int layoutResId, List<AddPicAndMusicBean> data) {
        super(layoutResId, data);
        dataList = data;
        observableHorizontalScrollViewList = new ArrayList<>();
        rlContentList = new ArrayList<>();
        rlSelectList = new ArrayList<>();
    }

    /**
     * Places every bound row whose item starts at or right of scroll position x at 180 dp plus the
     * gap startX - x, and stores that gap as offsetX; rows starting left of x are not moved. For
     * example, startX 300 and x 100 give a 200 px shift past the 180 dp mark.
     */
    public void setScrollX(int x) {
        for (int i = 0; i < rlContentList.size(); i++) {
            if (x <= dataList.get(i).startX) {
                int offsetX = dataList.get(i).startX - x;
                RelativeLayout relativeLayout = rlContentList.get(i);
                relativeLayout.setLeft(MeasureUtil.dip2px(relativeLayout.getContext(), 180) + offsetX);
                rlSelectList.get(i).setLeft(MeasureUtil.dip2px(relativeLayout.getContext(), 180) + offsetX);
                dataList.get(i).offsetX = offsetX;
            }
        }
    }

    /**
     * Shifts a row by progress frames, offsetSize = progress × frame width, e.g. 1.5 × 180 = 270
     * px. With startTime 0 the content moves right and startX becomes that offset; otherwise the
     * offset is subtracted from startX and the row's scroll view scrolls to it. Nothing moves
     * while no row is selected, though the frame width is still updated.
     */
    public void setStartTime(float startTime, float progress, int currentItemPosition) {
        mFrameWidth = MeasureUtil.getScreenWidth(mContext) / 6;
        if (selectedPos < 0) {
            return;
        }
        int offsetSize = (int) (progress * mFrameWidth);
        if (startTime == 0) {
            RelativeLayout relativeLayout = rlContentList.get(currentItemPosition);
            relativeLayout.setLeft(MeasureUtil.dip2px(relativeLayout.getContext(), 180) + offsetSize);
            rlSelectList.get(currentItemPosition).setLeft(MeasureUtil.dip2px(relativeLayout.getContext(), 180) + offsetSize);
            dataList.get(currentItemPosition).startX = offsetSize;
        } else {
            int startX = dataList.get(currentItemPosition).startX;
            dataList.get(currentItemPosition).startX = startX - offsetSize;
            observableHorizontalScrollViewList.get(currentItemPosition).scrollTo(offsetSize, 0);
        }
    }

    public void setVideoTotalWidth(int mVideoTotalWidth) {
        this.mVideoTotalWidth = mVideoTotalWidth;
    }

    public void setVideoTotalTime(long videoTotalTime) {
        this.mVideoTotalTime = videoTotalTime;
    }

    @Override
    protected void convert(BaseViewHolder helper, AddPicAndMusicBean item) {
        ObservableHorizontalScrollView observableHorizontalScrollView = helper.getView(R.id.scrollview);
        final RelativeLayout rl_content = helper.getView(R.id.rl_content);
        final RelativeLayout rl_select = helper.getView(R.id.rl_select);
        observableHorizontalScrollView.setScroll(false);
        // The views are stored at the row's position (padding up to it until earlier rows are
        // bound). A holder is never recycled to another row, so index i keeps item i's views.
        helper.setIsRecyclable(false);
        while (observableHorizontalScrollViewList.size() <= helper.getLayoutPosition()) {
            observableHorizontalScrollViewList.add(observableHorizontalScrollView);
            rlContentList.add(rl_content);
            rlSelectList.add(rl_select);

        }
        // Rebinding a row replaces its earlier entries with this holder's views.
        observableHorizontalScrollViewList.set(helper.getLayoutPosition(), observableHorizontalScrollView);
        rlContentList.set(helper.getLayoutPosition(), rl_content);
        rlSelectList.set(helper.getLayoutPosition(), rl_select);
        RelativeLayout rl_video_width = helper.getView(R.id.v_video_width);
        ViewGroup.LayoutParams trackParams = rl_video_width.getLayoutParams();
        // The track is widened by the item's start: a total width of 1000 and a startX of 200 give
        // 1200 px.
        trackParams.width = mVideoTotalWidth + item.startX;

        ImageView iv_view = helper.getView(R.id.iv_view);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) iv_view.getLayoutParams();
        // The bar takes the item's float width, truncated to whole pixels.
        layoutParams.width = (int) item.width;
        iv_view.setLayoutParams(layoutParams);

        ImageView iv_pic = helper.getView(R.id.iv_pic);
        TextView tv_description = helper.getView(R.id.tv_description);

        LinearLayout ll_voice_text = helper.getView(R.id.ll_voice_text);
        ll_voice_text.removeAllViews();//每次添加文字item布局前都清空
        ll_voice_text.setVisibility(View.GONE);
        // Each type sets its own bar colour; only sticker and watermark rows show a picture.
        if (item.type == Constant.STICKER) {
            iv_pic.setVisibility(View.VISIBLE);
            iv_pic.setImageBitmap(item.bitmap);
            helper.setBackgroundColor(R.id.iv_view, mContext.getResources().getColor(R.color.orange));
            tv_description.setText(item.description);
        } else if (item.type == Constant.WATERMARK) {
            iv_pic.setVisibility(View.VISIBLE);
            iv_pic.setImageBitmap(item.bitmap);
            helper.setBackgroundColor(R.id.iv_view, mContext.getResources().getColor(R.color.blue));
            tv_description.setText(item.description);

        } else if (item.type == Constant.AUDIO) {
            iv_pic.setVisibility(View.GONE);
            helper.setBackgroundColor(R.id.iv_view, mContext.getResources().getColor(R.color.pink));
            tv_description.setText(item.description);
        } else if (item.type == Constant.SUBTITLE_LIST) {
            // The view may have shown a picture row before, so its picture, text and colour go.
            iv_pic.setVisibility(View.GONE);
            helper.setBackgroundColor(R.id.iv_view, mContext.getResources().getColor(R.color.orange));
            tv_description.setText("");
            ll_voice_text.setVisibility(View.VISIBLE);
            //根据语音转录文本size来添加动态布局
            for (int i = 0; i < item.wordsBeanList.size(); i++) {
                // Each word box takes the width stored with its word entry and the full height of
                // the row.
                LinearLayout.LayoutParams wordParams = new LinearLayout.LayoutParams((int) item.wordsBeanList.get(i).width, LinearLayout.LayoutParams.MATCH_PARENT);
                if (i != 0) {
                    // Boxes after the first are spaced 100 px apart by a left margin.
                    wordParams.setMargins(100, 0, 0, 0);
                }
                TextView textView = new TextView(mContext);
                textView.setLayoutParams(wordParams);
                textView.setTextColor(mContext.getResources().getColor(R.color.white));
                textView.setTextSize(12);
                textView.setText(item.wordsBeanList.get(i).words.toString());
                textView.setBackgroundColor(mContext.getResources().getColor(R.color.violet));
                ll_voice_text.addView(textView);
            }
        } else if (item.type == Constant.SUBTITLE) {
            iv_pic.setVisibility(View.GONE);
            helper.setBackgroundColor(R.id.iv_view, mContext.getResources().getColor(R.color.green_dark));
            tv_description.setText(item.description);
        } else if (item.type == Constant.EFFECT || item.type == 7) {
            iv_pic.setVisibility(View.GONE);
            helper.setBackgroundColor(R.id.iv_view, mContext.getResources().getColor(R.color.powderblue));
            tv_description.setText(item.description);
        }

        View v_select_view = helper.getView(R.id.v_select_view);
        RelativeLayout.LayoutParams selectParams = (RelativeLayout.LayoutParams) v_select_view.getLayoutParams();
        // The selection frame is 2 dp wider than the bar.
        selectParams.width = (int) item.width + MeasureUtil.dip2px(mContext, 2);
        v_select_view.setLayoutParams(selectParams);
        // Only the row at selectedPos shows the frame; every other bind hides it.
        if (selectedPos == helper.getLayoutPosition()) {
            v_select_view.setVisibility(View.VISIBLE);
        } else {
            v_select_view.setVisibility(View.GONE);
        }

        helper.getView(R.id.rl_content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the click happens, not at bind time, so it follows the
                // row if the row has moved.
                refreshItem(helper.getLayoutPosition());
                if (onClickTimerShaftListener != null) {
                    onClickTimerShaftListener.onClickTimerShaft(helper.getLayoutPosition(), item.type);
                }
            }
        });
    }

    public List<ObservableHorizontalScrollView> getObservableHorizontalScrollView() {
        return observableHorizontalScrollViewList;
    }

    /**
     * Until rows bind again the lists are empty, so setScrollX moves nothing.
     */
    public void notifyData() {
        observableHorizontalScrollViewList.clear();
        rlContentList.clear();
        rlSelectList.clear();
        this.notifyDataSetChanged();
    }

    public void notifyItemInsertData() {
        // Assumes the new item was appended at the end of the data.
        this.notifyItemInserted(getData().size() - 1);
    }

    /**
     * The previous selection becomes oldPos and both rows are redrawn: choosing row 5 after row 2
     * redraws rows 2 and 5. When nothing was selected, oldPos keeps its earlier value, and that
     * row is redrawn as well.
     */
    public void refreshItem(int pos) {
        if (selectedPos != -1) {
            oldPos = selectedPos;
        }
        selectedPos = pos;
        if (oldPos != -1) {
            notifyItemChanged(oldPos);
        }
        notifyItemChanged(selectedPos);
    }

    public void cancelSelect() {
        oldPos = selectedPos;
        selectedPos = -1;
        // A stale oldPos past the end, such as 3 when only three rows remain, is not redrawn.
        if (oldPos >= getItemCount()) {
            return;
        }
        if (oldPos != -1) {
            notifyItemChanged(oldPos);
        }
    }

    public interface onClickTimerShaftListener {
        /**
         * Receives the clicked row's position and the type of its item.
         */
        void onClickTimerShaft(int position, int type);
    }

    public void setOnClickTimerShaftListener(onClickTimerShaftListener onClickTimerShaftListener) {
        this.onClickTimerShaftListener = onClickTimerShaftListener;
    }

}
