/*
 * Exercises MipcaActivityCapture, the scan screen, under Robolectric with the stub server. open()
 * optionally signs a rider in, starts the screen with a fixed position and calls surfaceCreated by
 * hand so the camera set-up runs. A decoded code, fed either as a real QR frame through the
 * camera's preview callback or straight to handleDecode, starts a lock look-up off the main thread
 * that sets activity.mac. The tests then advance the main looper's clock to drive the Bluetooth
 * search and check the dialogs, the beep, the vibration and the ride screen that follows. Other
 * tests cover the login and Bluetooth prompts, the torch and the switch to number entry.
 */
package com.solneren.app.zxing;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.os.Vibrator;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.solneren.app.R;
import com.solneren.app.TestSupport;
import com.solneren.app.ui.activity.BikeNumberActivity;
import com.solneren.app.ui.activity.LoginActivity;
import com.solneren.app.zxing.camera.CameraManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import static com.solneren.app.TestSupport.assertRideScreen;
import static com.solneren.app.TestSupport.bluetoothOn;
import static com.solneren.app.TestSupport.latestDialogText;
import static com.solneren.app.TestSupport.lockInRange;
import static com.solneren.app.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Scan to unlock: the app's own camera and decode pipeline, the lock look-up, the search, the hand-over. */
@RunWith(RobolectricTestRunner.class)
public class MipcaActivityCaptureTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each MediaPlayer the activity creates is recorded here, so the beep's state can be checked.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        TestSupport.server();
        // Every media source gets a 300 ms duration and no preparation delay, so a beep can reach
        // PLAYBACK_COMPLETED while the looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    private MipcaActivityCapture open(String phone) throws Exception {
        // A null phone leaves the app signed out, for the login test.
        if (phone != null) {
            TestSupport.signIn(app, TestSupport.rider(phone, TestSupport.idCard(phone)), phone);
        }
        // This position must reappear in the number-entry intent and on the ride screen.
        Intent intent = new Intent(app, MipcaActivityCapture.class).putExtra("longitude", 114.059).putExtra("latitude", 22.545);
        MipcaActivityCapture activity = Robolectric.buildActivity(MipcaActivityCapture.class, intent).setup().get();
        activity.surfaceCreated(((SurfaceView) activity.findViewById(R.id.preview_view)).getHolder());
        return activity;
    }

    @Test
    public void withoutTokenLoginFirstAndBluetoothOffAsksToEnable() throws Exception {
        MipcaActivityCapture noToken = open(null);
        // Without a token the screen first starts the login screen for a result; once a token is
        // stored, the returned result makes it ask for Bluetooth to be enabled while rl_all stays
        // hidden.
        Intent login = shadowOf(noToken).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        TestSupport.signIn(app, "any", "13909000010");
        shadowOf(noToken).receiveResult(login, 18, null);
        Intent ask = shadowOf(noToken).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        assertEquals(View.GONE, noToken.findViewById(R.id.rl_all).getVisibility());
        // Result code 0 (RESULT_CANCELED) to the Bluetooth request must finish the screen.
        shadowOf(noToken).receiveResult(ask, 0, null);
        assertTrue(noToken.isFinishing());
    }

    @Test
    public void scannedCodeFindsTheLockAndOpensTheRide() throws Exception {
        bluetoothOn(app);
        MipcaActivityCapture activity = open("13909000001");
        // The frame is built at the camera's preview size, since the NV21 buffer is laid out by
        // width and height.
        Camera.Size size = CameraManager.get().getCamera().getParameters().getPreviewSize();
        shadowOf(CameraManager.get().getCamera()).invokePreviewCallback(frame("https://bike.example/?no=7550000004", size.width, size.height));
        waitUntil(() -> activity.mac != null && lockInRange("C8:FD:19:A0:00:04"));
        // The dialog may already have moved on from its first text, so either of the two unlocking
        // texts is accepted.
        assertTrue(latestDialogText().startsWith("已扫码开锁中") || latestDialogText().equals("扫码成功,开锁中"));
        // The beep may have finished by now, so both STARTED and PLAYBACK_COMPLETED count.
        assertTrue(EnumSet.of(ShadowMediaPlayer.State.STARTED, ShadowMediaPlayer.State.PLAYBACK_COMPLETED).contains(players.get(0).getState()));
        assertEquals(200L, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertRideScreen(shadowOf(app).getNextStartedActivity(), "7550000004", "C8:FD:19:A0:00:04", 114.059, 22.545);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noLockWithin25SecondsFails() throws Exception {
        bluetoothOn(app);
        MipcaActivityCapture activity = open("13909000007");
        // Skips the camera and hands the decoded text in directly; no bitmap is needed.
        activity.handleDecode(new Result("7550000004", null, null, BarcodeFormat.QR_CODE), null);
        assertNull("the look-up leaves the main thread free", activity.mac);
        waitUntil(() -> activity.mac != null);
        // The search gives up after about 25 s: 24 s of looper time must not fail it, but 2 s more
        // (26 s in all) must.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(24));
        assertFalse(latestDialogText().startsWith("搜索单车失败"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("搜索单车失败,请返回重试或换辆单车", latestDialogText());
    }

    @Test
    public void fallbackScanFindsTheLockAfterTheServiceSearchEnds() throws Exception {
        bluetoothOn(app);
        MipcaActivityCapture activity = open("13909000009");
        activity.handleDecode(new Result("7550000005", null, null, BarcodeFormat.QR_CODE), null);
        waitUntil(() -> activity.mac != null);
        // After 12 s of looper time the fallback scan must have found the lock and opened the ride
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertTrue(lockInRange("C8:FD:19:A0:00:05"));
        assertRideScreen(shadowOf(app).getNextStartedActivity(), "7550000005", "C8:FD:19:A0:00:05", 114.059, 22.545);
        // Another 12 s and a second sighting of the lock must not open the ride screen again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        lockInRange("C8:FD:19:A0:00:05");
        assertNull("the ride screen opens once", shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void shortCodeGetsTheServersAnswer() throws Exception {
        bluetoothOn(app);
        MipcaActivityCapture activity = open("13922022003");
        // A five-digit code still goes to the server, whose answer for an unknown bike becomes the
        // dialog text.
        activity.handleDecode(new Result("75500", null, null, BarcodeFormat.QR_CODE), null);
        waitUntil(() -> activity.mac != null);
        assertEquals("车辆不存在，请核对车辆编号", latestDialogText());
    }

    @Test
    public void torchTogglesAndNumberOpensBikeNumber() throws Exception {
        bluetoothOn(app);
        MipcaActivityCapture activity = open("13909000008");
        Camera camera = CameraManager.get().getCamera();
        // Each click flips the flash between torch and off on the same camera.
        activity.findViewById(R.id.ll_openSdt).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        activity.findViewById(R.id.ll_openSdt).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        activity.findViewById(R.id.ll_numberOpen).performClick();
        Intent number = shadowOf(activity).getNextStartedActivity();
        assertEquals(BikeNumberActivity.class.getName(), number.getComponent().getClassName());
        // Delta 0: the latitude must be passed on exactly.
        assertEquals(22.545, number.getDoubleExtra("latitude", 0), 0);
        assertTrue(activity.isFinishing());
    }

    /** An NV21 preview frame (landscape, as the camera gives it) with the QR code in its middle. */
    private static byte[] frame(String text, int width, int height) throws Exception {
        // QRCodeWriter adds the quiet zone inside these 200×200 pixels, so the code keeps its
        // white border.
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        // NV21 is a full-size Y plane followed by interleaved V/U at quarter resolution: for
        // 640×480 that is 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[width * height * 3 / 2];
        // Every luma byte starts white.
        Arrays.fill(nv21, (byte) 255);
        // Chroma 128 is neutral, so the frame is plain grey scale.
        Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        // Centres the code: for a 640×480 frame, left = (640 − 200) / 2 = 220 and top = (480 −
        // 200) / 2 = 140; the frame must be at least 200 pixels each way.
        int left = (width - qr.getWidth()) / 2, top = (height - qr.getHeight()) / 2;
        for (int y = 0; y < qr.getHeight(); y++) {
            for (int x = 0; x < qr.getWidth(); x++) {
                if (qr.get(x, y)) {
                    // Only the luma byte of each dark module is set to black; the chroma plane is
                    // left as it is.
                    nv21[(top + y) * width + left + x] = 0;
                }
            }
        }
        return nv21;
    }
}
