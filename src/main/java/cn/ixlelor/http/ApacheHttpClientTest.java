/*
 * Sends a lock number and token as a form POST through ApacheHttpClient and keeps the reply in the
 * shared response field. HttpGet sends no request: it only logs and returns whatever the last post
 * stored.
 */
package cn.ixlelor.http;

import android.util.Log;

import com.solneren.app.util.Config;
import com.solneren.app.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ApacheHttpClientTest {
	private static final String TAG = "ApacheHttpClientTest";

	/**
	 * HttpPost writes this field and HttpGet only reads it, so HttpGet returns the reply of the
	 * most recent post from this instance.
	 */
	String response = "";

	public String HttpGet() {
		Log.i(TAG, response);
		return response;
	}

	/**
	 * Posts lockNo and token as form fields to Config.GET_MAC. If the request throws, this returns
	 * "", as callers read a failure.
	 */
	public String HttpPost(String lockNo, String token) {
		String urlStr = Config.GET_MAC;
		ApacheHttpClient httpUtil = new ApacheHttpClient();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("lockNo", lockNo));
		params.add(new BasicNameValuePair("token", token));
		LogUtil.i("xiao", "params----" + params.toString());
		try {
			response = httpUtil.httpPost(urlStr, params);
		} catch (Exception e) {
			e.printStackTrace();
			response = "";
		}
		return response;
	}

}
