/*
 * Retrofit GET that sends only the user's token; the reply is parsed as ProtocolInfo.
 */
package com.solneren.app.service;

import com.solneren.app.bean.ProtocolInfo;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * 投资协议和单价
 */
public interface GetProtocolApiService {
    @GET("invest/invest!getProtocol.action")
    Call<ProtocolInfo> GetProtocol(@Query("token") String token);
}
