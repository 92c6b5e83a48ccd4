/*
 * Drives the login screen under Robolectric against the StubServer from TestSupport. Each test
 * opens LoginActivity with an optional "flag" extra, types a phone, passes the image-code dialog
 * and submits the SMS code the server recorded for that phone. The helpers open, requestSms and
 * submit run in that order and share the login field, which open sets and view reads. Results are
 * read from toasts, the session stored through SharedUtil, the result code and the next started
 * activity. Outages are healed in finally so later steps see normal replies.
 */
package com.solneren.app.ui.activity;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.solneren.app.R;
import com.solneren.app.TestSupport;
import com.solneren.app.util.Constant;
import com.solneren.app.util.SharedUtil;
import com.solneren.stub.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.solneren.app.TestSupport.lastToast;
import static com.solneren.app.TestSupport.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Log in (LoginActivity): phone, image code, SMS code with its countdown, the stored session. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Set before each test from TestSupport.server(); the tests read the image and SMS codes it
     * issued from it.
     */
    private StubServer server;
    /**
     * Replaced by each open call; view, requestSms and submit all read from it.
     */
    private LoginActivity login;

    @Before
    public void startServer() {
        server = TestSupport.server();
    }

    private void open(String flag) {
        // A null flag still puts a "flag" extra. The rider test passes "isRiding", which lands on
        // IndexActivity with result 15 instead of MenuActivity with 18.
        Intent intent = new Intent().putExtra("flag", flag);
        // setup() runs create, start and resume, so the views exist before any click.
        login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private TextView view(int id) {
        return (TextView) login.findViewById(id);
    }

    /** Send code, read the image, type it: the server sends the SMS code and the button counts down. */
    private Dialog requestSms(String phone) throws Exception {
        view(R.id.et_username).setText(phone);
        view(R.id.tv_sendCode).performClick();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // The send button first opens the image-code dialog; no SMS is asked for until its confirm
        // is pressed.
        assertTrue(dialog.isShowing());
        // Waits for the server's image to appear before reading its code from the server.
        waitUntil(() -> ((ImageView) dialog.findViewById(R.id.imgCode_content)).getDrawable() != null);
        ((EditText) dialog.findViewById(R.id.imgCode_input)).setText(server.imageCode());
        dialog.findViewById(R.id.imgCode_right).performClick();
        // The countdown text with 30 only appears once the send was accepted, so this wait also
        // shows the SMS was issued.
        waitUntil(() -> "重新发送(30)".equals(view(R.id.tv_sendCode).getText().toString()));
        return dialog;
    }

    private void submit(String code) {
        view(R.id.et_inputCheck).setText(code);
        view(R.id.tv_recharge).performClick();
    }

    @Test
    public void newUserLogsInThroughCodesToThePersonalCentre() throws Exception {
        String phone = "13905000003";
        open(null);
        view(R.id.tv_sendCode).performClick();
        // With no phone typed, the send button only shows the empty-phone toast.
        assertEquals("手机号码不能为空", lastToast());

        // An empty image code sends nothing: the image stays valid for the next try.
        view(R.id.et_username).setText(phone);
        view(R.id.tv_sendCode).performClick();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        final ImageView image = (ImageView) dialog.findViewById(R.id.imgCode_content);
        waitUntil(() -> image.getDrawable() != null);
        // Kept to compare identity: the tap must replace the drawable object.
        final Object first = image.getDrawable();
        image.performClick();  // tap reloads the image
        waitUntil(() -> image.getDrawable() != first);
        dialog.findViewById(R.id.imgCode_right).performClick();
        // Idles 500 ms of looper time, waits 300 ms of real time for any network reply, then idles
        // again to run its callback. A request that went out would change the toast or the
        // server's SMS record.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        // The last toast is still the empty-phone one from the start, so confirming with no code
        // posted nothing new.
        assertEquals("手机号码不能为空", lastToast());
        assertNull(server.lastSmsCode(phone));

        requestSms(phone);
        assertNotNull(server.lastSmsCode(phone));
        // Moves the looper clock 30 s on, so the countdown runs out and the button's text resets.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertEquals("发送验证码", view(R.id.tv_sendCode).getText().toString());

        submit("");
        assertEquals("验证码不能为空", lastToast());
        // Picks a code sure to differ from the issued one: 111111 if the server sent 000000, else
        // 000000.
        submit(server.lastSmsCode(phone).equals("000000") ? "111111" : "000000");
        waitUntil(() -> "验证码错误".equals(lastToast()));
        submit(server.lastSmsCode(phone));
        // Only the right code finishes the screen, once the login reply is handled.
        waitUntil(() -> login.isFinishing());

        Context c = login;
        String token = SharedUtil.getString(c, Constant.TOKEN);
        assertEquals(phone, SharedUtil.getString(c, Constant.PHONE));
        // substring(7) of the 11-digit phone is its last four digits, so 13905000003 gives 用户0003.
        assertEquals("用户" + phone.substring(7), SharedUtil.getString(c, Constant.NICK_NAME));
        assertFalse(SharedUtil.getString(c, Constant.INVITE_CODE).isEmpty());
        assertTrue(SharedUtil.getInt(c, Constant.USERID) > 0);
        // The stored token must be accepted by the server's own user-info endpoint.
        assertTrue(TestSupport.api(com.solneren.app.service.QueryPersonApiService.class).getUserInfo(token).execute().body().success);
        // With no flag the screen returns 18 and opens MenuActivity.
        assertEquals(18, shadowOf(login).getResultCode());
        assertEquals(MenuActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    /** The phone's SMS inbox ("content://sms/inbox"), newest message first; a new message notifies its watchers. */
    public static class Inbox extends ContentProvider {
        /**
         * Message bodies in arrival order; query hands them out reversed.
         */
        private final List<String> bodies = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"body"});
            // Walks the list backwards so the newest row comes first. Uri, projection, selection
            // and order are ignored, so every query sees every message.
            for (int i = bodies.size() - 1; i >= 0; i--) {
                cursor.addRow(new Object[] {bodies.get(i)});
            }
            return cursor;
        }
        @Override public Uri insert(Uri uri, ContentValues values) {
            bodies.add(values.getAsString("body"));
            // Notifying the uri lets any ContentObserver registered on it react to the insert.
            getContext().getContentResolver().notifyChange(uri, null);
            return uri;
        }
        /**
         * The tests need none of these: there is no type, and delete and update change nothing.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void riderLogsInWithTheTextedCodeAndLandsOnTheMap() throws Exception {
        String phone = "13905000004";
        // Registers this phone as a rider with the given identity number before logging in.
        TestSupport.rider(phone, "440305199005050519");
        Robolectric.setupContentProvider(Inbox.class, "sms");
        open("isRiding");
        requestSms(phone);
        ContentValues sms = new ContentValues();
        // The code sits inside surrounding text, so the screen has to pull it out of the body.
        sms.put("body", "您的验证码是" + server.lastSmsCode(phone) + "，请勿泄露。");
        login.getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
        // Runs the change notification's callbacks on the main looper.
        ShadowLooper.idleMainLooper();
        // The code field was filled from the inbox with no typing.
        assertEquals(server.lastSmsCode(phone), view(R.id.et_inputCheck).getText().toString());
        view(R.id.tv_recharge).performClick();
        waitUntil(() -> login.isFinishing());
        assertEquals(15, shadowOf(login).getResultCode());
        assertEquals(IndexActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failedRepliesAreToldAndACodeSentAfterBackStartsNoCountdown() throws Exception {
        String phone = "13921000001";
        open(null);
        view(R.id.et_username).setText(phone);
        view(R.id.tv_sendCode).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ImageView image = (ImageView) dialog.findViewById(R.id.imgCode_content);
        waitUntil(() -> image.getDrawable() != null);
        // Both outages are healed in finally, even if a wait times out, so the rest of this test
        // gets normal replies.
        try {
            server.outage("user!sendPhoneCode.action", 500);  // error statuses have no body
            ((EditText) dialog.findViewById(R.id.imgCode_input)).setText(server.imageCode());
            dialog.findViewById(R.id.imgCode_right).performClick();
            // A 500 with no body is reported as a failed send.
            waitUntil(() -> "发送失败".equals(lastToast()));
            server.outage("user!login.action", 500);
            submit("123456");
            waitUntil(() -> "登录失败".equals(lastToast()));
        } finally {
            server.heal();
        }
        // Neither failure closes the screen.
        assertFalse(login.isFinishing());

        view(R.id.tv_sendCode).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        waitUntil(() -> ((ImageView) again.findViewById(R.id.imgCode_content)).getDrawable() != null);
        ((EditText) again.findViewById(R.id.imgCode_input)).setText(server.imageCode());
        again.findViewById(R.id.imgCode_right).performClick();
        // Back is pressed after the confirm but before the server's reply is handled.
        login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitUntil(() -> server.lastSmsCode(phone) != null);  // the reply comes after the screen has gone
        // Runs the late reply's callback and 1 s of timers on the finishing screen, which must
        // still be finishing afterwards.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(login.isFinishing());
    }

    @Test
    public void backArrowAndGuestGuide() {
        open(null);
        // The guest guide row opens HtmlFiveActivity with hide set to true and a url on the test
        // server.
        login.findViewById(R.id.ll_userCar).performClick();
        Intent guide = shadowOf(login).getNextStartedActivity();
        assertEquals(HtmlFiveActivity.class.getName(), guide.getComponent().getClassName());
        assertTrue(guide.getBooleanExtra("hide", false));
        assertTrue(guide.getStringExtra("url").startsWith(server.url()));
        login.findViewById(R.id.iv_back).performClick();
        assertTrue(login.isFinishing());
    }
}
