/*
 * Retrofit GET of the fence points for one city code, with the reply parsed as BikeInfo.
 */
package com.solneren.app.service;

import com.solneren.app.bean.BikeInfo;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * 电子围栏的点，按城市 adCode
 */
public interface GetFencePointApiService {
    @GET("fence/fence!getFencePoint.action")
    Call<BikeInfo> getPoint(@Query("adCode") String adCode);
}
