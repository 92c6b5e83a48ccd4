/*
 * Retrofit endpoints for the phone-code steps of login and of changing the phone number.
 * getImageCode and getSmsInfo post to the same action with the same fields and differ only in
 * return type. The first keeps the raw ResponseBody so the caller can read the image bytes; the
 * second parses JSON into SmsInfo.
 */
package com.solneren.app.service;

import com.solneren.app.bean.ExistsInfo;
import com.solneren.app.bean.SmsInfo;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * 验证码：type 1 取图形验证码（图片），type 0 校验图形验证码后发送短信验证码
 */
public interface SendSmsApiService {
    /**
     * Returns the raw body because an image answer cannot go through the JSON converter.
     */
    @FormUrlEncoded
    @POST("user/user!sendPhoneCode.action")
    Call<ResponseBody> getImageCode(@Field("phone") String phone, @Field("type") String type, @Field("captcha") String captcha);

    @FormUrlEncoded
    @POST("user/user!sendPhoneCode.action")
    Call<SmsInfo> getSmsInfo(@Field("phone") String phone, @Field("type") String type, @Field("captcha") String captcha);

    /** 新手机号是否已注册 */
    @GET("user/user!checkPhone.action")
    Call<ExistsInfo> getExists(@Query("token") String token, @Query("phone") String phone);

    /** 更换手机号：向新手机号发送短信验证码 */
    @FormUrlEncoded
    @POST("user/user!sendNewPhoneCode.action")
    Call<SmsInfo> sendNewPhoneCode(@Field("token") String token, @Field("phone") String phone, @Field("type") String type, @Field("captcha") String captcha);

    /** 更换手机号：提交新手机号和短信验证码 */
    @FormUrlEncoded
    @POST("user/user!updatePhone.action")
    Call<SmsInfo> updatePhone(@Field("token") String token, @Field("phone") String phone, @Field("code") String code);
}
