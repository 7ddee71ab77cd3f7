/*
 * Builds the personal screen: a header with login state, avatar, name and membership tier, plus a
 * settings list drawn by an inner adapter. onCreateView inflates the layout once and reuses it,
 * and initView runs only on the first pass. initView registers a broadcast receiver, builds the
 * fixed settings entries, starts a background cache-size lookup and paints the header through
 * updateUI. The receiver repaints the header on user-update, login or logout broadcasts and is
 * unregistered in onDestroy. Header clicks open login when signed out, otherwise the user-info or
 * membership screen.
 */
package com.soldalio.shortvideo.master.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;
import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.activity.AboutActivity;
import com.soldalio.shortvideo.master.activity.FeedbackActivity;
import com.soldalio.shortvideo.master.activity.LoginActivity;
import com.soldalio.shortvideo.master.activity.UserInfoActivity;
import com.soldalio.shortvideo.master.activity.VipActivity;
import com.soldalio.shortvideo.master.activity.WebViewActivity;
import com.soldalio.shortvideo.master.activity.videoedit.MyWorksActivity;
import com.soldalio.shortvideo.master.application.MyApplication;
import com.soldalio.shortvideo.master.base.BaseFragment;
import com.soldalio.shortvideo.master.dialog.CleanCacheDialog;
import com.soldalio.shortvideo.master.model.SettingsInfo;
import com.soldalio.shortvideo.master.model.UserInfo;
import com.soldalio.shortvideo.master.utils.AppUpdateUtils;
import com.soldalio.shortvideo.master.utils.CacheUtils;
import com.soldalio.shortvideo.master.utils.UserCacheUtils;
import com.zz.ui.dialog.OnButtonClickListener;
import com.zz.ui.toast.ToastUtils;
import com.zz.ui.utils.DesignUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 类描述：个人fragment
 */
public class MeFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Set to true by initView, so registering the receiver and building the list happen once per
     * fragment instance even when onCreateView runs again.
     */
    private boolean init = false;
    /**
     * Root view kept for the fragment's lifetime and handed back on every onCreateView instead of
     * being inflated again.
     */
    private View view;
    private TextView tv_vip_desc;
    private TextView tv_vip_kaitong;

    private TextView tv_name;
    private ImageView iv_avatar;
    private SettingsAdapter settingsAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cached view may still be attached to the container from an earlier attach, and a
        // view can have only one parent, so it is detached from that parent before being returned.
        if (view == null)
            view = inflater.inflate(R.layout.fragment_me, container, false);
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeAllViewsInLayout();
        }
        if (!init) {
            initView();
        }
        return view;
    }

    private void initView() {
        init = true;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("UPDATE_USER_UI");
        intentFilter.addAction("LOGIN_SUCCEED");
        intentFilter.addAction("LOGOUT_SUCCEED");
        // Registered on mContext and unregistered only in onDestroy, not when the view is
        // destroyed, so header updates still reach the cached view while it is off screen.
        mContext.registerReceiver(mBroadcastReceiver, intentFilter);
        initVipView();
        ListView lv_settings = view.findViewById(R.id.lv_settings);
        // Entry order matters: the background task below writes the cache size into index 1, so
        // inserting an entry ahead of the cache entry would put the size on the wrong row.
        List<SettingsInfo> settingsInfos = new ArrayList<>();
        SettingsInfo my_works = new SettingsInfo();
        my_works.name = getString(R.string.settings_my_works);
        my_works.icon = R.drawable.ic_list_works;
        my_works.intent = new Intent(mContext,MyWorksActivity.class);
        settingsInfos.add(my_works);
        SettingsInfo cache = new SettingsInfo();
        cache.name = getString(R.string.settings_clean_cache);
        cache.icon = R.drawable.ic_list_cache;
        // Placeholder shown until the background size lookup finishes. The same text is written
        // back after the cache is cleared.
        cache.value = "0.0B";
        settingsInfos.add(cache);
        SettingsInfo feedback = new SettingsInfo();
        feedback.name = getString(R.string.settings_feedback);
        feedback.icon = R.drawable.ic_list_feedback;
        feedback.intent = new Intent(mContext,FeedbackActivity.class);
        settingsInfos.add(feedback);
        SettingsInfo agreement = new SettingsInfo();
        agreement.name = getString(R.string.settings_agreement);
        agreement.icon = R.drawable.ic_list_agree;
        agreement.intent = new Intent(mContext,WebViewActivity.class);
        agreement.intent.putExtra("url","http://www.vendor.example/user_followvideo.html");
        agreement.intent.putExtra("title",agreement.name);
        settingsInfos.add(agreement);
        SettingsInfo privacy = new SettingsInfo();
        privacy.name = getString(R.string.settings_privacy);
        privacy.icon = R.drawable.ic_list_privacy;
        privacy.intent = new Intent(mContext,WebViewActivity.class);
        privacy.intent.putExtra("url","http://www.vendor.example/privacy_followvideo.html");
        privacy.intent.putExtra("title",privacy.name);
        settingsInfos.add(privacy);
        SettingsInfo update = new SettingsInfo();
        update.name = getString(R.string.settings_update);
        update.icon = R.drawable.ic_list_update;
        // The update entry shows either the reminder text with a red point or a fixed version
        // value, never both. It has no intent, so its click is routed by name in the adapter.
        if(AppUpdateUtils.isNewVersion(mContext)){
            update.remind = "可更新";
            update.showRedPoint = true;
        }else{
            update.value = "1.0.0";
        }
        settingsInfos.add(update);
        SettingsInfo about = new SettingsInfo();
        about.name = getString(R.string.settings_about);
        about.icon = R.drawable.ic_list_about;
        about.intent = new Intent(mContext,AboutActivity.class);
        settingsInfos.add(about);
        // The adapter keeps this same list object, so later changes to its entries show up after
        // notifyDataSetChanged.
        lv_settings.setAdapter(settingsAdapter = new SettingsAdapter(settingsInfos));
        // Computing the cache size can touch storage, so it runs off the main thread. The result
        // is posted back with runOnUiThread because the list and adapter must only be changed on
        // the UI thread.
        new Thread(()->{
            String cacheSize = CacheUtils.getCacheSize();
            mActivity.runOnUiThread(()->{
                settingsInfos.get(1).value = cacheSize;
                settingsAdapter.notifyDataSetChanged();
            });
        }).start();
        updateUI();
    }

    private void initVipView() {
        tv_name = view.findViewById(R.id.tv_name);
        iv_avatar = view.findViewById(R.id.iv_avatar);
        tv_vip_desc = view.findViewById(R.id.tv_vip_desc);
        tv_vip_kaitong = view.findViewById(R.id.tv_vip_kaitong);
        tv_vip_desc.setOnClickListener(this);
        tv_vip_kaitong.setOnClickListener(this);
        view.findViewById(R.id.ll_me).setOnClickListener(this);
    }

    /**
     * Reads the global user info. A signed-in user with an avatar URI gets it loaded by Glide,
     * with disk caching off and a signature taken from the stored update time. Changing that time
     * makes Glide treat the same URI as a new image. An empty avatar or a signed-out user gets the
     * default drawable.
     */
    private void updateUI(){
        UserInfo userInfo = MyApplication.getInstance().getUserInfo();
        if(userInfo.isLogin){
            if(!TextUtils.isEmpty(userInfo.avatar)){
                Glide.with(mContext)
                        .load(Uri.parse(userInfo.avatar))
                        .signature(new ObjectKey(UserCacheUtils.getUpdateTime(mContext)))
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(iv_avatar);
            }else{
                iv_avatar.setImageResource(R.drawable.filter_thumb_beauty);
            }
            tv_name.setText(userInfo.user_name);
        }else{
            tv_name.setText("点击登录");
            iv_avatar.setImageResource(R.drawable.filter_thumb_beauty);
        }
        updateVipUI();
    }

    /**
     * The button text and background depend only on isVip. The description is chosen by login
     * state for non-members and by vipLevel 3, 2 or 1 for members, each with its own colour, icon
     * and gradient. A member with any other level keeps whatever description was last set.
     */
    private void updateVipUI() {
        UserInfo userInfo = MyApplication.getInstance().getUserInfo();
        if (userInfo.isVip) {
            tv_vip_kaitong.setText("会员特权");
            tv_vip_kaitong.setBackgroundResource(R.drawable.shape_has_vip_bg);
        } else {
            tv_vip_kaitong.setText("开通会员");
            tv_vip_kaitong.setBackgroundResource(R.drawable.shape_buy_vip_bg);
        }
        if(!userInfo.isVip){
            if(userInfo.isLogin){
                tv_vip_desc.setText("普通用户");
            }else{
                tv_vip_desc.setText("游客用户");
            }
            tv_vip_desc.setTextColor(mContext.getResources().getColor(R.color.white));
            tv_vip_desc.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_white_vip_36, 0, 0, 0);
            tv_vip_desc.setBackground(DesignUtils.createGradientDrawable(mContext, GradientDrawable.Orientation.LEFT_RIGHT, getResources().getColor(R.color.secondary_textcolor_2), getResources().getColor(R.color.secondary_textcolor_2), 10));
        }else if(userInfo.vipLevel==3){
            tv_vip_desc.setText("月卡会员");
            tv_vip_desc.setTextColor(mContext.getResources().getColor(R.color.member_text_color));
            tv_vip_desc.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_month_vip_36, 0, 0, 0);
            tv_vip_desc.setBackground(DesignUtils.createGradientDrawable(mContext, GradientDrawable.Orientation.LEFT_RIGHT, 0xffc3c3c3, 0xffa0a0a0, 10));
        }else if(userInfo.vipLevel==2){
            tv_vip_desc.setText("季卡会员");
            tv_vip_desc.setTextColor(mContext.getResources().getColor(R.color.member_text_color));
            tv_vip_desc.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_month_vip_36, 0, 0, 0);
            tv_vip_desc.setBackground(DesignUtils.createGradientDrawable(mContext, GradientDrawable.Orientation.LEFT_RIGHT, 0xfff2d8b3, 0xffe1ba82, 10));
        }else if(userInfo.vipLevel==1){
            tv_vip_desc.setText("年卡会员");
            tv_vip_desc.setTextColor(mContext.getResources().getColor(R.color.member_gold_text_color));
            tv_vip_desc.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_gold_vip_36, 0, 0, 0);
            tv_vip_desc.setBackground(DesignUtils.createGradientDrawable(mContext, GradientDrawable.Orientation.LEFT_RIGHT, 0xff454545, 0xff202020, 10));
        }
    }

    /**
     * Both membership views share one branch. Every target needs a signed-in user, so login is
     * opened first when isLogin is false.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_me: {
                if(!MyApplication.getInstance().getUserInfo().isLogin){
                    LoginActivity.start(mContext);
                }else{
                    startActivity(new Intent(mContext, UserInfoActivity.class));
                }
                break;
            }
            case R.id.tv_vip_desc:
            case R.id.tv_vip_kaitong: {
                if(!MyApplication.getInstance().getUserInfo().isLogin){
                    LoginActivity.start(mContext);
                }else{
                    VipActivity.start(mContext);
                }
                break;
            }
        }
    }

    /**
     * All three actions lead to the same full repaint through updateUI. An intent carries one
     * action, so at most one branch runs per broadcast.
     */
    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("UPDATE_USER_UI".equals(action)) {
                updateUI();
            }
            if ("LOGIN_SUCCEED".equals(action)) {
                updateUI();
            }
            if ("LOGOUT_SUCCEED".equals(action)) {
                updateUI();
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws if the receiver was never registered, for example when the
        // view was never created and initView never ran. The catch keeps onDestroy from failing in
        // that case.
        if (mBroadcastReceiver != null) {
            try {
                mContext.unregisterReceiver(mBroadcastReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Holds the list passed in, not a copy. The default empty list is replaced in the constructor.
     */
    private class SettingsAdapter extends BaseAdapter{
        private List<SettingsInfo> settingsInfos= new ArrayList<>();
        private LayoutInflater mLayoutInflater;

        public SettingsAdapter(List<SettingsInfo> settingsInfos){
            this.settingsInfos = settingsInfos;
            mLayoutInflater = LayoutInflater.from(mContext);
        }
        @Override
        public int getCount() {
            return settingsInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return settingsInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // View-holder pattern: a new row inflates and stores its child views in the tag, and a
            // recycled row reads them back instead of calling findViewById again.
            Holder holder;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.item_settings, null);
                holder = new Holder();
                holder.tv_name = convertView.findViewById(R.id.tv_name);
                holder.tv_remind = convertView.findViewById(R.id.tv_remind);
                holder.tv_value = convertView.findViewById(R.id.tv_value);
                holder.iv_icon = convertView.findViewById(R.id.iv_icon);
                holder.divider = convertView.findViewById(R.id.divider);
                holder.divider_big = convertView.findViewById(R.id.divider_big);
                holder.content_view = convertView.findViewById(R.id.content_view);
                holder.iv_red_point = convertView.findViewById(R.id.iv_red_point);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            SettingsInfo settingsInfo = (SettingsInfo) getItem(position);
            // The last row shows no divider at all. Other rows choose the thick or thin divider
            // from showBigLine. With seven entries, position 6 hides both dividers.
            if(position == settingsInfos.size()-1){
                holder.divider.setVisibility(View.GONE);
                holder.divider_big.setVisibility(View.GONE);
            }else{
                if(settingsInfo.showBigLine){
                    holder.divider.setVisibility(View.GONE);
                    holder.divider_big.setVisibility(View.VISIBLE);
                }else{
                    holder.divider.setVisibility(View.VISIBLE);
                    holder.divider_big.setVisibility(View.GONE);
                }
            }
            holder.tv_name.setText(settingsInfo.name);
            holder.iv_icon.setImageResource(settingsInfo.icon);
            // TextUtils.isEmpty treats null and "" alike, so an entry that never set remind or
            // value hides that text view.
            if(!TextUtils.isEmpty(settingsInfo.remind)){
                holder.tv_remind.setVisibility(View.VISIBLE);
                holder.tv_remind.setText(settingsInfo.remind);
            }else{
                holder.tv_remind.setVisibility(View.GONE);
            }
            if(!TextUtils.isEmpty(settingsInfo.value)){
                holder.tv_value.setVisibility(View.VISIBLE);
                holder.tv_value.setText(settingsInfo.value);
            }else{
                holder.tv_value.setVisibility(View.GONE);
            }
            if(settingsInfo.showRedPoint){
                holder.iv_red_point.setVisibility(View.VISIBLE);
            }else{
                holder.iv_red_point.setVisibility(View.GONE);
            }
            // A new listener is attached on every bind, so a recycled row always acts on the entry
            // now shown in it, not on the one it showed before.
            holder.content_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An entry with an intent is started directly, and a failing start is caught
                    // so a tap cannot crash the screen. Entries without an intent are matched by
                    // display name against the same string resources used to build them.
                    if(settingsInfo.intent != null){
                        try{
                            startActivity(settingsInfo.intent);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }else if(mContext.getString(R.string.settings_update).equals(settingsInfo.name)){
                        new AppUpdateUtils(mContext).checkUpdate(true);
                    }else if(mContext.getString(R.string.settings_clean_cache).equals(settingsInfo.name)){
                        // The left button only closes the dialog. The right button clears the
                        // cache and resets the row to the placeholder instead of measuring the
                        // size again.
                        new CleanCacheDialog(mContext, new OnButtonClickListener() {
                            @Override
                            public void onLeftButtonClick() {
                            }

                            @Override
                            public void onRightButtonClick() {
                                CacheUtils.cleanCache();
                                settingsInfo.value = "0.0B";
                                // The dialog callback changed the entry's value, so the list must
                                // be notified for the row to redraw.
                                notifyDataSetChanged();
                                ToastUtils.show(mContext,"缓存已清除");
                            }
                        }).show();
                    }
                }
            });
            return convertView;
        }

        /**
         * Cached child views of one settings row, stored as the row's tag.
         */
        private class Holder {
            private TextView tv_name;
            private TextView tv_remind;
            private TextView tv_value;
            private ImageView iv_icon;
            private View divider;
            private View divider_big;
            private View content_view;
            private CircleImageView iv_red_point;
        }
    }
}
