package com.solneren.app.ui.activity;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solneren.app.R;
import com.solneren.app.TestSupport;
import com.solneren.app.bean.RidingInfo;
import com.solneren.app.service.EndRidingApiService;
import com.solneren.app.service.QueryOrderApiService;
import com.solneren.app.service.QueryPersonApiService;
import com.solneren.app.service.RefundApiService;
import com.solneren.app.service.UploadInfoApiService;
import com.solneren.stub.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.solneren.app.TestSupport.api;
import static com.solneren.app.TestSupport.login;
import static com.solneren.app.TestSupport.rider;
import static com.solneren.app.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The personal centre and the wallet, as a new user meets them, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MenuWalletTest {

    private StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() {
        server = TestSupport.server();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.chapterName)).getText().toString();
    }

    static Intent next(Activity a, Class<?> screen) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return i;
    }

    /** A ride of 61 minutes on the bike, ended inside the fence (fee 3, first-ride award 1). */
    static RidingInfo ride(StubServer server, String token) throws Exception {
        assertTrue(api(UploadInfoApiService.class).uploadInfo("7550000009", token, "114.0506", "22.5379", "1", "1").execute().body().success);
        server.advanceClock(61 * 60);
        RidingInfo end = api(EndRidingApiService.class).endRiding("7550000009", token, "114.058", "22.544", "1", "1").execute().body();
        assertTrue(end.msg, end.success);
        return end;
    }

    private Activity menu(String token, String phone) throws Exception {
        TestSupport.signIn(app, token, phone);
        final Activity a = Robolectric.buildActivity(MenuActivity.class).setup().get();
        TestSupport.settle(a);
        return a;
    }

    private static int badge(Activity a) {
        ImageView iv = (ImageView) a.findViewById(R.id.iv_auth);
        return iv.getVisibility() == View.VISIBLE ? shadowOf(iv.getDrawable()).getCreatedFromResId() : 0;
    }

    @Test
    public void personalCentreShowsTheProfileAndOpensEachRow() throws Exception {
        String phone = "13907000001";
        String token = login(phone);
        Activity a = menu(token, phone);
        assertEquals("0.00", text(a, R.id.tv_money));
        assertEquals("信用值:100", text(a, R.id.credit));
        assertEquals("139****0001", text(a, R.id.tv_phone));
        assertEquals(R.mipmap.bz_rz, badge(a));
        a.findViewById(R.id.iv_auth).performClick();
        next(a, NameAuthActivity.class);
        a.findViewById(R.id.rl_money).performClick();
        Intent wallet = next(a, WalletActivity.class);
        assertEquals(99, wallet.getIntExtra("money", 0));
        assertEquals(-1, wallet.getIntExtra("free", 0));
        assertTrue(wallet.getStringExtra("notice").contains("押金99元"));
        int[] rows = {R.id.rl_route, R.id.rl_coupon, R.id.rl_convertCoupon, R.id.rl_userUse, R.id.rl_message, R.id.ll_person, R.id.rl_set};
        Class<?>[] screens = {RouteActivity.class, LockHfiveActivity.class, LockHfiveActivity.class, LockHfiveActivity.class,
                HtmlFiveActivity.class, PersonInfoActivity.class, SettingActivity.class};
        for (int i = 0; i < rows.length; i++) {
            a.findViewById(rows[i]).performClick();
            Intent opened = next(a, screens[i]);
            assertTrue(i < 1 || i > 4 || opened.getStringExtra("url").contains("token=" + token));
        }
        a.findViewById(R.id.rl_invite).performClick();
        assertEquals(api(QueryPersonApiService.class).getUserInfo(token).execute().body().data.invite_code,
                next(a, InviteActivity.class).getStringExtra("inviteCode"));
    }

    /** How many deposit notes ("说明") have been shown. */
    private static long notes() {
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof android.app.AlertDialog
                && "说明".equals(String.valueOf(shadowOf((android.app.AlertDialog) d).getTitle()))).count();
    }

    @Test
    public void badgeFollowsAuthDepositAndCharge() throws Exception {
        String verified = login("13907000002");
        TestSupport.verify(verified, "440301199007077015");
        Activity a = menu(verified, "13907000002");
        assertEquals(R.mipmap.bz_charge, badge(a));
        a.findViewById(R.id.iv_auth).performClick();
        next(a, RechargeActivity.class);

        String token = rider("13907000003", "440301199007077023");
        assertEquals(0, badge(menu(token, "13907000003")));

        assertTrue(api(RefundApiService.class).getRefund(token).execute().body().success);
        org.robolectric.android.controller.ActivityController<MenuActivity> centre = Robolectric.buildActivity(MenuActivity.class).setup();
        a = centre.get();
        TestSupport.settle(a);
        assertEquals(R.mipmap.bz_charge1, badge(a));
        assertEquals("说明", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        a.findViewById(R.id.iv_auth).performClick();
        Intent charge = next(a, CarRechargeActivity.class);
        assertTrue(charge.getStringExtra("notice").contains("押金"));
        // Back from it (request code 0): the profile loads once, so its note shows once.
        long shown = notes();
        centre.pause().stop();
        shadowOf(a).receiveResult(charge, Activity.RESULT_CANCELED, null);
        centre.restart().start().resume();
        TestSupport.settle(a);
        assertEquals(shown + 1, notes());

        TestSupport.payNotice(TestSupport.tradeNo(api(QueryOrderApiService.class)
                .getOrderInfo(token, "车费充值", "车费充值", 50.0, 1, 1).execute().body().data.sign));
        a = menu(token, "13907000003");
        assertEquals(0, badge(a));
        assertEquals("50.00", text(a, R.id.tv_money));
        a.findViewById(R.id.rl_money).performClick();
        assertEquals(0, next(a, WalletActivity.class).getIntExtra("free", -1));
    }

    @Test
    public void rideAwardIsClearedAndOpensTheAwardTab() throws Exception {
        String token = rider("13907000004", "440301199007077031");
        ride(server, token);
        Activity a = menu(token, "13907000004");
        Dialog award = ShadowDialog.getLatestDialog();
        assertEquals("您获得了1.0元骑行奖励", text(award, R.id.tv_content));
        award.findViewById(R.id.tv_ok).performClick();
        waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(0, next(a, ListDetailActivity.class).getIntExtra("flag", -1));
        assertEquals(0, api(QueryPersonApiService.class).getUserInfo(token).execute().body().data.award_money, 0);
    }

    @Test
    public void withoutOrWithAnExpiredTokenTheLoginOpens() throws Exception {
        TestSupport.signIn(app, "", "");
        Activity a = Robolectric.buildActivity(MenuActivity.class).setup().get();
        next(a, LoginActivity.class);
        TestSupport.signIn(app, "expired", "13907000005");
        Activity b = Robolectric.buildActivity(MenuActivity.class).setup().get();
        waitUntil(() -> "登录失效，请重新登录".equals(text(ShadowDialog.getLatestDialog(), R.id.tv_content)));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_right).performClick();
        next(b, LoginActivity.class);
    }

    private Activity wallet(String token, String phone, int free) throws Exception {
        TestSupport.signIn(app, token, phone);
        Intent i = new Intent(app, WalletActivity.class).putExtra("free", free).putExtra("money", 99).putExtra("notice", "n");
        final Activity a = Robolectric.buildActivity(WalletActivity.class, i).setup().get();
        waitUntil(() -> a.findViewById(R.id.ll_content).getVisibility() == View.VISIBLE
                || a.findViewById(R.id.tv_failed).getVisibility() == View.VISIBLE);
        return a;
    }

    @Test
    public void walletRefundsTheDepositAndTopsUp() throws Exception {
        String token = rider("13907000006", "44030119900707704X");
        final Activity a = wallet(token, "13907000006", -1);
        assertEquals("0.00", text(a, R.id.tv_money));
        Spanned label = (Spanned) ((TextView) a.findViewById(R.id.tv_yjMoney)).getText();
        assertEquals("押金99元   押金退款", label.toString());
        ForegroundColorSpan span = label.getSpans(0, label.length(), ForegroundColorSpan.class)[0];
        assertEquals("   押金退款", label.subSequence(label.getSpanStart(span), label.getSpanEnd(span)).toString());
        a.findViewById(R.id.tv_recharge).performClick();
        assertEquals(1, next(a, CarRechargeActivity.class).getIntExtra("userType", -1));

        a.findViewById(R.id.ll_rechargeYJ).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_right).performClick();
        waitUntil(() -> text(a, R.id.tv_yjMoney).equals("押金0元   充押金"));
        assertEquals(2, api(QueryPersonApiService.class).getUserInfo(token).execute().body().data.deposit_status);
        a.findViewById(R.id.tv_recharge).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_right).performClick();
        next(a, RechargeActivity.class);
        a.findViewById(R.id.tv_right).performClick();
        assertNull(next(a, ListDetailActivity.class).getExtras());
    }

    @Test
    public void walletBranchesOnAuthFreeDepositAndFailure() throws Exception {
        String token = login("13907000007");
        Activity a = wallet(token, "13907000007", -1);
        assertEquals("押金0元   充押金", text(a, R.id.tv_yjMoney));
        a.findViewById(R.id.tv_recharge).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("请先进行实名认证", text(d, R.id.tv_content));
        d.findViewById(R.id.tv_right).performClick();
        next(a, NameAuthActivity.class);

        assertEquals("免押金", text(wallet(token, "13907000007", 0), R.id.tv_yjMoney));

        try { // an error status has no body: the retry text shows, not a lasting spinner
            TestSupport.server().outage("user!getUserInfo.action", 500);
            assertEquals(View.VISIBLE, wallet(token, "13907000007", -1).findViewById(R.id.tv_failed).getVisibility());
        } finally {
            TestSupport.server().heal();
        }
        final Activity failed = wallet("expired", "13907000007", -1);
        assertEquals("登录失效，请重新登录 请点击重试...", text(failed, R.id.tv_failed));
        TestSupport.signIn(app, token, "13907000007");
        failed.findViewById(R.id.tv_failed).performClick();
        waitUntil(() -> failed.findViewById(R.id.ll_content).getVisibility() == View.VISIBLE);
        assertEquals("0.00", text(failed, R.id.tv_money));
    }
}
