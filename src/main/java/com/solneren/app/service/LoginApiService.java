/*
 * Retrofit form POST that sends a login type, a phone number and an SMS code, and parses the
 * server's answer into PersonInfo.
 */
package com.solneren.app.service;

import com.solneren.app.bean.PersonInfo;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * 手机号和短信验证码登录
 */
public interface LoginApiService {
    @FormUrlEncoded
    @POST("user/user!login.action")
    Call<PersonInfo> getLoginInfo(@Field("type") String type, @Field("phone") String phone, @Field("code") String code);
}
