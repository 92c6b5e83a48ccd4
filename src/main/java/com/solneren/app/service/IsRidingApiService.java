/*
 * Retrofit GET endpoint that sends only the login token and parses the server's answer into
 * RidingInfo.
 */
package com.solneren.app.service;

import com.solneren.app.bean.RidingInfo;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * 是否有未结束的行程：success 为 true 表示骑行中
 */
public interface IsRidingApiService {
    @GET("riding/riding!isRiding.action")
    Call<RidingInfo> getRiding(@Query("token") String token);
}
