/*
 * Drives the statement, ride history, trip detail and three screens that are reached only by
 * intent, under Robolectric, using TestSupport and the ride, next, text and toast helpers from
 * MenuWalletTest. Accounts get activity through rider and ride, and top-ups are marked paid
 * through payNotice, before a screen is opened with open(), which signs in and advances the main
 * looper 200 ms so the screen's delayed first refresh runs. Lists are then awaited with
 * waitForList, and rows are read by asking the adapter for a fresh view, so a row can be checked
 * without being laid out on screen.
 */
package com.solneren.app.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.solneren.app.R;
import com.solneren.app.TestSupport;
import com.solneren.app.bean.RidingInfo;
import com.solneren.app.service.QueryOrderApiService;
import com.solneren.app.view.refresh.PullToRefreshLayout;
import com.solneren.stub.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static com.solneren.app.TestSupport.api;
import static com.solneren.app.TestSupport.login;
import static com.solneren.app.TestSupport.rider;
import static com.solneren.app.TestSupport.waitUntil;
import static com.solneren.app.ui.activity.MenuWalletTest.next;
import static com.solneren.app.ui.activity.MenuWalletTest.ride;
import static com.solneren.app.ui.activity.MenuWalletTest.text;
import static com.solneren.app.ui.activity.MenuWalletTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Statement, ride history, trip detail and the screens nothing opens, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {

    /**
     * Kept so tests can hand it to ride and set outages on it directly.
     */
    private StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() {
        server = TestSupport.server();
    }

    /** Starts the screen and lets its delayed first refresh (200 ms) run and answer. */
    private <T extends Activity> T open(Class<T> screen, Intent intent, String token) throws Exception {
        // Always signs in as 13907000010 whatever phone the token was made for, which is why the
        // trip detail shows the account masked as 139****0010.
        TestSupport.signIn(app, token, "13907000010");
        // setClass changes the caller's intent in place; unlike PaymentScreensTest, no visible()
        // is called, so views are clicked without an attached window.
        T a = Robolectric.buildActivity(screen, intent.setClass(app, screen)).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        return a;
    }

    private static String row(ListView list, int position, int id) {
        // A null convertView makes the adapter inflate a new row, so any position can be read, not
        // only those on screen.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private static void waitForList(final View root) throws Exception {
        // Either outcome ends the wait: the failure or empty text shown, or at least one row
        // loaded.
        waitUntil(() -> root.findViewById(R.id.tv_failed).getVisibility() == View.VISIBLE
                || ((ListView) root.findViewById(R.id.content_view)).getAdapter().getCount() > 0);
    }

    @Test
    public void statementPagesBothTabs() throws Exception {
        String token = rider("13907000011", "440301199007077058");
        // One ride is added before the ten top-ups, so it sorts after them in the newest-first
        // statement.
        ride(server, token);
        for (int i = 0; i < 10; i++) {
            TestSupport.payNotice(TestSupport.tradeNo(api(QueryOrderApiService.class)
                    .getOrderInfo(token, "车费充值", "车费充值", 5.0, 1, 1).execute().body().data.sign));
        }
        FragmentActivity a = open(ListDetailActivity.class, new Intent(), token);
        Fragment capital = a.getSupportFragmentManager().findFragmentByTag("detail");
        waitForList(capital.getView());
        ListView list = (ListView) capital.getView().findViewById(R.id.content_view);
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("余额充值", row(list, 0, R.id.tv_rechargeType));
        assertEquals("+5.00元", row(list, 0, R.id.tv_rechargeMoney));
        assertEquals("支付宝", row(list, 0, R.id.tv_rechargeWay));
        ((PullToRefreshLayout.OnRefreshListener) capital).onLoadMore((PullToRefreshLayout) capital.getView().findViewById(R.id.refresh_view));
        // The second page adds two rows, 10 + 2 = 12: the ride charge at position 10 and the
        // deposit top-up at 11.
        waitUntil(() -> list.getAdapter().getCount() == 12);
        assertEquals("骑行消费", row(list, 10, R.id.tv_rechargeType));
        assertEquals("-3.00元", row(list, 10, R.id.tv_rechargeMoney));
        assertEquals("押金充值", row(list, 11, R.id.tv_rechargeType));

        a.findViewById(R.id.tv_userComment).performClick();
        // The first idle runs the fragment switch, and the 200 ms idle lets the new fragment's
        // delayed first load run.
        shadowOf(getMainLooper()).idle();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        Fragment award = a.getSupportFragmentManager().findFragmentByTag("comment");
        waitForList(award.getView());
        // Switching tabs hides the capital fragment rather than removing it.
        assertTrue(capital.isHidden());
        ListView awards = (ListView) award.getView().findViewById(R.id.content_view);
        // The ride's reward is listed on the award tab.
        assertEquals("骑行奖励", row(awards, 0, R.id.tv_rechargeType));
        assertEquals("+1.00元", row(awards, 0, R.id.tv_rechargeMoney));
        TestSupport.assertNotLogged(token);
    }

    @Test
    public void emptyStatementAndHistoryOfferARetry() throws Exception {
        String token = login("13907000012");
        // A user with no rides or payments; flag 0 opens the screen with the comment tab in front.
        FragmentActivity a = open(ListDetailActivity.class, new Intent().putExtra("flag", 0), token);
        View award = a.getSupportFragmentManager().findFragmentByTag("comment").getView();
        waitForList(award);
        assertEquals("没有明细,点击重试", ((TextView) award.findViewById(R.id.tv_failed)).getText().toString());
        Activity route = open(RouteActivity.class, new Intent(), token);
        waitForList(route.getWindow().getDecorView());
        assertEquals("没有数据,点击重试", text(route, R.id.tv_failed));
    }

    @Test
    public void historyRowOpensTheTripDetailWithItsRoute() throws Exception {
        String token = rider("13907000013", "440301199007077066");
        ride(server, token);
        Activity route = open(RouteActivity.class, new Intent(), token);
        waitForList(route.getWindow().getDecorView());
        ListView list = (ListView) route.findViewById(R.id.content_view);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("自行车编号：7550000009", row(list, 0, R.id.tv_bikeNumber));
        // Either 61 or 62 minutes is accepted, not one exact figure.
        assertTrue(row(list, 0, R.id.tv_bikeTime).matches("骑行时间：6[12]分钟"));
        assertEquals("行程消费：3.00", row(list, 0, R.id.tv_bikeMoney));
        list.performItemClick(null, 0, 0);
        Intent detail = next(route, BikeingDetailActivity.class);
        // from=1 marks the detail as opened from the history list.
        assertEquals(1, detail.getIntExtra("from", 0));

        Activity d = open(BikeingDetailActivity.class, detail, token);
        assertEquals("3.00", text(d, R.id.tv_money));
        assertEquals("7550000009", text(d, R.id.tv_bikeNumber));
        assertEquals("139****0010", text(d, R.id.tv_acount));
        // The route is drawn after the looper runs, so it is idled before the polylines are
        // counted.
        shadowOf(getMainLooper()).idle();
        assertTrue(((MapView) d.findViewById(R.id.map)).getMap().getPolylines().size() > 0);

        // Set after the first load has already succeeded, so only the pull-to-refresh meets the
        // error.
        server.outage("riding!getRidingList.action", 500);  // an error answer to a refresh hides the list
        try {
            ((PullToRefreshLayout.OnRefreshListener) route).onRefresh((PullToRefreshLayout) route.findViewById(R.id.refresh_view));
            waitUntil(() -> route.findViewById(R.id.tv_failed).getVisibility() == View.VISIBLE);
        } finally {
            server.heal();
        }
    }

    @Test
    public void tripDetailAfterARideAndByRideId() throws Exception {
        String token = rider("13907000014", "440301199007077074");
        RidingInfo end = ride(server, token);
        // from=2 passes the ride's own data and end point, as the screen gets them right after a
        // ride ends.
        Intent after = new Intent().putExtra("from", 2).putExtra("riding", true)
                .putExtra("point", end.data.point).putExtra("reidingInfo", end.data);
        final Activity d = open(BikeingDetailActivity.class, after, token);
        assertEquals("3.00", text(d, R.id.tv_money));
        // This rider's balance cannot cover the 3.00 fare, so a dialog offers a top-up.
        assertEquals("账户余额不足以支付此次行程消费", text(ShadowDialog.getLatestDialog(), R.id.tv_content));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_right).performClick();
        next(d, CarRechargeActivity.class);
        // Back from the post-ride detail goes to the home screen instead of just closing.
        d.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitUntil(() -> shadowOf(d).peekNextStartedActivity() != null);
        next(d, IndexActivity.class);

        // from=3 loads the ride by its rid, so the bike number appears only after the answer
        // arrives.
        Intent byId = new Intent().putExtra("from", 3).putExtra("rid", end.data.rid).putExtra("riding", true);
        final Activity r = open(BikeingDetailActivity.class, byId, token);
        waitUntil(() -> text(r, R.id.tv_bikeNumber).length() > 0);
        assertEquals("7550000009", text(r, R.id.tv_bikeNumber));
        r.findViewById(R.id.iv_back).performClick();
        waitUntil(() -> shadowOf(r).peekNextStartedActivity() != null);
        next(r, IndexActivity.class);

        // rid "0" matches no ride, so the load fails.
        final Activity missing = open(BikeingDetailActivity.class, new Intent().putExtra("from", 3).putExtra("rid", "0"), token);
        // The loading dialog being dismissed marks that the answer came back.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("获取骑行信息失败", toast());
        missing.findViewById(R.id.iv_back).performClick();
        waitUntil(missing::isFinishing);
    }

    @Test
    public void screensNothingOpensWorkByTheirIntent() throws Exception {
        // Built without sign-in, as these screens need no account.
        Activity disc = Robolectric.buildActivity(DiscoverActivity.class).setup().get();
        disc.findViewById(R.id.rb1).performClick();
        // Tapping rb1 toasts that button's own label.
        assertEquals(text(disc, R.id.rb1), toast());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        disc.findViewById(R.id.ll_unLockSao).performClick();
        // With camera permission granted, the scan button starts a screen for result with request
        // code 1.
        assertEquals(1, shadowOf(disc).getNextStartedActivityForResult().requestCode);

        assertEquals("我的信用积分", text(Robolectric.buildActivity(IntegralActivity.class).setup().get(), R.id.tv_title));

        Activity msg = Robolectric.buildActivity(MessageActivity.class).setup().get();
        ListView list = (ListView) msg.findViewById(R.id.content_view);
        // The message list shows ten entries at once, without waiting for the server.
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("单车不需要固定车桩", row(list, 1, R.id.tv_msgTitle));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        PullToRefreshLayout refresh = (PullToRefreshLayout) msg.findViewById(R.id.refresh_view);
        // After 200 ms the refresh header reads as refreshing, and 2000 ms later as done.
        assertEquals("正在刷新...", bar(refresh, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("刷新成功", bar(refresh, 0));
        ((PullToRefreshLayout.OnRefreshListener) msg).onLoadMore(refresh);
        // Loading more only updates the footer text; the count stays at ten.
        assertEquals("加载成功", bar(refresh, refresh.getChildCount() - 1));
        assertEquals(10, list.getAdapter().getCount());
    }

    private static String bar(PullToRefreshLayout layout, int index) {
        // Child 0 is the refresh header and the last child the load-more footer; in each, the
        // second child holds the status text.
        return ((TextView) ((ViewGroup) layout.getChildAt(index)).getChildAt(1)).getText().toString();
    }
}
