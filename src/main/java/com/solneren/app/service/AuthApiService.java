/*
 * Retrofit interface that posts the real-name form (token, real_name, card_id) and parses the
 * reply as BikeInfo.
 */
package com.solneren.app.service;

import com.solneren.app.bean.BikeInfo;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * 实名认证：姓名和身份证号
 */
public interface AuthApiService {
    @FormUrlEncoded
    @POST("user/user!realNameAuth.action")
    Call<BikeInfo> getAuthInfo(@Field("token") String token, @Field("real_name") String name, @Field("card_id") String idNumber);
}
