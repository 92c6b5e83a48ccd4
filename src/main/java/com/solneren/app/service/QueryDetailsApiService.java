/*
 * Retrofit GET endpoint that fetches a token's records one page at a time, sending token, page and
 * rows as query parameters.
 */
package com.solneren.app.service;

import com.solneren.app.bean.DetailsInfo;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * 投资记录，page 从 0 开始
 */
public interface QueryDetailsApiService {
    @GET("invest/invest!getInvestList.action")
    Call<DetailsInfo> getDetailsInfo(@Query("token") String token, @Query("page") int page, @Query("rows") int rows);
}
