// Stand-in for AMap's com.amap.api.location.AMapLocationClient (the device's position): each fix
// is read from the system properties amap.lat, amap.lng, amap.accuracy, amap.city and amap.adcode,
// by default a point in Shenzhen's Futian district; amap.error, when set, is the fix's AMap error
// code (as when location is off or not allowed: 12). startLocation delivers a fix on the main
// looper at once, then every interval unless the option asks for a single fix.
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!option.isOnceLocation()) {
                handler.postDelayed(this, option.getInterval());
            }
            if (listener != null) {
                listener.onLocationChanged(currentFix());
            }
        }
    };

    public AMapLocationClient(Context context) {
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void startLocation() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stopLocation() {
        handler.removeCallbacks(tick);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private static AMapLocation currentFix() {
        AMapLocation fix = new AMapLocation("lbs");
        fix.setLatitude(Double.parseDouble(System.getProperty("amap.lat", "22.543")));
        fix.setLongitude(Double.parseDouble(System.getProperty("amap.lng", "114.057")));
        fix.setAccuracy(Float.parseFloat(System.getProperty("amap.accuracy", "30")));
        fix.setCity(System.getProperty("amap.city", "深圳市"));
        fix.setAdCode(System.getProperty("amap.adcode", "440304"));
        fix.setTime(System.currentTimeMillis());
        fix.setErrorCode(Integer.parseInt(System.getProperty("amap.error", "0")));
        return fix;
    }
}
