/*
 * Retrofit GET endpoint that returns one page of a token's records. Unlike the invest list, it
 * sends no rows value.
 */
package com.solneren.app.service;

import com.solneren.app.bean.RechargeInfo;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * 充值和消费明细，page 从 0 开始
 */
public interface RechargeRecordApiService {
    @GET("recharge/recharge!getRechargeList.action")
    Call<RechargeInfo> getRechargecord(@Query("token") String token, @Query("page") int page);
}
