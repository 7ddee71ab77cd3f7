/*
 * Shows an about screen with a version label and a fixed list of four setting rows, each opening a
 * follow-up action when tapped. onCreate sets the layout and banner, and the initViewAndEvent
 * override builds the SettingsInfo list and hands it to the inner adapter. The adapter draws each
 * row and installs a click listener. A tap starts the row's own intent if it has one; otherwise
 * the row's name is matched against string resources to choose an action.
 */
package com.soldalio.shortvideo.master.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.base.BaseFragmentActivity;
import com.soldalio.shortvideo.master.model.SettingsInfo;
import com.soldalio.shortvideo.master.utils.AppUpdateUtils;
import com.soldalio.shortvideo.master.utils.BannerUtils;

import java.util.ArrayList;
import java.util.List;

public class AboutActivity extends BaseFragmentActivity {

    private RecyclerView rv_settings;
    /**
     * Built once in initViewAndEvent; the adapter is given this same list reference.
     */
    private List<SettingsInfo> settingsInfos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        BannerUtils.setTitle(mActivity, R.string.settings_about);
        BannerUtils.showBannerDivider(this);
    }

    /**
     * Inner (non-static) class, so it can use the activity's mContext and startActivity directly.
     */
    private class SettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<SettingsInfo> settingsInfos;

        public SettingsAdapter(List<SettingsInfo> settingsInfos) {
            this.settingsInfos = settingsInfos;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the row view itself; passing
            // parent still applies its layout params.
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_settings, parent,
                    false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast is safe because onCreateViewHolder creates this ViewHolder type for every
            // viewType.
            final SettingsInfo settingsInfo = settingsInfos.get(position);
            ViewHolder itemHolder = (ViewHolder) holder;
            // Every visibility is set on each bind because holders are recycled, and state left
            // over from another row would otherwise show.
            itemHolder.divider_big.setVisibility(View.GONE);
            itemHolder.divider.setVisibility(View.VISIBLE);

            itemHolder.tv_name.setText(settingsInfo.name);
            itemHolder.tv_value.setText(settingsInfo.value);
            itemHolder.tv_remind.setText(settingsInfo.remind);
            itemHolder.iv_icon.setVisibility(View.GONE);
            itemHolder.iv_arrow.setVisibility(View.VISIBLE);
            itemHolder.iv_arrow.setImageResource(R.drawable.ic_list_next);

            // A non-empty remind takes precedence and hides value. For example, the update row
            // with remind set shows only the remind text, while rows whose value is "" show
            // neither text view.
            if(!TextUtils.isEmpty(settingsInfo.remind)) {
                itemHolder.tv_value.setVisibility(View.GONE);
                itemHolder.tv_remind.setVisibility(View.VISIBLE);
            } else {
                itemHolder.tv_remind.setVisibility(View.GONE);
                if(TextUtils.isEmpty(settingsInfo.value)) {
                    itemHolder.tv_value.setVisibility(View.GONE);
                } else {
                    itemHolder.tv_value.setVisibility(View.VISIBLE);
                }
            }

            // A new listener replaces the previous one on each bind, so a recycled holder acts on
            // the row it currently shows.
            itemHolder.contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row's own intent overrides name-based dispatch; a failed start, for
                    // example with no matching activity, is only printed.
                    if(settingsInfo.intent != null) {
                        try {
                            startActivity(settingsInfo.intent);
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Dispatch uses the display name against the same string resources that
                        // initViewAndEvent used to build the rows, so the two stay in step; a name
                        // matching none of them does nothing.
                        String name = settingsInfo.name;
                        if(mContext.getString(R.string.settings_update).equals(name)) {
                            new AppUpdateUtils(mContext).checkUpdate(true);
                        } else if(mContext.getString(R.string.settings_feedback).equals(name)) {
                            Intent intent = new Intent(mContext, FeedbackActivity.class);
                            mContext.startActivity(intent);
                        } else if(mContext.getString(R.string.settings_agreement).equals(name)) {
                            Intent intent = new Intent(mContext, WebViewActivity.class);
                            intent.putExtra("url", "http://www.sample-site.example/user_followvideo.html");
                            intent.putExtra("title", "用户协议");
                            mContext.startActivity(intent);
                        } else if(mContext.getString(R.string.settings_privacy).equals(name)) {
                            Intent intent = new Intent(mContext, WebViewActivity.class);
                            intent.putExtra("url", "http://www.sample-site.example/privacy_followvideo.html");
                            intent.putExtra("title", "隐私政策");
                            mContext.startActivity(intent);
                        }
                    }
                }
            });

        }

        @Override
        public int getItemCount() {
            return settingsInfos.size();
        }

        /**
         * Item ids are simply the row positions.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Looks up each row's child views once, when the row view is inflated, so binding does not
         * repeat findViewById.
         */
        private class ViewHolder extends RecyclerView.ViewHolder {

            private View contentView;
            private TextView tv_name;
            private TextView tv_value;
            private TextView tv_remind;
            private ImageView iv_icon;
            private ImageView iv_arrow;
            private View divider;
            private View divider_big;

            private ViewHolder(View view) {
                super(view);
                contentView = view.findViewById(R.id.content_view);
                tv_name = view.findViewById(R.id.tv_name);
                tv_value = view.findViewById(R.id.tv_value);
                tv_remind = view.findViewById(R.id.tv_remind);
                iv_icon = view.findViewById(R.id.iv_icon);
                iv_arrow = view.findViewById(R.id.iv_arrow);
                divider = view.findViewById(R.id.divider);
                divider_big = view.findViewById(R.id.divider_big);
            }
        }
    }

    @Override
    public void initViewAndEvent() {
        TextView tv_version = findViewById(R.id.tv_version);
        // The version label is a fixed string, independent of the update row.
        tv_version.setText("V1.0.0");

        rv_settings = findViewById(R.id.rv_settings);
        // The list is built once and never changes size after the adapter is set.
        rv_settings.setHasFixedSize(true);
        rv_settings.setLayoutManager(new LinearLayoutManager(mContext));

        // Insertion order is the on-screen order: agreement, privacy, feedback, update.
        settingsInfos = new ArrayList<>();
        SettingsInfo settingsInfo1 = new SettingsInfo();
        settingsInfo1.name = getString(R.string.settings_agreement);
        // An empty value hides the value text for this row (see onBindViewHolder); remind is left
        // unset.
        settingsInfo1.value = "";
        settingsInfos.add(settingsInfo1);

        SettingsInfo settingsInfo2 = new SettingsInfo();
        settingsInfo2.name = getString(R.string.settings_privacy);
        settingsInfo2.value = "";
        settingsInfos.add(settingsInfo2);

        SettingsInfo settingsInfo3 = new SettingsInfo();
        settingsInfo3.name = getString(R.string.settings_feedback);
        settingsInfo3.value = "";
        settingsInfos.add(settingsInfo3);

        SettingsInfo settingsInfo4 = new SettingsInfo();
        settingsInfo4.name = getString(R.string.settings_update);
        // When isNewVersion returns true, the row shows a remind label and value stays unset.
        // Otherwise it shows a fixed version value and no remind.
        if (AppUpdateUtils.isNewVersion(mContext)) {
            settingsInfo4.remind = "可更新";
        } else {
            settingsInfo4.value = "1.0.0";
        }
        settingsInfos.add(settingsInfo4);

        // The adapter shares this list, so any later change to it would need an adapter notify.
        rv_settings.setAdapter(new SettingsAdapter(settingsInfos));
    }
}
