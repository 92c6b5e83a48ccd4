/*
 * Two Retrofit GET endpoints keyed only by the login token. PersonInfoActivity calls getUserInfo
 * and fills the profile screen from its data.
 */
package com.solneren.app.service;

import com.solneren.app.bean.ChargeInfo;
import com.solneren.app.bean.PersonInfo;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * 用户信息和押金信息
 */
public interface QueryPersonApiService {
    @GET("user/user!getUserInfo.action")
    Call<PersonInfo> getUserInfo(@Query("token") String token);

    @GET("user/user!getChargeInfo.action")
    Call<ChargeInfo> getChargeInfo(@Query("token") String token);
}
