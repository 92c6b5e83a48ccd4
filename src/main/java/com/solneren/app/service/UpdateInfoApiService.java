/*
 * Retrofit form POST that sends the token together with nick_name and head_image. The answer is
 * parsed into PersonInfo, the same bean the login returns.
 */
package com.solneren.app.service;

import com.solneren.app.bean.PersonInfo;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * 修改昵称和头像
 */
public interface UpdateInfoApiService {
    @FormUrlEncoded
    @POST("user/user!updateUserInfo.action")
    Call<PersonInfo> updageInfo(@Field("token") String token, @Field("nick_name") String nickName, @Field("head_image") String headImage);
}
