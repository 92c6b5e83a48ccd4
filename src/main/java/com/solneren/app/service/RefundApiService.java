/*
 * Retrofit form POST that carries only the login token. Its answer is parsed into the same
 * BikeInfo bean the bike calls use.
 */
package com.solneren.app.service;

import com.solneren.app.bean.BikeInfo;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * 退押金
 */
public interface RefundApiService {
    @FormUrlEncoded
    @POST("recharge/recharge!refund.action")
    Call<BikeInfo> getRefund(@Field("token") String token);
}
