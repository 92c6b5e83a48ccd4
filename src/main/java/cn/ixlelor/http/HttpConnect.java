/*
 * Wraps BasicHttpClient for one fixed base URL: the GET appends the given text as the raw query
 * string, the POST sends it in an id form field, and both log the reply.
 */
package cn.ixlelor.http;

import android.util.Log;

public class HttpConnect {
	private static final String TAG = "HttpClientTest";

	String urlStr = "http://www.baidu.com";
	String params = "id=";

	public String HttpGet(String num) {
		BasicHttpClient httpUtil = new BasicHttpClient();
		String response = httpUtil.httpGet(urlStr + "?" + num);
		Log.i(TAG, response);
		return response;
	}

	public String HttpPost(String num) {
		BasicHttpClient httpUtil = new BasicHttpClient();
		String response = httpUtil.httpPost(urlStr, "id=" + num);
		Log.i(TAG, response);
		return response;
	}
}
