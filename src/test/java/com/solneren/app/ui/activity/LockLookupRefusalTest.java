/*
 * Runs each lock look-up refusal on both unlock screens, the scanner and number entry, as sixteen
 * rows: eight codes times two screens. For each row, token() either prepares a user whose look-up
 * draws that refusal or points Config.GET_MAC at a local HttpServer answering with a fixed JSON
 * refusal or a bare 500; setUp saves the address, and restore puts it back and stops that server.
 * The test triggers the look-up, waits past the progress dialog and idles thirty seconds of
 * main-looper time. It then requires exactly one dialog still showing, with the row's text, whose
 * button starts the row's screen, or none, and finishes the activity.
 */
package com.solneren.app.ui.activity;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.solneren.app.R;
import com.solneren.app.TestSupport;
import com.solneren.app.util.Config;
import com.solneren.app.zxing.MipcaActivityCapture;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cn.ixlelor.http.ApacheHttpClientTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The lock look-up's refusals on both unlock screens: the one dialog each shows and where its button
 * leads. 10, 4, 5, 6 come from the stand-in server; 3 and 9 (given there only after rides), 8 (never
 * given) and a failed reply (-1) from a local answer at the look-up address.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class LockLookupRefusalTest {

    @Parameters(name = "{0} error {1}")
    public static List<Object[]> rows() {
        // Each row holds the error code, the text the dialog must show, the button to press, and
        // the screen that button must start (null for none).
        Object[][] codes = {
                {10, "登录失效，请重新登录", R.id.tv_right, LoginActivity.class},
                {4, "使用频繁,请稍后再试", R.id.tv_ok, null},
                {5, "请先进行实名认证", R.id.tv_ok, NameAuthActivity.class},
                {6, "请先缴纳押金", R.id.tv_ok, MenuActivity.class},
                {8, "请先完善个人信息", R.id.tv_ok, MenuActivity.class},
                {3, "余额不足，请先充值", R.id.tv_right, CarRechargeActivity.class},
                {9, "该车辆正在使用中，请换一辆", R.id.tv_ok, IndexActivity.class},
                {-1, "---", R.id.tv_ok, null}};
        List<Object[]> rows = new ArrayList<>();
        // The screen is the outer loop, so all scan rows run before the number rows.
        for (String screen : new String[] {"scan", "number"}) {
            for (Object[] code : codes) {
                rows.add(new Object[] {screen, code[0], code[1], code[2], code[3]});
            }
        }
        return rows;
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final String screen;
    private final int error;
    private final String text;
    private final int button;
    private final Class<?> next;
    private String url;
    private HttpServer local;

    public LockLookupRefusalTest(String screen, int error, String text, int button, Class<?> next) {
        this.screen = screen;
        this.error = error;
        this.text = text;
        this.button = button;
        this.next = next;
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        url = Config.GET_MAC;
        TestSupport.bluetoothOn(app);
        // Every media source reports a 300 ms length and no preparation delay, so the shadowed
        // player can prepare any sound the screens load.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    @After
    public void restore() {
        // Restoring the static address keeps later rows from calling a server this row has
        // stopped.
        Config.GET_MAC = url;
        if (local != null) {
            local.stop(0);
        }
    }

    /** The user (or look-up address) that gets this refusal. */
    private String token() throws Exception {
        // The last two digits are 1 for scan or 2 for number, then the code's last digit, so each
        // row gets its own user: the number screen with code 6 ends in 26.
        String phone = "139090001" + (screen.equals("scan") ? 1 : 2) + error % 10;
        switch (error) {
            case 10:
                return "expired";
            case 4: {
                String token = TestSupport.login(phone);
                // Ten posts against the same lock use up its look-up allowance, so the test's
                // look-up is refused with 4.
                for (int i = 0; i < 10; i++) {
                    new ApacheHttpClientTest().HttpPost("7550000004", token);
                }
                return token;
            }
            case 5:
                // A fresh login with no name check draws refusal 5.
                return TestSupport.login(phone);
            case 6: {
                String token = TestSupport.login(phone);
                // Passing the ID-card check leaves the deposit refusal, 6.
                TestSupport.verify(token, TestSupport.idCard(phone));
                return token;
            }
            default:
                // For 3, 9, 8 and -1, a negative code leaves the body null, so the handler sends
                // 500 with length -1, meaning no body; any other code gets 200 with a JSON refusal
                // carrying the row's text as msg.
                final byte[] body = error < 0 ? null : ("{\"success\":false,\"error\":" + error + ",\"msg\":\"" + text + "\"}")
                        .getBytes(StandardCharsets.UTF_8);
                // Port 0 takes any free port, read back below to build the address.
                local = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
                local.createContext("/", ex -> {
                    ex.sendResponseHeaders(body == null ? 500 : 200, body == null ? -1 : body.length);
                    if (body != null) {
                        ex.getResponseBody().write(body);
                    }
                    ex.close();
                });
                local.start();
                Config.GET_MAC = "http://localhost:" + local.getAddress().getPort() + "/";
                // The local handler ignores the request, so any token will do.
                return "any";
        }
    }

    @Test
    public void oneDialogLeadsOn() throws Exception {
        TestSupport.signIn(app, token(), "13909000100");
        Activity activity;
        if (screen.equals("scan")) {
            MipcaActivityCapture scan = Robolectric.buildActivity(MipcaActivityCapture.class).setup().get();
            // The decoded lock number is handed to handleDecode directly, with no camera involved.
            scan.handleDecode(new Result("7550000004", null, null, BarcodeFormat.QR_CODE), null);
            activity = scan;
        } else {
            activity = Robolectric.buildActivity(BikeNumberActivity.class).setup().get();
            ((TextView) activity.findViewById(R.id.tv_number)).setText("7550000004");
            activity.findViewById(R.id.ll_enterOpen).performClick();
        }
        // The look-up shows a progress dialog first; a different latest dialog means the reply has
        // been handled.
        Dialog progress = ShadowDialog.getLatestDialog();
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != progress);
        // Thirty seconds of looper time lets delayed dialogs or timers fire, so the count below
        // also rules out a second dialog appearing later.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        List<Dialog> open = new ArrayList<>();
        // Dismissed dialogs stay in the shown list, so only those still showing are counted.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                open.add(d);
            }
        }
        assertEquals(1, open.size());
        assertEquals(text, ((TextView) open.get(0).findViewById(R.id.tv_content)).getText().toString());
        open.get(0).findViewById(button).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (next == null) {
            assertNull(started);
        } else {
            assertEquals(next.getName(), started.getComponent().getClassName());
        }
        // Every row, including those that start nothing, must leave the unlock screen finishing.
        assertTrue(activity.isFinishing());
    }
}
