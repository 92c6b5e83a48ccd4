/*
 * Drives the launch flow under Robolectric twice in one test, after TestSupport.server() in setUp.
 * The first launch pages through the splash ViewPager, checks for four pages, prints each page's
 * image resource name and taps the last page. The second launch must show the countdown with the
 * pager gone, and the test steps the main looper one second at a time until the splash finishes.
 * After each launch, map checks that IndexActivity was started, builds it from that intent, and
 * compares its numbered bike markers with the nearby list the API returns.
 */
package com.solneren.app;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.solneren.app.bean.BikeChildInfo;
import com.solneren.app.service.NearBikeApiService;
import com.solneren.app.ui.activity.IndexActivity;
import com.solneren.app.ui.activity.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README "Start"): launches SplashActivity against the stand-in server as a person does and
 * prints each screen. A first launch shows the four guide pages and the last one opens the map with the
 * nearby bikes; a later launch shows the ad countdown and then the map.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRun {

    @Before
    public void setUp() {
        TestSupport.server();
        // Location permission is granted on the application before any activity in the test is
        // built.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void launch() throws Exception {
        System.out.println("== 第一次启动 ==");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ViewPager pager = (ViewPager) splash.findViewById(R.id.viewpager);
        int pages = pager.getAdapter().getCount();
        assertEquals(4, pages);
        View last = null;
        for (int i = 0; i < pages; i++) {
            // Switching without smooth scroll and then idling the main looper lets the pager lay
            // the page out before the search below.
            pager.setCurrentItem(i, false);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            ImageView page = null;
            for (int c = 0; c < pager.getChildCount(); c++) {
                // The pager keeps neighbour pages as children too. The one whose left edge equals
                // the scroll offset is on screen: for example, at width 480, page 2 sits at left
                // 960 when scrollX is 960.
                if (pager.getChildAt(c).getLeft() == pager.getScrollX()) {
                    page = (ImageView) pager.getChildAt(c);
                }
            }
            // The drawable's source resource id, turned into its entry name for printing.
            int res = shadowOf(page.getDrawable()).getCreatedFromResId();
            print(splash, "引导页 " + (i + 1) + "/" + pages + ": " + splash.getResources().getResourceEntryName(res));
            last = page;
        }
        print(splash, "点击最后一页");
        // performClick returns true only when a click listener is set, so this also asserts that
        // the last page handles taps.
        assertTrue(last.performClick());
        map(splash);

        System.out.println("== 再次启动 ==");
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        final TextView counter = (TextView) splash.findViewById(R.id.tv_counter);
        TestSupport.waitUntil(() -> counter.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, splash.findViewById(R.id.viewpager).getVisibility());
        List<String> ticks = new ArrayList<>();
        // Each distinct counter text is recorded once, with a second of main-looper time run per
        // pass, until the splash finishes. The list must then be exactly three ticks, from 3 down
        // to 1.
        while (!splash.isFinishing()) {
            String text = counter.getText().toString();
            if (!ticks.contains(text)) {
                ticks.add(text);
                print(splash, "广告 " + text);
            }
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals("[跳过 3, 跳过 2, 跳过 1]", ticks.toString());
        map(splash);
    }

    /** Follows the launch to the map and prints the bikes it marks. */
    private static void map(Activity from) throws Exception {
        // The intent the splash started. The test builds the map activity from it itself.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(IndexActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(from.isFinishing());
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class, next).setup().get();
        AMap map = ((MapView) index.findViewById(R.id.map)).getMap();
        final Set<String> bikes = new TreeSet<>();
        TestSupport.waitUntil(() -> {
            bikes.clear();
            for (Marker m : map.getMapScreenMarkers()) {
                // Only titles made entirely of digits count as bikes; null or other titles are
                // skipped. The set is cleared on each poll so an earlier partial read does not
                // linger.
                if (m.getTitle() != null && m.getTitle().matches("\\d+")) {
                    bikes.add(m.getTitle());
                }
            }
            return !bikes.isEmpty();
        });
        print(index, "附近单车 " + bikes.size() + " 辆: " + bikes);
        Set<String> near = new TreeSet<>();
        // The same API asked directly for the fixed point 114.057, 22.543. Both sides are
        // TreeSets, so the comparison ignores order and duplicates.
        for (BikeChildInfo bike : TestSupport.api(NearBikeApiService.class).getNearBike(114.057, 22.543).execute().body().data) {
            near.add(bike.bikeNo);
        }
        assertEquals(near, bikes);
        index.finish();
    }

    private static void print(Activity screen, String what) {
        System.out.println("[" + screen.getClass().getSimpleName() + "] " + what);
    }
}
