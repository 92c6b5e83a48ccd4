/*
 * Retrofit GET endpoint that fetches one page of a token's rides. Its answer reuses the BikeInfo
 * bean.
 */
package com.solneren.app.service;

import com.solneren.app.bean.BikeInfo;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * 骑行记录，page 从 0 开始
 */
public interface RidingRecordApiService {
    @GET("riding/riding!getRidingList.action")
    Call<BikeInfo> getRouteRecord(@Query("token") String token, @Query("page") int page);
}
