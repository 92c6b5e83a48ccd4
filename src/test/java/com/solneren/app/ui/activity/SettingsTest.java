/*
 * Drives the settings screen under Robolectric against the stub server: the settings tests sign a
 * user in through TestSupport, build SettingActivity, click its rows and check the toasts, dialogs
 * and started activities that follow. The update check runs twice: first against the current
 * version, then after the server advertises a newer one whose download is made to fail. The server
 * is put back in a finally block, so later tests see version 1.0 again. Log-out is checked with a
 * valid token, where the session also ends on the server, and with a rejected one, where the
 * screen stays open.
 */
package com.solneren.app.ui.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.solneren.app.R;
import com.solneren.app.TestSupport;
import com.solneren.app.service.QueryPersonApiService;
import com.solneren.app.util.Config;
import com.solneren.app.util.Constant;
import com.solneren.app.util.JsToJava;
import com.solneren.app.util.SharedUtil;
import com.solneren.app.view.dialog.ProgressBarDialog;
import com.solneren.app.wxapi.WXEntryActivity;
import com.solneren.stub.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import static com.solneren.app.TestSupport.lastToast;
import static com.solneren.app.TestSupport.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Settings (SettingActivity): version, update check, about (its page and JsToJava.back) and agreement, log out; share callbacks. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private StubServer server;
    private SettingActivity settings;

    @Before
    public void startServer() {
        // Kept in a field so the tests can change the advertised version and force outages on it.
        server = TestSupport.server();
    }

    /**
     * Stores the token and phone before building the activity, so SettingActivity starts signed
     * in; setup() takes it through create, start and resume.
     */
    private void open(String token) {
        TestSupport.signIn(RuntimeEnvironment.getApplication(), token, "13905000010");
        settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    /**
     * Reads a TextView of the newest dialog; this throws if that dialog has no view with this id.
     */
    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /**
     * Log-out first asks for confirmation, and the request only starts after tv_right, the
     * confirming button, is clicked.
     */
    private void confirmLogOut() {
        settings.findViewById(R.id.tv_unLogin).performClick();
        assertEquals("确定退出登录", dialogText(R.id.tv_content));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_right).performClick();
    }

    @Test
    public void versionUpdatePagesAndLogOut() throws Exception {
        // A token the stub server issued, so the about URL and the final user-info call can be
        // checked against it.
        String token = TestSupport.login("13905000010");
        open(token);
        // The label shows version 1.0, the same version the server reports at first, so the first
        // check must toast that the app is up to date.
        assertEquals("检查新版本_1.0", ((TextView) settings.findViewById(R.id.tv_version)).getText().toString());
        settings.findViewById(R.id.rl_update).performClick();
        waitUntil(() -> "已是最新版本".equals(lastToast()));
        // The server now reports 9.9, not forced, so the check opens the confirm dialog instead of
        // the toast.
        server.setLatestVersion("9.9", false);
        try {
            settings.findViewById(R.id.rl_update).performClick();
            // The version check answers asynchronously, so this waits for the confirm dialog to
            // appear.
            waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_right) != null);
            assertEquals("发现新版本 9.9，是否立即更新？", dialogText(R.id.tv_content));
            shadowOf(settings.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            for (int status : new int[]{500, 0}) {  // an error answer, then none: the dialog closes with a toast
                server.outage("version!download.action", status);
                ShadowDialog.getLatestDialog().findViewById(R.id.tv_right).performClick();
                // Taken right after the click: the download shows a ProgressBarDialog, which must
                // close again once the download fails.
                final Dialog progress = ShadowDialog.getLatestDialog();
                assertTrue(progress instanceof ProgressBarDialog);
                waitUntil(() -> "下载失败".equals(lastToast()));
                assertFalse(progress.isShowing());
                // Clears the toast so the next round cannot pass on this round's failure toast;
                // the check is then run again to bring back the confirm dialog.
                ShadowToast.reset();
                settings.findViewById(R.id.rl_update).performClick();
                waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_right) != null);
            }
        } finally {
            server.heal();
            server.setLatestVersion("1.0", false);
        }
        settings.findViewById(R.id.rl_aboutUs).performClick();
        Intent about = shadowOf(settings).getNextStartedActivity();
        // The about URL must carry the signed-in token; startsWith allows further parameters after
        // it.
        assertTrue(about.getStringExtra("url").startsWith(Config.ABOUT + "&token=" + token));
        HtmlFiveActivity page = Robolectric.buildActivity(HtmlFiveActivity.class, about).setup().get();
        WebView web = (WebView) page.findViewById(R.id.webView);
        // Robolectric's WebView renders nothing, so the loaded URL is fetched with a real HTTP
        // client to check that the stub server serves the about page.
        String html = new OkHttpClient().newCall(new Request.Builder().url(shadowOf(web).getLastLoadedUrl()).build()).execute().body().string();
        assertTrue(html.contains("关于我们"));
        ((JsToJava) shadowOf(web).getJavascriptInterface("android")).back();
        assertTrue(page.isFinishing());
        settings.findViewById(R.id.rl_userXY).performClick();
        assertTrue(shadowOf(settings).getNextStartedActivity().getStringExtra("url").startsWith(Config.USER_XY));

        // A confirmed log-out must finish the screen, start LoginActivity and empty the stored
        // token; the server then answers error 10 for the old token, so the session ended there
        // too.
        confirmLogOut();
        waitUntil(settings::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", SharedUtil.getString(settings, Constant.TOKEN));
        assertEquals(10, TestSupport.api(QueryPersonApiService.class).getUserInfo(token).execute().body().error);
    }

    @Test
    public void failedLogOutClosesItsProgressDialog() throws Exception {
        // A token the stub server does not accept, so the log-out request fails.
        open("expired");
        confirmLogOut();
        final Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals("正在退出...", ((TextView) progress.findViewById(R.id.tv_content)).getText().toString());
        waitUntil(() -> "登录失效，请重新登录".equals(lastToast()));
        // The failed log-out must still close its progress dialog and leave the settings screen
        // open.
        assertFalse(progress.isShowing());
        assertFalse(settings.isFinishing());
    }

    @Test
    public void shareCallbacksOpen() {
        // WXEntryActivity must finish during setup; WBShareActivity only has to be created without
        // throwing.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class).setup().get().isFinishing());
        Robolectric.buildActivity(WBShareActivity.class).setup();
    }
}
