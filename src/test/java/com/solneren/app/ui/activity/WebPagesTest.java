package com.solneren.app.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.solneren.app.R;
import com.solneren.app.TestSupport;
import com.solneren.app.util.Config;
import com.solneren.app.util.JsToJava;
import com.solneren.app.wxapi.WXEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import static com.solneren.app.TestSupport.lastToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Web pages and the page-to-app bridge JsToJava; the share callbacks open. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    @Before
    public void startServer() {
        TestSupport.server();
    }

    private static <T extends Activity> T page(Class<T> screen, String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("url", url);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static JsToJava bridge(Activity page) {
        return (JsToJava) shadowOf((WebView) page.findViewById(R.id.webView)).getJavascriptInterface("android");
    }

    @Test
    public void pageLoadsFromServerAndBackCloses() throws Exception {
        HtmlFiveActivity page = page(HtmlFiveActivity.class, Config.ABOUT);
        String url = shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
        assertEquals(Config.ABOUT, url);
        assertTrue(new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().string().contains("关于我们"));
        bridge(page).back();
        assertTrue(page.isFinishing());
    }

    @Test
    public void saveReturnsFiveWithFlag() {
        LockHfiveActivity page = page(LockHfiveActivity.class, Config.USER_XY);
        bridge(page).save(true);
        assertEquals("提交成功", lastToast());
        assertEquals(5, shadowOf(page).getResultCode());
        assertTrue(shadowOf(page).getResultIntent().getBooleanExtra("flag", false));
        assertTrue(page.isFinishing());
    }

    @Test
    public void shareCallbacksOpen() {
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class).setup().get().isFinishing());
        Robolectric.buildActivity(WBShareActivity.class).setup();
    }
}
