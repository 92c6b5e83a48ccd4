/*
 * Shows the details of one bike ride on an AMap map: the user's avatar, masked phone number, cost,
 * duration, lock number, and a cycling route from the ride's start to its end. The "from" extra
 * picks where the data comes from: 1 reads a BikeChildInfo, 2 reads a RidingChildInfo plus a
 * separate point, and 3 fetches the ride by rid over Retrofit. Each path passes its coordinates
 * through dealLatLonPoint, which fills mStartPoint and mEndPoint and may set centerLatLng, then
 * calls searchRouteResult. The asynchronous answer arrives in onRideRouteSearched, which draws the
 * first path and places the camera. The back icon and the back key both wait 500 ms on a
 * background thread, then open IndexActivity when riding is true or finish otherwise.
 */
package com.solneren.app.ui.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RidePath;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.solneren.app.R;
import com.solneren.app.bean.BikeChildInfo;
import com.solneren.app.bean.RidingChildInfo;
import com.solneren.app.bean.RidingChildPointInfo;
import com.solneren.app.bean.RidingInfo;
import com.solneren.app.inter.CancleClickInter;
import com.solneren.app.inter.OkClickInter;
import com.solneren.app.maputil.AMapUtil;
import com.solneren.app.overlay.RideRouteOverlay;
import com.solneren.app.service.GetRoutingApiService;
import com.solneren.app.ui.activity.base.BaseActivity;
import com.solneren.app.util.ArithUtils;
import com.solneren.app.util.Commonutil;
import com.solneren.app.util.Config;
import com.solneren.app.util.Constant;
import com.solneren.app.util.IntentUtil;
import com.solneren.app.util.LogUtil;
import com.solneren.app.util.SharedUtil;
import com.solneren.app.util.StatusBarUtil;
import com.solneren.app.util.StrUtil;
import com.solneren.app.util.ToastUtil;
import com.solneren.app.view.BordCircleImageView;
import com.solneren.app.view.dialog.AlertDialog;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 行程详情
 */
public class BikeingDetailActivity extends BaseActivity implements View.OnClickListener, RouteSearch.OnRouteSearchListener, AMapLocationListener {

    private MapView mMapView;
    private AMap aMap;
    private LinearLayout llTitle;
    private RelativeLayout rlBottom;
    private RouteSearch mRouteSearch;
    private LatLonPoint mStartPoint;
    private LatLonPoint mEndPoint;
    /**
     * When non-null, onRideRouteSearched centers the camera on this point at zoom 19 instead of
     * fitting the whole route into view.
     */
    private LatLng centerLatLng;
    /**
     * Read from the extras only when "from" is 2 or 3, so it stays false when "from" is 1. It
     * decides whether leaving goes to IndexActivity or just finishes.
     */
    private boolean riding;
    private boolean leaving;//返回键已按下

    /**
     * Holds the last successful ride search result. It is set only when the result has at least
     * one path.
     */
    private RideRouteResult mRideRouteResult;

    private UiSettings mUiSettings;

    private TextView tvMoney;
    private TextView tvTime;
    private TextView tvBikeNumber;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bikeing_detail);
        StatusBarUtil.StatusBarLightMode(this);
        StatusBarUtil.setStatusBarColor(this, R.color.white);
        mMapView = findViewById(R.id.map);
        // The MapView must receive onCreate with the saved state before getMap is used. The
        // lifecycle overrides below forward onResume, onPause, onSaveInstanceState and onDestroy
        // so the map stays in step with the activity.
        mMapView.onCreate(savedInstanceState);
        if (aMap == null) {
            aMap = mMapView.getMap();
            mUiSettings = aMap.getUiSettings();

        }
        // Hides the map's built-in zoom buttons.
        mUiSettings.setZoomControlsEnabled(false);
        aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
        initView();

    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
    }

    /**
     * Stays 0 when there are no extras, because getInt returns 0 for a missing key. With 0 no
     * branch in initView runs, so the labels keep their layout text and no route is searched.
     */
    private int fromFlag = 0;

    private void initView() {
        BordCircleImageView circleImageView = findViewById(R.id.circleImageView);
        String headPath = SharedUtil.getString(this, Constant.HEAD_URL);
        // Skipping both the memory and disk caches makes the avatar reload from headPath each
        // time. A new image stored at the same path therefore shows up.
        Glide.with(this).load(headPath).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(circleImageView);

        // Built before any branch runs because getRidingInfo shows it and every one of its
        // callbacks cancels it.
        progressDialog = Commonutil.getDialog(this, "加载轨迹...");
        llTitle = findViewById(R.id.ll_title);
        rlBottom = findViewById(R.id.rl_bottom);
        findViewById(R.id.iv_back).setOnClickListener(this);
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText("行程详情");

        TextView tvAcount = findViewById(R.id.tv_acount);
        tvAcount.setText(StrUtil.replaceStar(SharedUtil.getString(this, Constant.PHONE), 3, 7));
        tvMoney = findViewById(R.id.tv_money);
        tvTime = findViewById(R.id.tv_time);
        tvBikeNumber = findViewById(R.id.tv_bikeNumber);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Because fromFlag can only become 1, 2 or 3 inside this check, the branches below can
            // use extras without a null test.
            fromFlag = extras.getInt("from");
        }
        LogUtil.i("xiao", "fromFlag------" + fromFlag);
        // The listener is registered before any branch calls searchRouteResult, so every ride
        // query result reaches onRideRouteSearched.
        mRouteSearch = new RouteSearch(this);
        mRouteSearch.setRouteSearchListener(this);
        if (fromFlag == 1) {
            BikeChildInfo ridInfo = (BikeChildInfo) extras.getSerializable("info");
            LatLonPoint[] latLonPoints = dealLatLonPoint(ridInfo.create_latitude, ridInfo.create_longitude, ridInfo.end_latitude, ridInfo.end_longitude);
            mStartPoint = latLonPoints[0];
            mEndPoint = latLonPoints[1];
            tvMoney.setText(ArithUtils.round2(ridInfo.money));

            // The raw total_time goes through AMapUtil.getMyFriendlyTime, and the label gets a
            // minutes suffix. The same formatting is used for ridTime in the other two paths.
            tvTime.setText(AMapUtil.getMyFriendlyTime(ridInfo.total_time) + "分钟");
            tvBikeNumber.setText(ridInfo.lock_no);
            //mRouteSearch设置起终点之后开始调用路径规划接口执行计算（骑行路径规划）
            searchRouteResult();
        } else if (fromFlag == 2) {
            riding = extras.getBoolean("riding");
            LogUtil.i("xiao", "bikeingDetailActivity-------riding---" + riding);
            RidingChildInfo ridingInfo = (RidingChildInfo) extras.getSerializable("reidingInfo");
            tvMoney.setText(ArithUtils.round2(ridingInfo.money));
            tvTime.setText(AMapUtil.getMyFriendlyTime(ridingInfo.ridTime) + "分钟");
            tvBikeNumber.setText(ridingInfo.lockNo);
            // A pay_status of 0 opens the recharge dialog. The route below is still searched and
            // drawn behind it.
            if (ridingInfo.pay_status == 0) {
                //未支付时提醒充值
                rechargeDialog();
            }
            RidingChildPointInfo point = (RidingChildPointInfo) extras.getSerializable("point");
            // Without a point, only a toast appears. No route is searched, so the map shows no
            // overlay.
            if (point == null) {
                ToastUtil.showCustomToast(this, "获取位置失败");
            } else {
                LatLonPoint[] latLonPoints = dealLatLonPoint(point.create_latitude, point.create_longitude, point.end_latitude, point.end_longitude);
                mStartPoint = latLonPoints[0];
                mEndPoint = latLonPoints[1];
                //mRouteSearch设置起终点之后开始调用路径规划接口执行计算（骑行路径规划）
                searchRouteResult();
            }
        } else if (fromFlag == 3) {
            String rid = extras.getString("rid");
            riding = extras.getBoolean("riding");
            // Unlike the other two paths, the labels and the route are filled later, in the
            // Retrofit callback inside getRidingInfo.
            getRidingInfo(rid);

        }

    }


    /**
     * Returns the start point at index 0 and the end point at index 1. It also has the side effect
     * of setting centerLatLng when the two points are close.
     */
    private LatLonPoint[] dealLatLonPoint(double create_latitude, double create_longitude, double end_latitude, double end_longitude) {
        LatLonPoint[] latLonPoints = new LatLonPoint[2];
        // Identical points give a distance of 0, so the check below sets the same center again.
        // This branch adds only the log line.
        if (create_latitude == end_latitude && create_longitude == end_longitude) {
            //起终点相同时，以起点为中心显示
            LogUtil.i("OkHttp", "----经纬度相同");
            centerLatLng = new LatLng(create_latitude, create_longitude);
        }
        LatLng cLatLng = new LatLng(create_latitude, create_longitude);
        LatLng eLatLng = new LatLng(end_latitude, end_longitude);

        // The straight-line distance is in metres. For example, points 30 m apart give 30 < 45, so
        // centerLatLng is set to the start; points 60 m apart leave it unchanged.
        float distance = AMapUtils.calculateLineDistance(cLatLng, eLatLng);
        LogUtil.i("OkHttp", "distance--------" + distance);
        // Start and end under 45 m apart (identical points give 0) set centerLatLng, so the route result
        // centers on the start at zoom 19 instead of fitting the whole route. centerLatLng is never
        // cleared here, so once set it stays set for this activity.
        if (distance < 45) {
            centerLatLng = new LatLng(create_latitude, create_longitude);
            LogUtil.i("OkHttp", "----经纬度距离小于40");
        }
        latLonPoints[0] = new LatLonPoint(create_latitude, create_longitude);
        latLonPoints[1] = new LatLonPoint(end_latitude, end_longitude);
        return latLonPoints;

    }


    @Override
    public void onClick(View view) {
        // The only view given this listener in initView is the back icon. The work runs on a new
        // thread that sleeps 500 ms before choosing between goIndex and cancleActivity based on
        // riding.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                    if (riding) {
                        goIndex();
                        Log.d("...", "onClick: 111111111111111111111111111111");
                    } else {
                        cancleActivity();
                        Log.d("...", "onClick: 222222222222222222222222222222");
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * 充值提醒弹窗
     */
    private void rechargeDialog() {
        // The dialog reports that the balance cannot cover this ride. Its confirm button leads to
        // recharging, and its cancel button only closes it.
        final AlertDialog alertDialog = new AlertDialog(this, R.style.MyDialog,
                "提示", "暂不充值", "去充值", "账户余额不足以支付此次行程消费");
        alertDialog.setOkListener(new OkClickInter() {
            @Override
            public void ok() {
                // Opens CarRechargeActivity, passing no extras and true as the last argument to
                // IntentUtil.startActivity.
                IntentUtil.startActivity(BikeingDetailActivity.this, CarRechargeActivity.class, null, true);
            }
        });
        alertDialog.setCancleListener(new CancleClickInter() {
            @Override
            public void cancle() {
                alertDialog.cancel();
            }
        });
        alertDialog.show();

    }

    private void cancleActivity() {
        finish();
        // Plays the slide-right animation for the closing screen.
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    //判断点击后退键相应的动作
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key takes the same delayed path as the back icon. When riding is true, it goes
        // to IndexActivity instead of returning to the previous screen. Only the first press counts.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && !leaving) {
            leaving = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                        if (riding) {
                            goIndex();
                            Log.d("...", "onClick: 111111111111111111111111111111");
                        } else {
                            cancleActivity();
                            Log.d("...", "onClick: 222222222222222222222222222222");
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();

        }
        return false;
    }

    private void goIndex() {
        // Opens IndexActivity with no extras, applies the zoom animation, and then finishes this
        // screen.
        IntentUtil.startActivity(this, IndexActivity.class, null, false);
        overridePendingTransition(R.anim.zoomout, R.anim.zoomin);
        finish();
    }


    /**
     * 开始搜索路径规划方案
     */
    public void searchRouteResult() {
        // A missing start point stops the search with a toast, so the map stays empty.
        if (mStartPoint == null) {
            ToastUtil.showCustomToast(this, "起点未设置");
        } else {
            if (mEndPoint == null) {
                ToastUtil.showCustomToast(this, "终点未设置");
            }

            RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(mStartPoint, mEndPoint);
            RouteSearch.RideRouteQuery query = new RouteSearch.RideRouteQuery(fromAndTo, 0);
            //mRouteSearch设置起终点之后开始调用路径规划接口执行计算（骑行路径规划）
            mRouteSearch.calculateRideRouteAsyn(query);// 异步路径规划骑行模式查询
        }

    }

    /**
     * These three callbacks come with RouteSearch.OnRouteSearchListener. They stay empty because
     * this class only issues ride queries.
     */
    @Override
    public void onBusRouteSearched(BusRouteResult busRouteResult, int i) {

    }

    @Override
    public void onDriveRouteSearched(DriveRouteResult driveRouteResult, int i) {

    }

    @Override
    public void onWalkRouteSearched(WalkRouteResult walkRouteResult, int i) {

    }

    @Override
    public void onRideRouteSearched(RideRouteResult result, int errorCode) {
        // Clearing first removes any earlier overlay. As a result, a failed or empty search also
        // leaves the map blank.
        aMap.clear();// 清理地图上的所有覆盖物
        // Only code 1000 draws a route. Any other code shows the no-result toast.
        if (errorCode == AMapException.CODE_AMAP_SUCCESS) {
            if (result != null && result.getPaths() != null) {
                // An empty path list draws nothing and shows the no-result toast. Only the first
                // path is drawn.
                if (result.getPaths().size() > 0) {
                    mRideRouteResult = result;
                    RidePath ridePath = mRideRouteResult.getPaths()
                            .get(0);
                    // The overlay receives the first path together with the start and target
                    // positions from the search result, not the points that were sent in the
                    // query.
                    RideRouteOverlay rideRouteOverlay = new RideRouteOverlay(this, aMap, ridePath,
                            mRideRouteResult.getStartPos(),
                            mRideRouteResult.getTargetPos());
                    // Removing before adding means the overlay never draws its markers and lines
                    // twice if it had been drawn already.
                    rideRouteOverlay.removeFromMap();
                    rideRouteOverlay.addToMap();
                    if (centerLatLng == null) {

                        // The title height is doubled and passed to zoomToSpanRide along with the
                        // bottom panel's height. This way the route is fitted clear of the header
                        // and the bottom panel. The views have been laid out by now because this
                        // runs only after the asynchronous search returns.
                        int titleHeight = llTitle.getHeight() * 2;
                        int bottom = rlBottom.getHeight();
                        LogUtil.i("OkHttp", "screenwidth---" + Commonutil.getWidth(this) + "   screenHight----" + Commonutil.getHeight(this) + "titleHeight---" + titleHeight + "   bottom---" + bottom);

                        rideRouteOverlay.zoomToSpanRide(titleHeight, bottom);
                    } else {
                        // The arguments to CameraPosition are target, zoom 19, tilt 0 and bearing
                        // 0, which gives a flat, north-up, close view around the start point.
                        aMap.animateCamera(CameraUpdateFactory
                                .newCameraPosition(new CameraPosition(
                                        centerLatLng, 19, 0, 0)));
                    }

                } else {
                    ToastUtil.showCustomToast(this, getString(R.string.no_result));
                }

            } else {
                ToastUtil.showCustomToast(this, getString(R.string.no_result));
            }
        }
    }


    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // An error code of 0 means the fix succeeded. In that case this method only logs the
        // coordinates and does not move the map or change any field.
        if (aMapLocation != null) {
            if (aMapLocation.getErrorCode() == 0) {
                double latitude = aMapLocation.getLatitude();
                double longitude = aMapLocation.getLongitude();
                LogUtil.i("xiao", "latitude:" + latitude + "   longitude:" + longitude);
            } else {
                ToastUtil.showCustomToast(this, "获取定位信息失败");
            }
        }
    }


    /**
     * 根据rid获取骑行信息
     *
     * @param rid 骑行记录id
     */
    private void getRidingInfo(String rid) {
        // The loading dialog is shown before the request, and every branch of both callbacks
        // cancels it.
        Commonutil.startDialog(this, progressDialog);
        String token = SharedUtil.getString(this, Constant.TOKEN);
        //组装retrofit
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Config.URL)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        // 创建访问API的请求
        GetRoutingApiService apiService = retrofit.create(GetRoutingApiService.class);
        // The stored login token is sent with the ride id.
        retrofit2.Call<RidingInfo> call = apiService.getRidingInfo(token, rid);
        // On Android, Retrofit runs enqueue callbacks on the main thread, so the callbacks below
        // can update the views and start the route search directly.
        call.enqueue(new retrofit2.Callback<RidingInfo>() {
            @Override
            public void onResponse(Call<RidingInfo> call, Response<RidingInfo> response) {
                RidingInfo body = response.body();
                // A null body, which Retrofit returns for a non-2xx response or an empty body,
                // shows a server error toast, and no route is searched.
                if (body == null) {
                    progressDialog.cancel();
                    ToastUtil.showCustomToast(BikeingDetailActivity.this, "服务器异常，请联系客服");
                } else {
                    progressDialog.cancel();
                    RidingChildInfo info = body.data;
                    // When success is true, the same steps as the "from" 2 path run here: the
                    // coordinates go through dealLatLonPoint, the labels are filled, and the route
                    // search starts.
                    if (body.success) {
                        RidingChildPointInfo point = info.point;

                        LatLonPoint[] latLonPoints = dealLatLonPoint(point.create_latitude, point.create_longitude, point.end_latitude, point.end_longitude);
                        mStartPoint = latLonPoints[0];
                        mEndPoint = latLonPoints[1];
                        LogUtil.i("OkHttp", "create_latitude--" + point.create_latitude + " create_longitude---" + point.create_longitude +
                                " end_latitude---" + point.end_latitude + "  end_longitude--" + point.end_longitude);
                        tvMoney.setText(ArithUtils.round2(info.money));
                        tvTime.setText(AMapUtil.getMyFriendlyTime(info.ridTime) + "分钟");
                        tvBikeNumber.setText(info.lockNo);
                        //mRouteSearch设置起终点之后开始调用路径规划接口执行计算（骑行路径规划）
                        searchRouteResult();
                    } else {
                        // When success is false, only a toast appears, and the labels and map stay
                        // as they are.
                        ToastUtil.showCustomToast(BikeingDetailActivity.this, "获取骑行信息失败");
                    }
                }
            }

            @Override
            public void onFailure(Call<RidingInfo> call, Throwable t) {
                // Network or conversion failures land here. They cancel the dialog and show the
                // same failure toast as an unsuccessful response.
                progressDialog.cancel();
                ToastUtil.showCustomToast(BikeingDetailActivity.this, "获取骑行信息失败");
            }
        });
    }
}
