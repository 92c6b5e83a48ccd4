/*
 * Retrofit GET of one page of award records, parsed into RechargeInfo, the same type used for
 * top-up records.
 */
package com.solneren.app.service;

import com.solneren.app.bean.RechargeInfo;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * 奖励明细，page 从 0 开始
 */
public interface AwardApiService {
    @GET("award/award!getAwardList.action")
    Call<RechargeInfo> getRechargecord(@Query("token") String token, @Query("page") int page);
}
