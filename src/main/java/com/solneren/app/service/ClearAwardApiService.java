/*
 * Retrofit form POST that sends only the token and parses the reply as PersonInfo.
 */
package com.solneren.app.service;

import com.solneren.app.bean.PersonInfo;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * 骑行奖励已提示后清零
 */
public interface ClearAwardApiService {
    @FormUrlEncoded
    @POST("award/award!clearAward.action")
    Call<PersonInfo> clearAward(@Field("token") String token);
}
