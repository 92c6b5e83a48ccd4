/*
 * Drives the account screens under Robolectric against the StubServer. Each test logs a phone
 * number in through the real services, stores the session the way the screens read it, clicks
 * through a screen, and then checks both what the screen shows and what the server now holds, read
 * directly with the token. Server outages are opened and healed inside try/finally, so a failed
 * assertion cannot leave the shared server refusing an action for later tests. Every test uses
 * phone numbers and ID cards of its own, because the server refuses one ID for two users.
 */
package com.solneren.app.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.solneren.app.R;
import com.solneren.app.TestSupport;
import com.solneren.app.bean.PersonChildInfo;
import com.solneren.app.service.QueryPersonApiService;
import com.solneren.app.util.Constant;
import com.solneren.stub.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static com.solneren.app.TestSupport.lastToast;
import static com.solneren.app.TestSupport.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Person info, nickname and phone change; the real-name check and its other way. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The StubServer handed back by TestSupport.server() before each test. It is used to open and
     * heal outages and to read the image and SMS codes a person would see.
     */
    private StubServer server;

    @Before
    public void startServer() {
        server = TestSupport.server();
    }

    /**
     * Logs in through the image-code, SMS and login services, then writes the token and phone
     * where the screens look for them. Screens built afterwards therefore start as that signed-in
     * user, and the token is returned for direct server checks.
     */
    private String signIn(String phone) throws Exception {
        String token = TestSupport.login(phone);
        TestSupport.signIn(RuntimeEnvironment.getApplication(), token, phone);
        return token;
    }

    /**
     * Reads the user's data straight from the server, bypassing every screen. This lets a test
     * prove that a change reached the server and did not only change the UI.
     */
    private static PersonChildInfo profile(String token) throws Exception {
        return TestSupport.api(QueryPersonApiService.class).getUserInfo(token).execute().body().data;
    }

    /**
     * Sets a field's text directly rather than simulating key presses. The screens read the field
     * when a button is clicked, so this is enough to drive their checks.
     */
    private static void type(android.app.Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    @Test
    public void nicknameReachesServerAndProfile() throws Exception {
        // Returns the token, which is needed later to read the profile from the server.
        String token = signIn("13905000005");
        final PersonInfoActivity info = Robolectric.buildActivity(PersonInfoActivity.class).setup().get();
        final TextView nick = (TextView) info.findViewById(R.id.tv_nick);
        // PersonInfoActivity fills the nickname only after its profile call answers. A new user's
        // default shows the phone's last four digits, so a number ending 0005 is expected to show
        // 用户0005.
        waitUntil(() -> "用户0005".equals(nick.getText().toString()));
        info.findViewById(R.id.rl_nick).performClick();
        // The nickname screen is started for a result. Its intent is reused twice: to build
        // NickActivity here, and to hand the result back to PersonInfoActivity further down.
        Intent edit = shadowOf(info).getNextStartedActivityForResult().intent;
        final NickActivity nickScreen = Robolectric.buildActivity(NickActivity.class, edit).setup().get();
        // The edit field opens prefilled with the nickname the info screen was showing.
        assertEquals(nick.getText().toString(), ((EditText) nickScreen.findViewById(R.id.et_content)).getText().toString());
        type(nickScreen, R.id.et_content, "骑行者");
        try { // error statuses have no body: each is told as a failure and the screen stays
            // With the update action answering 500, saving must toast the failure and leave the
            // screen open for a retry.
            server.outage("user!updateUserInfo.action", 500);
            nickScreen.findViewById(R.id.tv_right).performClick();
            waitUntil(() -> "修改失败".equals(lastToast()));
            assertFalse(nickScreen.isFinishing());
        } finally {
            server.heal();
        }
        // The retry relies on the typed text still being in the field after the failure.
        nickScreen.findViewById(R.id.tv_right).performClick();
        waitUntil(nickScreen::isFinishing);
        // Result code 10 is the code the test then feeds back to PersonInfoActivity. That screen
        // is expected to reload from the server and show the new nickname.
        assertEquals(10, shadowOf(nickScreen).getResultCode());
        assertEquals("骑行者", profile(token).nick_name);
        // Robolectric does not route results between separately built activities, so the result is
        // delivered to the info screen by hand.
        shadowOf(info).receiveResult(edit, 10, null);
        waitUntil(() -> "骑行者".equals(nick.getText().toString()));
    }

    /** Taps send code and waits for a new image in the image-code dialog. */
    private static Dialog openImageCode(ReplaceActivity replace, final Object before) throws Exception {
        replace.findViewById(R.id.code).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.imgCode_content) != null);
        final ImageView image = (ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.imgCode_content);
        waitUntil(() -> image.getDrawable() != null && image.getDrawable() != before);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void phoneChangeChecksIdRefusesTakenPhoneAndChanges() throws Exception {
        // idCard is the ID verified for the first user, and fresh is the number the phone is
        // changed to.
        String idCard = "440305199005050535", fresh = "13905000008";
        String token = signIn("13905000006");
        TestSupport.verify(token, idCard);
        // Logging in the second number creates that user, so its number must later be refused as
        // already taken.
        TestSupport.login("13905000007");
        // The personal centre's profile gives the real-name data the phone change checks against.
        Robolectric.buildActivity(MenuActivity.class).setup();
        // Constant.CARD_ID is a static field that MenuActivity fills from the profile. Waiting on
        // it ensures the ID is in place before ReplaceActivity compares typed input against it.
        waitUntil(() -> idCard.equals(Constant.CARD_ID));

        // ReplaceActivity opens with a system AlertDialog. The test presses its negative button to
        // reach the form, which must show the verified name.
        final ReplaceActivity replace = Robolectric.buildActivity(ReplaceActivity.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("姓名:张三", ((TextView) replace.findViewById(R.id.name)).getText().toString());
        type(replace, R.id.input_phone, "13905000007");
        // This ID differs from the verified one. The check is local: the toast is asserted right
        // after the click, with no wait for any server answer.
        type(replace, R.id.input_cardId, "440305199005050519");
        replace.findViewById(R.id.code).performClick();
        assertEquals("电话号码或身份证存在错误", lastToast());
        type(replace, R.id.input_cardId, idCard);
        try {
            // With checkPhone answering 500, the click must end in the connection-failure toast.
            server.outage("user!checkPhone.action", 500);
            replace.findViewById(R.id.code).performClick();
            waitUntil(() -> "连接服务器失败！".equals(lastToast()));
        } finally {
            server.heal();
        }
        // Once the server is healed, checkPhone reports the second user's number as taken.
        replace.findViewById(R.id.code).performClick();
        waitUntil(() -> "手机号已存在".equals(lastToast()));

        type(replace, R.id.input_phone, fresh);
        // Passing null lets the first image that appears count as new.
        Dialog codeDialog = openImageCode(replace, null);
        codeDialog.findViewById(R.id.imgCode_right).performClick();  // empty: nothing is sent
        // The looper is idled, then the test sleeps, then idles again, so any call the empty
        // submit might have made has time to answer. The last toast must still be the earlier one.
        ShadowLooper.idleMainLooper();
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals("手机号已存在", lastToast());
        // Passing the current drawable makes openImageCode wait for a different image.
        // server.imageCode() is then read for that freshly fetched image.
        openImageCode(replace, ((ImageView) codeDialog.findViewById(R.id.imgCode_content)).getDrawable());
        ((EditText) codeDialog.findViewById(R.id.imgCode_input)).setText(server.imageCode());
        try {
            // With sendNewPhoneCode answering 500, the submit must toast a send failure.
            server.outage("user!sendNewPhoneCode.action", 500);
            codeDialog.findViewById(R.id.imgCode_right).performClick();
            waitUntil(() -> "发送失败".equals(lastToast()));
        } finally {
            server.heal();
        }
        // A new image is fetched again before the retry, and its code is read anew.
        openImageCode(replace, ((ImageView) codeDialog.findViewById(R.id.imgCode_content)).getDrawable());
        ((EditText) codeDialog.findViewById(R.id.imgCode_input)).setText(server.imageCode());
        codeDialog.findViewById(R.id.imgCode_right).performClick();
        // Success shows on both sides: the server holds an SMS code for the new number, and the
        // send button has turned into a countdown from 30.
        waitUntil(() -> server.lastSmsCode(fresh) != null
                && "重新发送(30)".equals(((TextView) replace.findViewById(R.id.code)).getText().toString()));
        String code = server.lastSmsCode(fresh);
        type(replace, R.id.input_code, code);
        try {
            // A failing updatePhone must toast the failure and keep the screen open.
            server.outage("user!updatePhone.action", 500);
            replace.findViewById(R.id.confirm).performClick();
            waitUntil(() -> "连接服务器失败！".equals(lastToast()));
            assertFalse(replace.isFinishing());
        } finally {
            server.heal();
        }
        replace.findViewById(R.id.confirm).performClick();
        waitUntil(replace::isFinishing);
        assertEquals("手机号修改成功", lastToast());
        // The same token now maps to the new number on the server. The log is then searched for
        // the token, the number and the SMS code.
        assertEquals(fresh, profile(token).phone);
        TestSupport.assertNotLogged(token, fresh, code);
    }

    @Test
    public void realNameCheckRefusesEmptyFieldsAndAuthenticates() throws Exception {
        // A signed-in user who has not yet done the real-name check.
        String token = signIn("13905000009");
        final NameAuthActivity auth = Robolectric.buildActivity(NameAuthActivity.class).setup().get();
        // Empty fields are refused locally, name first and then ID number. Each toast is asserted
        // at once, without waiting.
        auth.findViewById(R.id.tv_completeAuth).performClick();
        assertEquals("姓名不能为空", lastToast());
        type(auth, R.id.et_name, "李四");
        auth.findViewById(R.id.tv_completeAuth).performClick();
        assertEquals("身份证号码不能为空", lastToast());
        type(auth, R.id.et_idNumber, "440305199005050527");
        try {
            // With realNameAuth answering 500, the screen toasts the failure and stays open.
            server.outage("user!realNameAuth.action", 500);
            auth.findViewById(R.id.tv_completeAuth).performClick();
            waitUntil(() -> "获取信息失败".equals(lastToast()));
            assertFalse(auth.isFinishing());
        } finally {
            server.heal();
        }
        auth.findViewById(R.id.tv_completeAuth).performClick();
        waitUntil(auth::isFinishing);
        // Result code 1 goes back to the caller, and the server now reports authentication_status
        // 1.
        assertEquals(1, shadowOf(auth).getResultCode());
        assertEquals(1, profile(token).authentication_status);

        // A second instance reaches the other way: ll_otherAuth must start OtherAuthActivity,
        // which is then built from that exact intent to check that it sets up.
        NameAuthActivity again = Robolectric.buildActivity(NameAuthActivity.class).setup().get();
        again.findViewById(R.id.ll_otherAuth).performClick();
        Intent other = shadowOf(again).getNextStartedActivity();
        assertEquals(OtherAuthActivity.class.getName(), other.getComponent().getClassName());
        Robolectric.buildActivity(OtherAuthActivity.class, other).setup();
    }
}
