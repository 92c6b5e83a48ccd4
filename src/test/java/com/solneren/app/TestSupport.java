package com.solneren.app;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.solneren.app.bean.OrderInfo;
import com.solneren.app.bean.PersonInfo;
import com.solneren.app.service.AuthApiService;
import com.solneren.app.service.BluetoothService;
import com.solneren.app.service.LoginApiService;
import com.solneren.app.service.QueryOrderApiService;
import com.solneren.app.service.SendSmsApiService;
import com.solneren.app.ui.activity.OpenLockActivity;
import com.solneren.app.util.Config;
import com.solneren.app.util.Constant;
import com.solneren.app.util.SharedUtil;
import com.solneren.stub.server.StubServer;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the stand-in server (started before {@link Config} loads, so the app talks to
 * it), users made through the app's own services as a person would, and waiting for the app's
 * asynchronous calls while the main looper runs.
 */
public final class TestSupport {
    private static Retrofit retrofit;

    private TestSupport() {
    }

    public static StubServer server() {
        StubServer server = StubServer.start();
        if (retrofit == null) {
            retrofit = new Retrofit.Builder().baseUrl(Config.URL).client(new OkHttpClient())
                    .addConverterFactory(GsonConverterFactory.create()).build();
        }
        return server;
    }

    public static <T> T api(Class<T> service) {
        server();
        return retrofit.create(service);
    }

    /** Image code, SMS code and login, the codes read from the server as a person reads them. */
    public static String login(String phone) throws Exception {
        StubServer server = server();
        SendSmsApiService sms = api(SendSmsApiService.class);
        sms.getImageCode(phone, "1", "").execute().body().close();
        assertTrue(sms.getSmsInfo(phone, "0", server.imageCode()).execute().body().success);
        PersonInfo info = api(LoginApiService.class).getLoginInfo("1", phone, server.lastSmsCode(phone)).execute().body();
        assertTrue(info.msg, info.success);
        return info.token;
    }

    public static void verify(String token, String idCard) throws Exception {
        assertTrue(api(AuthApiService.class).getAuthInfo(token, "张三", idCard).execute().body().success);
    }

    /** Pays an order as the payment stand-ins do: the provider's notice to the server. */
    public static void payNotice(String outTradeNo) throws Exception {
        new OkHttpClient().newCall(new Request.Builder().url(System.getProperty("stub.pay.notify"))
                .post(new FormBody.Builder().add("out_trade_no", outTradeNo).build()).build()).execute().body().close();
    }

    public static String tradeNo(String alipayOrder) {
        Matcher m = Pattern.compile("out_trade_no=([^&]+)").matcher(alipayOrder);
        assertTrue(m.find());
        return m.group(1);
    }

    /** A verified user with a paid deposit. */
    public static String rider(String phone, String idCard) throws Exception {
        String token = login(phone);
        verify(token, idCard);
        OrderInfo deposit = api(QueryOrderApiService.class).getOrderInfo(token, "押金充值", "押金充值", 99.0, 1, 2).execute().body();
        payNotice(tradeNo(deposit.data.sign));
        return token;
    }

    /** Stores the session as LoginActivity does after a login. */
    public static void signIn(Context context, String token, String phone) {
        SharedUtil.putString(context, Constant.TOKEN, token);
        SharedUtil.putString(context, Constant.PHONE, phone);
    }

    /** The text of the last toast, plain or ToastUtil's custom one. */
    public static String lastToast() {
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        android.view.View text = toast.getView() == null ? null : toast.getView().findViewById(com.solneren.app.R.id.chapterName);
        return text == null ? org.robolectric.shadows.ShadowToast.getTextOfLatestToast() : ((android.widget.TextView) text).getText().toString();
    }

    /** Waits until the screen's own calls to the server, and the calls their answers start, are done. */
    public static void settle(android.app.Activity activity) throws Exception {
        java.lang.reflect.Field field = com.solneren.app.ui.activity.base.BaseActivity.class.getDeclaredField("okHttpClient");
        field.setAccessible(true);
        final okhttp3.Dispatcher calls = ((OkHttpClient) field.get(activity)).dispatcher();
        final int[] quiet = {0};  // two idle checks in a row: an answer posted before the first has run
        waitUntil(() -> {
            quiet[0] = calls.runningCallsCount() + calls.queuedCallsCount() == 0 ? quiet[0] + 1 : 0;
            return quiet[0] >= 2;
        });
    }

    /** Runs the main looper until the condition holds (the app's calls answer on other threads). */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** Bluetooth switched on and BluetoothService ready to be bound, as on a phone. */
    public static void bluetoothOn(Application app) {
        BluetoothAdapter.getDefaultAdapter().enable();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothService.class),
                Robolectric.setupService(BluetoothService.class).onBind(null));
    }

    /** The lock with this MAC answers the LE scans now running; false while none runs. */
    public static boolean lockInRange(String mac) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ArrayList<ScanCallback> scans = new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks());
        for (ScanCallback scan : scans) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(adapter.getRemoteDevice(mac), null, -60, 0));
        }
        return !scans.isEmpty();
    }

    /** The unlock screens' hand-over to the ride screen: a found lock, no refusal (error -1, msg "---"). */
    public static void assertRideScreen(Intent ride, String bike, String mac, double lng, double lat) {
        assertEquals(OpenLockActivity.class.getName(), ride.getComponent().getClassName());
        assertEquals(bike, ride.getStringExtra("DEVICEID"));
        assertEquals(mac, ride.getStringExtra("BLEADDRESS"));
        assertEquals(-1, ride.getIntExtra("error", 0));
        assertEquals("---", ride.getStringExtra("msg"));
        assertEquals(lng, ride.getDoubleExtra("longitude", 0), 0);
        assertEquals(lat, ride.getDoubleExtra("latitude", 0), 0);
        assertEquals(11, ride.getIntExtra("lockFrom", 0));
    }

    /** The text of the dialog shown last (the app's dialogs hold it in tv_content). */
    public static String latestDialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString();
    }

    /** Nothing the app logged carries these (a token, a phone, a code). */
    public static void assertNotLogged(String... secrets) {
        for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogs()) {
            for (String secret : secrets) {
                assertTrue(item.tag + ": " + item.msg, item.msg == null || !item.msg.contains(secret));
            }
        }
    }

    /** A valid resident ID of its own for each phone (the server refuses one ID for two users). */
    public static String idCard(String phone) {
        String base = "44030519" + phone.substring(3, 5) + "0909" + phone.substring(8);
        int[] w = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (base.charAt(i) - '0') * w[i];
        }
        return base + "10X98765432".charAt(sum % 11);
    }
}
