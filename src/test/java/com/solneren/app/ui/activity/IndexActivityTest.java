/*
 * Tests IndexActivity, the home map, through the map object of its MapView: markers, circles,
 * polygons, polylines and camera. It runs against the test server, with Robolectric shadows for
 * permissions, sensors, toasts and dialogs. start() can sign a user in first; it then grants fine
 * location, builds the screen, waits until both bike markers and the fence polygon are on the map,
 * and idles one second for the camera. Bike markers are told apart by an all-digit title, and
 * their counts are compared with the server's near-bike answer at the same point instead of fixed
 * numbers. shown() waits for dialogs that arrive with a server answer, and outages and version
 * changes are undone in finally.
 */
package com.solneren.app.ui.activity;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.solneren.app.R;
import com.solneren.app.TestSupport;
import com.solneren.app.bean.BikeChildInfo;
import com.solneren.app.service.GetFencePointApiService;
import com.solneren.app.service.NearBikeApiService;
import com.solneren.app.ui.activity.base.BaseActivity;
import com.solneren.app.util.Constant;
import com.solneren.app.view.dialog.AlertDialog;
import com.solneren.app.view.dialog.AlertOneBtnDialog;
import com.solneren.app.view.dialog.IndexAdDialog;
import com.solneren.app.view.dialog.ProgressBarDialog;
import com.solneren.app.zxing.MipcaActivityCapture;
import com.solneren.stub.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import static com.solneren.app.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home map (job 3) through IndexActivity, on the AMap stand-ins and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class IndexActivityTest {
    /**
     * The camera, the accuracy circle, the location marker and the help URLs are all checked
     * against this fix.
     */
    private static final LatLng FIX = new LatLng(22.543, 114.057);  // the location stand-in's fix
    private StubServer server;
    private Application app;
    private IndexActivity activity;
    private AMap map;

    @Before
    public void setUp() {
        server = TestSupport.server();
        // Reset before each test. The ad test sets 0 to get the ad dialog; 1 is what the other
        // tests run with.
        Constant.FREQUENCY = 1;
        // The same Application the screen uses, so permissions and prefs set on it reach the
        // screen.
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * A null phone starts the screen signed out.
     */
    private void start(String phone) throws Exception {
        if (phone != null) {
            TestSupport.signIn(app, TestSupport.login(phone), phone);
        }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity = Robolectric.buildActivity(IndexActivity.class).setup().get();
        map = ((MapView) activity.findViewById(R.id.map)).getMap();
        // Bikes and fence come from different server calls, so the wait covers both before a test
        // inspects the map.
        waitUntil(() -> bikes().size() > 0 && !map.getPolygons().isEmpty());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);  // the camera's move to the fix
    }

    /**
     * The location marker carries LOCATION_MARKER_FLAG as its title, so only all-digit titles
     * count as bikes.
     */
    private List<Marker> bikes() {
        List<Marker> list = new ArrayList<>();
        for (Marker m : map.getMapScreenMarkers()) {
            if (m.getTitle() != null && m.getTitle().matches("\\d+")) list.add(m);
        }
        return list;
    }

    /** How many bikes the server has around a point (rides elsewhere in the run move bikes). */
    private static int near(double lat, double lng) throws Exception {
        return TestSupport.api(NearBikeApiService.class).getNearBike(lng, lat).execute().body().data.size();
    }

    /**
     * Throws with the bike number as its message, so a failure names the missing bike.
     */
    private Marker bike(String no) {
        for (Marker m : bikes()) if (m.getTitle().equals(no)) return m;
        throw new AssertionError(no);
    }

    /**
     * Returns null rather than throwing when no toast exists, so it can be polled inside
     * waitUntil.
     */
    private static String toast() {
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.chapterName)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Zoom 17 with no tilt or bearing. Moving the camera is what can trigger the screen's reload.
     */
    private void moveMap(double lat, double lng) {
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(lat, lng), 17, 0, 0)));
    }

    @Test
    public void newUserSeesLocationNearbyBikesAndFence() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The orientation sensor is added before start, so the screen finds it and registers a
        // listener.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        start(null);
        assertEquals(FIX, map.getCameraPosition().target);
        assertEquals(17, map.getCameraPosition().zoom, 0);
        assertEquals(FIX, map.getCircles().get(0).getCenter());
        // The accuracy circle has a radius of 30 around the fix.
        assertEquals(30, map.getCircles().get(0).getRadius(), 0);
        Marker located = null;
        for (Marker m : map.getMapScreenMarkers()) if (IndexActivity.LOCATION_MARKER_FLAG.equals(m.getTitle())) located = m;
        assertEquals(FIX, located.getPosition());
        // the phone points east: the marker turns
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION), new float[]{90, 0, 0}).build());
        // A heading of 90 gives a rotate angle of 270, that is 360 minus the heading.
        assertEquals(270, located.getRotateAngle(), 0);
        assertEquals(near(22.543, 114.057), bikes().size());  // the bikes within 2 km of the fix
        // Checked against the server's point for this bike.
        assertEquals(new LatLng(22.5436, 114.0572), bike("7550000001").getPosition());
        // the fence of 440300 (from adcode 440304), its ring without the closing point
        List<BikeChildInfo> fence = TestSupport.api(GetFencePointApiService.class).getPoint("440300").execute().body().data;
        List<LatLng> ring = new ArrayList<>();
        // subList drops the fence's last point, and the polygon must hold the remaining points in
        // order.
        for (BikeChildInfo p : fence.subList(0, fence.size() - 1)) ring.add(new LatLng(p.latitude, p.longtitude));
        assertEquals(ring, map.getPolygons().get(0).getPoints());
    }

    @Test
    public void movingTheMapReloadsBikesAndTheRefreshStopsAlsoWhenTheCallFails() throws Exception {
        start(null);
        // The refresh icon is visible only while a bike load is in progress.
        View refresh = activity.findViewById(R.id.iv_refrashBike);
        moveMap(22.545, 114.057);  // about 220 m: no reload
        assertEquals(View.GONE, refresh.getVisibility());
        moveMap(22.556, 114.07);  // about 2 km on: bikes around the new centre
        assertEquals(View.VISIBLE, refresh.getVisibility());
        // The reload ends with the icon hidden and bikes around the new centre.
        waitUntil(() -> refresh.getVisibility() == View.GONE);
        assertTrue(bike("7550000010") != null);
        assertEquals(near(22.556, 114.07), bikes().size());

        // BaseActivity's private okHttpClient is swapped for one whose interceptor throws. Every
        // later call from this screen then fails without touching the server.
        Field client = BaseActivity.class.getDeclaredField("okHttpClient");
        client.setAccessible(true);
        client.set(activity, new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public okhttp3.Response intercept(Chain chain) throws IOException {
                throw new IOException("offline");
            }
        }).build());
        // Moving back about 2 km starts a reload that fails. The screen must toast the failure and
        // still hide the refresh icon.
        moveMap(22.543, 114.057);
        waitUntil(() -> "获取单车失败".equals(toast()));
        assertEquals(View.GONE, refresh.getVisibility());
    }

    @Test
    public void locateButtonRecentresAndReloads() throws Exception {
        start(null);
        moveMap(22.556, 114.07);
        waitUntil(() -> activity.findViewById(R.id.iv_refrashBike).getVisibility() == View.GONE);
        // A marker from the earlier load. Its removal shows that the bikes were replaced.
        Marker old = bikes().get(0);
        activity.findViewById(R.id.iv_location).performClick();
        // The locate button brings the camera back to the fix and reloads the bikes there.
        waitUntil(() -> old.isRemoved() && FIX.equals(map.getCameraPosition().target));
        assertEquals(near(22.543, 114.057), bikes().size());
        // Once the camera has settled, the recentring move must not start a further reload.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, activity.findViewById(R.id.iv_refrashBike).getVisibility());
    }

    @Test
    public void tappingABikeShowsItsAddressAndWalkingRoute() throws Exception {
        start(null);
        Marker bike = bike("7550000001");
        // clickMarker calls the map's marker listener as a real tap would.
        map.clickMarker(bike);
        // The address arrives from a separate answer, so the wait covers both the panel and a
        // non-empty address.
        waitUntil(() -> activity.findViewById(R.id.ll_showRoute).getVisibility() == View.VISIBLE
                && text(R.id.tv_searchAddress).length() > 0);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);  // the bounce
        assertEquals("单车编号:7550000001", text(R.id.Numbering));
        assertEquals("深圳市福田区市民中心西北约90米", text(R.id.tv_searchAddress));
        // The distance shown for this bike from the fix.
        assertEquals("69", text(R.id.tv_distance));
        assertFalse(text(R.id.tv_time).isEmpty());
        ViewGroup route = (ViewGroup) activity.findViewById(R.id.tv_time).getParent();
        // The time's unit label is the sibling right after tv_time in the same parent.
        assertEquals("分钟", ((TextView) route.getChildAt(route.indexOfChild(activity.findViewById(R.id.tv_time)) + 1)).getText().toString());
        assertFalse(map.getPolylines().isEmpty());
        // Signed out, the start button asks to log in, and clicking it later must open
        // LoginActivity.
        assertEquals("请先登录", text(R.id.tv_start));
        map.click(FIX);  // a map tap closes the route
        assertEquals(View.GONE, activity.findViewById(R.id.ll_showRoute).getVisibility());
        assertTrue(map.getPolylines().isEmpty());

        map.clickMarker(bike);
        waitUntil(() -> activity.findViewById(R.id.ll_showRoute).getVisibility() == View.VISIBLE);
        // Back closes the route panel rather than leaving the screen.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, activity.findViewById(R.id.ll_showRoute).getVisibility());

        activity.findViewById(R.id.tv_start).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchedPlaceMovesTheMapAndReloadsBikes() throws Exception {
        start(null);
        activity.findViewById(R.id.ll_load).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        // The search screen is asked for the city found for the fix.
        assertEquals("深圳市", asked.intent.getStringExtra("city"));
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, asked.intent).setup().get();
        ((EditText) search.findViewById(R.id.et_search)).setText("会展");
        ListView list = (ListView) search.findViewById(R.id.lv_place);
        // The query gives exactly one place in the list.
        waitUntil(() -> list.getCount() == 1);
        shadowOf(list).performItemClick(0);
        // Choosing it finishes the search screen with result code 2.
        assertEquals(2, shadowOf(search).getResultCode());

        Marker old = bikes().get(0);
        // The search result is handed back under the same request intent, because Robolectric does
        // not route it between activities.
        shadowOf(activity).receiveResult(asked.intent, 2, shadowOf(search).getResultIntent());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        waitUntil(() -> old.isRemoved() && bikes().size() > 0);
        // The camera centres on the chosen place, where the bikes are reloaded.
        assertEquals(new LatLng(22.5353, 114.0555), map.getCameraPosition().target);
    }

    @Test
    public void buttonsOpenTheirScreensWithTheirExtras() throws Exception {
        start("13906000001");
        // The camera permission lets the scan button open the scanner directly.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.findViewById(R.id.ll_openCar).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals(MipcaActivityCapture.class.getName(), scan.getComponent().getClassName());
        assertEquals(99, scan.getIntExtra("money", -1));  // the deposit prefetch
        // The scanner also receives the fix's longitude.
        assertEquals(FIX.longitude, scan.getDoubleExtra("longitude", 0), 0);
        assertNull(shadowOf(activity).getNextStartedActivity());  // opened once

        activity.findViewById(R.id.ll_back).performClick();
        Intent menu = shadowOf(activity).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
        // The menu receives the same prefetched deposit amount.
        assertEquals(99, menu.getIntExtra("money", -1));

        String token = com.solneren.app.util.SharedUtil.getString(activity, Constant.TOKEN);
        activity.findViewById(R.id.iv_callCenter).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_lock).performClick();
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(LockHfiveActivity.class.getName(), help.getComponent().getClassName());
        // The help page URL ends with the token, the source screen and the fix's longitude and
        // latitude.
        assertTrue(help.getStringExtra("url").endsWith("&token=" + token + "&from=index&type=android&longitude=114.057&latitude=22.543"));
    }

    @Test
    public void withoutTokenOrFixTheButtonsAskFirst() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // create() without resume leaves the screen without a fix.
        activity = Robolectric.buildActivity(IndexActivity.class).create().get();  // no fix yet
        map = ((MapView) activity.findViewById(R.id.map)).getMap();
        map.clickMarker(map.addMarker(new MarkerOptions().position(FIX)));
        // Tapping any marker before the fix gives the toast asking to try again shortly.
        assertEquals("定位中，稍后再试...", toast());
        activity.findViewById(R.id.ll_back).performClick();
        // Signed out, the menu button opens LoginActivity for a result.
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        activity.findViewById(R.id.iv_callCenter).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_lock).performClick();
        // Help without a token also goes through login, marked with the flag custom.
        assertEquals("custom", shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("flag"));
        // Signing in afterwards puts a token in prefs for the next help tap.
        TestSupport.signIn(app, "t", "13906000002");
        activity.findViewById(R.id.iv_callCenter).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_noStop).performClick();  // help before the fix
        // Without a fix, the URL stops after the type and carries no coordinates.
        assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra("url").endsWith("&token=t&from=index&type=android"));
    }

    @Test
    public void indexAdShowsTheServersAdsAndASlideOpensItsPage() throws Exception {
        // A frequency of 0 lets the ad dialog show on this start.
        Constant.FREQUENCY = 0;
        start(null);
        IndexAdDialog ad = shown(IndexAdDialog.class);
        ViewPager pager = (ViewPager) ((ViewGroup) ad.findViewById(R.id.ad_view)).getChildAt(0);
        // The server gives one ad, so the pager holds one page.
        assertEquals(1, pager.getAdapter().getCount());
        pager.getChildAt(0).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(HtmlFiveActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("购买月卡，一个月内骑行免费", page.getStringExtra("title"));
        // Tapping the page opens HtmlFiveActivity with the ad's title and its detail URL, whose id
        // is 2.
        assertTrue(page.getStringExtra("url").endsWith("ad/ad!detail.action?id=2"));
        ad.findViewById(R.id.roundRectImageView).performClick();
        // Tapping the round image closes the ad dialog.
        assertFalse(ad.isShowing());
    }

    @Test
    public void versionUpdateDownloadsWithProgressAndChecksTheSignature() throws Exception {
        // An optional update to 9.9, so the offer has both buttons.
        server.setLatestVersion("9.9", false);
        try {
            // Write permission lets the download be saved to external storage.
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            start(null);
            AlertDialog offer = shown(AlertDialog.class);
            assertEquals("发现新版本 9.9，是否立即更新？", ((TextView) offer.findViewById(R.id.tv_content)).getText().toString());
            offer.findViewById(R.id.tv_right).performClick();
            ProgressBarDialog progress = shown(ProgressBarDialog.class);
            // The downloaded package fails the signature check, which ends with this toast.
            waitUntil(() -> "安装包校验失败".equals(toast()));
            ProgressBar bar = (ProgressBar) progress.findViewById(R.id.pb_progress);
            assertEquals(bar.getMax(), bar.getProgress());
            // The bar's maximum is the body's length, and the progress reaches it.
            assertEquals("stand-in package 9.9".length(), bar.getMax());
            assertFalse(progress.isShowing());
            // The rejected package is not left on storage.
            assertFalse(new File(Environment.getExternalStorageDirectory(), "lian.apk").exists());

            // A forced update: the offer has no left button and cannot be cancelled.
            server.setLatestVersion("9.9", true);
            start(null);
            offer = shown(AlertDialog.class);
            assertEquals(View.GONE, offer.findViewById(R.id.ll_left).getVisibility());
            assertFalse(shadowOf(offer).isCancelable());
            for (int status : new int[]{500, 0}) {  // an error answer, then none: the dialog closes with a toast
                server.outage("version!download.action", status);
                offer.findViewById(R.id.tv_right).performClick();
                progress = shown(ProgressBarDialog.class);
                waitUntil(() -> "下载失败".equals(toast()));
                assertFalse(progress.isShowing());
                // Clearing the toast lets the next round wait for a new failure toast rather than
                // find the old one.
                ShadowToast.reset();
                // A fresh screen is built, since the failed download closed the offer.
                start(null);
                offer = shown(AlertDialog.class);
            }
        } finally {
            // The server is restored so later tests see no outage and no newer version.
            server.heal();
            server.setLatestVersion("1.0", false);
        }
    }

    @Test
    public void locationPermissionHintAsksAgainOrCloses() throws Exception {
        // Without a location grant, the screen asks for it with request code 100.
        activity = Robolectric.buildActivity(IndexActivity.class).setup().get();
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        String[] fine = {Manifest.permission.ACCESS_FINE_LOCATION};
        int[] denied = {PackageManager.PERMISSION_DENIED};
        activity.onRequestPermissionsResult(100, fine, denied);
        // With the rationale flag set, the next denial shows the hint dialog.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(fine[0], true);
        Object first = shadowOf(activity).getLastRequestedPermission();
        hint().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The positive button asks again: a new request replaces the earlier one, and the screen
        // stays open.
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());
        assertFalse(activity.isFinishing());
        activity.onRequestPermissionsResult(100, fine, denied);
        // After another denial, the negative button finishes the screen.
        hint().getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    private android.app.AlertDialog hint() {
        // Idles first, so a dialog posted to the looper is shown before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return (android.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The first showing dialog of this type, waited for when none shows yet: some come with a server's answer. */
    private static <T> T shown(Class<T> type) throws Exception {
        // A list holds the match because the lambda cannot assign a local. The found.isEmpty check
        // keeps only the first matching showing dialog.
        List<T> found = new ArrayList<>();
        Callable<Boolean> showing = () -> {
            for (android.app.Dialog d : ShadowDialog.getShownDialogs()) if (found.isEmpty() && type.isInstance(d) && d.isShowing()) found.add(type.cast(d));
            return !found.isEmpty();
        };
        // Checked once before waiting, so a dialog already showing is returned without running the
        // looper.
        if (!showing.call()) {
            waitUntil(showing);
        }
        return found.get(0);
    }

    @Test
    public void offlineShowsTheOneButtonDialog() throws Exception {
        // With no active network, the screen shows the one-button dialog.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity = Robolectric.buildActivity(IndexActivity.class).setup().get();
        AlertOneBtnDialog dialog = shown(AlertOneBtnDialog.class);
        assertEquals("网络连接异常，请检查网络", ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString());
        // Its OK button finishes the screen.
        dialog.findViewById(R.id.tv_ok).performClick();
        assertTrue(activity.isFinishing());
    }
}
