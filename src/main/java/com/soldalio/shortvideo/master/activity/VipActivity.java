/*
 * Runs the membership screen: it shows the signed-in member's status card, three swipeable plan
 * cards and a fixed grid of perks, and it takes a purchase through to payment. Buying goes from
 * selectPayType to createMemberOrder, whose server answer reaches mHandler and then the WeChat or
 * Alipay SDK. The payment result comes back as a broadcast (WeChat) or a handler message (Alipay),
 * and then checkOrderInfo asks the server to confirm the order while getUserInfo refreshes the
 * member. The steps share the order_id, payType, userInfo and progressDialog fields, so an order
 * must be created before it can be checked.
 */
package com.soldalio.shortvideo.master.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alipay.sdk.app.PayTask;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;
import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.application.MyApplication;
import com.soldalio.shortvideo.master.base.BaseFragmentActivity;
import com.soldalio.shortvideo.master.dialog.SelectPayTypeDialog;
import com.soldalio.shortvideo.master.model.MemberInfo;
import com.soldalio.shortvideo.master.model.OrderInfo;
import com.soldalio.shortvideo.master.model.PayResult;
import com.soldalio.shortvideo.master.model.PrivilegeInfo;
import com.soldalio.shortvideo.master.model.UserInfo;
import com.soldalio.shortvideo.master.utils.BannerUtils;
import com.soldalio.shortvideo.master.utils.UserCacheUtils;
import com.soldalio.shortvideo.master.view.ScaleViewPagerTransformer;
import com.soldalio.shortvideo.master.web.request.BaseRequest;
import com.soldalio.shortvideo.master.web.request.BuyMemberRequest;
import com.soldalio.shortvideo.master.web.request.CheckOrderRequest;
import com.soldalio.shortvideo.master.web.request.MemberInfoListRequest;
import com.soldalio.shortvideo.master.web.request.UserInfoRequest;
import com.soldalio.shortvideo.master.web.response.BaseResponse;
import com.soldalio.shortvideo.master.web.response.BuyMemberResponse;
import com.soldalio.shortvideo.master.web.response.CheckOrderResponse;
import com.soldalio.shortvideo.master.web.response.MemberInfoListResponse;
import com.soldalio.shortvideo.master.web.response.UserInfoResponse;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zz.ui.toast.ToastUtils;
import com.zz.ui.utils.DesignUtils;
import com.zz.ui.utils.ZZProgressDialog;
import com.zz.utils.DLog;
import com.zz.utils.PackageUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Network callbacks never touch views directly. They hand their results to the main thread through
 * runOnUiThread or mHandler first.
 */
public class VipActivity extends BaseFragmentActivity implements View.OnClickListener {
    private ViewPager mViewPager;
    /**
     * Holds one inflated card per entry of memberInfos, in the same order. The view at index i has
     * id i + 1, which VipPagerAdapter relies on.
     */
    private List<View> pagerViews = new ArrayList<>();
    /**
     * After initMemberInfo the order is fixed as level 2, level 1, level 3. Pager position n
     * therefore means memberInfos.get(n), which onClick uses to pick the plan.
     */
    private List<MemberInfo> memberInfos = new ArrayList<>();
    /**
     * Starts as the application's cached user and is replaced by getUserInfo's response. Its token
     * is sent with every order request.
     */
    private UserInfo userInfo;
    private View ll_user;
    private ImageView iv_avatar;
    private TextView tv_name;
    private TextView tv_vip_desc;
    private TextView tv_vip_due_time;
    private RecyclerView rv_privilege;
    private TextView btn_buy_vip;
    /**
     * Holds the pay type sent with the last created order (1 or 2, see the request builder
     * comment). checkOrderInfo reuses it, so it must not change between creating and checking an
     * order.
     */
    private int payType;
    /**
     * Null means no progress dialog is showing. Every handler branch that ends a request dismisses
     * the dialog and sets this back to null, and the null checks before ProgressDialog.show keep a
     * second dialog from stacking on the first.
     */
    private ProgressDialog progressDialog;

    /**
     * These are the what codes for mHandler. MSG_ALIPAY_RESULT_SUCCEED is posted whatever the
     * Alipay outcome was; the handler reads the status from the result itself.
     */
    private final int MSG_CREATE_ORDER_ERROR = 0;
    private final int MSG_CREATE_ORDER_SUCCEED = 1;
    private final int MSG_ALIPAY_RESULT_SUCCEED = 2;
    private final int MSG_CHECK_ORDER_ERROR = 3;
    private final int MSG_CHECK_ORDER_SUCCEED = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip);
        BannerUtils.setTitle(mActivity, "会员中心", true);
    }

    @Override
    public void initViewAndEvent() {
        // Must be read first, because the button label and updateVipUI below both depend on isVip.
        userInfo = MyApplication.getInstance().getUserInfo();
        mViewPager = findViewById(R.id.mViewPager);
        // With three plan pages, a limit of 3 keeps every page attached while swiping, so the
        // pages and their buttons stay live.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setPageTransformer(false, new ScaleViewPagerTransformer());
        mViewPager.setPageMargin(0);
        findViewById(R.id.iv_pay_record).setVisibility(View.VISIBLE);
        findViewById(R.id.iv_pay_record).setOnClickListener(this);
        ll_user = findViewById(R.id.ll_user);
        iv_avatar = findViewById(R.id.iv_avatar);
        tv_name = findViewById(R.id.tv_name);
        tv_vip_desc = findViewById(R.id.tv_vip_desc);
        tv_vip_due_time = findViewById(R.id.tv_vip_due_time);
        rv_privilege = findViewById(R.id.rv_privilege);
        // Three columns, so the six perks from PrivilegeAdapter fill two rows.
        rv_privilege.setLayoutManager(new GridLayoutManager(mContext, 3, RecyclerView.VERTICAL, false));
        rv_privilege.setHasFixedSize(true);
        // The grid is not scrolled on its own, so scroll gestures go to the layout around it.
        rv_privilege.setNestedScrollingEnabled(false);
        rv_privilege.setAdapter(new PrivilegeAdapter());
        btn_buy_vip = findViewById(R.id.btn_buy_vip);
        // The label asks current members to renew and everyone else to join. Each plan card
        // repeats the same choice.
        if (userInfo.isVip) {
            btn_buy_vip.setText("立即续费");
        } else {
            btn_buy_vip.setText("立即开通");
        }
        btn_buy_vip.setOnClickListener(this);
        updateVipUI();
        // Reuses plans the application already fetched. Otherwise getMemberInfoList fetches them
        // and calls initMemberInfo once a non-empty list arrives.
        if (MyApplication.getInstance().getMemberInfos() != null && MyApplication.getInstance().getMemberInfos().size() > 0) {
            initMemberInfo();
        } else {
            getMemberInfoList();
        }
    }

    /**
     * Builds three plans from built-in defaults, overwrites their texts with the server's entry of
     * the same level, then inflates one pager card per plan. It is called only after the
     * application holds a non-empty plan list, which the level lookup loops over.
     */
    private void initMemberInfo() {
        memberInfos.clear();
        MemberInfo info = new MemberInfo();
        info.level = 2;
        info.name = "季卡会员";
        info.current_price = "59.00";
        info.original_price = "¥129.00";
        info.desc = "解锁会员功能 所有素材全免费";
        info.tips = "限时特惠";
        info.textColor = getResources().getColor(R.color.member_text_color);
        // These are the same two colours as the level-2 status badge in updateVipUI. Only the last
        // argument differs (6 here, 10 there).
        info.vipBg = DesignUtils.createGradientDrawable(mContext, GradientDrawable.Orientation.LEFT_RIGHT, -862029, -1983870, 6);
        // Only the texts come from the server. textColor and vipBg stay as set here.
        initMemberInfo(info);
        memberInfos.add(info);

        info = new MemberInfo();
        info.level = 1;
        info.name = "年卡会员";
        info.current_price = "89.00";
        info.original_price = "¥299.00";
        info.desc = "解锁会员功能 所有素材全免费";
        info.tips = "超值特惠";
        info.textColor = getResources().getColor(R.color.member_gold_text_color);
        info.vipBg = DesignUtils.createGradientDrawable(mContext, GradientDrawable.Orientation.LEFT_RIGHT, -12237499, -14671840, 6);
        initMemberInfo(info);
        memberInfos.add(info);

        info = new MemberInfo();
        info.level = 3;
        info.name = "月卡会员";
        info.current_price = "29.00";
        info.original_price = "¥59.00";
        info.desc = "解锁会员功能 所有素材全免费";
        info.tips = "限时特惠";
        info.textColor = getResources().getColor(R.color.member_text_color);
        info.vipBg = DesignUtils.createGradientDrawable(mContext, GradientDrawable.Orientation.LEFT_RIGHT, -3947581, -6250336, 6);
        initMemberInfo(info);
        memberInfos.add(info);

        for (int i = 0; i < memberInfos.size(); i++) {
            MemberInfo memberInfo = memberInfos.get(i);
            View itemView = LayoutInflater.from(mContext).inflate(R.layout.item_member, null);
            // Ids 1, 2 and 3 are distinct and non-zero. isViewFromObject matches pages by these
            // ids.
            itemView.setId(i + 1);
            View contentView = itemView.findViewById(R.id.ll_content);
            TextView tv_current_unit = itemView.findViewById(R.id.tv_current_unit);
            TextView tv_current_price = itemView.findViewById(R.id.tv_current_price);
            TextView tv_original_price = itemView.findViewById(R.id.tv_original_price);
            TextView tv_name = itemView.findViewById(R.id.tv_name);
            TextView tv_desc = itemView.findViewById(R.id.tv_desc);
            TextView tv_tips = itemView.findViewById(R.id.tv_tips);
            TextView btn_buy = itemView.findViewById(R.id.btn_buy);
            if (userInfo.isVip) {
                btn_buy.setText("立即续费");
            } else {
                btn_buy.setText("立即开通");
            }
            // Each card's button captures its own plan. Tapping it buys that plan even when
            // another card is centred.
            btn_buy.setOnClickListener(v -> {
                selectPayType(memberInfo);
            });
            contentView.setBackground(memberInfo.vipBg);
            tv_name.setTextColor(memberInfo.textColor);
            tv_desc.setTextColor(memberInfo.textColor);
            tv_current_unit.setTextColor(memberInfo.textColor);
            tv_current_price.setTextColor(memberInfo.textColor);
            tv_original_price.setTextColor(memberInfo.textColor);
            // setFlags replaces all of the paint's flags, so only strike-through and anti-aliasing
            // are left on the old price.
            tv_original_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            tv_name.setText(memberInfo.name);
            tv_desc.setText(memberInfo.desc);
            tv_current_price.setText(memberInfo.current_price);
            tv_original_price.setText(memberInfo.original_price);
            tv_tips.setText(memberInfo.tips);
            pagerViews.add(itemView);
        }
        VipPagerAdapter adapter = new VipPagerAdapter();
        mViewPager.setAdapter(adapter);
        // Opens on index 1, the level-1 plan, so it sits between the other two cards. No animation
        // is shown.
        mViewPager.setCurrentItem(1, false);
    }

    /**
     * Searches the application's plan list for the first entry whose level equals memberInfo.level
     * and copies its texts. If no entry matches, the defaults stay. For example, a server
     * original_price of "299.00" is shown as "¥299.00", since the prefix is added here.
     */
    private void initMemberInfo(MemberInfo memberInfo) {
        for (MemberInfo info : MyApplication.getInstance().getMemberInfos()) {
            if (info.level != memberInfo.level) {
                continue;
            }
            memberInfo.name = info.name;
            memberInfo.current_price = info.current_price;
            memberInfo.original_price = "¥" + info.original_price;
            memberInfo.desc = info.desc;
            memberInfo.tips = info.tips;
            break;
        }
    }

    /**
     * Shows a loading dialog and fetches the plans. Only a non-empty list is cached in the
     * application and turned into pages on the UI thread. On error the dialog is released and no
     * pages are built.
     */
    private void getMemberInfoList() {
        ZZProgressDialog.showMessage(mActivity, "数据加载中，请稍候");
        new MemberInfoListRequest.Builder(mContext)
                .build()
                .request(new BaseRequest.RequestListener() {
                    @Override
                    public void onResponse(BaseResponse response) {
                        MemberInfoListResponse memberInfoListResponse = (MemberInfoListResponse) response;
                        if (memberInfoListResponse.getListData() != null && memberInfoListResponse.getListData().size() > 0) {
                            MyApplication.getInstance().setMemberInfos(memberInfoListResponse.getListData());
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ZZProgressDialog.releaseDialog();
                                    initMemberInfo();
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ZZProgressDialog.releaseDialog();
                            }
                        });
                    }
                });
    }

    /**
     * The status card is shown only to members. Its badge text, colours and icon are chosen by
     * vipLevel 3, 2 or 1, matching the plan levels built in initMemberInfo. Any other level leaves
     * the badge as the layout defines it.
     */
    private void updateVipUI() {
        if (userInfo.isVip) {
            ll_user.setVisibility(View.VISIBLE);
            //显示头像
            if (!TextUtils.isEmpty(userInfo.avatar)) {
                // The signature ties Glide's cache key to the stored profile update time, and disk
                // caching is off. A changed avatar is therefore reloaded instead of served from
                // cache.
                Glide.with(mContext)
                        .load(Uri.parse(userInfo.avatar))
                        .signature(new ObjectKey(UserCacheUtils.getUpdateTime(mContext)))
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(iv_avatar);
            } else {
                iv_avatar.setImageResource(R.drawable.filter_thumb_beauty);
            }
            tv_name.setText(userInfo.user_name);
            // Here 3 is the monthly plan, 2 the quarterly and 1 the yearly, the same numbering
            // initMemberInfo uses.
            if (userInfo.vipLevel == 3) {
                tv_vip_desc.setText("月卡会员");
                tv_vip_desc.setTextColor(mContext.getResources().getColor(R.color.member_text_color));
                tv_vip_desc.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_month_vip_36, 0, 0, 0);
                tv_vip_desc.setBackground(DesignUtils.createGradientDrawable(mContext, GradientDrawable.Orientation.LEFT_RIGHT, -3947581, -6250336, 10));
            } else if (userInfo.vipLevel == 2) {
                tv_vip_desc.setText("季卡会员");
                tv_vip_desc.setTextColor(mContext.getResources().getColor(R.color.member_text_color));
                tv_vip_desc.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_month_vip_36, 0, 0, 0);
                tv_vip_desc.setBackground(DesignUtils.createGradientDrawable(mContext, GradientDrawable.Orientation.LEFT_RIGHT, -862029, -1983870, 10));
            } else if (userInfo.vipLevel == 1) {
                tv_vip_desc.setText("年卡会员");
                tv_vip_desc.setTextColor(mContext.getResources().getColor(R.color.member_gold_text_color));
                tv_vip_desc.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_gold_vip_36, 0, 0, 0);
                tv_vip_desc.setBackground(DesignUtils.createGradientDrawable(mContext, GradientDrawable.Orientation.LEFT_RIGHT, -12237499, -14671840, 10));
            }
            tv_vip_due_time.setText("到期时间：" + userInfo.vipDueTime);
        } else {
            ll_user.setVisibility(View.GONE);
        }
    }

    /**
     * Serves the prebuilt cards in pagerViews. Pages are never inflated here; they are only
     * attached to and detached from the container, and each view is its own page key.
     */
    private class VipPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return pagerViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // A page key is the card view itself, so two views match when they have the same id
            // set in initMemberInfo.
            return view.getId() == ((View) object).getId();
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            // Returning the view makes it the key that isViewFromObject and destroyItem receive
            // later.
            container.addView(pagerViews.get(position));
            return pagerViews.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pagerViews.get(position));
        }
    }

    /**
     * Lists six fixed perks that all share one icon. Nothing here depends on the user or the
     * plans.
     */
    private class PrivilegeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<PrivilegeInfo> privilegeInfos = new ArrayList<>();

        public PrivilegeAdapter() {
            PrivilegeInfo info = new PrivilegeInfo();
            info.name = "高清拍摄";
            info.desc = "高清无水印拍视频";
            info.icon = R.drawable.ic_privilege_effects;
            privilegeInfos.add(info);
            info = new PrivilegeInfo();
            info.name = "特权模版";
            info.desc = "解锁全部会员模版";
            info.icon = R.drawable.ic_privilege_effects;
            privilegeInfos.add(info);
            info = new PrivilegeInfo();
            info.name = "贴纸素材";
            info.desc = "解锁全部贴纸素材";
            info.icon = R.drawable.ic_privilege_effects;
            privilegeInfos.add(info);
            info = new PrivilegeInfo();
            info.name = "无水印";
            info.desc = "保存无水印视频";
            info.icon = R.drawable.ic_privilege_effects;
            privilegeInfos.add(info);
            info = new PrivilegeInfo();
            info.name = "免广告";
            info.desc = "界面清爽无广告";
            info.icon = R.drawable.ic_privilege_effects;
            privilegeInfos.add(info);
            info = new PrivilegeInfo();
            info.name = "优先体验";
            info.desc = "新功能优先体验";
            info.icon = R.drawable.ic_privilege_effects;
            privilegeInfos.add(info);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_privilege, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only creates this ViewHolder type.
            ViewHolder viewHolder = (ViewHolder) holder;
            PrivilegeInfo info = privilegeInfos.get(position);
            viewHolder.iv_icon.setImageResource(info.icon);
            viewHolder.tv_title.setText(info.name);
            viewHolder.tv_desc.setText(info.desc);
        }

        @Override
        public int getItemCount() {
            return privilegeInfos.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            public View content_view;
            public ImageView iv_icon;
            public TextView tv_title;
            public TextView tv_desc;

            public ViewHolder(View view) {
                super(view);
                content_view = view.findViewById(R.id.content_view);
                iv_icon = view.findViewById(R.id.iv_icon);
                tv_title = view.findViewById(R.id.tv_title);
                tv_desc = view.findViewById(R.id.tv_desc);
            }
        }
    }

    /**
     * Handles the bottom buy button and the payment-record icon in the title bar. The plan cards'
     * own buttons have separate listeners.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_buy_vip) {
            // 会员列表尚未加载时不处理
            if (mViewPager.getCurrentItem() < memberInfos.size()) {
                // Buys the centred plan. For example, right after the pages load the current item
                // is 1, so the level-1 plan is chosen.
                selectPayType(memberInfos.get(mViewPager.getCurrentItem()));
            }
        } else if (id == R.id.iv_pay_record) {
            PayRecordListActivity.start(mContext);
        }
    }

    /**
     * Opens the pay-type dialog for one plan. The lambda's payType parameter shadows the field: 1
     * requires the WeChat app and 2 requires the Alipay app. A missing app shows a toast and no
     * order is made; otherwise an order is created for the choice.
     */
    private void selectPayType(MemberInfo memberInfo) {
        SelectPayTypeDialog dialog = new SelectPayTypeDialog(mContext, payType -> {
            if (payType == 1 && !PackageUtils.isInstall(mContext, "com.tencent.mm")) {
                ToastUtils.show(mContext, "微信未安装");
                return;
            }
            if (payType == 2 && !PackageUtils.isInstall(mContext, "com.eg.android.AlipayGphone")) {
                ToastUtils.show(mContext, "支付宝未安装");
                return;
            }
            createMemberOrder(memberInfo, payType);
        });
        dialog.setMemberInfo(memberInfo, 1);
        dialog.show();
    }

    /**
     * Shows a progress dialog that cannot be cancelled and records payType for the later order
     * check. It then asks the server for an order; success posts the OrderInfo to mHandler, and
     * failure posts the server's message.
     */
    private void createMemberOrder(MemberInfo memberInfo, int payType) {
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(mContext, "", "创建支付订单，请稍候", true, false);
        }
        this.payType = payType;
        new BuyMemberRequest.Builder(mContext)
                .setToken(userInfo.token)
                .setVipLevel(memberInfo.level)
                .setPayType(this.payType)//  支付方式:1 微信 2支付宝
                .build()
                .request(new BaseRequest.RequestListener() {
                    @Override
                    public void onResponse(BaseResponse response) {
                        if (response.isSuccess()) {
                            BuyMemberResponse buyMemberResponse = (BuyMemberResponse) response;
                            Message message = new Message();
                            message.what = MSG_CREATE_ORDER_SUCCEED;
                            message.obj = buyMemberResponse.getData();
                            mHandler.sendMessage(message);
                        } else {
                            Message message = new Message();
                            message.what = MSG_CREATE_ORDER_ERROR;
                            message.obj = response.getMsg();
                            mHandler.sendMessage(message);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        Message message = new Message();
                        message.what = MSG_CREATE_ORDER_ERROR;
                        // An empty message has a null obj, so the handler shows its generic
                        // order-failure toast instead of a server message.
                        mHandler.sendEmptyMessage(message.what);
                    }
                });
    }

    /**
     * Set when an order is created and read by checkOrderInfo. A later order overwrites it.
     */
    private String order_id;

    /**
     * A Handler built with no looper argument uses the looper of the constructing thread. An
     * activity is constructed on the main thread, so these branches run there and can touch views.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_CREATE_ORDER_ERROR:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    if (msg.obj != null) {
                        ToastUtils.show(mContext, (String) msg.obj);
                    } else {
                        ToastUtils.show(mContext, "订单创建失败");
                    }
                    break;
                case MSG_CREATE_ORDER_SUCCEED:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    OrderInfo orderInfo = (OrderInfo) msg.obj;
                    order_id = orderInfo.order_id;
                    // WeChat data wins when both are present. If neither is present, the flow
                    // stops here with the dialog already dismissed.
                    if (orderInfo.wxpay != null) {
                        weChatPay(orderInfo.wxpay);
                    } else if (orderInfo.alipay != null) {
                        alipay(orderInfo.alipay);
                    }
                    break;
                case MSG_ALIPAY_RESULT_SUCCEED:
                    // The map is the one alipay() posted from PayTask.payV2.
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    DLog.d(TAG, "支付宝：" + payResult.getResultStatus() + "_" + payResult.getMemo());
                    // Only status "9000" goes on to the server check. Any other status ends with
                    // the unfinished-payment toast.
                    if (payResult.getResultStatus().equals("9000")) {
                        checkOrderInfo();
                    } else {
                        ToastUtils.show(mContext, "支付未完成");
                    }
                    break;
                case MSG_CHECK_ORDER_ERROR:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    if (msg.obj != null) {
                        ToastUtils.show(mContext, (String) msg.obj);
                    } else {
                        ToastUtils.show(mContext, "订单查询失败");
                    }
                    break;
                case MSG_CHECK_ORDER_SUCCEED:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    // check-order's status 1 means the server has the payment; otherwise it is unfinished.
                    if (!Integer.valueOf(1).equals(msg.obj)) {
                        ToastUtils.show(mContext, "支付未完成");
                        break;
                    }
                    ToastUtils.show(mContext, "会员购买成功");
                    // Reads userInfo as it is right now; getUserInfo's callback shows it again once it is replaced.
                    updateVipUI();
                    break;
            }
        }
    };

    private void weChatPay(OrderInfo.WXPayInfo wxPayInfo) {
        // The receiver must be in place before the request is sent, so that the result broadcast
        // is not missed.
        registerBroadcastReceiver();
        DLog.d(TAG, "partnerid=" + wxPayInfo.partnerid);
        DLog.d(TAG, "prepayid=" + wxPayInfo.prepayid);
        DLog.d(TAG, "noncestr=" + wxPayInfo.noncestr);
        DLog.d(TAG, "timestamp=" + wxPayInfo.timestamp);
        DLog.d(TAG, "sign=" + wxPayInfo.sign);

        // The same app id string appears here, in registerApp and in req.appId, and all three must
        // match.
        IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        api.registerApp("YOUR_WECHAT_APP_ID");

        PayReq req = new PayReq();
        //APP_ID替换为你的应用从官方网站申请到的合法appId
        req.appId = "YOUR_WECHAT_APP_ID";
        req.partnerId = wxPayInfo.partnerid;
        req.prepayId = wxPayInfo.prepayid;
        // This is a fixed value, not taken from the server's order. All other signed fields are
        // copied from it unchanged.
        req.packageValue = "Sign=WXPay";
        req.nonceStr = wxPayInfo.noncestr;
        req.timeStamp = wxPayInfo.timestamp;
        req.sign = wxPayInfo.sign;

        api.sendReq(req);
    }

    /**
     * Receives the WeChat payment result, sent inside this app under the action WX_PAY_RESULT. It
     * unregisters itself on the first broadcast, so each weChatPay call covers one result. Only
     * success starts the order check. User cancel and general error show the unfinished toast, and
     * any other code only unregisters.
     */
    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            //取消注册的事件接收器
            unregisterReceiver(mBroadcastReceiver);

            String action = intent.getAction();
            if ("WX_PAY_RESULT".equals(action)) {
                // A missing extra reads as 0.
                int errCode = intent.getIntExtra("resultCode", 0);
                switch (errCode) {
                    case BaseResp.ErrCode.ERR_OK:
                        DLog.d(TAG, "微信支付成功 onResp: " + errCode);
                        checkOrderInfo();
                        break;
                    case BaseResp.ErrCode.ERR_USER_CANCEL:
                        DLog.d(TAG, "微信支付用户取消 onResp: " + errCode);
                        ToastUtils.show(mContext, "支付未完成");
                        break;
                    case BaseResp.ErrCode.ERR_COMM:
                        DLog.d(TAG, "微信支付错误 onResp: " + errCode);
                        ToastUtils.show(mContext, "支付未完成");
                        break;
                }
            }
        }
    };

    private void registerBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("WX_PAY_RESULT");
        // RECEIVER_NOT_EXPORTED means only broadcasts from this app's own package can reach the
        // receiver.
        ContextCompat.registerReceiver(mContext, mBroadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * payV2 blocks until the Alipay flow ends, so it runs on a new thread. Its result map goes
     * back to the main thread through mHandler for checking.
     */
    private void alipay(final String authInfo) {
        Runnable payRunnable = () -> {
            PayTask alipay = new PayTask(mActivity);
            // 调用支付接口，获取支付结果
            Map<String, String> result = alipay.payV2(authInfo, true);
            Message msg = new Message();
            msg.what = MSG_ALIPAY_RESULT_SUCCEED;
            msg.obj = result;
            mHandler.sendMessage(msg);
        };

        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Starts the user refresh and the order check at once, with no fixed order between their
     * answers. Both use userInfo's token. It needs order_id and payType left by the last created
     * order. Unlike the order dialog, this one can be cancelled by the user.
     */
    private void checkOrderInfo() {
        getUserInfo(userInfo.token);
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(mContext, "", "支付结果确认中", true, true);
        }
        new CheckOrderRequest.Builder(mContext)
                .setToken(userInfo.token)
                .setOrderId(order_id)
                .setPayType(payType)
                .build()
                .request(new BaseRequest.RequestListener() {
                    @Override
                    public void onResponse(BaseResponse response) {
                        if (response.isSuccess()) {
                            CheckOrderResponse buyMemberResponse = (CheckOrderResponse) response;
                            Message message = new Message();
                            message.what = MSG_CHECK_ORDER_SUCCEED;
                            // The data is compared against 1 in MSG_CHECK_ORDER_SUCCEED to decide
                            // whether the purchase went through.
                            message.obj = buyMemberResponse.getData();
                            mHandler.sendMessage(message);
                        } else {
                            Message message = new Message();
                            message.what = MSG_CHECK_ORDER_ERROR;
                            message.obj = response.getMsg();
                            mHandler.sendMessage(message);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        Message message = new Message();
                        message.what = MSG_CHECK_ORDER_ERROR;
                        // With obj null, the handler falls back to its generic order-query failure
                        // toast.
                        mHandler.sendEmptyMessage(message.what);
                    }
                });
    }

    /**
     * Replaces userInfo with the server's copy, keeps the token it was called with and marks the
     * user logged in. It stores the result in the application and the token cache, then broadcasts
     * UPDATE_USER_UI for other screens. On error userInfo is left as it was.
     */
    private void getUserInfo(String token) {
        new UserInfoRequest.Builder(mContext)
                .setToken(token)
                .build()
                .request(new BaseRequest.RequestListener() {
                    @Override
                    public void onResponse(BaseResponse response) {
                        UserInfoResponse userInfoResponse = (UserInfoResponse) response;
                        userInfo = userInfoResponse.getData();
                        userInfo.isLogin = true;
                        userInfo.isLogout = false;
                        userInfo.token = token;
                        MyApplication.getInstance().setUserInfo(userInfo);
                        UserCacheUtils.setToken(mContext, userInfo.token);
                        sendBroadcast(new Intent("UPDATE_USER_UI"));
                        // This screen too: the order check may have shown the old user before this answer came.
                        runOnUiThread(() -> updateVipUI());
                    }

                    @Override
                    public void onError(Exception e) {
                    }
                });
    }

    /**
     * Launches this screen from any context with a plain intent that carries no extras.
     */
    public static void start(Context context) {
        Intent starter = new Intent(context, VipActivity.class);
        context.startActivity(starter);
    }
}
