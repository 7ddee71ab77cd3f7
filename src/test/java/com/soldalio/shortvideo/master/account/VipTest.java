/*
 * Covers the VIP screen: its member cards, buying a card through WeChat or Alipay, the VIP state
 * after a payment, and the pay record list. Each test logs a user in and opens VipActivity from
 * the Me tab, then waits for the card pager to load. A purchase goes through the pay-type dialog.
 * The app then creates an order, which newOrder picks up from its order_id field; WeChat's reply
 * comes through WXPayEntryActivity, and Alipay answers on its own. The server's admin endpoint
 * marks orders as paid, and orderStatus reads an order's status back.
 */
package com.soldalio.shortvideo.master.account;

import static com.soldalio.shortvideo.master.account.Account.app;
import static com.soldalio.shortvideo.master.account.Account.idle;
import static com.soldalio.shortvideo.master.account.Account.meTab;
import static com.soldalio.shortvideo.master.account.Account.open;
import static com.soldalio.shortvideo.master.account.Account.text;
import static com.soldalio.shortvideo.master.account.Account.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.TestEnv;
import com.soldalio.shortvideo.master.activity.HomeActivity;
import com.soldalio.shortvideo.master.activity.PayRecordListActivity;
import com.soldalio.shortvideo.master.activity.VipActivity;
import com.soldalio.shortvideo.master.application.MyApplication;
import com.soldalio.shortvideo.master.dialog.SelectPayTypeDialog;
import com.soldalio.shortvideo.master.model.UserInfo;
import com.soldalio.shortvideo.master.web.request.BuyMemberRequest;
import com.soldalio.shortvideo.master.web.request.CheckOrderRequest;
import com.soldalio.shortvideo.master.web.response.BuyMemberResponse;
import com.soldalio.shortvideo.master.web.response.CheckOrderResponse;
import com.soldalio.shortvideo.master.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/** Jobs 10–11: member cards, buying through the pay apps, the VIP state and the pay records. */
@RunWith(RobolectricTestRunner.class)
public class VipTest {
    /**
     * Alipay's package name; it is installed only once the Alipay path is tested.
     */
    private static final String ALIPAY = "com.eg.android.AlipayGphone";

    @Before
    public void setUp() {
        TestEnv.server();
    }

    /** The VIP screen from the Me tab, with the member cards loaded. */
    private static VipActivity vipScreen(HomeActivity home) {
        // The cards arrive from a request, so the pager has no adapter until the response is
        // handled.
        VipActivity vip = open(home, home.findViewById(R.id.tv_vip_kaitong), VipActivity.class);
        ViewPager pager = vip.findViewById(R.id.mViewPager);
        TestEnv.waitFor(() -> pager.getAdapter() != null, 10000);
        return vip;
    }

    /** Taps "buy" for the card shown and pays with the given way (1 WeChat, 2 Alipay) in the pay dialog. */
    private static void buy(VipActivity vip, int payType) {
        // The click shows a SelectPayTypeDialog. Any payType other than 1 picks the Alipay row,
        // and the final idle() runs what the pay button posted.
        vip.findViewById(R.id.btn_buy_vip).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof SelectPayTypeDialog);
        dialog.findViewById(payType == 1 ? R.id.ll_pay_wx : R.id.ll_pay_zfb).performClick();
        dialog.findViewById(R.id.btn_pay).performClick();
        idle();
    }

    /** Waits for the order the app created and handed to the pay app (known to the pay provider). */
    private static String newOrder(VipActivity vip, String previous) {
        // A one-element array lets the lambda keep the value it read. The wait ends when order_id
        // is set and differs from previous, which is how a second purchase's order is told apart
        // from the first one still held in the field.
        String[] id = new String[1];
        TestEnv.waitFor(() -> (id[0] = ReflectionHelpers.getField(vip, "order_id")) != null && !id[0].equals(previous), 10000);
        return id[0];
    }

    /** WeChat returns its pay result to the app's pay entry activity. */
    private static void weChatAnswers(int errCode) {
        // Builds a PayResp with only an error code, then sends it through WXPayEntryActivity.
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        Account.weChatAnswers(resp, WXPayEntryActivity.class);
    }

    private static int orderStatus(String orderId, int payType) throws Exception {
        // Uses the current user's token, so it must run while that user is still logged in.
        CheckOrderResponse r = TestEnv.call(new CheckOrderRequest.Builder(app())
                .setToken(MyApplication.getInstance().getUserInfo().token).setOrderId(orderId).setPayType(payType).build());
        assertTrue(r.getMsg(), r.isSuccess());
        // The response's data is the order's status; unpaid orders read 0 in these tests.
        return r.getData();
    }

    @Test
    public void buyLeftUnpaidGivesNoVip() throws Exception {
        Account.login(Account.phone(21));
        VipActivity vip = vipScreen(meTab());
        ViewPager pager = vip.findViewById(R.id.mViewPager);
        // There are three cards, and the pager starts on item 1.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // The view with id 2 is expected to hold the year card's name and prices.
        View year = vip.findViewById(2);
        assertEquals("年度会员", text(year, R.id.tv_name));
        assertEquals("59.00", text(year, R.id.tv_current_price));
        assertEquals("¥129.00", text(year, R.id.tv_original_price));
        // The user panel stays hidden while the user is not a member.
        assertEquals(View.GONE, vip.findViewById(R.id.ll_user).getVisibility());
        assertEquals("立即开通", text(vip, R.id.btn_buy_vip));

        // the pay app must be installed before any order is made
        buy(vip, 1);
        toast("微信未安装");
        buy(vip, 2);
        toast("支付宝未安装");
        assertNull(ReflectionHelpers.getField(vip, "order_id"));

        // WeChat: the user cancels in WeChat
        Account.install(Account.WECHAT);
        buy(vip, 1);
        String first = newOrder(vip, null);
        // An error code of -2 is the SDK's user-cancel code; the order stays at status 0.
        weChatAnswers(-2);
        toast("支付未完成");
        assertEquals(0, orderStatus(first, 1));

        // WeChat reports success, but the server has no payment for the order
        buy(vip, 1);
        String second = newOrder(vip, first);
        weChatAnswers(0);
        // Waits for any toast, then requires it to be the unpaid one, so a success toast fails at
        // once instead of timing out.
        TestEnv.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
        assertEquals("支付未完成", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();

        // Alipay: the pay SDK answers unpaid
        Account.install(ALIPAY);
        // The Alipay path gets no answer from the test; the app's own call to the pay SDK comes
        // back unpaid.
        buy(vip, 2);
        String third = newOrder(vip, second);
        toast("支付未完成");
        assertEquals(0, orderStatus(third, 2));

        // None of the three attempts made the user a member, either on the server or in the app.
        UserInfo user = Account.serverUser();
        assertFalse(user.isVip);
        assertFalse(MyApplication.getInstance().getUserInfo().isVip);
        assertEquals(View.GONE, vip.findViewById(R.id.ll_user).getVisibility());
    }

    @Test
    public void paidOrderIsShownAsVip() throws Exception {
        Account.login(Account.phone(22));
        HomeActivity home = meTab();
        Account.install(Account.WECHAT);
        VipActivity vip = vipScreen(home);
        buy(vip, 1);
        String order = newOrder(vip, null);
        // The order is marked paid on the server before WeChat's success arrives, so the app's
        // check finds the payment.
        assertEquals(200, TestEnv.get("/admin/mark-paid?order_id=" + order).getIntValue("code"));
        weChatAnswers(0);
        toast("会员购买成功");

        // The expected due date is twelve months from today, in the format the screen uses.
        Calendar due = Calendar.getInstance();
        due.add(Calendar.MONTH, 12);
        String dueText = new SimpleDateFormat("yyyy-MM-dd").format(due.getTime());
        // The user panel appears once the app has refreshed the user after the purchase.
        TestEnv.waitFor(() -> vip.findViewById(R.id.ll_user).getVisibility() == View.VISIBLE, 10000);
        assertEquals("年卡会员", text(vip, R.id.tv_vip_desc));
        assertEquals("到期时间：" + dueText, text(vip, R.id.tv_vip_due_time));
        UserInfo user = MyApplication.getInstance().getUserInfo();
        assertTrue(user.isVip);
        // The card bought here is level 1, which is shown as the year card.
        assertEquals(1, user.vipLevel);
        // UPDATE_USER_UI: the Me tab shows the membership
        TestEnv.waitFor(() -> "年卡会员".equals(text(home, R.id.tv_vip_desc)), 5000);
        assertEquals("会员特权", text(home, R.id.tv_vip_kaitong));
    }

    @Test
    public void payRecordsOfTheUser() throws Exception {
        Account.login(Account.phone(23));
        HomeActivity home = meTab();
        VipActivity vip = vipScreen(home);
        PayRecordListActivity records = open(vip, vip.findViewById(R.id.iv_pay_record), PayRecordListActivity.class);
        // The record list starts empty and shows its empty view, which is disabled.
        TestEnv.waitFor(() -> records.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE, 10000);
        assertEquals("没有记录", text(records, R.id.tv_empty));
        assertFalse(records.findViewById(R.id.tv_empty).isEnabled());

        // a paid month card by WeChat, an unpaid quarter card and a paid year card by Alipay
        String token = MyApplication.getInstance().getUserInfo().token;
        // Each row is {vipLevel, payType, paid}: level 3 paid with WeChat, level 2 left unpaid,
        // and level 1 paid with Alipay. They are bought through the request API in this order, and
        // only rows with paid equal to 1 are marked paid.
        int[][] orders = {{3, 1, 1}, {2, 2, 0}, {1, 2, 1}};
        for (int[] o : orders) {
            BuyMemberResponse r = TestEnv.call(new BuyMemberRequest.Builder(app()).setToken(token).setVipLevel(o[0]).setPayType(o[1]).build());
            assertTrue(r.getMsg(), r.isSuccess());
            if (o[2] == 1) TestEnv.get("/admin/mark-paid?order_id=" + r.getData().order_id);
        }
        // The list is opened again so that it loads the orders made since the first visit.
        PayRecordListActivity again = open(vip, vip.findViewById(R.id.iv_pay_record), PayRecordListActivity.class);
        RecyclerView list = again.findViewById(R.id.rv_record);
        // Two rows, not three: the unpaid order is not listed.
        TestEnv.waitFor(() -> list.getChildCount() == 2, 10000);
        // The newest order comes first, so row 0 is the year card paid last and row 1 is the month
        // card.
        View newest = list.getChildAt(0);
        View older = list.getChildAt(1);
        assertEquals("年度会员", text(newest, R.id.tv_title));
        assertEquals("59.00元", text(newest, R.id.tv_price));
        // The shadow gives the resource id the drawable was created from, which tells the Alipay
        // icon from the WeChat one.
        assertEquals(R.drawable.ic_pay_zfb, shadowOf(((ImageView) newest.findViewById(R.id.iv_icon)).getDrawable()).getCreatedFromResId());
        assertEquals("月度会员", text(older, R.id.tv_title));
        assertEquals("12.00元", text(older, R.id.tv_price));
        assertEquals(R.drawable.ic_pay_wx, shadowOf(((ImageView) older.findViewById(R.id.iv_icon)).getDrawable()).getCreatedFromResId());
        // The time is only checked for its yyyy-MM-dd HH:mm:ss shape, since its value depends on
        // when the order was made.
        assertTrue(text(newest, R.id.tv_time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(View.GONE, again.findViewById(R.id.loading_progressbar).getVisibility());
    }
}
