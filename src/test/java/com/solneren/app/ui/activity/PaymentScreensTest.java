package com.solneren.app.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.dalong.marqueeview.MarqueeView;
import com.solneren.app.R;
import com.solneren.app.TestSupport;
import com.solneren.app.bean.PersonChildInfo;
import com.solneren.app.service.QueryPersonApiService;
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
import org.robolectric.shadows.ShadowToast;

import static com.solneren.app.TestSupport.api;
import static com.solneren.app.TestSupport.login;
import static com.solneren.app.TestSupport.signIn;
import static com.solneren.app.TestSupport.verify;
import static com.solneren.app.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Top-up, cards, deposit and the payment result (job 12), through the screens against the stand-in
 * server and the payment stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentScreensTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() {
        TestSupport.server();
    }

    @After
    public void resetPayments() {
        PayTask.setPaidForTests(false);
        PayTask.setCancelledForTests(false);
        WXAPIFactory.setPaidForTests(false);
    }

    private String user(String phone) throws Exception {
        String token = login(phone);
        signIn(app, token, phone);
        return token;
    }

    private static PersonChildInfo me(String token) throws Exception {
        return api(QueryPersonApiService.class).getUserInfo(token).execute().body().data;
    }

    private <T extends Activity> T open(Class<T> screen, Intent extras) {
        return Robolectric.buildActivity(screen, new Intent(app, screen).putExtras(extras)).setup().visible().get();
    }

    private static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static Intent nextStarted(final Activity a) throws Exception {
        waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    /** The text of the latest toast, plain or ToastUtil's custom one. */
    private static String toast() {
        Toast t = ShadowToast.getLatestToast();
        if (t == null) {
            return null;
        }
        return t.getView() == null ? ShadowToast.getTextOfLatestToast() : ((TextView) t.getView().findViewById(R.id.chapterName)).getText().toString();
    }

    private static void waitToast(final String text) throws Exception {
        waitUntil(() -> text.equals(toast()));
    }

    /** Opens the result screen as the payment screen asked and checks its image and text. */
    private PayResultActivity result(Intent asked, int image, String text) {
        assertEquals(PayResultActivity.class.getName(), asked.getComponent().getClassName());
        PayResultActivity r = open(PayResultActivity.class, asked);
        assertEquals(image, shadowOf(((ImageView) r.findViewById(R.id.iv_payImg)).getDrawable()).getCreatedFromResId());
        assertEquals(text, ((TextView) r.findViewById(R.id.tv_payResult)).getText().toString());
        assertEquals(View.INVISIBLE, r.findViewById(R.id.iv_back).getVisibility());
        return r;
    }

    @Test
    public void topUpByAlipayFailsUnpaidAndCreditsTheBalanceWhenPaid() throws Exception {
        String token = user("13908000001");
        CarRechargeActivity a = open(CarRechargeActivity.class, new Intent().putExtra("notice", "新用户充值有礼"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.Marquee).getVisibility());
        MarqueeView marquee = a.findViewById(R.id.mMarqueeView);
        assertEquals("新用户充值有礼", marquee.getText().toString());
        assertTrue(marquee.isSelected());
        tap(a, R.id.tv_fiveThousand);
        tap(a, R.id.rl_alipay);
        tap(a, R.id.tv_recharge);
        PayResultActivity r = result(nextStarted(a), R.mipmap.paymentfailure, "支付失败");
        assertTrue(a.isFinishing());
        r.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(r.isFinishing());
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
        assertEquals(100, me(token).money, 0);
    }

    @Test
    public void payOneLocksTheSmallAmountsAndWeChatPaysFifty() throws Exception {
        String token = user("13908000002");
        WXAPIFactory.setPaidForTests(true);
        final BaseReq before = WXAPIFactory.getLastRequestForTests();
        CarRechargeActivity a = open(CarRechargeActivity.class, new Intent().putExtra("pay", 1));
        for (int id : new int[]{R.id.tv_hundred, R.id.tv_fiveHundred, R.id.tv_oneThousand}) {
            assertFalse(a.findViewById(id).hasOnClickListeners());
        }
        tap(a, R.id.tv_recharge);
        waitUntil(() -> WXAPIFactory.getLastRequestForTests() != before);
        PayReq req = (PayReq) WXAPIFactory.getLastRequestForTests();
        assertEquals("YOUR_WECHAT_APP_ID", req.appId);
        assertEquals("Sign=WXPay", req.packageValue);
        assertTrue(req.partnerId != null && req.prepayId != null && req.nonceStr != null && req.timeStamp != null && req.sign != null);
        assertEquals(50, me(token).money, 0);
    }

    @Test
    public void aCardUserCannotBuyAnotherCard() throws Exception {
        String token = user("13908000003");
        WXAPIFactory.setPaidForTests(true);
        BaseReq before = WXAPIFactory.getLastRequestForTests();
        CarRechargeActivity a = open(CarRechargeActivity.class, new Intent().putExtra("userType", me(token).type));
        tap(a, R.id.tv_monthCard);
        tap(a, R.id.tv_recharge);
        waitUntil(() -> me(token).type == 5);
        before = WXAPIFactory.getLastRequestForTests();
        a = open(CarRechargeActivity.class, new Intent().putExtra("userType", me(token).type));
        tap(a, R.id.tv_weekCard);
        tap(a, R.id.tv_recharge);
        assertEquals("您已经是月卡用户,不能再开其他卡", toast());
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
        waitToast("请先进行实名认证");
        verify(token, "440301198008088010");
        PayTask.setCancelledForTests(true);
        tap(a, R.id.tv_recharge);
        waitToast("支付取消");
        assertFalse(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(0, me(token).deposit_status);
        PayTask.setCancelledForTests(false);
        PayTask.setPaidForTests(true);
        tap(a, R.id.tv_recharge);
        result(nextStarted(a), R.mipmap.paymentsuccess, "支付成功");
        assertEquals(1, me(token).deposit_status);
    }
}
