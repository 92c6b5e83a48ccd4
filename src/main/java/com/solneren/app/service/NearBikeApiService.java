/*
 * Retrofit GET endpoint that sends a position as longitude and latitude query values, longitude
 * first, and returns BikeInfo.
 */
package com.solneren.app.service;

import com.solneren.app.bean.BikeInfo;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * 附近的单车
 */
public interface NearBikeApiService {
    @GET("bike/bike!getNearBike.action")
    Call<BikeInfo> getNearBike(@Query("longitude") double longitude, @Query("latitude") double latitude);
}
