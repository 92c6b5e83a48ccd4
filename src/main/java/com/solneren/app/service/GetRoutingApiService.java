/*
 * Retrofit GET of one ride by its rid, sent with the token and parsed as RidingInfo.
 */
package com.solneren.app.service;

import com.solneren.app.bean.RidingInfo;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * 一次行程的详情
 */
public interface GetRoutingApiService {
    @GET("riding/riding!getRidingInfo.action")
    Call<RidingInfo> getRidingInfo(@Query("token") String token, @Query("rid") String rid);
}
