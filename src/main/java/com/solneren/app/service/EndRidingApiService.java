/*
 * Retrofit form POST that ends a ride. It sends the lock number, token, position as strings, type
 * and lock status, and the answer comes back as RidingInfo.
 */
package com.solneren.app.service;

import com.solneren.app.bean.RidingInfo;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * 结束骑行：error 4 表示在电子围栏之外
 */
public interface EndRidingApiService {
    @FormUrlEncoded
    @POST("riding/riding!endRiding.action")
    Call<RidingInfo> endRiding(@Field("lockNo") String lockNo, @Field("token") String token, @Field("longitude") String longitude,
                               @Field("latitude") String latitude, @Field("type") String type, @Field("lock_status") String lockStatus);
}
