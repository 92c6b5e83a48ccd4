/*
 * Drives the launch screen under Robolectric against the StubServer that TestSupport.server()
 * provides, checking each route out of the splash: a one-button dialog when the shadowed
 * connectivity service reports no network, the four-page guide on first run, the ad countdown and
 * its page, server errors, and the stored token's check. Each test writes shared preferences (the
 * first-run flag, the token) before launch(), because setup() runs the splash's start-up straight
 * away. waitUntil polls for replies that arrive off the main thread, while ShadowLooper idling
 * advances the countdown's timers. Most routes end in assertOpens, which takes the next started
 * intent and requires the splash to be finishing.
 */
package com.solneren.app.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.solneren.app.R;
import com.solneren.app.TestSupport;
import com.solneren.app.service.EndRidingApiService;
import com.solneren.app.service.UploadInfoApiService;
import com.solneren.app.util.Constant;
import com.solneren.app.util.JsToJava;
import com.solneren.app.util.SharedUtil;
import com.solneren.stub.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static com.solneren.app.TestSupport.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Launch (SplashActivity): offline, the guide, the server's ad and its page, the token check. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() {
        // Called for its side effect here; the returned server is kept only where a test needs
        // outages.
        TestSupport.server();
    }

    private SplashActivity launch() {
        // setup() takes the activity through create, start and resume, so whatever the splash does
        // on launch has begun by the time this returns.
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    private static void assertOpens(android.app.Activity from, Class<?> screen) {
        // This consumes the intent from the shadow's queue, so a second call sees the one after
        // it; if nothing was started, next is null and the check fails with a NullPointerException
        // rather than an assertion message.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        assertTrue(from.isFinishing());
    }

    @Test
    public void offlineShowsOneButtonDialogThatCloses() {
        // Clearing the active network info before launch makes the splash see no connection at
        // all.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SplashActivity splash = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("网络连接异常，请检查网络", ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString());
        dialog.findViewById(R.id.tv_ok).performClick();
        // The button closes the splash itself, not only the dialog.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void firstRunGuideEndsOnTheMapAndIsRemembered() {
        SplashActivity splash = launch();
        // No first-run flag has been written in this test, so the splash shows the guide pager.
        ViewPager pager = (ViewPager) splash.findViewById(R.id.viewpager);
        assertEquals(4, pager.getAdapter().getCount());
        pager.setCurrentItem(3);
        // Idling the main looper lets the pager lay out page 3, the fourth, so its view is among
        // the children scanned below.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The pager may keep neighbouring pages attached as well, so the loop clicks whichever
        // child has a listener instead of indexing one.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).hasOnClickListeners()) {
                pager.getChildAt(i).performClick();  // only the last page has one
            }
        }
        assertOpens(splash, IndexActivity.class);
        // With a default of false, this fails if the flag was never written.
        assertTrue(SharedUtil.getBoolean(app, Constant.FIRST_SHRED, false));
    }

    /** Tapping the ad opens its page; the page answering 5 (JsToJava.save) brings the ad back: no crash. */
    @Test
    public void adCountsDownOpensItsPageAndSurvivesTheReturn() throws Exception {
        // Setting the first-run flag skips the guide so the ad path runs.
        SharedUtil.putBoolean(app, Constant.FIRST_SHRED, true);
        final SplashActivity splash = launch();
        final TextView counter = (TextView) splash.findViewById(R.id.tv_counter);
        // The counter appears only after the ad reply arrives off the main thread, hence polling
        // rather than idling.
        waitUntil(() -> counter.getVisibility() == View.VISIBLE);
        assertEquals("跳过 3", counter.getText().toString());
        // One second of main-looper time takes the counter from 3 to 2, so it ticks once per
        // second.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("跳过 2", counter.getText().toString());

        splash.findViewById(R.id.iv_bg).performClick();
        // The page is started for a result; that is the route by which its result code later
        // reaches the splash.
        Intent adIntent = shadowOf(splash).getNextStartedActivityForResult().intent;
        AdHtmlFiveActivity page = Robolectric.buildActivity(AdHtmlFiveActivity.class, adIntent).setup().get();
        String url = shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
        assertEquals(adIntent.getStringExtra("url"), url);
        // Five seconds would run a countdown at 2 past its end had it kept going, so the splash
        // still running shows it halted while the page is open.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertFalse(splash.isFinishing());  // stopped while the page is open

        ((JsToJava) shadowOf((WebView) page.findViewById(R.id.webView)).getJavascriptInterface("android")).save(true);
        assertEquals(5, shadowOf(page).getResultCode());
        assertTrue(shadowOf(page).getResultIntent().getBooleanExtra("flag", false));
        // The two activities were built separately, so the result has to be handed to the splash
        // explicitly.
        shadowOf(splash).receiveResult(adIntent, 5, shadowOf(page).getResultIntent());
        // The counter back at 3 shows the countdown restarts from the top after the return.
        waitUntil(() -> "跳过 3".equals(counter.getText().toString()));
        counter.performClick();
        assertOpens(splash, IndexActivity.class);
    }

    /** Error answers to the ride check and the ad still reach the map; back before the ad answers: no crash. */
    @Test
    public void serverErrorsGoOnToTheMapAndBackBeforeTheAdIsQuiet() throws Exception {
        SharedUtil.putBoolean(app, Constant.FIRST_SHRED, true);
        StubServer server = TestSupport.server();
        // Both endpoints answer 500; heal() in the finally block clears this even when an
        // assertion fails, so later steps see normal replies.
        server.outage("riding!isRiding.action", 500);
        server.outage("ad!getAd.action", 500);
        try {
            // An empty token and the one the server treats as expired must both still end on the
            // map when these calls fail.
            for (String token : new String[]{"", "expired"}) {
                SharedUtil.putString(app, Constant.TOKEN, token);
                final SplashActivity splash = launch();
                waitUntil(splash::isFinishing);
                assertOpens(splash, IndexActivity.class);
            }
        } finally {
            server.heal();
        }
        SharedUtil.putString(app, Constant.TOKEN, "");
        ActivityController<SplashActivity> back;
        // Holding the server's monitor across setup and destroy makes the ad reply reach an
        // activity that is already destroyed.
        synchronized (server) {  // the server answers once this is left: after the back press
            back = Robolectric.buildActivity(SplashActivity.class).setup();
            back.pause().stop().destroy();
        }
        final long end = System.currentTimeMillis() + 1500;
        // Polling for 1.5 seconds of wall time gives the late reply time to be delivered; a crash
        // in its handling would surface here.
        waitUntil(() -> System.currentTimeMillis() > end);  // the ad's answer arrives meanwhile
        // Nothing started shows the destroyed splash ignored the late reply.
        assertNull(shadowOf(back.get()).getNextStartedActivity());
    }

    @Test
    public void tokenWithoutRideShowsAdUntilTheMap() throws Exception {
        SharedUtil.putBoolean(app, Constant.FIRST_SHRED, true);
        // A fresh login yields a valid token; signIn stores it with the phone in preferences
        // before launch.
        String token = TestSupport.login("13905000001");
        TestSupport.signIn(app, token, "13905000001");
        final SplashActivity splash = launch();
        waitUntil(() -> splash.findViewById(R.id.tv_counter).getVisibility() == View.VISIBLE);
        // Four seconds carries a countdown starting at 3 past its end.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertOpens(splash, IndexActivity.class);
        TestSupport.assertNotLogged(token);
    }

    @Test
    public void expiredTokenAsksToLogInAgain() throws Exception {
        SharedUtil.putBoolean(app, Constant.FIRST_SHRED, true);
        TestSupport.signIn(app, "expired", "13905000002");
        final SplashActivity splash = launch();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("登录失效，请重新登录", ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString());
        dialog.findViewById(R.id.tv_right).performClick();
        Intent login = shadowOf(splash).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("isRiding", login.getStringExtra("flag"));
    }

    @Test
    public void tokenWithARideResumesItThroughTheMap() throws Exception {
        SharedUtil.putBoolean(app, Constant.FIRST_SHRED, true);
        // The rider's lock is given a ride through uploadInfo, and the finally block ends it so
        // later tests find the lock free.
        String token = TestSupport.rider("13905000020", TestSupport.idCard("13905000020"));
        assertTrue(TestSupport.api(UploadInfoApiService.class).uploadInfo("7550000001", token, "114.0572", "22.5436", "1", "1").execute().body().success);
        try {
            TestSupport.signIn(app, token, "13905000020");
            final SplashActivity splash = launch();
            // Each poll advances a second of main-looper time, since the route may wait on timers;
            // peek leaves the intent queued for the getNextStartedActivity call below.
            waitUntil(() -> { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); return shadowOf(splash).peekNextStartedActivity() != null; });
            Intent index = shadowOf(splash).getNextStartedActivity();
            assertEquals(IndexActivity.class.getName(), index.getComponent().getClassName());
            assertTrue(index.getBooleanExtra("isRiding", false));
            // Built from the intent the splash passed on, the map starts the unlock screen on
            // setup with the ride's device, Bluetooth address, starting point and ride id.
            IndexActivity map = Robolectric.buildActivity(IndexActivity.class, index).setup().get();
            Intent lock = shadowOf(map).getNextStartedActivity();
            assertEquals(OpenLockActivity.class.getName(), lock.getComponent().getClassName());
            assertEquals("7550000001", lock.getStringExtra("DEVICEID"));
            assertEquals("C8:FD:19:A0:00:01", lock.getStringExtra("BLEADDRESS"));
            assertEquals(114.0572, lock.getDoubleExtra("longitude", 0), 1e-6);  // where the ride began
            assertEquals(index.getStringExtra("rid"), lock.getStringExtra("rid"));
        } finally {
            TestSupport.api(EndRidingApiService.class).endRiding("7550000001", token, "114.0572", "22.5436", "1", "1").execute();
        }
    }
}
