/*
 * Retrofit GET of the advertisement for one type code, parsed as AdvanceInfo.
 */
package com.solneren.app.service;

import com.solneren.app.bean.AdvanceInfo;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * 广告：type 1 启动页，2 首页弹窗
 */
public interface GetAdApiService {
    @GET("ad/ad!getAd.action")
    Call<AdvanceInfo> getAd(@Query("type") int type);
}
