/*
 * Runs OpenLockActivity, the ride screen, under Robolectric with StubServer for the ride endpoints
 * and StandInLock objects for the Bluetooth lock. It checks unlocking, the ride timer and fee,
 * ending by closing the lock, refusals passed in by the caller, the fence, the status-check page,
 * resuming a ride and a lost link. setUp enables the adapter, places the phone through the
 * amap.lat and amap.lng properties, and binds LockService and BluetoothService to service
 * instances. endRide clears those properties and ends any ride left on the server. Each test
 * registers a rider, builds extras with unlock or resume, and drives two clocks: run for the main
 * looper, server.advanceClock for the server.
 */
package com.solneren.app.ui.activity;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.solneren.app.R;
import com.solneren.app.TestSupport;
import com.solneren.app.bean.RidingChildInfo;
import com.solneren.app.bean.RidingInfo;
import com.solneren.app.service.BluetoothService;
import com.solneren.app.service.EndRidingApiService;
import com.solneren.app.service.IsRidingApiService;
import com.solneren.app.service.QueryPersonApiService;
import com.solneren.app.service.UploadInfoApiService;
import com.solneren.app.util.Constant;
import com.solneren.app.util.JsToJava;
import com.solneren.app.util.SharedUtil;
import com.solneren.stub.server.StubServer;
import com.blakequ.bluetooth_manager_lib.scan.BluetoothScanManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.ixlelor.lockble.LockService;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import stub.lock.StandInLock;

import static com.solneren.app.TestSupport.api;
import static com.solneren.app.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ride screen and its lock link against the stand-in server and the stand-in lock, as a rider uses them. */
@RunWith(RobolectricTestRunner.class)
public class OpenLockActivityTest {

    /**
     * Set in setUp; its clock sets ride durations and fees.
     */
    private StubServer server;
    private Application app;
    /**
     * Set by rider(), and read by endRide to close any open ride; it stays null in
     * lockServiceProtocol, which never calls rider().
     */
    private String token;

    @Before
    public void setUp() {
        server = TestSupport.server();
        app = RuntimeEnvironment.getApplication();
        // Every test starts with the adapter on; two tests switch it off partway.
        BluetoothAdapter.getDefaultAdapter().enable();
        // The phone stands inside the fence, where the rides start and end (a bike stays where its ride ends).
        System.setProperty("amap.lat", "22.5468");
        System.setProperty("amap.lng", "114.0537");
        // For both services, bindService with an intent for the class returns the binder of an
        // instance set up by Robolectric, so the screen's bind reaches a running service.
        for (Class<? extends android.app.Service> s : java.util.Arrays.asList(LockService.class, BluetoothService.class)) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, s), new ComponentName(app, s),
                    Robolectric.setupService(s).onBind(null));
        }
    }

    /** Ends any ride a failed run left open, at the start point. */
    @After
    public void endRide() throws Exception {
        System.clearProperty("amap.lat");
        System.clearProperty("amap.lng");
        // Only the status-check test sets amap.error; clearing all three keeps one test's location
        // out of the next.
        System.clearProperty("amap.error");
        if (token != null) {
            // The empty bike id and the fence point end whatever ride the token has. The reply is
            // not checked, so a test with no ride open is unaffected.
            api(EndRidingApiService.class).endRiding("", token, "114.0537", "22.5468", "1", "1").execute();
        }
    }

    private void rider(String phone) throws Exception {
        // A 17-digit number: a fixed prefix plus the phone's last three digits.
        String id = "44030019910110" + phone.substring(8);
        int sum = 0;
        // The weighted sum of the 17 digits, mod 11, picks the check character from 10X98765432.
        // For 13910000001 the id is 44030019910110001, the sum is 168, 168 % 11 = 3, and the
        // character is 9.
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * new int[] {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2}[i];
        }
        token = TestSupport.rider(phone, id + "10X98765432".charAt(sum % 11));
        TestSupport.signIn(app, token, phone);
        // Also stores the server's uid under USERID in the session.
        SharedUtil.putInt(app, Constant.USERID, api(QueryPersonApiService.class).getUserInfo(token).execute().body().data.uid);
    }

    /** What the scan and number screens pass (lockFrom 11). */
    private static Bundle unlock(String bike, String mac) {
        Bundle b = new Bundle();
        b.putString("DEVICEID", bike);
        b.putString("BLEADDRESS", mac);
        // With error -1 the screen goes on to connect and unlock; the refusal test sets other
        // codes.
        b.putInt("error", -1);
        // The fence point, matching the amap properties set in setUp.
        b.putDouble("longitude", 114.0537);
        b.putDouble("latitude", 22.5468);
        b.putInt("lockFrom", 11);
        return b;
    }

    /** What IndexActivity passes after the launch found a ride under way. */
    private Bundle resume(String bike, String mac) throws Exception {
        // Takes the ride's times and rid from the server, so the timer resumes at the time already
        // ridden (00:10:0x after 600 s in the resume test).
        RidingChildInfo ride = api(IsRidingApiService.class).getRiding(token).execute().body().data;
        Bundle b = unlock(bike, mac);
        // With lockFrom removed, the isRiding flag and the ride's fields describe a ride already
        // under way.
        b.remove("lockFrom");
        b.putString("createTime", ride.create_time);
        b.putString("currentTime", ride.currentTime);
        b.putInt("outFace", 0);
        b.putBoolean("isRiding", true);
        b.putString("rid", ride.rid);
        return b;
    }

    private RidingInfo startRide(String bike) throws Exception {
        // Starts a ride on the server directly at the fence point, with no lock involved.
        return api(UploadInfoApiService.class).uploadInfo(bike, token, "114.0537", "22.5468", "1", "1").execute().body();
    }

    private ActivityController<OpenLockActivity> start(Bundle extras) {
        return Robolectric.buildActivity(OpenLockActivity.class, new Intent(app, OpenLockActivity.class).putExtras(extras)).setup();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The ride timer runs (the layout's own text is 00:00:00). */
    private static boolean ticking(Activity a) {
        // True only from 1 to 9 seconds, so callers poll it 1 s at a time within the ride's first
        // ten seconds.
        return text(a, R.id.tv_ridTIme).matches("00:00:0[1-9]");
    }

    /** The showing dialog with this message, or null. */
    private static Dialog dialog(String message) {
        // Scans every dialog shown so far and returns the first one still showing whose tv_content
        // has exactly this text; dialogs with no tv_content are skipped.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView t = d.findViewById(R.id.tv_content);
            if (d.isShowing() && t != null && t.getText().toString().equals(message)) {
                return d;
            }
        }
        return null;
    }

    /** Runs the main looper's clock on by this many seconds. */
    private static void run(int seconds) {
        // Runs every main-looper task due within the span, the screen's timers and posts included.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private void waitFor(String message) throws Exception {
        // Each poll advances the looper 1 s, so the screen's timers move along with the wait.
        waitUntil(() -> { run(1); return dialog(message) != null; });
    }

    private Intent waitForStart() throws Exception {
        waitUntil(() -> {
            run(1);
            Intent next = shadowOf(app).peekNextStartedActivity();
            // An intent with no component is implicit, such as the request to enable Bluetooth; it
            // is popped and skipped, so only explicit screen starts count.
            if (next != null && next.getComponent() == null) {
                shadowOf(app).getNextStartedActivity();  // a system prompt, such as enabling Bluetooth
                return false;
            }
            return next != null;
        });
        // Pops the explicit intent that ended the wait.
        return shadowOf(app).getNextStartedActivity();
    }

    private boolean riding() throws Exception {
        // The server's isRiding success flag, true while the token has an open ride.
        return api(IsRidingApiService.class).getRiding(token).execute().body().success;
    }

    private static void assertDetail(Intent detail, int from) {
        assertEquals(BikeingDetailActivity.class.getName(), detail.getComponent().getClassName());
        // from is 2 where the lock closed or was found closed, and 3 after the status-check page
        // or the Bluetooth-off path.
        assertEquals(from, detail.getIntExtra("from", 0));
    }

    @Test
    public void unlockRideAndEndByClosingTheLock() throws Exception {
        rider("13910000001");
        StandInLock lock = new StandInLock("C8:FD:19:A0:00:06", "7550000006");
        OpenLockActivity a = start(unlock("7550000006", "C8:FD:19:A0:00:06")).get();
        // Polls until the lock is open and the timer ticks, advancing the looper 1 s each time.
        waitUntil(() -> { run(1); return lock.isOpen() && ticking(a); });
        assertEquals("正在用车   7550000006", text(a, R.id.tv_bikeNumber));
        assertEquals("0.00", text(a, R.id.tv_money));
        // The fence from the server is drawn as a single polygon.
        assertEquals(1, ((com.amap.api.maps.MapView) a.findViewById(R.id.map)).getMap().getPolygons().size());
        waitUntil(this::riding);
        // 1000 s of server time give the ride time of 1000 s (±1) and the fee of 1.0 checked
        // below.
        server.advanceClock(1000);
        lock.closeByHand();
        // Closing by hand makes the lock report; the screen then ends the ride and opens the trip
        // detail.
        Intent detail = waitForStart();
        // The screen answered the lock's close report.
        assertTrue(lock.closeAcknowledged());
        assertDetail(detail, 2);
        RidingChildInfo info = (RidingChildInfo) detail.getSerializableExtra("reidingInfo");
        assertEquals(1.0, info.money, 0);
        assertEquals(1000, info.ridTime, 1);
        assertFalse(riding());
    }

    @Test
    public void errorAnswersForTheFenceAndTheEndLeaveTheRideOn() throws Exception {
        rider("13910100010");
        StandInLock lock = new StandInLock("C8:FD:19:A0:00:06", "7550000006");
        // Both outages last until heal in finally; the ride still starts and the lock still opens.
        server.outage("getFencePoint.action", 500);
        server.outage("endRiding.action", 500);
        try {
            OpenLockActivity a = start(unlock("7550000006", "C8:FD:19:A0:00:06")).get();
            waitUntil(() -> { run(1); return lock.isOpen() && ticking(a) && riding(); });
            TestSupport.settle(a);
            // With the fence request failed, no polygon is drawn.
            assertEquals(0, ((com.amap.api.maps.MapView) a.findViewById(R.id.map)).getMap().getPolygons().size());
            lock.closeByHand();
            // The failed end is told by toast, and the ride stays open on the server.
            waitUntil(() -> { run(1); return "自动结束骑行失败".equals(TestSupport.lastToast()); });
            assertTrue(riding());
        } finally {
            server.heal();
        }
    }

    @Test
    public void silentRefusingAndOpenLocks() throws Exception {
        rider("13910000002");
        String mac = "C8:FD:19:A0:00:07";
        // No StandInLock answers this address yet, so the connect finds nothing.
        OpenLockActivity silent = start(unlock("7550000007", mac)).get();
        assertEquals("连接中...", text(silent, R.id.tv_status));
        // The counter shows a percentage while connecting.
        waitUntil(() -> text(silent, R.id.tv_counterTime).matches("\\d+%"));
        // 26 more seconds bring the failure dialog.
        run(26);
        assertTrue(dialog("开锁失败,请退出APP重试 或 换辆单车") != null);

        // Now a lock answers but refuses to open: the failure dialog shows, the lock stays shut
        // and no ride is recorded.
        StandInLock lock = new StandInLock(mac, "7550000007").refuseOpen(true);
        start(unlock("7550000007", mac));
        waitFor("开锁失败");
        assertFalse(lock.isOpen());
        assertFalse(riding());

        // With a lock already open, the timer runs and the end-ride panel shows, yet the server
        // records no ride.
        lock.refuseOpen(false).open(true);
        OpenLockActivity open = start(unlock("7550000007", mac)).get();
        waitUntil(() -> { run(1); return ticking(open); });
        assertEquals(View.VISIBLE, open.findViewById(R.id.rl_overRiding).getVisibility());
        assertFalse(riding());
    }

    @Test
    public void refusalsPassedInByTheCaller() throws Exception {
        rider("13910000003");
        // Each case holds an error code, the expected dialog text (code 4 prefixes the message)
        // and the screen its button opens, or null for none.
        Object[][] cases = {{0, "m", null}, {2, "m", null}, {3, "m", CarRechargeActivity.class}, {4, "使用频繁,m", null},
                {5, "m", NameAuthActivity.class}, {6, "m", RechargeActivity.class}};
        android.hardware.SensorManager sensors = (android.hardware.SensorManager) app.getSystemService(android.content.Context.SENSOR_SERVICE);
        // An orientation sensor has to exist for the screen to register a listener, which the
        // loop's last check expects to be gone.
        shadowOf(sensors).addSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ORIENTATION));
        for (Object[] c : cases) {
            Bundle b = unlock("7550000007", "C8:FD:19:A0:00:07");
            b.putInt("error", (Integer) c[0]);
            b.putString("msg", "m");
            ActivityController<OpenLockActivity> screen = start(b);
            OpenLockActivity a = screen.get();
            Dialog d = dialog((String) c[1]);
            // The CarRechargeActivity case is confirmed with tv_right and every other case with
            // tv_ok.
            d.findViewById(c[2] == CarRechargeActivity.class ? R.id.tv_right : R.id.tv_ok).performClick();
            Intent next = shadowOf(app).getNextStartedActivity();
            // Compares class names, with null meaning no screen was started.
            assertEquals(c[2] == null ? null : ((Class<?>) c[2]).getName(), next == null ? null : next.getComponent().getClassName());
            assertTrue(a.isFinishing());
            // Runs the lifecycle down to destroy so the sensor release can be checked.
            screen.pause().stop().destroy();
            assertTrue(shadowOf(sensors).getListeners().isEmpty());  // the closed screen let its sensor go
        }
        Bundle b = unlock("7550000007", "C8:FD:19:A0:00:07");
        // Code 7 only shows its message; the status still reads 连接中....
        b.putInt("error", 7);
        b.putString("msg", "您有未结束的行程");
        OpenLockActivity a = start(b).get();
        assertTrue(dialog("您有未结束的行程") != null);
        assertEquals("连接中...", text(a, R.id.tv_status));
    }

    @Test
    public void outsideTheFenceTheRideGoesOnAndTheLockReopens() throws Exception {
        rider("13910000004");
        // Places the phone outside the fence for this test; endRide clears the properties.
        System.setProperty("amap.lat", "22.5640");
        System.setProperty("amap.lng", "114.0800");
        StandInLock lock = new StandInLock("C8:FD:19:A0:00:08", "7550000008");
        start(unlock("7550000008", "C8:FD:19:A0:00:08"));
        waitUntil(() -> { run(1); return lock.isOpen() && riding(); });
        lock.closeByHand();
        String message = "请将车停到围栏之内，否则计费不会停止，并收取搬运费,请重新打开车锁";
        // Closing the lock outside the fence brings the park-inside warning and leaves the ride
        // running.
        waitFor(message);
        assertTrue(riding());
        dialog(message).findViewById(R.id.tv_ok).performClick();
        // OK restarts the ride screen for the same lock with error -1, so it tries to open the
        // lock again.
        Intent reopen = shadowOf(app).getNextStartedActivity();
        assertEquals(OpenLockActivity.class.getName(), reopen.getComponent().getClassName());
        assertEquals("C8:FD:19:A0:00:08", reopen.getStringExtra("BLEADDRESS"));
        assertEquals(-1, reopen.getIntExtra("error", 0));
    }

    @Test
    public void endButtonConfirmsOrChecksTheLockWithBluetoothOff() throws Exception {
        rider("13910000005");
        StandInLock lock = new StandInLock("C8:FD:19:A0:00:08", "7550000008");
        ActivityController<OpenLockActivity> c = start(unlock("7550000008", "C8:FD:19:A0:00:08"));
        waitUntil(() -> { run(1); return lock.isOpen() && riding(); });
        TestSupport.settle(c.get());  // the screen has the ride's id from the upload's answer
        // The first tap asks the rider to confirm the lock was closed by hand.
        c.get().findViewById(R.id.tv_overRiding).performClick();
        waitFor("请确认是否已手动关闭车锁！");
        BluetoothAdapter.getDefaultAdapter().disable();
        // With Bluetooth off, a second tap opens the status check (lockFrom 8) for this ride's
        // rid.
        c.get().findViewById(R.id.tv_overRiding).performClick();
        Intent check = waitForStart();
        assertEquals(8, check.getIntExtra("lockFrom", 0));
        String rid = api(IsRidingApiService.class).getRiding(token).execute().body().rid;
        assertEquals(rid, check.getStringExtra("rid"));
        // The first screen is destroyed before the check intent is launched.
        c.pause().stop().destroy();

        // The status check (lockFrom 8): Bluetooth back on, the lock found closed ends the ride.
        BluetoothAdapter.getDefaultAdapter().enable();
        lock.open(false);
        // Launches the intent exactly as the screen started it.
        Robolectric.buildActivity(OpenLockActivity.class, check).setup();
        assertDetail(waitForStart(), 2);
        assertFalse(riding());
    }

    /** Submits the page's form as the browser would (its hidden fields, posted to its action) and answers the reply page. */
    private static String submitForm(String pageUrl) throws Exception {
        OkHttpClient http = new OkHttpClient();
        String page = http.newCall(new Request.Builder().url(pageUrl).build()).execute().body().string();
        // Takes the form's action from the page markup, single-quoted as the server writes it.
        Matcher action = Pattern.compile("<form method='post' action='([^']+)'>").matcher(page);
        assertTrue(page, action.find());
        FormBody.Builder form = new FormBody.Builder();
        // Copies each hidden field's name and value into the post.
        for (Matcher field = Pattern.compile("<input type='hidden' name='([^']+)' value='([^']*)'/>").matcher(page); field.find(); ) {
            form.add(field.group(1), field.group(2));
        }
        // Posts the fields to the action and returns the reply page's body.
        return http.newCall(new Request.Builder().url(action.group(1)).post(form.build()).build()).execute().body().string();
    }

    @Test
    public void statusCheckWithoutTheLockReportsItClosedOnThePageThenShowsTheTrip() throws Exception {
        rider("13910000006");
        String rid = startRide("7550000008").rid;
        // 39 min 30 s of server time; the trip below shows 40分钟 and 2.00.
        server.advanceClock(39 * 60 + 30);
        Bundle b = unlock("7550000008", "C8:FD:19:A0:00:08");
        b.putInt("lockFrom", 8);
        b.putString("rid", rid);
        System.setProperty("amap.error", "12");  // no fix: the check ends with its error, not the page
        OpenLockActivity noFix = start(b).get();
        // 21 s let the check fail with its error dialog, and OK finishes the screen.
        run(21);
        dialog("获取锁状态失败，请重试").findViewById(R.id.tv_ok).performClick();
        assertTrue(noFix.isFinishing());
        System.clearProperty("amap.error");
        OpenLockActivity a = start(b).get();
        // With a location fix, the check opens the LockHfiveActivity page for this bike.
        Intent page = waitForStart();
        assertEquals(LockHfiveActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("url").contains("bike_id=7550000008"));

        // The rider sends the page's report; the reply's script then calls the page's bridge.
        assertTrue(submitForm(page.getStringExtra("url")).contains("window.android.save(true)"));
        // Posting the page's report ends the ride on the server.
        assertFalse(riding());
        LockHfiveActivity h5 = Robolectric.buildActivity(LockHfiveActivity.class, page).setup().get();
        ((JsToJava) shadowOf((WebView) h5.findViewById(R.id.webView)).getJavascriptInterface("android")).save(true);
        assertTrue(h5.isFinishing());
        // Hands the page's result back to the ride screen, which then opens the trip detail.
        shadowOf(a).receiveResult(page, shadowOf(h5).getResultCode(), shadowOf(h5).getResultIntent());
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertDetail(detail, 3);
        assertEquals(rid, detail.getStringExtra("rid"));
        BikeingDetailActivity trip = Robolectric.buildActivity(BikeingDetailActivity.class, detail).setup().get();
        // The trip screen loads from the server, so the test waits for the minutes text.
        waitUntil(() -> { run(1); return text(trip, R.id.tv_time).endsWith("分钟"); });
        assertEquals("40分钟", text(trip, R.id.tv_time));
        assertEquals("2.00", text(trip, R.id.tv_money));
    }

    @Test
    public void resumeFromTheMapKeepsTheTimeAndEndsWhenTheLockIsFoundClosed() throws Exception {
        rider("13910000007");
        startRide("7550000008");
        // 600 s pass on the server before the screen resumes.
        server.advanceClock(600);
        StandInLock lock = new StandInLock("C8:FD:19:A0:00:08", "7550000008").open(true);
        ActivityController<OpenLockActivity> c = start(resume("7550000008", "C8:FD:19:A0:00:08"));
        // The timer resumes at 00:10:0x rather than at zero, and the fee shows 1.00.
        waitUntil(() -> { run(1); return text(c.get(), R.id.tv_ridTIme).startsWith("00:10:0"); });
        assertEquals("1.00", text(c.get(), R.id.tv_money));
        c.pause().stop().destroy();

        // The lock is now found shut on the next resume.
        lock.open(false);
        start(resume("7550000008", "C8:FD:19:A0:00:08"));
        Intent detail = waitForStart();
        assertDetail(detail, 2);
        // The detail reached on this path carries riding set to true.
        assertTrue(detail.getBooleanExtra("riding", false));
        assertFalse(riding());
    }

    @Test
    public void resumeFoundOnlyByTheFallbackScanEndsOnceAndStopsScanning() throws Exception {
        rider("13910000009");
        startRide("7550000006");
        ActivityController<OpenLockActivity> c = start(resume("7550000006", "C8:FD:19:A0:00:06"));
        run(11);  // the service's 10 s search gives up; the fallback cycle scan takes over
        StandInLock lock = new StandInLock("C8:FD:19:A0:00:06", "7550000006").open(true);
        waitUntil(() -> { run(1); return ticking(c.get()); });
        // Three seconds of riding before the close.
        run(3);
        lock.closeByHand();
        assertDetail(waitForStart(), 2);
        // Five more seconds start no second detail screen, and the scanner has stopped: the close
        // is handled once.
        run(5);
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        assertFalse(BluetoothScanManager.getInstance(app).isScanning());
        c.pause().stop().destroy();
        run(3);
    }

    @Test
    public void lostLinkAndBluetoothOffAskTheServer() throws Exception {
        rider("13910000008");
        String rid = startRide("7550000008").rid;
        // The lock is out of range, so the resumed screen loses its link.
        new StandInLock("C8:FD:19:A0:00:08", "7550000008").inRange(false);
        start(resume("7550000008", "C8:FD:19:A0:00:08"));
        String lost = "手机与单车连接断开，请靠近单车后重新连接";
        waitFor(lost);
        dialog(lost).findViewById(R.id.tv_ok).performClick();
        // OK restarts the ride screen for the same ride with isRiding true and outFace 0.
        Intent again = waitForStart();
        assertTrue(again.getBooleanExtra("isRiding", false));
        assertEquals(0, again.getIntExtra("outFace", -1));

        // Ends the ride on the server before the restarted screen opens.
        api(EndRidingApiService.class).endRiding("7550000008", token, "114.0537", "22.5468", "1", "1").execute();
        BluetoothAdapter.getDefaultAdapter().disable();
        OpenLockActivity a = Robolectric.buildActivity(OpenLockActivity.class, again).setup().get();
        // With the adapter off, the screen asks for Bluetooth to be enabled, for a result.
        Intent enable = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        // Refusing brings the warning dialog; its OK opens the trip detail for the ride the server
        // has ended.
        shadowOf(a).receiveResult(enable, Activity.RESULT_CANCELED, null);
        String off = "关闭蓝牙，将会影响骑行和计费,请重新打开";
        dialog(off).findViewById(R.id.tv_ok).performClick();
        Intent detail = waitForStart();
        assertDetail(detail, 3);
        assertEquals(rid, detail.getStringExtra("rid"));
    }

    /** LockService's frames, from the stand-in lock: short frames are dropped, a refused open and the closed frame reach the callback. */
    @Test
    public void lockServiceProtocol() throws Exception {
        StandInLock lock = new StandInLock("C8:FD:19:A0:00:07", "7550000007");
        // Used on its own, with no activity.
        LockService service = Robolectric.setupService(LockService.class);
        StringBuilder seen = new StringBuilder();
        // Each callback appends a token to seen, so the test checks both which calls came and
        // their order.
        service.initialize(new LockService.OnBleCallback() {
            public void onConnected() { seen.append("connected;"); }
            public void onDisconnected() { seen.append("disconnected;"); }
            public void onDeviceReady(LockService.BleInfo info) { seen.append("ready ").append(info.lockStatus).append(';'); }
            public void onOpenLock(int result, Date date) { seen.append("open ").append(result).append(';'); }
            public void onCloseLock(int result, long lastPeriod, Date date) { seen.append("closed ").append(result).append(';'); }
        }, "7381");
        // Connecting fires connected, then ready with lock status 0.
        service.connect("C8:FD:19:A0:00:07");
        run(1);
        assertEquals("connected;ready 0;", seen.toString());
        // Five frames of various lengths and leading bytes; none of them reaches any callback.
        lock.send(new byte[] {(byte) 0xE8});
        lock.send(new byte[15]);
        lock.send(java.util.Arrays.copyOf(new byte[] {(byte) 0xE8, (byte) 0x81}, 15));
        lock.send(java.util.Arrays.copyOf(new byte[] {(byte) 0xE8, (byte) 0x82}, 8));
        lock.send(java.util.Arrays.copyOf(new byte[] {(byte) 0xE8, 0x03}, 16));
        run(1);
        assertEquals("connected;ready 0;", seen.toString());
        // An open for a different bike id leaves the lock shut and reports open 1.
        service.openLock("7550000009", 42);
        run(1);
        assertFalse(lock.isOpen());
        // The matching bike id opens the lock and reports open 0.
        service.openLock("7550000007", 42);
        run(1);
        assertTrue(lock.isOpen());
        // The sent open command's first six bytes end with 42, the value passed to openLock.
        assertArrayEquals(new byte[] {(byte) 0xE8, 0x02, 0, 0, 0, 42}, java.util.Arrays.copyOf(lock.lastOpenCommand(), 6));
        // The whole open command is 14 bytes long.
        assertEquals(14, lock.lastOpenCommand().length);
        lock.closeByHand();
        run(1);
        assertTrue(lock.closeAcknowledged());
        // The lock's close arrives as closed 0, after the two open results.
        assertEquals("connected;ready 0;open 1;open 0;closed 0;", seen.toString());
    }
}
