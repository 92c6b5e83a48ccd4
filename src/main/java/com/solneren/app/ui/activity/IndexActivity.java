/*
 * Runs the app's home map screen on an AMap map. It follows the device location and keeps an
 * accuracy circle and marker on it, loads nearby item markers from the server, and draws an area
 * fence polygon. It also plans a walking route to a tapped marker and looks up that marker's
 * address. onCreate builds the map and listeners, initLocation must create the location client
 * before isPermissionLocal or onResume call startLocation, and onPause stops location again. Three
 * values in SharedUtil act as one-shot flags across the callbacks: LOCATION_FLAG asks for the next
 * fix to move the camera, FIRST_NEARBIKE asks for the first fix to load items and the fence, and
 * TOKEN decides whether login is needed. Other parts of the screen check for updates and download
 * the new package, launch the scanner, and open help pages with the token added to their URL.
 */
package com.solneren.app.ui.activity;

import android.Manifest;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.Projection;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.animation.TranslateAnimation;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkRouteResult;
import com.solneren.app.R;
import com.solneren.app.bean.AddressInfo;
import com.solneren.app.bean.AdvanceAdDataInfo;
import com.solneren.app.bean.AdvanceInfo;
import com.solneren.app.bean.BikeChildInfo;
import com.solneren.app.bean.BikeInfo;
import com.solneren.app.bean.ChargeInfo;
import com.solneren.app.bean.ChargeListInfo;
import com.solneren.app.bean.PersonChildInfo;
import com.solneren.app.bean.PersonInfo;
import com.solneren.app.inter.CancleClickInter;
import com.solneren.app.inter.OkClickInter;
import com.solneren.app.maputil.AMapUtil;
import com.solneren.app.mretrofit.ProgressListener;
import com.solneren.app.mretrofit.ProgressResponseBody;
import com.solneren.app.overlay.WalkRouteOverlay;
import com.solneren.app.service.DownLoadApiService;
import com.solneren.app.service.GetAdApiService;
import com.solneren.app.service.GetFencePointApiService;
import com.solneren.app.service.NearBikeApiService;
import com.solneren.app.service.QueryPersonApiService;
import com.solneren.app.service.VersionApiService;
import com.solneren.app.ui.activity.base.BaseActivity;
import com.solneren.app.ui.fragment.HintDialogFragment;
import com.solneren.app.util.Commonutil;
import com.solneren.app.util.Config;
import com.solneren.app.util.Constant;
import com.solneren.app.util.IntentUtil;
import com.solneren.app.util.LogUtil;
import com.solneren.app.util.SensorEventHelper;
import com.solneren.app.util.SharedUtil;
import com.solneren.app.util.StatusBarUtil;
import com.solneren.app.util.ToastUtil;
import com.solneren.app.util.WifiUtil;
import com.solneren.app.view.dialog.AlertDialog;
import com.solneren.app.view.dialog.AlertOneBtnDialog;
import com.solneren.app.view.dialog.DeleteDialog;
import com.solneren.app.view.dialog.IndexAdDialog;
import com.solneren.app.view.dialog.ProgressBarDialog;
import com.solneren.app.zxing.MipcaActivityCapture;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Acts as the listener for its own location source, map clicks, marker clicks, route search,
 * geocode search and the permission hint dialog, so most of the flow runs through the callbacks
 * below.
 */
public class IndexActivity extends BaseActivity implements HintDialogFragment.DialogFragmentCallback, View.OnClickListener, LocationSource, AMapLocationListener, AMap.OnMapLoadedListener, AMap.OnMapClickListener, AMap.OnMarkerClickListener, RouteSearch.OnRouteSearchListener, GeocodeSearch.OnGeocodeSearchListener {

    public static final String LOCATION_MARKER_FLAG = "mylocation";
    /**
     * Request codes of the location and storage permissions (see getPermissionString).
     */
    private static final int LOCATION_PERMISSION_CODE = 100;
    private static final int STORAGE_PERMISSION_CODE = 101;
    /**
     * Receives onCreate, onResume, onPause, onSaveInstanceState and onDestroy from the matching
     * activity methods, as the map view needs.
     */
    private MapView mMapView = null;
    /**
     * Stays -1 until getChargeListInfo gets a successful reply; the value is passed on as is to
     * the scanner and menu screens.
     */
    private int cashPledge = -1;  //押金情况
    /**
     * 扫描二维码Activity requestCode
     */
    private static final int SCANNIN_GREQUEST_CODE = 1;
    /**
     * Has the same value as the camera request code used in openCar.
     */
    final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 1;
    /**
     * Log tag for every LogUtil call in this class.
     */
    private static String LOGER = "OkHttp";

    private AMap aMap;
    private UiSettings mUiSettings;
    /**
     * Becomes true on the first fix, when the accuracy circle and location marker are created.
     * Later fixes only move them. onDestroy resets it.
     */
    private boolean mFirstFix = false;
    private Circle mCircle;
    private Marker mLocMarker;
    private SensorEventHelper mSensorHelper;
    private static final int STROKE_COLOR = Color.argb(180, 3, 145, 255);
    private static final int FILL_COLOR = Color.argb(10, 0, 0, 180);
    private OnLocationChangedListener mListener;
    private AMapLocationClient mlocationClient;
    private AMapLocationClientOption mLocationOption;
    private Map<String, String> bikeMap;
    /**
     * Radius in metres for the accuracy circle; each successful fix replaces it.
     */
    private float accuracy = 29;
    /**
     * Rebuilt on each nearby-items load from the marker options added to the map.
     */
    private List<MarkerOptions> listMarkerOps;

    private LinearLayout llScanBottom; //底部按钮布局
    /**
     * Last successful device fix; it stays null until the first fix, and several actions check it
     * before use.
     */
    private LatLng mylocation;
    private RouteSearch mRouteSearch;  //路线规划对象
    private LinearLayout llShowRoute;
    private String notice;  //公告内容
    private TextView tvStart;
    private WalkRouteResult mWalkRouteResult;
    private WalkRouteOverlay walkRouteOverlay;
    private TextView tvDistance; //距离
    private TextView tvTime;
    private Dialog progressDialog;
    private Dialog nearBikeProDialog;
    private String lockNo;  //单车编号
    private String city;  //城市
    private ImageView ivLocation;
    /**
     * Time of the last back press that showed the exit hint, compared against a 2000 ms window in
     * onKeyDown.
     */
    private long exitTime = 0;
    /**
     * Holds the download URL while the storage permission request is pending, so
     * onRequestPermissionsResult can start the download.
     */
    String url = "";
    /**
     * Read from the launch extras. When true, onCreate forwards to the unlock screen, and onResume
     * does not start location.
     */
    boolean isRiding;
    private RelativeLayout rlHead;
    /**
     * Markers currently on the map for nearby items; initListMarker removes them all before adding
     * a new set.
     */
    private List<Marker> bikeMarkers;
    private TextView Numbering;
    /**
     * Map centre at the last nearby-items load. A camera move has to go more than 250 m from it
     * before another load starts.
     */
    private LatLng cameraLocation;
    private GeocodeSearch geocodeSearch;
    /**
     * Area code of the first fix with its last two digits set to 00. It is sent to getFencePoint.
     */
    private String adCode;
    private ImageView ivRefrashBike;
    private Animation operatingAnim;

    /**
     * 屏幕中心标记
     */
    private Marker screenMarker = null;
    private TextView tvSearchAddress;
    final int REQUEST_WRITE = 112;

    /**
     * Set by one of the four help entries in showCustom before isLogin runs, and read again in
     * onActivityResult when login returns result code 17.
     */
    private String customUrl;

    /**
     * Shows a single-button notice that cannot be dismissed; its only button closes this activity.
     */
    private void showNetDialog() {
        final AlertOneBtnDialog alertDialog = new AlertOneBtnDialog(IndexActivity.this, R.style.MyDialog, "提示", "网络连接异常，请检查网络", "知道了");
        alertDialog.setCancelable(false);
        alertDialog.setOkListener(new OkClickInter() {
            @Override
            public void ok() {
                finish();
            }
        });
        alertDialog.show();
    }

    /**
     * The status bar colour depends on whether light status bar mode could be set: gray when
     * StatusBarLightMode returns 0, white otherwise.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.index);
        if (StatusBarUtil.StatusBarLightMode(this) == 0) {
            StatusBarUtil.setStatusBarColor(this, R.color.scan_sure_gray);
        } else {
            StatusBarUtil.setStatusBarColor(this, R.color.white);
        }
        // Arms the one-shot flag so that the first successful fix loads nearby items and the
        // fence.
        SharedUtil.putBoolean(this, Constant.FIRST_NEARBIKE, true);
        initView();

        mMapView = findViewById(R.id.map);
        mMapView.onCreate(savedInstanceState);
        // The map and its UI settings are fetched only once; later code assumes both are non-null.
        if (aMap == null) {
            aMap = mMapView.getMap();
            mUiSettings = aMap.getUiSettings();
        }
        mUiSettings.setZoomControlsEnabled(false);
        aMap.setOnMapLoadedListener(this);
        // Makes this activity the map's location source, so the map calls activate and deactivate.
        aMap.setLocationSource(this);
        aMap.setMyLocationEnabled(true);
        aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);

        aMap.setOnMarkerClickListener(this);
        aMap.setOnMapClickListener(this);
        // Reloads nearby items when the camera comes to rest far from the last load point.
        aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {

            }

            @Override
            public void onCameraChangeFinish(CameraPosition postion) {
                //回调界面中心地图的经纬度信息
                LatLng target = postion.target;
                // On the first callback the load point is the current target, so the distance is 0
                // and nothing loads.
                if (cameraLocation == null) {
                    cameraLocation = target;
                }
                float distance = AMapUtils.calculateLineDistance(cameraLocation, target);
                LogUtil.i(LOGER, "distance--------" + distance + "   target---" + target);
                // Example: a pan that moves the centre 300 m reloads items around the new centre;
                // a pan of 200 m does nothing.
                if (distance > 250) {
                    LogUtil.i(LOGER, ">200  获取附近单车 distance--------" + distance + "  target---" + target);
                    // Flag 1 shows the spinning refresh icon rather than the blocking progress
                    // dialog.
                    getNearBike(target.longitude, target.latitude, 1);
                    startJumpAnimation();
                    // Moving the load point to the new centre means the next 250 m is measured
                    // from here.
                    cameraLocation = postion.target;
                }
            }
        });

        // 初始化routeSearch 对象
        mRouteSearch = new RouteSearch(this);
        mRouteSearch.setRouteSearchListener(this);
        // Extras may be absent; without them the normal home screen flow runs.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            isRiding = b.getBoolean("isRiding");
            if (isRiding) {//表示在骑行中
                lockNo = b.getString("lockNo");
                String createTime = b.getString("createTime");  //骑行开始时间
                double createLongitude = b.getDouble("createLongitude");  //骑行开始 经度
                double createLatitude = b.getDouble("createLatitude");  //骑行开始 纬度
                String lockMac = b.getString("locMac");
                String currentTime = b.getString("current_time");

                // The key read here is outFence, and the value is forwarded under the key outFace.
                int outFace = b.getInt("outFence");
                String rid = b.getString("rid");
                //12位MAC地址每两位插入冒号
                if (lockMac.length() == 12) {
                    // Inserts a colon before every second character, working from the right so
                    // earlier indexes stay valid. Example: "a1b2c3d4e5f6" becomes "a1b2c3d4e5:f6",
                    // then "a1b2c3d4:e5:f6", and so on, ending as "A1:B2:C3:D4:E5:F6" after
                    // upper-casing. The loop stops at i = 0, so no colon is put in front.
                    for (int i = lockMac.length() - 2; i > 1; i = i - 2) {
                        lockMac = lockMac.substring(0, i) + ":" +
                                lockMac.substring(i);
                    }
                    lockMac = lockMac.toUpperCase();
                } else {
                    ToastUtil.showCustomToast(this, "获取MAC地址失败");
                }
                // Carries the ride state from the launch extras to OpenLockActivity, under that
                // screen's own key names.
                Bundle bundle = new Bundle();
                bundle.putString("DEVICEID", lockNo);
                bundle.putInt("TYPE", 1);
                bundle.putString("BLEADDRESS", lockMac);
                bundle.putString("createTime", createTime);
                bundle.putDouble("longitude", createLongitude);
                bundle.putDouble("latitude", createLatitude);
                bundle.putString("currentTime", currentTime);
                bundle.putInt("error", -1);
                bundle.putInt("outFace", outFace);
                bundle.putBoolean("isRiding", isRiding);
                bundle.putString("rid", rid);
                IntentUtil.startActivity(IndexActivity.this, OpenLockActivity.class, bundle, true);
                // Returning here skips the ad, version check, location, geocoder, deposit query
                // and sensor setup for a screen that has already finished.
                this.finish();
                return; //不能让去获取公共广告和 定位
            } else {
                // Constant.FREQUENCY is a static flag, so the ad loads only while it is 0; setting
                // it to 1 stops repeat ads for as long as the static value stays 1.
                if (Constant.FREQUENCY == 0) {
                    getAd();
                    Constant.FREQUENCY = 1;
                }
            }
        } else {
            if (Constant.FREQUENCY == 0) {
                getAd();
                Constant.FREQUENCY = 1;
            }
        }
        //更新版本
        getVersion();
        //获取定位
        initLocation();
        //初始化 逆地理编码
        initGeocodeSearch();
        //获取押金
        getChargeListInfo();
        // The null check below cannot fail right after the constructor; the helper gets the
        // location marker on the first fix.
        mSensorHelper = new SensorEventHelper(IndexActivity.this);
        if (mSensorHelper != null) {
            mSensorHelper.registerSensorListener();
        }
        // Runs after initLocation, because starting location needs the client that initLocation
        // creates.
        isPermissionLocal();
    }

    /**
     * 获取广告
     */
    private void getAd() {

        //定制OkHttpClient
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();//打印retrofit日志
        // NONE keeps the requests, which carry the token, out of the log. A failed request shows
        // nothing to the user.
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);
        // This call has its own client with the logging interceptor. The other requests use the
        // okHttpClient field.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl(Config.URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        GetAdApiService getAdApiService = retrofit.create(GetAdApiService.class);
        // An empty body gives a server-error toast. A body without success shows nothing.
        Call<AdvanceInfo> call = getAdApiService.getAd(2);
        call.enqueue(new Callback<AdvanceInfo>() {
            @Override
            public void onResponse(Call<AdvanceInfo> call, retrofit2.Response<AdvanceInfo> response) {
                AdvanceInfo adInfo = response.body();
                // A null body covers both an HTTP error status and an unparsable reply.
                if (adInfo == null) {
                    ToastUtil.showCustomToast(IndexActivity.this, "服务器出错,请联系客服");
                    return;
                }
                // The ad list is passed straight to the dialog as ad_data.
                if (adInfo.success) {
                    showPublicAd(adInfo.data.ad_data);
                }
            }

            @Override
            public void onFailure(Call<AdvanceInfo> call, Throwable t) {
            }
        });
    }


    /**
     * 初始化逆地理编码
     */
    private void initGeocodeSearch() {
        // Results come back through onRegeocodeSearched on this activity.
        geocodeSearch = new GeocodeSearch(this);
        geocodeSearch.setOnGeocodeSearchListener(this);
    }

    /**
     * 绘制附近单车标记
     *
     * @param data
     */
    private void initListMarker(List<BikeChildInfo> data) {
        LogUtil.i(LOGER, "bikeData size---" + data.size());
        // Removes the previous load's markers before adding the new ones, so only the latest set
        // is shown.
        if (aMap != null && bikeMarkers != null) {
            for (Marker m : bikeMarkers) {
                m.remove();
            }

        }
        // Keyed by bikeNo, so entries with the same number collapse into one, and the last one in
        // the list wins.
        Map<String, LatLng> latLngMap = new HashMap<String, LatLng>();
        for (BikeChildInfo bike : data) {
            latLngMap.put(bike.bikeNo, new LatLng(bike.latitude, bike.longitude)); //根据经纬度确定一个点的位置
        }
        // Started fresh on every call, while bikeMarkers is reused and keeps growing.
        listMarkerOps = new ArrayList<>();
        if (bikeMarkers == null) {
            bikeMarkers = new ArrayList<Marker>();
        }
        if (latLngMap != null) {
            Set<String> set = latLngMap.keySet();
            int i = 1;
            for (String key : set) {
                // Only keys 1 to 99 get a marker. HashMap iteration order is unspecified, so which
                // 99 are shown when there are more is not fixed.
                if (i < 100) {//最多添加99个标记
                    MarkerOptions markerOption = new MarkerOptions().icon(BitmapDescriptorFactory
                            .fromResource(R.mipmap.bike_marker))
                            .position(latLngMap.get(key))
                            .draggable(true);
                    listMarkerOps.add(markerOption); //标记点集合
                    // The title carries the item number, which onMarkerClick shows as the label.
                    Marker marker = aMap.addMarker(markerOption);
                    marker.setTitle(key);  //标记title 为单车编号
                    bikeMarkers.add(marker);
                }
                i++;
            }
        }
        // The centre pin is created only after the first item load, once the map has a camera
        // target.
        if (screenMarker == null) {
            addMarkerInScreenCenter();
        }
    }

    /**
     * Draws the fence returned for the area code as one filled polygon; an empty or null list only
     * shows a toast.
     */
    private void drawPolygon(List<BikeChildInfo> data) {
        PolygonOptions polygonOptions = new PolygonOptions();
        if (data == null || data.size() == 0) {
            ToastUtil.showCustomToast(IndexActivity.this, "没有电子围栏数据");
            return;
        }
        // The array is one shorter than the list, so the final element is left out. Example: five
        // points give a polygon over points 0 to 3. The coordinates come from the longtitude
        // field, not longitude.
        LatLng[] latLngs = new LatLng[data.size() - 1];

        for (int i = 0; i < data.size(); i++) {
            if (i < data.size() - 1) {
                BikeChildInfo bikeChildInfo = data.get(i);
                latLngs[i] = new LatLng(bikeChildInfo.latitude, bikeChildInfo.longtitude);
            }
        }

        polygonOptions.add(latLngs);

        polygonOptions.strokeWidth(4) // 多边形的边框
                .strokeColor(Color.argb(100, 240, 106, 89)) // 边框颜色
                .fillColor(Color.argb(30, 61, 157, 227));   // 多边形的填充色

        aMap.addPolygon(polygonOptions);
    }

    /**
     * 判断当前系统是6.0还是6.0以下   6.0以下直接获取定位，6.0则需要动态申请
     */
    public void isPermissionLocal() {
        // Checks at runtime only when both the device and the app target are Android 6.0 or newer;
        // in every other case location starts directly. A NameNotFoundException is only printed,
        // and location does not start.
        try {
            PackageInfo packageinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int targetSdkVersion = packageinfo.applicationInfo.targetSdkVersion;
            int sysVersion = android.os.Build.VERSION.SDK_INT;  //当前系统版本
            //大于6.0的系统
            if (sysVersion >= Build.VERSION_CODES.M) {
                if (targetSdkVersion >= Build.VERSION_CODES.M) {
                    LogUtil.i(LOGER, "没有定位权限，开始申请");
                    checkLocationPermission();
                } else {
                    LogUtil.i(LOGER, "----有定位权限");
                    startLocation();
                }
            } else {//系统版本小于6.0，需要在manifest 里配置权限
                LogUtil.i(LOGER, "----小于6.0系统");
                startLocation();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    //检查权限
    private void checkLocationPermission() {
        // An existing grant starts location at once; otherwise the request path in
        // requestPermission runs.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            LogUtil.i(LOGER, "checkLocationPermission 权限未允许,开始申请");
            requestPermission(LOCATION_PERMISSION_CODE);
        } else {//已获取定位权限
            LogUtil.i(LOGER, "checkLocationPermission 已获取权限");
            startLocation();
        }
    }

    /**
     * Maps the code to a permission name and returns without asking when the code is unknown. When
     * Android says a rationale is due, location shows HintDialogFragment first, and its buttons
     * lead to doPositiveClick or doNegativeClick. A rationale for any other code shows nothing and
     * makes no request.
     */
    private void requestPermission(int permissioncode) {
        String permission = getPermissionString(permissioncode);
        if (IsEmptyOrNullString(permission)) {
            return;
        }
        //此方法在 用户之前没有勾选 “禁止”且“不再询问”。
        //返回false分两种 1。第一次请求，2。用户点击设置-应用-app名字-权限--权限管理---禁止，手动关闭，没有询问
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            //需要解释为啥要这个权限
            //true:代表的是上一次用户勾选了禁止并且没有选择不再询问的情况 true解释权限
            if (permissioncode == LOCATION_PERMISSION_CODE) {
                DialogFragment newFragment = HintDialogFragment.newInstance(
                        R.string.location_description_title,
                        R.string.location_description_why_we_need_the_permission,
                        permissioncode);
                newFragment.show(getFragmentManager(), HintDialogFragment.class.getSimpleName());
            }
        } else {
            // 不需要解释为啥要这个权限，直接申请
            LogUtil.i(LOGER, "requestPermission 不需要解释为啥要权限，可能是第一次请求，也可能是勾选了不再询问");

            // The result comes back in onRequestPermissionsResult under the same code.
            ActivityCompat.requestPermissions(this, new String[]{permission}, permissioncode);
        }
    }

    /**
     * Treats whitespace-only strings as empty too, e.g. "  " returns true.
     */
    public static boolean IsEmptyOrNullString(String s) {
        return (s == null) || (s.trim().length() == 0);
    }


    /**
     * Gives an empty string for unknown codes, which callers check with IsEmptyOrNullString.
     */
    private String getPermissionString(int requestCode) {
        String permission;
        switch (requestCode) {
            case LOCATION_PERMISSION_CODE:
                permission = Manifest.permission.ACCESS_FINE_LOCATION;
                break;
            case STORAGE_PERMISSION_CODE:
                permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                break;
            default:
                permission = "";
                break;
        }
        return permission;
    }

    /**
     * 初始化定位
     */
    private void initLocation() {
        // The client is built only once. Fixes repeat every 10 seconds in high-accuracy mode and
        // arrive in onLocationChanged. Location does not start here.
        if (mlocationClient == null) {
            LogUtil.i(LOGER, "---------initLocation");
            mlocationClient = new AMapLocationClient(this);
            mLocationOption = new AMapLocationClientOption();
            //设置定位监听
            mlocationClient.setLocationListener(this);
            //设置为高精度定位模式
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            //设置定位参数
            //设置定位间隔周期和定位模式
            mLocationOption.setOnceLocation(false);
            mLocationOption.setInterval(10 * 1000);
            mlocationClient.setLocationOption(mLocationOption);
        }
    }

    private void initView() {
        ivRefrashBike = findViewById(R.id.iv_refrashBike);
        tvSearchAddress = findViewById(R.id.tv_searchAddress);
        tvStart = findViewById(R.id.tv_start);
        tvStart.setOnClickListener(this);
        rlHead = findViewById(R.id.menu_head);
        llScanBottom = findViewById(R.id.ll_scanBottom);
        tvDistance = findViewById(R.id.tv_distance);
        tvTime = findViewById(R.id.tv_time);
        // Both progress dialogs are built once here and reused by startDialog and cancel calls
        // later.
        progressDialog = Commonutil.getDialog(this, "路线规划中");
        nearBikeProDialog = Commonutil.getDialog(this, "获取单车");

        findViewById(R.id.ll_back).setOnClickListener(this);
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText("联联单车");

        findViewById(R.id.ll_load).setOnClickListener(this);
        Numbering = findViewById(R.id.Numbering);
        findViewById(R.id.ll_openCar).setOnClickListener(this);
        findViewById(R.id.iv_callCenter).setOnClickListener(this);
        ivLocation = findViewById(R.id.iv_location);
        ivLocation.setOnClickListener(this);
        llShowRoute = findViewById(R.id.ll_showRoute);
        operatingAnim = AnimationUtils.loadAnimation(this, R.anim.rotating);
        operatingAnim.setInterpolator(new LinearInterpolator());
        // Asks the first fix to move the camera to the device location.
        SharedUtil.putBoolean(this, Constant.LOCATION_FLAG, true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_location:
                // Reloads items around the last known fix at once with the blocking dialog, then
                // asks for a new fix. LOCATION_FLAG makes that fix re-centre the camera, and the
                // icon keeps spinning until that camera move finishes.
                if (mylocation != null) {
                    LogUtil.i(LOGER, "重新定位，获取附近单车");
                    getNearBike(mylocation.longitude, mylocation.latitude, 0);
                }
                startRotaing();
                clearMapRouteReload();
                SharedUtil.putBoolean(this, Constant.LOCATION_FLAG, true);
                startLocation();
                break;
            case R.id.ll_openCar:
                openCar();
                break;
            case R.id.iv_callCenter:
                showCustom();
                break;
            case R.id.ll_back:
                checkLogin();
                break;
            case R.id.ll_load:
                Bundle sBundle = new Bundle();
                sBundle.putString("city", city);
                // Opens the search screen for a result; a result code of 2 carries the chosen
                // AddressInfo back to onActivityResult.
                IntentUtil.startActivityForResult(this, SearchActivity.class, sBundle, true, 0);
                break;
            case R.id.tv_start:
                // Closes the route panel and re-centres on the device before the login screen
                // opens.
                if (llShowRoute.getVisibility() == View.VISIBLE) {
                    llShowRoute.setVisibility(View.GONE);
                    if (walkRouteOverlay != null) {
                        walkRouteOverlay.removeFromMap();
                    }
                    if (mylocation != null) {
                        SharedUtil.putBoolean(this, Constant.LOCATION_FLAG, true);
                        startAnimPosition(mylocation, accuracy);
                    }
                }
                IntentUtil.startActivity(this, LoginActivity.class, null, true);
                break;
        }
    }

    /**
     * Shows the refresh icon and spins it with the linear rotating animation from initView.
     */
    private void startRotaing() {
        if (operatingAnim != null) {
            ivRefrashBike.setVisibility(View.VISIBLE);
            ivRefrashBike.startAnimation(operatingAnim);
        }
    }

    /**
     * Hides the icon again; the end of a camera move and the item load callbacks call this.
     */
    private void stopRotaing() {
        ivRefrashBike.clearAnimation();
        ivRefrashBike.setVisibility(View.GONE);
    }

    /**
     * Before 6.0 the scanner opens directly. From 6.0 a missing camera grant is requested with
     * code 1, and the case 1 branch of onRequestPermissionsResult then opens the scanner or shows
     * the settings hint.
     */
    private void openCar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
                    PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                        1);
            } else {
                //扫描二维码
                scan();
            }
        } else {
            //扫描二维码
            scan();
        }

    }


    /**
     * 获取押金相关
     */
    private void getChargeListInfo() {
        // The token may be empty; the query is sent with whatever is stored.
        String token = SharedUtil.getString(IndexActivity.this, Constant.TOKEN);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Config.URL)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        QueryPersonApiService personApiService = retrofit.create(QueryPersonApiService.class);
        Call<ChargeInfo> call = personApiService.getChargeInfo(token);
        call.enqueue(new Callback<ChargeInfo>() {
            @Override
            public void onResponse(Call<ChargeInfo> call, retrofit2.Response<ChargeInfo> response) {
                ChargeInfo chargeInfo = response.body();
                if (chargeInfo == null) {
                    ToastUtil.showCustomToast(IndexActivity.this, "服务器出错");
                    return;
                }
                if (chargeInfo.success) {
                    ChargeListInfo chargeListInfo = chargeInfo.data;
                    // Only a successful reply sets the deposit and notice passed on to the scanner
                    // and menu screens.
                    cashPledge = chargeListInfo.getCashPledge();
                    notice = chargeListInfo.getNotice();
                }
            }

            @Override
            public void onFailure(Call<ChargeInfo> call, Throwable t) {
                // A network failure cancels the route progress dialog and shows a failure toast.
                stopProgressDialog();
                ToastUtil.showCustomToast(IndexActivity.this, "获取信息失败");
            }
        });
    }

    /**
     * 跳转扫描界面
     */
    public void scan() {
        // Passes the deposit, notice and, when a fix exists, the coordinates;
        // FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing scanner instance.
        Intent intent = new Intent();
        intent.setClass(IndexActivity.this, MipcaActivityCapture.class);
        intent.putExtra("money", cashPledge); //押金金额
        intent.putExtra("notice", notice);
        if (mylocation != null) {
            intent.putExtra("longitude", mylocation.longitude);
            intent.putExtra("latitude", mylocation.latitude);
        }
        intent.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, SCANNIN_GREQUEST_CODE);
    }


    /**
     * 开始定位。
     */
    private void startLocation() {
        // Needs the client created in initLocation; deactivate destroys that client and sets it to
        // null.
        mlocationClient.startLocation();
    }

    /**
     * 停止定位。
     */
    private void stopLocation() {
        mlocationClient.stopLocation();
    }

    /**
     * Releases the map and the location client, and detaches the sensor helper from the marker
     * before dropping it, so onResume builds a new helper.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
        if (mlocationClient != null)
            mlocationClient.onDestroy();
        mFirstFix = false;
        if (mSensorHelper != null) {
            mSensorHelper.unRegisterSensorListener();
            mSensorHelper.setCurrentMarker(null);
            mSensorHelper = null;
        }
    }

    /**
     * Without connectivity only the blocking network dialog is shown, and the map, sensor and
     * location are not resumed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!WifiUtil.isConnectivity(this)) {
            showNetDialog();
        } else {
            mMapView.onResume();
            if (mSensorHelper != null) {
                mSensorHelper.registerSensorListener();
            } else {
                // This branch runs when onDestroy has dropped the helper; it gets the existing
                // location marker back if one exists.
                mSensorHelper = new SensorEventHelper(IndexActivity.this);
                if (mSensorHelper != null) {
                    mSensorHelper.registerSensorListener();
                    if (mSensorHelper.getCurrentMarker() == null) {
                        if (mLocMarker != null) {
                            mSensorHelper.setCurrentMarker(mLocMarker);
                        }
                    }
                }
            }
            // Location stays off for the riding case, which forwards elsewhere.
            if (!isRiding) {
                LogUtil.i(LOGER, "---------startLocation");
                startLocation();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
        // Location and the compass sensor stop on every pause and start again in onResume, so
        // fixes arrive only while the activity is in the foreground.
        stopLocation();
        if (mSensorHelper != null) {
            mSensorHelper.unRegisterSensorListener();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    /**
     * Keeps the map's listener. onLocationChanged handles fixes only while this is set.
     */
    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        mListener = onLocationChangedListener;
    }

    /**
     * 停止定位
     */
    @Override
    public void deactivate() {
        // Stops and destroys the client and sets it to null, so it must be created again before
        // the next startLocation.
        mListener = null;
        if (mlocationClient != null) {
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
        }
        mlocationClient = null;
    }

    /**
     * 定位成功后回调函数
     */
    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // Cancels mTimerTask when one is set, then reads the fix. An error code other than 0
        // changes nothing on screen.
        if (mListener != null && aMapLocation != null) {
            if (mTimerTask != null) {
                mTimerTask.cancel();
                mTimerTask = null;
            }
            if (aMapLocation != null
                    && aMapLocation.getErrorCode() == 0) {
                city = aMapLocation.getCity();
                mylocation = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                accuracy = aMapLocation.getAccuracy();
                startAnimPosition(mylocation, accuracy);
                // The flag is cleared right away, so only the first good fix after onCreate loads
                // items and the fence.
                if (SharedUtil.getBoolean(this, Constant.FIRST_NEARBIKE, true)) {
                    cameraLocation = mylocation;
                    adCode = aMapLocation.getAdCode();
                    // Replaces the last two digits with 00, e.g. "123456" becomes "123400".
                    adCode = adCode.substring(0, adCode.length() - 2) + "00";
                    SharedUtil.putBoolean(this, Constant.FIRST_NEARBIKE, false);
                    // Flag 0 shows the blocking progress dialog for this first load.
                    getNearBike(aMapLocation.getLongitude(), aMapLocation.getLatitude(), 0);
                    getFencePoint(adCode);
                }
            } else {
                //ErrCode是错误码，errInfo是错误信息
                String errText = "定位失败," + aMapLocation.getErrorCode() + ": " + aMapLocation.getErrorInfo();
            }
        }
    }

    /**
     * Draws or moves the device location circle and marker, and moves the camera only when
     * LOCATION_FLAG is set.
     */
    private void startAnimPosition(LatLng mylocation, float accuracy) {
        // The first call creates both overlays and hands the marker to the sensor helper; later
        // calls only move them and resize the circle.
        if (!mFirstFix) {
            mFirstFix = true;
            addCircle(mylocation, accuracy);// 添加定位精度圆
            addMarker(mylocation);// 添加定位图标
            mSensorHelper.setCurrentMarker(mLocMarker);// 定位雷达小图标

        } else {
            mCircle.setCenter(mylocation);
            mCircle.setRadius(accuracy);
            mLocMarker.setPosition(mylocation);
        }
        // The flag is cleared before the animation starts, so each request moves the camera only
        // once, at zoom 17 over 800 ms. Finishing the move stops the refresh icon. A cancelled
        // move keeps the flag false.
        if (SharedUtil.getBoolean(this, Constant.LOCATION_FLAG, false)) { //需要把地图移动到定位点
            SharedUtil.putBoolean(this, Constant.LOCATION_FLAG, false);
            LogUtil.i(LOGER, "------------aMap.animateCamera");
            aMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(mylocation, 17, 0, 0)), 800, new AMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    stopRotaing();
                }

                @Override
                public void onCancel() {
                    SharedUtil.putBoolean(IndexActivity.this, Constant.LOCATION_FLAG, false);
                }
            });
        }
    }


    /**
     * 添加定位精度圆
     */
    private void addCircle(LatLng latlng, double radius) {
        // Thin stroke and a faint fill, using the STROKE_COLOR and FILL_COLOR constants.
        CircleOptions options = new CircleOptions();
        options.strokeWidth(1f);
        options.fillColor(FILL_COLOR);
        options.strokeColor(STROKE_COLOR);
        options.center(latlng);
        options.radius(radius);
        mCircle = aMap.addCircle(options);
    }

    /**
     * 添加点标记，以定位点为标记
     *
     * @param latlng
     */
    private void addMarker(LatLng latlng) {
        // The marker is created only once; startAnimPosition moves it after that.
        if (mLocMarker == null) {
            Bitmap bMap = BitmapFactory.decodeResource(this.getResources(), R.mipmap.navi_map_gps_locked);
            BitmapDescriptor des = BitmapDescriptorFactory.fromBitmap(bMap);

            MarkerOptions options = new MarkerOptions();
            options.icon(des);
            // Centres the icon on the coordinate rather than anchoring it at the bottom.
            options.anchor(0.5f, 0.5f);
            options.position(latlng);
            mLocMarker = aMap.addMarker(options);
            mLocMarker.setTitle(LOCATION_MARKER_FLAG);
        }

    }

    /**
     * Animates to the point at zoom 17 over 800 ms, with no follow-up on finish or cancel.
     */
    private void moveCameraTo(LatLng latlng) {
        aMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(latlng, 17, 0, 0)), 800, new AMap.CancelableCallback() {
            @Override
            public void onFinish() {
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Acts on the result code alone, not the request code: 2 centres the map on the searched
     * address, 18 opens the menu, and 17 opens the help page chosen before login. For 2, an intent
     * without extras does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == 2) { //搜索界面跳回
            Bundle b = data.getExtras();
            if (b != null) {
                AddressInfo info = (AddressInfo) b.getSerializable("info");
                LatLng latLng = new LatLng(info.getLatitude(), info.getLongitude());
                clearMapRouteReload();
                moveCameraTo(latLng);
            }
        }
        LogUtil.i(LOGER, "------------resultCode " + resultCode);
        // MenuActivity is opened here with no extras.
        if (resultCode == 18) {//个人菜单进入
            IntentUtil.startActivity(this, MenuActivity.class, null, true);
        }
        // Uses the customUrl kept from showCustom and the token stored by login. When customUrl
        // already has a "?", the token goes after "&" with from=index, otherwise after "?" without
        // it. Unlike isLogin, no coordinates are added.
        if (resultCode == 17) {
            Bundle bundle = new Bundle();
            String token = SharedUtil.getString(this, Constant.TOKEN);
            if (customUrl.contains("?")) {
                bundle.putString("url", customUrl + "&token=" + token + "&from=index&type=android");
            } else {
                bundle.putString("url", customUrl + "?token=" + token + "&type=android");
            }
            bundle.putBoolean("hide", true); //隐藏底部菜单
            IntentUtil.startActivity(this, HtmlFiveActivity.class, bundle, true);
        }
    }

    @Override
    public void onMapLoaded() {
    }

    /**
     * Canceled and cleared on each location callback.
     */
    private TimerTask mTimerTask;


    /**
     * 在屏幕中心添加一个Marker
     */
    private void addMarkerInScreenCenter() {
        // Converts the camera target to pixels, so the pin starts at the visual centre.
        Point screenPosition = aMap.getProjection().toScreenLocation(aMap.getCameraPosition().target);
        // The pin is placed by screen pixels, so it stays at the centre while the map pans, and it
        // is set not clickable.
        screenMarker = aMap.addMarker(new MarkerOptions()
                .anchor(0.5f, 0.5f)
                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.purple_pin)));
        //设置Marker在屏幕上,不跟随地图移动
        screenMarker.setPositionByPixels(screenPosition.x, screenPosition.y);
        screenMarker.setClickable(false);
    }

    /**
     * A map tap closes an open route and re-centres on the device.
     */
    @Override
    public void onMapClick(LatLng latLng) {
        if (llShowRoute.getVisibility() == View.VISIBLE) {
            clearMapRoute();
        }
    }

    /**
     * Only when a route overlay exists: removes it, hides the panel and re-centres the camera on
     * the last fix.
     */
    private void clearMapRoute() {
        if (walkRouteOverlay != null) {
            walkRouteOverlay.removeFromMap();
            if (llShowRoute.getVisibility() == View.VISIBLE) {
                llShowRoute.setVisibility(View.GONE);
            }
            if (mylocation != null) {
                SharedUtil.putBoolean(this, Constant.LOCATION_FLAG, true);
                startAnimPosition(mylocation, accuracy);
            }
        }
    }

    /**
     * Same as clearMapRoute but leaves the camera where it is, for callers that move it
     * themselves.
     */
    private void clearMapRouteReload() {
        if (walkRouteOverlay != null) {
            walkRouteOverlay.removeFromMap();
            if (llShowRoute.getVisibility() == View.VISIBLE) {
                llShowRoute.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Handles the hint dialog's positive button. If Android still allows a rationale, the
     * permission is requested again; otherwise the general settings screen opens, because a new
     * request would not show a prompt.
     */
    @Override
    public void doPositiveClick(int requestCode) {
        String permission = getPermissionString(requestCode);
        if (IsEmptyOrNullString(permission)) {
            return;
        }
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            LogUtil.i(LOGER, "doPositiveClick ------ 重新申请");
            ActivityCompat.requestPermissions(this,
                    new String[]{permission}, requestCode);
        } else {
            LogUtil.i(LOGER, "doPositiveClick ------ 去设置");
            Intent intent = new Intent(
                    Settings.ACTION_SETTINGS);
            startActivity(intent);
        }
    }

    /**
     * 权限申请回调处理
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Location, camera (code 1) and storage write (REQUEST_WRITE) grants each have their own
        // branch here.
        switch (requestCode) {
            case LOCATION_PERMISSION_CODE://定位权限
                // A denial shows the hint dialog again with the same request code; its buttons
                // lead to doPositiveClick or doNegativeClick.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                   LogUtil.i(LOGER, "onRequestPermissionsResult -----------定位权限已获取，开始定位");
                    startLocation();
                   return;
                } else {
                    LogUtil.i(LOGER, "onRequestPermissionsResult -------------定位权限被拒绝");
                    DialogFragment newFragment = HintDialogFragment.newInstance(
                            R.string.location_description_title,
                            R.string.location_description_why_we_need_the_permission,
                            requestCode);
                    newFragment.show(getFragmentManager(), HintDialogFragment.class.getSimpleName());
                }
                break;
            case 1:
                // Handles each permission in the result, but only CAMERA has any effect; a grant
                // opens the scanner and anything else shows the settings hint.
                for (int i = 0; i < permissions.length; i++) {
                    switch (permissions[i]) {
                        case Manifest.permission.CAMERA:
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                LogUtil.i(LOGER, "已授权");
                                scan();
                            } else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                                LogUtil.i(LOGER, "else if 用户拒绝了权限");
                                showPerDialog();
                            } else {
                                LogUtil.i(LOGER, "else 用户拒绝了权限");
                                showPerDialog();
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            //授权写入SD卡成功，进行下一步下载操作

            case REQUEST_WRITE:
                // A grant starts the download of the URL kept in url by checkWriteSd; a denial
                // only logs.
                if (requestCode == REQUEST_WRITE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LogUtil.i(LOGER, "---------申请写入SD卡权限成功");
                    showDowdLoadPro(url);
                } else {
                    LogUtil.i(LOGER, "---------申请写入SD卡权限取消");
                }

                break;
        }
    }

    /**
     * Its OK button opens the general settings screen, and cancel just closes it.
     */
    private void showPerDialog() {
        final DeleteDialog deleteDialog = new DeleteDialog(this, R.style.MyDialog, "请到权限管理或授权管理中打开相机权限");
        deleteDialog.setOkListener(new OkClickInter() {
            @Override
            public void ok() {
                getAppDetailSettingIntent();
            }
        });
        deleteDialog.setcanCleListener(new CancleClickInter() {
            @Override
            public void cancle() {
                deleteDialog.cancel();
            }
        });
        deleteDialog.show();
    }

    /**
     * Opens the general device settings, not this app's detail page.
     */
    public void getAppDetailSettingIntent() {
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        startActivity(intent);
    }

    /**
     * Declining the permission explanation closes this screen.
     */
    @Override
    public void doNegativeClick(int requestCode) {
            this.finish();
    }

    /**
     * Every clickable marker gets the bounce, an address lookup and a walking route from the last
     * fix. Returning true marks the click as handled.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if (aMap != null) {
            jumpPoint(marker);
        }
        // With no fix yet the start point stays null, and searchRouteResult only shows a waiting
        // toast.
        LatLng latLng = marker.getPosition();
        LatLonPoint mEndPoint = new LatLonPoint(latLng.latitude, latLng.longitude);
        LatLonPoint mStartPoint = mylocation == null ? null : new LatLonPoint(mylocation.latitude, mylocation.longitude);
        Numbering.setText("单车编号:" + marker.getTitle());

        //设置逆地理
        searchPointToAddress(mEndPoint);
        searchRouteResult(mStartPoint, mEndPoint);
        return true;
    }

    /**
     * Marker点击后的弹跳动画，从上方落回原位置
     * @param marker
     */
    public void jumpPoint(final Marker marker) {
        // Drops the marker from 80 pixels above its position with a bounce over 1500 ms. It moves
        // toward the real coordinate frame by frame, about every 16 ms.
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        Projection proj = aMap.getProjection();
        final LatLng markerLatlng = marker.getPosition();  //marker 的经纬度
        Point markerPoint = proj.toScreenLocation(markerLatlng);  //根据marker 的经纬度，获取屏幕的像素点位置
        // Negative y moves the point toward the top of the screen before it is converted back to a
        // coordinate.
        markerPoint.offset(0, -80); //改变屏幕上像素点的 y坐标，像屏幕上方偏移80像素
        final LatLng startLatLng = proj.fromScreenLocation(markerPoint); //根据改变后的屏幕像素点位置，获取对应的经纬度
        final long duration = 1500;
        final Interpolator interpolator = new BounceInterpolator();
        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                // Progress is time elapsed over 1500 ms, shaped by BounceInterpolator, so the
                // marker overshoots and settles at its coordinate.
                float t = interpolator.getInterpolation((float) elapsed
                        / duration);
                // Linear blend between the raised start and the marker's own coordinate: t = 0 is
                // the raised point, t = 1 is the marker's coordinate.
                double lng = t * markerLatlng.longitude + (1 - t) * startLatLng.longitude;
                double lat = t * markerLatlng.latitude + (1 - t) * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));
                // Frames keep coming until the interpolated value reaches 1.0.
                if (t < 1.0) {
                    handler.postDelayed(this, 16);
                }
            }
        });
    }

    @Override
    public void onBusRouteSearched(BusRouteResult busRouteResult, int i) {
    }

    @Override
    public void onDriveRouteSearched(DriveRouteResult driveRouteResult, int i) {

    }

    /**
     * Cancels the route progress dialog first so every result ends it. A successful result draws
     * the first path and fills the distance and time fields.
     */
    @Override
    public void onWalkRouteSearched(WalkRouteResult result, int errorCode) {
        progressDialog.cancel();
        if (errorCode == AMapException.CODE_AMAP_SUCCESS) {
            if (result != null && result.getPaths() != null) {
                if (result.getPaths().size() > 0) {

                    llShowRoute.setVisibility(View.VISIBLE);
                    // With a stored token the start button is hidden; without one it asks the user
                    // to log in.
                    String token = SharedUtil.getString(this, Constant.TOKEN);
                    if (!TextUtils.isEmpty(token)) {
                        tvStart.setVisibility(View.GONE);
                    } else {
                        tvStart.setText("请先登录");
                    }
                    mWalkRouteResult = result;
                    final WalkPath walkPath = mWalkRouteResult.getPaths()
                            .get(0);
                    // Built from the first path only, with the result's own start and end points.
                    walkRouteOverlay = new WalkRouteOverlay(this,
                            aMap, walkPath, mWalkRouteResult.getStartPos(),
                            mWalkRouteResult.getTargetPos());
                    // Clears this overlay's own items before drawing; a previous overlay is
                    // removed only by the clear methods.
                    walkRouteOverlay.removeFromMap();
                    walkRouteOverlay.addToMap();
                    // These heights set the top and bottom padding for zoomToSpan, so the route
                    // fits between the header plus route panel and the bottom scan bar.
                    int llRouteHeight = llShowRoute.getHeight();
                    int titleHeight = rlHead.getHeight();
                    int bottom = llScanBottom.getHeight();
                    LogUtil.i(LOGER, "llRouteHeight-----" + llRouteHeight + "" + "  titleHeight---" + titleHeight + " bottom----" + bottom);
                    walkRouteOverlay.zoomToSpan(llRouteHeight + titleHeight, bottom);

                    // Both values are cut to int; the time goes through AMapUtil.getMyFriendlyTime
                    // and the distance is shown as a plain number.
                    int dis = (int) walkPath.getDistance();
                    int dur = (int) walkPath.getDuration();
                    tvTime.setText(AMapUtil.getMyFriendlyTime(dur));
                    tvDistance.setText(String.valueOf(dis));
                } else if (result != null && result.getPaths() == null) {
                    ToastUtil.showCustomToast(IndexActivity.this, getString(R.string.no_result));
                }

            } else {
                ToastUtil.showCustomToast(IndexActivity.this, getString(R.string.no_result));
            }
        } else {
            ToastUtil.showerror(IndexActivity.this, errorCode);
        }

    }

    @Override
    public void onRideRouteSearched(RideRouteResult rideRouteResult, int i) {
    }

    /**
     * 步行路线规划
     *
     * @param mStartPoint
     * @param mEndPoint
     */

    public void searchRouteResult(LatLonPoint mStartPoint, LatLonPoint mEndPoint) {
        // Without a start point only a toast is shown and no search runs.
        if (mStartPoint == null) {
            ToastUtil.showCustomToast(IndexActivity.this, "定位中，稍后再试...");
        } else {
            if (mEndPoint == null) {
                ToastUtil.showCustomToast(IndexActivity.this, "终点未设置");
            }
            Commonutil.startDialog(this, progressDialog);
            final RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(
                    mStartPoint, mEndPoint);

            // Mode 0 is passed as the walking mode; the result arrives in onWalkRouteSearched.
            RouteSearch.WalkRouteQuery walkquery = new RouteSearch.WalkRouteQuery(fromAndTo, 0);// 第一个参数表示路径规划的起点和终点，第二个参数表示步行模式
            mRouteSearch.calculateWalkRouteAsyn(walkquery);// 异步路径规划步行模式查询
        }
    }

    /**
     * flag 0 blocks with the progress dialog, and any other value spins the refresh icon. The
     * reply's item list replaces the markers through initListMarker.
     */
    private void getNearBike(double longtitude, double latitude, int flag) {
        if (flag == 0) {
            Commonutil.startDialog(this, nearBikeProDialog);
        } else {
            startRotaing();
        }
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Config.URL)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        NearBikeApiService nearBikeApiService = retrofit.create(NearBikeApiService.class);
        Call<BikeInfo> call = nearBikeApiService.getNearBike(longtitude, latitude);
        call.enqueue(new Callback<BikeInfo>() {
            @Override
            public void onResponse(Call<BikeInfo> call, retrofit2.Response<BikeInfo> response) {
                // The indicator started for this flag is cleared before the body is checked, so an
                // empty body also ends it.
                BikeInfo bikeInfo = response.body();
                if (flag == 0) {
                    nearBikeProDialog.cancel();
                } else {
                    stopRotaing();
                }
                if (bikeInfo == null) {
                    ToastUtil.showCustomToast(IndexActivity.this, "服务器出错,请联系客服");
                    return;
                }
                if (bikeInfo.success) {
                    initListMarker(bikeInfo.data);
                } else {
                    ToastUtil.showCustomToast(IndexActivity.this, bikeInfo.msg);
                }
            }

            @Override
            public void onFailure(Call<BikeInfo> call, Throwable t) {
                // On failure both indicators are cleared, whichever one was shown.
                nearBikeProDialog.cancel();
                stopRotaing();
                ToastUtil.showCustomToast(IndexActivity.this, "获取单车失败");
            }
        });
    }

    /**
     * Sends the current version name and platform. A successful reply always opens the update
     * dialog with the server's force flag, URL and message.
     */
    private void getVersion() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Config.URL)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        VersionApiService versionApiService = retrofit.create(VersionApiService.class);
        Call<PersonInfo> call = versionApiService.getVersion(Commonutil.getVersion(IndexActivity.this), "Android");
        call.enqueue(new Callback<PersonInfo>() {
            @Override
            public void onResponse(Call<PersonInfo> call, retrofit2.Response<PersonInfo> response) {
                PersonInfo info = response.body();
                if (info == null) {
                    ToastUtil.showCustomToast(IndexActivity.this, "版本号出错");
                    return;
                }
                if (info.success) {
                    PersonChildInfo data = info.data;
                    updateDialog(data.forceUpdate, data.url, info.msg);
                }
            }

            @Override
            public void onFailure(Call<PersonInfo> call, Throwable t) {
            }
        });
    }

    /**
     * 获取电子围栏坐标点
     *
     * @param city
     */
    private void getFencePoint(String city) {
        // Sends the area code under the parameter name city; only a successful reply is drawn, and
        // failures are silent.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Config.URL)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        GetFencePointApiService getFencepApiService = retrofit.create(GetFencePointApiService.class);
        Call<BikeInfo> call = getFencepApiService.getPoint(city);
        call.enqueue(new Callback<BikeInfo>() {
            @Override
            public void onResponse(Call<BikeInfo> call, retrofit2.Response<BikeInfo> response) {
                BikeInfo bikeInfo = response.body();
                if (bikeInfo != null && bikeInfo.success) {
                    drawPolygon(bikeInfo.data);
                }
            }

            @Override
            public void onFailure(Call<BikeInfo> call, Throwable t) {
            }
        });
    }


    /**
     * forceUpdate 1 makes the dialog non-cancelable, and its cancel button ends the process. Other
     * values let the user dismiss it. Confirming goes through the storage permission check first.
     */
    private void updateDialog(final int forceUpdate, final String url, String content) {
        final AlertDialog alertDialog = new AlertDialog(IndexActivity.this, R.style.MyDialog, "提示", "取消", "立即更新", content, forceUpdate);
        if (forceUpdate == 1) {
            alertDialog.setCancelable(false);
        }
        alertDialog.setOkListener(new OkClickInter() {
            @Override
            public void ok() {
                alertDialog.cancel();
                checkWriteSd(url);
            }
        });
        alertDialog.setCancleListener(new CancleClickInter() {
            @Override
            public void cancle() {
                if (forceUpdate == 1) {
                    finish();
                    System.exit(0);
                }
            }
        });
        alertDialog.show();
    }

    private void showDowdLoadPro(final String url) {

        // The dialog is shown before the request starts and is updated from the network thread
        // through the interceptor below.
        final ProgressBarDialog progressBarDialog = new ProgressBarDialog(this, R.style.MyDialog);
        progressBarDialog.show();
        // Cannot be dismissed; it closes once the file is written or the download fails.
        progressBarDialog.setCancelable(false);

        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(Config.URL);

        // Network interceptor that wraps each response body in ProgressResponseBody, so reading
        // the stream reports bytes read against the total.
        OkHttpClient client = new OkHttpClient.Builder().addNetworkInterceptor(new Interceptor() {
            @Override
            public okhttp3.Response intercept(Interceptor.Chain chain) throws IOException {
                //拦截
                okhttp3.Response orginalResponse = chain.proceed(chain.request());
                //包装响应体并返回
                return orginalResponse.newBuilder()
                        .body(new ProgressResponseBody(orginalResponse.body(), new ProgressListener() {
                            @Override
                            public void onProgress(long progress, long total, boolean done) {
                                // Both counts are cast to int for the progress bar.
                                progressBarDialog.setProgressBar((int) total, (int) progress);
                            }
                        }))
                        .build();
            }
        }).build();
        DownLoadApiService apkService = builder.client(client).build()
                .create(DownLoadApiService.class);
        Call<ResponseBody> call = apkService.downLoadUrl(url);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // An empty body goes through the same failure path as a network error.
                if (response.body() == null) {
                    onFailure(call, null);
                    return;
                }
                FileOutputStream fileOutputStream = null;
                try {
                    InputStream is = response.body().byteStream();
                    // Always written to the same name in the root of external storage, replacing
                    // any earlier download.
                    File file = new File(Environment.getExternalStorageDirectory(), "lian.apk");

                    if (is != null) {
                        fileOutputStream = new FileOutputStream(file);
                        // Copies the stream in 1024-byte chunks until read returns -1.
                        byte[] buf = new byte[1024];
                        int ch = -1;
                        while ((ch = is.read(buf)) != -1) {
                            fileOutputStream.write(buf, 0, ch);
                        }
                    }
                    fileOutputStream.flush();
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                    progressBarDialog.cancel();
                    // Install starts only when the downloaded package passes isSignedLikeThisApp.
                    // Otherwise the file is deleted and a check-failed toast is shown.
                    if (isSignedLikeThisApp(file)) {
                        Commonutil.installApk(IndexActivity.this, file);
                    } else {
                        file.delete();
                        ToastUtil.showCustomToast(IndexActivity.this, "安装包校验失败");
                    }
                } catch (IOException e) {

                    e.printStackTrace();
                    // Closes the stream if it was opened, then reports through the same failure
                    // path.
                    try {
                        if (fileOutputStream != null) {
                            fileOutputStream.close();
                        }
                    } catch (IOException ignored) {
                    }
                    onFailure(call, e);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                LogUtil.i("onProgress", "--------------onFailure");
                progressBarDialog.cancel();
                ToastUtil.showCustomToast(IndexActivity.this, "下载失败");
            }
        });
    }

    /**
     * Accepts the file only if the archive can be parsed, has signatures and the same package name
     * as this app, and its set of signatures equals the installed app's set. Order and repeats do
     * not count in the comparison. Any lookup failure returns false.
     */
    private boolean isSignedLikeThisApp(File apk) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            return new HashSet<>(Arrays.asList(installed.signatures))
                    .equals(new HashSet<>(Arrays.asList(archive.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void checkWriteSd(String url) {
        // Kept in the url field so the permission callback can start the same download.
        this.url = url;
        // The runtime check is needed only on 6.0 and newer; older systems download at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//6.0才用动态权限

            if (ContextCompat.checkSelfPermission(IndexActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                LogUtil.i(LOGER, "---------6.0系统申请写入权限");
                ActivityCompat.requestPermissions(IndexActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE);

            } else {
                LogUtil.i(LOGER, "--------6.0系统 已获取权限");
                //下载文件并输出到SD卡
                showDowdLoadPro(url);
            }
        } else {
            LogUtil.i(LOGER, "--------6.0以下系统");
            showDowdLoadPro(url);
        }
    }

    /**
     * 坐标转地址
     */
    private void searchPointToAddress(LatLonPoint latLonPoint) {
        // Looks up the address within 200 m of the point using AMap coordinates; the answer
        // arrives in onRegeocodeSearched.
        RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200,
                GeocodeSearch.AMAP);
        geocodeSearch.getFromLocationAsyn(query);
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        LogUtil.i(LOGER, "i----------" + rCode);
        // Any non-success code replaces the address line with a loading-failed message.
        if (rCode == AMapException.CODE_AMAP_SUCCESS) {
            tvSearchAddress.setText(result.getRegeocodeAddress().getFormatAddress());
        } else {
            tvSearchAddress.setText("加载失败...");
        }
    }


    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {
    }

    /**
     * 判断是否登录，未登录，弹出登录框
     */
    private void checkLogin() {
        // With no token the login screen opens for a result; otherwise the menu opens with the
        // deposit and notice.
        String token = SharedUtil.getString(this, Constant.TOKEN);
        if (TextUtils.isEmpty(token)) {
            IntentUtil.startActivityForResult(this, LoginActivity.class, null, true, 0);
        } else {
            Intent intent = new Intent();
            intent.setClass(IndexActivity.this, MenuActivity.class);
            intent.putExtra("money", cashPledge); //押金金额
            intent.putExtra("notice", notice);
            startActivity(intent);
        }
    }

    /**
     * Each of the four entries sets customUrl to its help page, closes the dialog and goes through
     * isLogin.
     */
    private void showCustom() {
        final Dialog serviceDialog = new Dialog(this, R.style.MyDialog);
        serviceDialog.setCanceledOnTouchOutside(true);
        LinearLayout root = (LinearLayout) LayoutInflater.from(this).inflate(
                R.layout.custom_server, null);
        serviceDialog.setContentView(root);
        //开锁时、获取所有权
        root.findViewById(R.id.ll_lock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customUrl = Config.NOT_OPENLOCK;
                serviceDialog.cancel();
                isLogin();

            }
        });
        //找车锁车
        root.findViewById(R.id.ll_discoverCar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customUrl = Config.DISCOVER_CAR;
                serviceDialog.cancel();
                isLogin();

            }
        });
        //不能停取区域
        root.findViewById(R.id.ll_noStop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customUrl = Config.STOP_CAR;
                serviceDialog.cancel();
                isLogin();


            }
        });
        //使用问题
        root.findViewById(R.id.ll_question).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customUrl = Config.USER_WAYS;
                serviceDialog.cancel();
                isLogin();

            }
        });
        //修改弹窗出现的位置 在屏幕底部
        Window dialogWindow = serviceDialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        dialogWindow.setWindowAnimations(R.style.dialogstyle); // 添加动画
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Places the dialog 180 pixels up from the bottom edge.
        lp.y = 180; // 新位置Y坐标
        DisplayMetrics d = getResources().getDisplayMetrics();
        int screeW = d.widthPixels;
        // 88 percent of the screen width, e.g. 1080 pixels gives 950.
        lp.width = (int) (screeW * 0.88); // 宽度
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT; //高度
        root.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        dialogWindow.setAttributes(lp);
        serviceDialog.show();

    }

    /**
     * Without a token it opens login with flag "custom", and a later result code 17 opens the same
     * help page. With a token it opens LockHfiveActivity.
     */
    private void isLogin() {
        //判断是否登录
        String token = SharedUtil.getString(IndexActivity.this, Constant.TOKEN);
        if (TextUtils.isEmpty(token)) {
            Bundle bundle = new Bundle();
            bundle.putString("flag", "custom");//为了登录成功跳回地图界面
            IntentUtil.startActivityForResult(IndexActivity.this, LoginActivity.class, bundle, true, 0);
        } else {
            Bundle bundle = new Bundle();

            // When the URL already has a query, the token, source, platform and any known
            // coordinates follow after "&". Otherwise only the token and platform are added after
            // "?".
            if (customUrl.contains("?")) {
                bundle.putString("url", customUrl + "&token=" + token + "&from=index&type=android" + (mylocation == null ? ""
                        : "&longitude=" + mylocation.longitude + "&latitude=" + mylocation.latitude));
            } else {
                bundle.putString("url", customUrl + "?token=" + token + "&type=android");
            }
            bundle.putBoolean("hide", true); //隐藏底部菜单
            IntentUtil.startActivity(IndexActivity.this, LockHfiveActivity.class, bundle, true);

        }
    }

    /**
     * 显示公共广告
     */
    private void showPublicAd(List<AdvanceAdDataInfo> ad_data) {
        // Shows the ad list in a dialog with no extra checks on the list.
        LogUtil.i(LOGER, "--------showPublicAd");

        new IndexAdDialog(this, R.style.MyDialog, ad_data).show();
    }

    /**
     * Back first closes an open route panel and re-centres. Otherwise two presses within 2000 ms
     * end the process, and a single press only shows the hint. A first press leaves the repeat
     * count at 0, and the event is consumed in both cases.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            if (llShowRoute.getVisibility() == View.VISIBLE) {
                llShowRoute.setVisibility(View.GONE);
                if (walkRouteOverlay != null) {
                    walkRouteOverlay.removeFromMap();
                }
                if (mylocation != null) {
                    SharedUtil.putBoolean(this, Constant.LOCATION_FLAG, true);
                    startAnimPosition(mylocation, accuracy);
                }
            } else {
                if ((System.currentTimeMillis() - exitTime) > 2000) {
                    ToastUtil.showCustomToast(this, "再按一次退出程序");
                    exitTime = System.currentTimeMillis();
                } else {
                    finish();
                    System.exit(0);
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 屏幕中心标记向上跳起再落下，2秒后在新的屏幕中心重新添加
     */
    public void startJumpAnimation() {
        // The pin jumps 125 dp up and lands over 600 ms. After 2000 ms it is removed and created
        // again at the new screen centre.
        if (screenMarker != null) {
            //计算标记上方125dp处对应的经纬度，作为跳起的目标点
            Point point = aMap.getProjection().toScreenLocation(screenMarker.getPosition());
            // Example: at density 2.0, 125 dp is 250 pixels above the pin's current screen point.
            point.y -= dip2px(this, 125);
            LatLng target = aMap.getProjection().fromScreenLocation(point);
            com.amap.api.maps.model.animation.Animation animation = new TranslateAnimation(target);
            // Maps time to the share of the distance to the raised point. It rises from 0 to 0.5
            // at the midpoint and comes back to 0 at the end. At input 0.25 it gives 0.375, and at
            // input 0.75 it gives about 0.067, so the pin lands back where it started.
            animation.setInterpolator(new Interpolator() {
                @Override
                public float getInterpolation(float input) {
                    //前半段减速上升，后半段加速回落
                    if (input <= 0.5) {
                        // Rising half: 0.5 minus twice the squared gap to 0.5, so input 0 gives 0
                        // and input 0.5 gives 0.5.
                        return (float) (0.5 - 2.0 * (0.5 - input) * (0.5 - input));
                    } else {
                        // Falling half: at input 1 the root is sqrt(0.5 × 0.5) = 0.5, so the
                        // result returns to 0.
                        return (float) (0.5 - Math.sqrt((input - 0.5f) * (1.5f - input)));
                    }
                }
            });
            animation.setDuration(600);
            screenMarker.setAnimation(animation);
            screenMarker.startAnimation();
            // The handler is tied to the main thread, so the pin is rebuilt there 2000 ms later
            // unless the pin field is null by then.
            new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (screenMarker != null) {
                        screenMarker.remove();
                        addMarkerInScreenCenter();
                    }
                }
            }.sendEmptyMessageDelayed(0, 2000);
        } else {
            Log.e("ama", "screenMarker is null");
        }
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating, e.g. 125 dp at density 1.5 is
     * 187.5, which becomes 188.
     */
    private static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

}
