/*
 * Retrofit GET endpoint that sends a version string and a platform string. Its answer reuses the
 * PersonInfo bean.
 */
package com.solneren.app.service;

import com.solneren.app.bean.PersonInfo;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * 版本检查：success 为 true 表示有新版本，data.url 为下载地址
 */
public interface VersionApiService {
    @GET("version/version!getVersion.action")
    Call<PersonInfo> getVersion(@Query("version") String version, @Query("platform") String platform);
}
