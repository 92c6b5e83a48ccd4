/*
 * Retrofit form POST that reports a lock action: lock number, token, longitude, latitude and type,
 * all sent as strings. exceptStatus tells the server whether the lock opened, and the answer is
 * parsed into RidingInfo.
 */
package com.solneren.app.service;

import com.solneren.app.bean.RidingInfo;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * 上报开锁结果：exceptStatus 1 开锁成功（开始行程），0 开锁失败
 */
public interface UploadInfoApiService {
    @FormUrlEncoded
    @POST("riding/riding!uploadInfo.action")
    Call<RidingInfo> uploadInfo(@Field("lockNo") String lockNo, @Field("token") String token, @Field("longitude") String longitude,
                                @Field("latitude") String latitude, @Field("type") String type, @Field("exceptStatus") String exceptStatus);
}
