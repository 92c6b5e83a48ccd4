/*
 * Retrofit GET to an absolute URL; @Streaming leaves the body unread, so it can be written out
 * piece by piece.
 */
package com.solneren.app.service;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * 下载安装包，url 为完整地址
 */
public interface DownLoadApiService {
    @Streaming
    @GET
    Call<ResponseBody> downLoadUrl(@Url String url);
}
