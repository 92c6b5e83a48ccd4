/*
 * Drives the top-up, card, deposit, invest and investment-record screens under Robolectric against
 * the server from TestSupport.server(), and checks each screen's effect by what the server then
 * reports for the user. Each test signs in a fresh phone number through user(), opens screens with
 * open(), taps views by id, and polls with waitUntil until a toast, dialog or started intent
 * appears. Payment outcomes come from the PayTask and WXAPIFactory test switches, which
 * resetPayments turns off after every test so one test's paid or cancelled state cannot leak into
 * the next. startServer blanks the shared Constant identity fields for the same reason.
 */
package com.solneren.app.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.dalong.marqueeview.MarqueeView;
import com.github.czy1121.view.CornerLabelView;
import com.solneren.app.R;
import com.solneren.app.TestSupport;
import com.solneren.app.bean.InvestOrderInfo;
import com.solneren.app.bean.PersonChildInfo;
import com.solneren.app.bean.RechargeChildInfo;
import com.solneren.app.service.QueryOrderApiService;
import com.solneren.app.service.QueryPersonApiService;
import com.solneren.app.service.RechargeRecordApiService;
import com.solneren.app.service.UnLoginApiService;
import com.solneren.app.util.Constant;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.solneren.app.TestSupport.api;
import static com.solneren.app.TestSupport.login;
import static com.solneren.app.TestSupport.payNotice;
import static com.solneren.app.TestSupport.signIn;
import static com.solneren.app.TestSupport.tradeNo;
import static com.solneren.app.TestSupport.verify;
import static com.solneren.app.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Top-up, cards, deposit and the payment result (job 12), invest and its records (job 13), through
 * the screens against the stand-in server and the payment stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentScreensTest {

    /**
     * Application context used to build every screen's explicit intent and to store the signed-in
     * token.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() {
        // Called only so the server is in place before any screen sends a request; its return
        // value is not kept, since outages are set through TestSupport.server() where needed.
        TestSupport.server();
        Constant.REAL_NAME = "";  // no profile loaded yet in this process (other tests' screens set them)
        Constant.CARD_ID = "";
    }

    @After
    public void resetPayments() {
        // All three switches are cleared, including cancelled, because
        // depositIsRefusedUnverifiedCancelStaysAndPaidSetsIt sets it mid-test and a failing
        // assertion would otherwise leave it on.
        PayTask.setPaidForTests(false);
        PayTask.setCancelledForTests(false);
        WXAPIFactory.setPaidForTests(false);
    }

    /**
     * The token comes from the API login and is then handed to signIn so the screens send it; it
     * is returned so the test can query the server directly with the same identity.
     */
    private String user(String phone) throws Exception {
        String token = login(phone);
        signIn(app, token, phone);
        return token;
    }

    /**
     * Fetches the profile anew on each call, so checks made after a payment see the server's
     * current money, type and deposit_status rather than a cached copy.
     */
    private static PersonChildInfo me(String token) throws Exception {
        return api(QueryPersonApiService.class).getUserInfo(token).execute().body().data;
    }

    private <T extends Activity> T open(Class<T> screen, Intent extras) {
        // setup() followed by visible() attaches the window, so performClick and dispatchKeyEvent
        // reach the views; the caller's extras are copied onto an explicit intent for the screen.
        return Robolectric.buildActivity(screen, new Intent(app, screen).putExtras(extras)).setup().visible().get();
    }

    private static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static Intent nextStarted(final Activity a) throws Exception {
        // Screens start the next activity only after an asynchronous answer, so this polls; peek
        // does not consume the intent, and the following get does, so a later call sees the next
        // one started.
        waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    /** The text of the latest toast, plain or ToastUtil's custom one. */
    private static String toast() {
        Toast t = ShadowToast.getLatestToast();
        if (t == null) {
            return null;
        }
        // A custom toast carries its own view, whose text sits in the chapterName TextView; a
        // plain toast has no view, so the shadow's recorded text is read instead.
        return t.getView() == null ? ShadowToast.getTextOfLatestToast() : ((TextView) t.getView().findViewById(R.id.chapterName)).getText().toString();
    }

    private static void waitToast(final String text) throws Exception {
        // A null toast never matches, because equals is called on the expected text.
        waitUntil(() -> text.equals(toast()));
    }

    /** Opens the result screen as the payment screen asked and checks its image and text. */
    private PayResultActivity result(Intent asked, int image, String text) {
        assertEquals(PayResultActivity.class.getName(), asked.getComponent().getClassName());
        PayResultActivity r = open(PayResultActivity.class, asked);
        assertEquals(image, shadowOf(((ImageView) r.findViewById(R.id.iv_payImg)).getDrawable()).getCreatedFromResId());
        assertEquals(text, ((TextView) r.findViewById(R.id.tv_payResult)).getText().toString());
        // The back arrow is hidden on the result screen, so leaving goes through the back key or
        // the tv_right button, which this test class exercises.
        assertEquals(View.INVISIBLE, r.findViewById(R.id.iv_back).getVisibility());
        return r;
    }

    @Test
    public void topUpByAlipayFailsUnpaidAndCreditsTheBalanceWhenPaid() throws Exception {
        String token = user("13908000001");
        CarRechargeActivity a = open(CarRechargeActivity.class, new Intent().putExtra("notice", "新用户充值有礼"));
        // A non-empty notice extra makes the marquee bar visible; the second open without the
        // extra expects it GONE.
        assertEquals(View.VISIBLE, a.findViewById(R.id.Marquee).getVisibility());
        MarqueeView marquee = a.findViewById(R.id.mMarqueeView);
        assertEquals("新用户充值有礼", marquee.getText().toString());
        // The marquee only scrolls while selected, so the screen is expected to select it itself.
        assertTrue(marquee.isSelected());
        tap(a, R.id.tv_fiveThousand);
        tap(a, R.id.rl_alipay);
        try { // an error status has no body: the failure is told
            TestSupport.server().outage("order!createOrder.action", 500);
            tap(a, R.id.tv_recharge);
            waitToast("获取信息失败");
        } finally {
            TestSupport.server().heal();
        }
        // With the outage healed but PayTask not marked paid, the order is created and the payment
        // fails, so the failure result screen is opened and the top-up screen finishes.
        tap(a, R.id.tv_recharge);
        PayResultActivity r = result(nextStarted(a), R.mipmap.paymentfailure, "支付失败");
        assertTrue(a.isFinishing());
        r.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(r.isFinishing());
        // Checked with a zero delta: the unpaid order must not have credited anything.
        assertEquals(0, me(token).money, 0);

        PayTask.setPaidForTests(true);
        a = open(CarRechargeActivity.class, new Intent());
        assertEquals(View.GONE, a.findViewById(R.id.Marquee).getVisibility());
        tap(a, R.id.tv_fiveThousand);
        tap(a, R.id.rl_alipay);
        tap(a, R.id.tv_recharge);
        r = result(nextStarted(a), R.mipmap.paymentsuccess, "支付成功");
        tap(r, R.id.tv_right);
        assertTrue(r.isFinishing());
        // After the paid run the server is expected to report a balance of exactly 100.
        assertEquals(100, me(token).money, 0);
    }

    @Test
    public void payOneLocksTheSmallAmountsAndWeChatPaysFifty() throws Exception {
        String token = user("13908000002");
        WXAPIFactory.setPaidForTests(true);
        // Captured by identity so waitUntil can notice when a new WeChat request replaces it.
        final BaseReq before = WXAPIFactory.getLastRequestForTests();
        CarRechargeActivity a = open(CarRechargeActivity.class, new Intent().putExtra("pay", 1));
        // With pay set to 1 the three smaller amounts carry no click listeners at all, so tapping
        // them could not change the chosen amount.
        for (int id : new int[]{R.id.tv_hundred, R.id.tv_fiveHundred, R.id.tv_oneThousand}) {
            assertFalse(a.findViewById(id).hasOnClickListeners());
        }
        // No amount is tapped, and WeChat is used without tapping rl_alipay, so both the default
        // amount (50, checked below) and the default payment way come from the screen.
        tap(a, R.id.tv_recharge);
        waitUntil(() -> WXAPIFactory.getLastRequestForTests() != before);
        PayReq req = (PayReq) WXAPIFactory.getLastRequestForTests();
        assertEquals("YOUR_WECHAT_APP_ID", req.appId);
        assertEquals("Sign=WXPay", req.packageValue);
        // Only checks that the server-signed fields arrived; their values change with every order.
        assertTrue(req.partnerId != null && req.prepayId != null && req.nonceStr != null && req.timeStamp != null && req.sign != null);
        assertEquals(50, me(token).money, 0);
    }

    @Test
    public void aCardCostsItsOwnPriceAndItsUserCannotBuyAnother() throws Exception {
        String token = user("13908000003");
        WXAPIFactory.setPaidForTests(true);
        BaseReq before = WXAPIFactory.getLastRequestForTests();
        // The user's current type is passed in, as the screen decides from it whether a card may
        // be bought.
        CarRechargeActivity a = open(CarRechargeActivity.class, new Intent().putExtra("userType", me(token).type));
        tap(a, R.id.tv_OneBai);
        tap(a, R.id.tv_monthCard);
        tap(a, R.id.tv_recharge);
        // Card purchases are confirmed asynchronously, so the test polls until the profile shows
        // type 5.
        waitUntil(() -> me(token).type == 5);
        // The first record of page 0 is read; this user has made no other payment, so it is the
        // card purchase.
        RechargeChildInfo record = api(RechargeRecordApiService.class).getRechargecord(token, 0).execute().body().data.get(0);
        assertEquals(5, record.type);
        assertEquals(30.0, record.money, 0);  // the month card's price, not the 200 tapped before it
        // Buying a card records a payment but leaves the balance at 0.
        assertEquals(0, me(token).money, 0);
        before = WXAPIFactory.getLastRequestForTests();
        // Reopened with type 5, the week card is refused by a toast raised at once, before any
        // request.
        a = open(CarRechargeActivity.class, new Intent().putExtra("userType", me(token).type));
        tap(a, R.id.tv_weekCard);
        tap(a, R.id.tv_recharge);
        assertEquals("您已经是月卡用户,不能再开其他卡", toast());
        // The looper is drained so any work the tap queued would have run, and the last WeChat
        // request is still the same object, meaning none was sent.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertSame(before, WXAPIFactory.getLastRequestForTests());
        assertEquals(5, me(token).type);
    }

    @Test
    public void depositIsRefusedUnverifiedCancelStaysAndPaidSetsIt() throws Exception {
        String token = user("13908000004");
        RechargeActivity a = open(RechargeActivity.class, new Intent());
        assertEquals("押金充值", ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
        tap(a, R.id.rl_alipay);
        tap(a, R.id.tv_recharge);
        // An unverified user is refused before any payment is attempted.
        waitToast("请先进行实名认证");
        verify(token, "440301198008088010");
        PayTask.setCancelledForTests(true);
        tap(a, R.id.tv_recharge);
        waitToast("支付取消");
        assertFalse(a.isFinishing());
        // Cancelling neither finishes the screen nor starts the result screen, and deposit_status
        // stays 0.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(0, me(token).deposit_status);
        PayTask.setCancelledForTests(false);
        PayTask.setPaidForTests(true);
        tap(a, R.id.tv_recharge);
        result(nextStarted(a), R.mipmap.paymentsuccess, "支付成功");
        assertEquals(1, me(token).deposit_status);
    }

    private static AlertDialog dialog() throws Exception {
        // Waits for a dialog that is both the latest and still showing, so one already dismissed
        // is never returned.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void investByAlipayShowsTheTotalConfirmsAndOpensTheRecords() throws Exception {
        String token = user("13908000005");
        verify(token, "440301198008088029");
        PersonChildInfo me = me(token);
        // Left blank, these fields make InvestActivity refuse the order, as
        // investRefusesAnEmptyCountAndAMissingIdentityAndCloseLeaves shows.
        Constant.REAL_NAME = me.real_name; // as the menu stores them from the profile
        Constant.CARD_ID = me.card_id;
        InvestActivity a = open(InvestActivity.class, new Intent());
        // The investment agreement dialog is shown as soon as the screen opens and must be
        // accepted before the form is used.
        AlertDialog protocol = dialog();
        assertTrue(shadowOf(protocol).getMessage().toString().contains("共享投资协议"));
        protocol.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(protocol.isShowing());
        ((EditText) a.findViewById(R.id.invest_count)).setText("2");
        TextView total = a.findViewById(R.id.invest_cipher);
        // Count 2 at 1500.0 per unit gives 2 × 1500.0 = 3000.0, the total at the end of the line.
        assertEquals("x　1500.0元/辆　=　3000.0元", total.getText().toString());
        int at = total.getText().toString().indexOf("3000.0");
        // Only spans covering the first character of the total are checked; if there are none the
        // loop asserts nothing.
        for (AbsoluteSizeSpan span : ((Spanned) total.getText()).getSpans(at, at + 1, AbsoluteSizeSpan.class)) {
            assertEquals(80, span.getSize()); // the total is drawn large, the rest small
        }
        tap(a, R.id.rl_alipay);
        tap(a, R.id.tv_recharge);
        AlertDialog confirm = dialog();
        String text = shadowOf(confirm).getMessage().toString();
        // The confirmation must name the user, the ID card number and the count of two before the
        // payment is sent.
        assertTrue(text, text.contains(me.real_name) && text.contains(me.card_id) && text.contains("投资2辆"));
        PayTask.setPaidForTests(true);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent records = nextStarted(a);
        assertEquals(DetailsActivity.class.getName(), records.getComponent().getClassName());
        DetailsActivity d = open(DetailsActivity.class, records);
        RecyclerView list = d.findViewById(R.id.recyclerView);
        // The corner label appears only once a record row is bound, so it marks that the list has
        // loaded.
        waitUntil(() -> list.findViewById(R.id.cornerLabelView) != null);
        assertEquals("投资数量:　2", ((TextView) list.findViewById(R.id.detail_count)).getText().toString());
        // The same 3000 total, now formatted with two decimals by the records list.
        assertEquals("投资金额:　3000.00", ((TextView) list.findViewById(R.id.detail_money)).getText().toString());
        // A freshly paid investment is shown in the pending-review state.
        assertEquals("待审核", ((CornerLabelView) list.findViewById(R.id.cornerLabelView)).getText1());
    }

    @Test
    public void investRefusesAnEmptyCountAndAMissingIdentityAndCloseLeaves() throws Exception {
        user("13908000006");
        InvestActivity a = open(InvestActivity.class, new Intent());
        AlertDialog protocol = dialog();
        // The first tap comes with the count empty, so the count is refused before identity is
        // checked.
        tap(a, R.id.tv_recharge);
        assertEquals("请填写投资共享单车数量~", toast());
        ((EditText) a.findViewById(R.id.invest_count)).setText("1");
        tap(a, R.id.tv_recharge);
        // With a count of 1, the Constant identity fields that startServer blanked now cause the
        // refusal.
        assertEquals("身份信息错误,请联系客服人员", toast());
        // Declining the agreement closes the screen.
        protocol.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void recordsLoadPagesOfSixToTheEndAndRefresh() throws Exception {
        String token = user("13908000007");
        verify(token, "440301198008088037");
        for (int n = 1; n <= 7; n++) {
            // Seven paid investments are made; payNotice marks each order paid using the trade
            // number taken from its signed data.
            InvestOrderInfo order = api(QueryOrderApiService.class).getInvestOrderInfo(token, n, 11, "共享投资", "共享投资").execute().body();
            payNotice(tradeNo(order.data.sign));
        }
        // Pages hold six records, so the first load shows 6 rows plus the load-more footer, 7
        // items.
        DetailsActivity d = open(DetailsActivity.class, new Intent());
        RecyclerView list = d.findViewById(R.id.recyclerView);
        waitUntil(() -> list.getAdapter() != null);
        RecyclerView.LayoutManager layout = list.getLayoutManager();
        try { // the second page fails on the network: the footer offers a retry, and a tap asks again
            // Status 0 makes the next page fail at the network level rather than with an error
            // answer.
            TestSupport.server().outage("invest!getInvestList.action", 0);
            waitUntil(() -> {
                // Scrolling to the last item is what asks for the next page, so it is repeated on
                // every poll.
                list.scrollToPosition(list.getAdapter().getItemCount() - 1);
                View failed = list.findViewById(R.id.load_more_load_fail_view);
                return failed != null && failed.getVisibility() == View.VISIBLE;
            });
        } finally {
            TestSupport.server().heal();
        }
        // Still 6 rows and the footer: the failed page added nothing.
        assertEquals(7, list.getAdapter().getItemCount());
        ((View) list.findViewById(R.id.load_more_load_fail_view).getParent()).performClick();
        waitUntil(() -> { // the user scrolls to the bottom until the list ends
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            // The seventh record and the end footer give 8 items once the list has reached its
            // end.
            return list.getAdapter().getItemCount() == 8 && list.findViewById(R.id.load_more_load_end_view) != null
                && list.findViewById(R.id.load_more_load_end_view).getVisibility() == View.VISIBLE;
        });
        assertSame(layout, list.getLayoutManager()); // pages are appended where the list was scrolled
        d.onRefresh();
        // A refresh reloads the first page only, so the count drops back to 6 rows plus the
        // footer, 7.
        waitUntil(() -> list.getAdapter().getItemCount() == 7);
    }

    @Test
    public void noRecordsShowTheEmptyViewAndARefusedRefreshStopsTheSpinner() throws Exception {
        String token = user("13908000008");
        DetailsActivity d = open(DetailsActivity.class, new Intent());
        RecyclerView list = d.findViewById(R.id.recyclerView);
        // A user with no records gets a single child, the empty view.
        waitUntil(() -> list.getAdapter() != null && list.getChildCount() == 1);
        assertEquals("暂无投资记录", ((TextView) list.getChildAt(0)).getText().toString());
        // Logging out on the server makes the next refresh's token refused, which must still end
        // with a toast and the spinner stopped.
        api(UnLoginApiService.class).logout(token).execute();
        SwipeRefreshLayout swipe = d.findViewById(R.id.swipRefreshLayout);
        swipe.setRefreshing(true); // as the pull does before it calls the listener
        d.onRefresh();
        waitUntil(() -> toast() != null);
        assertFalse(swipe.isRefreshing());
        try { // an error status has no body: the failure is told and the spinner stops
            TestSupport.server().outage("invest!getInvestList.action", 500);
            swipe.setRefreshing(true);
            d.onRefresh();
            waitToast("获取信息失败");
            assertFalse(swipe.isRefreshing());
        } finally {
            TestSupport.server().heal();
        }
    }
}
