/*
 * Retrofit form POST that sends the login token to end the session. Its answer reuses the SmsInfo
 * bean.
 */
package com.solneren.app.service;

import com.solneren.app.bean.SmsInfo;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * 退出登录，token 随之失效
 */
public interface UnLoginApiService {
    @FormUrlEncoded
    @POST("user/user!logout.action")
    Call<SmsInfo> logout(@Field("token") String token);
}
