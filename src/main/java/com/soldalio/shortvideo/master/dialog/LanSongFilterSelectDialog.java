/*
 * Bottom panel that lets the user preview colour filters on a video layer by picking from a
 * horizontal list. customPanel builds the list with a FilterAdapter, whose rows pair a title and
 * icon with a LanSong filter object at the same index. Tapping a row applies that filter to the
 * LSOLayer right away. setVideoLayer must be called before any row or the close button is tapped,
 * since both use the layer directly. The close button removes the filter before dismissing, while
 * the OK button dismisses and leaves the current filter applied.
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.model.LanSongFilterInfo;
import com.lansosdk.LanSongFilter.LanSongFilter;
import com.lansosdk.LanSongFilter.LanSongIF1977Filter;
import com.lansosdk.LanSongFilter.LanSongIFAmaroFilter;
import com.lansosdk.LanSongFilter.LanSongIFBrannanFilter;
import com.lansosdk.LanSongFilter.LanSongIFEarlybirdFilter;
import com.lansosdk.LanSongFilter.LanSongIFHefeFilter;
import com.lansosdk.LanSongFilter.LanSongIFHudsonFilter;
import com.lansosdk.LanSongFilter.LanSongIFInkwellFilter;
import com.lansosdk.LanSongFilter.LanSongIFLomofiFilter;
import com.lansosdk.LanSongFilter.LanSongIFLordKelvinFilter;
import com.lansosdk.LanSongFilter.LanSongIFNashvilleFilter;
import com.lansosdk.LanSongFilter.LanSongIFRiseFilter;
import com.lansosdk.LanSongFilter.LanSongIFSierraFilter;
import com.lansosdk.LanSongFilter.LanSongIFSutroFilter;
import com.lansosdk.LanSongFilter.LanSongIFToasterFilter;
import com.lansosdk.LanSongFilter.LanSongIFValenciaFilter;
import com.lansosdk.LanSongFilter.LanSongIFWaldenFilter;
import com.lansosdk.LanSongFilter.LanSongIFXproIIFilter;
import com.lansosdk.box.LSOLayer;
import com.zz.ui.dialog.BaseDialog;

import java.util.ArrayList;
import java.util.List;

public class LanSongFilterSelectDialog extends BaseDialog implements View.OnClickListener {

    private RecyclerView rv_filter;

    public LanSongFilterSelectDialog(Context context) {
        // Passes a transparent colour resource, where the file dialogs pass a translucent one.
        super(context, android.R.style.Theme_Light_NoTitleBar, Gravity.BOTTOM, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, false, R.color.transparent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(mContext.getResources().getColor(R.color.transparent));
            View rootView = findViewById(R.id.dialog_root_layout);
            if (rootView != null) {
                rootView.setFitsSystemWindows(false);
            }
        }
    }

    @Override
    protected View customPanel() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_lansong_filter_select, null);

        view.findViewById(R.id.iv_close).setOnClickListener(this);
        view.findViewById(R.id.iv_ok).setOnClickListener(this);
        rv_filter = view.findViewById(R.id.rv_filter);
        // Horizontal orientation, so filter thumbnails scroll sideways in a single row.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rv_filter.setLayoutManager(linearLayoutManager);
        // The adapter owns the selection state, and a fresh adapter starts with row 0 selected.
        rv_filter.setAdapter(new FilterAdapter());

        return view;
    }


    /**
     * Layer that receives the chosen filter; it stays null until setVideoLayer is called.
     */
    private LSOLayer mVideoLayer;

    public void setVideoLayer(LSOLayer mVideoLayer) {
        this.mVideoLayer = mVideoLayer;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                // Cancel clears any filter on the layer, undoing the preview. The cast selects the
                // setFilter overload that takes a LanSongFilter.
                mVideoLayer.setFilter((LanSongFilter) null);
                dismiss();
                break;
            case R.id.iv_ok:
                // Confirm keeps whatever filter the last tapped row applied.
                dismiss();
                break;
        }
    }


    @Override
    protected void onDismissed() {
        super.onDismissed();
    }

    private class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.ViewHolder> {

        /**
         * Index of the highlighted row. It starts at 0, which is the no-filter row.
         */
        private int currentPosition;

        private List<LanSongFilterInfo> lanSongFilterInfos;
        private List<LanSongFilter> filters;

        public FilterAdapter() {
            // Titles come from a string array and icons from a fixed list of 18 drawables. The
            // loop indexes ics with the title index, so the title array must have at most 18
            // entries or ics[i] throws.
            String[] titles = mContext.getResources().getStringArray(R.array.filter_titles);
            int[] ics = {R.drawable.filter_0, R.drawable.filter_1, R.drawable.filter_2, R.drawable.filter_3, R.drawable.filter_4, R.drawable.filter_5, R.drawable.filter_6, R.drawable.filter_7,
                    R.drawable.filter_8, R.drawable.filter_9, R.drawable.filter_10, R.drawable.filter_11, R.drawable.filter_12, R.drawable.filter_13, R.drawable.filter_14, R.drawable.filter_15, R.drawable.filter_16, R.drawable.filter_17};
            lanSongFilterInfos = new ArrayList<>();
            for (int i = 0; i < titles.length; i++) {
                LanSongFilterInfo lanSongFilterInfo = new LanSongFilterInfo();
                lanSongFilterInfo.icon = ics[i];
                lanSongFilterInfo.name = titles[i];
                lanSongFilterInfos.add(lanSongFilterInfo);
            }

            // Filter objects are built once per adapter in display order, so filters.get(position)
            // matches the row position. Index 0 is a placeholder that the click handler never
            // applies, since row 0 sends null instead.
            filters = new ArrayList<>();
            filters.add(new LanSongFilter("无"));
            filters.add(new LanSongIFAmaroFilter(mContext, "1AMARO"));
            filters.add(new LanSongIFRiseFilter(mContext, "2RISE"));
            filters.add(new LanSongIFHudsonFilter(mContext, "3HUDSON"));
            filters.add(new LanSongIFXproIIFilter(mContext, "4XPROII"));
            filters.add(new LanSongIFSierraFilter(mContext, "5SIERRA"));
            filters.add(new LanSongIFLomofiFilter(mContext, "6LOMOFI"));
            filters.add(new LanSongIFEarlybirdFilter(mContext, "7EARLYBIRD"));
            filters.add(new LanSongIFSutroFilter(mContext, "8SUTRO"));
            filters.add(new LanSongIFToasterFilter(mContext, "9TOASTER"));

            filters.add(new LanSongIFBrannanFilter(mContext, "10BRANNAN"));
            filters.add(new LanSongIFInkwellFilter(mContext, "11INKWELL"));
            filters.add(new LanSongIFWaldenFilter(mContext, "12WALDEN"));
            filters.add(new LanSongIFHefeFilter(mContext, "13HEFE"));
            filters.add(new LanSongIFValenciaFilter(mContext, "14VALENCIA"));
            filters.add(new LanSongIFNashvilleFilter(mContext, "15NASHVILLE"));
            filters.add(new LanSongIFLordKelvinFilter(mContext, "16LORDKELVIN"));
            filters.add(new LanSongIF1977Filter(mContext, "17if1977"));

        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View inflate = LayoutInflater.from(mContext).inflate(R.layout.item_filter, parent, false);
            return new ViewHolder(inflate);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // The highlight depends only on currentPosition, so rows must be rebound for it to
            // move.
            LanSongFilterInfo lanSongFilterInfo = lanSongFilterInfos.get(position);
            holder.tv_title.setText(lanSongFilterInfo.name);
            holder.iv_image.setImageResource(lanSongFilterInfo.icon);
            if (position == currentPosition) {
                holder.contentView.setBackgroundResource(R.drawable.shape_cut_size_bg_2);
            } else {
                holder.contentView.setBackgroundResource(R.color.transparent);
            }

            // The listener captures the position at bind time. This stays correct because the row
            // lists never change after construction.
            holder.contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the already selected row does nothing. Otherwise the whole list is
                    // rebound to move the highlight, and the layer gets null for row 0 or the
                    // matching filter; for example, row 3 applies the LanSongIFHudsonFilter
                    // object.
                    if (currentPosition != position) {
                        currentPosition = position;
                        notifyDataSetChanged();
                        if (currentPosition == 0) {
                            mVideoLayer.setFilter((LanSongFilter) null);
                        } else {
                            mVideoLayer.setFilter(filters.get(position));
                        }
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // The row count follows the title list, not the filters list.
            return lanSongFilterInfos != null ? lanSongFilterInfos.size() : 0;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        /**
         * Caches the row's background view, thumbnail and title, so binding does not repeat the
         * lookups.
         */
        private class ViewHolder extends RecyclerView.ViewHolder {
            private View contentView;
            private ImageView iv_image;
            private TextView tv_title;

            private ViewHolder(View itemView) {
                super(itemView);
                contentView = itemView.findViewById(R.id.content_view);
                iv_image = itemView.findViewById(R.id.iv_image);
                tv_title = itemView.findViewById(R.id.tv_title);
            }
        }
    }

}
