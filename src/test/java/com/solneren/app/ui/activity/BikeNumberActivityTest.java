/*
 * Tests BikeNumberActivity, where a bike number is typed on an on-screen keypad and then used to
 * find and open a lock. setUp starts the test server, switches Bluetooth on with BluetoothService
 * ready to bind, and builds the screen with a fixed longitude and latitude that must reappear in
 * the ride hand-over. The keypad test stays local. The other tests submit a number, wait for the
 * screen's mac field to be filled by the look-up, answer the running LE scans through lockInRange,
 * and check the intent for OpenLockActivity. The last two advance the main looper's clock to reach
 * the fallback scan and to check that it ends with the screen.
 */
package com.solneren.app.ui.activity;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.solneren.app.R;
import com.solneren.app.TestSupport;
import com.solneren.app.util.Config;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import static com.solneren.app.TestSupport.lockInRange;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Unlock by number: the keypad and its checks, then the look-up, search and hand-over to the ride screen. */
@RunWith(RobolectricTestRunner.class)
public class BikeNumberActivityTest {

    /**
     * Used for resources, shared preferences and the application shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so tests can take the screen through pause, stop and destroy and check what it
     * releases.
     */
    private ActivityController<BikeNumberActivity> controller;
    private BikeNumberActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        TestSupport.bluetoothOn(app);
        // assertRideScreen expects exactly these coordinates back in the ride intent.
        Intent intent = new Intent(app, BikeNumberActivity.class).putExtra("longitude", 114.0548).putExtra("latitude", 22.541);
        controller = Robolectric.buildActivity(BikeNumberActivity.class, intent).setup();
        activity = controller.get();
        // Runs whatever setup posted to the main looper before a test touches the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks views by id in order. Digit keys, delete, sure and the number field are all plain
     * clicks.
     */
    private void type(int... keys) {
        for (int key : keys) {
            activity.findViewById(key).performClick();
        }
    }

    private String number() {
        return ((TextView) activity.findViewById(R.id.tv_number)).getText().toString();
    }

    /**
     * Reads the text of ToastUtil's custom toast view. Calling it before any toast was shown
     * throws.
     */
    private String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.chapterName)).getText().toString();
    }

    @Test
    public void keypadDeleteAndChecks() {
        View sure = activity.findViewById(R.id.tv_sure);
        // An empty number is refused before any look-up, and sure stays disabled.
        activity.findViewById(R.id.ll_enterOpen).performClick();
        assertEquals("车牌号不能为空", toast());
        assertFalse(sure.isEnabled());
        // Tapping the number field opens the keypad.
        type(R.id.tv_number);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_keyBoard).getVisibility());
        // Seven, five, five, then delete removes the last digit, then zero gives 750.
        type(R.id.tv_seven, R.id.tv_five, R.id.tv_five, R.id.ll_delete, R.id.tv_zero);
        assertEquals("750", number());
        // Any digit enables sure and turns it green.
        assertTrue(sure.isEnabled());
        assertEquals(app.getResources().getColor(R.color.green), ((ColorDrawable) sure.getBackground()).getColor());
        // Six more digits make nine in all, one short of the required ten.
        type(R.id.tv_one, R.id.tv_two, R.id.tv_three, R.id.tv_four, R.id.tv_six, R.id.tv_eight);
        // Sure hides the keypad and refuses the short number.
        type(R.id.tv_sure);
        assertEquals(View.GONE, activity.findViewById(R.id.ll_keyBoard).getVisibility());
        assertEquals("车牌号不能小于十位", toast());
        // Nine deletes clear all nine digits, which disables sure and turns it grey again.
        for (int i = 0; i < 9; i++) {
            type(R.id.ll_delete);
        }
        assertEquals("", number());
        assertFalse(sure.isEnabled());
        assertEquals(app.getResources().getColor(R.color.scan_sure_gray), ((ColorDrawable) sure.getBackground()).getColor());
    }

    @Test
    public void numberFindsTheLockAndOpensTheRide() throws Exception {
        // The look-up needs a signed-in rider who is verified and has paid the deposit.
        TestSupport.signIn(app, TestSupport.rider("13909000002", TestSupport.idCard("13909000002")), "13909000002");
        // iv_load turns on the torch through the screen's private camera field.
        type(R.id.iv_load);
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        type(R.id.tv_number, R.id.tv_zero, R.id.tv_seven, R.id.tv_five, R.id.tv_five, R.id.tv_zero, R.id.tv_zero,
                R.id.tv_zero, R.id.tv_zero, R.id.tv_zero, R.id.tv_zero, R.id.tv_five, R.id.tv_sure);
        // Checked right after the click: mac is still null, so the look-up did not block the main
        // thread.
        assertNull("the look-up leaves the main thread free", activity.mac);
        // lockInRange returns false until a scan is running, so the loop keeps idling the looper
        // until the screen has both the MAC and an active scan to answer.
        TestSupport.waitUntil(() -> activity.mac != null && lockInRange("C8:FD:19:A0:00:05"));
        TestSupport.assertRideScreen(shadowOf(activity).getNextStartedActivity(), "7550000005", "C8:FD:19:A0:00:05", 114.0548, 22.541);
        // After the hand-over the number screen finishes itself.
        assertTrue(activity.isFinishing());
        // Destroying the screen must turn the torch off and release the camera.
        controller.pause().stop().destroy();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertTrue("the torch's camera is released", shadowOf(camera).isReleased());
    }

    @Test
    public void aMacWith302IsNoExpiredLogin() throws Exception {
        // The answer gives the MAC without colons. The ride intent must carry it split into pairs
        // with colons.
        byte[] body = "{\"success\":true,\"msg\":\"\",\"data\":{\"lock_mac\":\"C8FD19A30205\",\"lockNo\":\"7553020005\"}}"
                .getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port.
        HttpServer local = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Every path gets the same 200 answer, whatever the screen requests.
        local.createContext("/", ex -> {
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        local.start();
        // Config.GET_MAC is a static field. It is restored in finally so later tests reach the
        // StubServer again.
        String url = Config.GET_MAC;
        Config.GET_MAC = "http://localhost:" + local.getAddress().getPort() + "/";
        try {
            // This server never checks the token, so any value serves.
            TestSupport.signIn(app, "any", "13922022001");
            ((TextView) activity.findViewById(R.id.tv_number)).setText("7553020005");
            // ll_enterOpen submits the number set directly in the field, skipping the keypad.
            type(R.id.ll_enterOpen);
            TestSupport.waitUntil(() -> activity.mac != null && lockInRange("C8:FD:19:A3:02:05"));
            TestSupport.assertRideScreen(shadowOf(activity).getNextStartedActivity(), "7553020005", "C8:FD:19:A3:02:05", 114.0548, 22.541);
            // The MAC and the number contain 302. The last dialog must not be the expired-login
            // one, so those digits are not taken as a redirect status.
            assertFalse(TestSupport.latestDialogText().startsWith("登录失效"));
        } finally {
            Config.GET_MAC = url;
            local.stop(0);
        }
    }

    @Test
    public void fallbackScanOpensTheRideOnce() throws Exception {
        // A phone and ID of its own, since the server refuses one ID for two users.
        TestSupport.signIn(app, TestSupport.rider("13909000003", TestSupport.idCard("13909000003")), "13909000003");
        ((TextView) activity.findViewById(R.id.tv_number)).setText("7550000005");
        type(R.id.ll_enterOpen);
        TestSupport.waitUntil(() -> activity.mac != null);
        for (int i = 0; i < 2; i++) {
            // the service's own search ends after 10 s, the fallback scan takes over; a match ends both
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
            // In the first 12 s window, the fallback scan finds the lock and starts the ride. In
            // the second, no scan runs, so lockInRange is false and nothing new is started: the
            // ride opens once.
            assertEquals(i == 0, lockInRange("C8:FD:19:A0:00:05"));
            assertEquals(i == 0, shadowOf(activity).getNextStartedActivity() != null);
        }
    }

    @Test
    public void discoveryFallbackEndsWithTheScreen() throws Exception {
        TestSupport.signIn(app, TestSupport.rider("13922022002", TestSupport.idCard("13922022002")), "13922022002");
        ((TextView) activity.findViewById(R.id.tv_number)).setText("7550000005");
        type(R.id.ll_enterOpen);
        TestSupport.waitUntil(() -> activity.mac != null);
        // the service's search ends after 10 s, the fallback scan's next window fails with Bluetooth off
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        // With Bluetooth off, the fallback's next scan window cannot start a scan.
        BluetoothAdapter.getDefaultAdapter().disable();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Discovery is then running as the fallback.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        // Destroying the screen must cancel discovery and unregister its ACTION_FOUND receiver.
        controller.pause().stop().destroy();
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(BluetoothDevice.ACTION_FOUND)));
    }
}
