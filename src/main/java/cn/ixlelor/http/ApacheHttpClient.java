/*
 * Sends a form POST with the JDK's HttpURLConnection and returns the reply body as a UTF-8 string.
 * NameValuePair from Apache HttpClient is used only as the parameter type; that library never
 * sends the request. The method first encodes the form, then writes it with a fixed length, checks
 * the status and reads the body. Each stream and the connection are closed in finally blocks,
 * including when an exception is thrown.
 */
package cn.ixlelor.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/** Plain HTTP calls for the lock look-up, made with HttpURLConnection. */
public class ApacheHttpClient {

	private static final String CHARSET = "UTF-8";
	private static final int TIMEOUT_MS = 15000;

	/**
	 * Posts params as an application/x-www-form-urlencoded UTF-8 form and returns the reply body.
	 * Throws IOException when the host cannot be reached or the status is not 2xx.
	 */
	public String httpPost(String url, List<NameValuePair> params) throws IOException {
		StringBuilder form = new StringBuilder();
		if (params != null) {
			for (NameValuePair pair : params) {
				if (form.length() > 0) {
					form.append('&');
				}
				// Names and values are URL-encoded and joined with '&'. A null value still sends
				// the name and '=', so [a=1, b=null] gives a=1&b=.
				form.append(URLEncoder.encode(pair.getName(), CHARSET)).append('=');
				if (pair.getValue() != null) {
					form.append(URLEncoder.encode(pair.getValue(), CHARSET));
				}
			}
		}
		byte[] body = form.toString().getBytes(CHARSET);
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=" + CHARSET);
			// The length is the byte count of the encoded form, so the body is streamed with that
			// exact Content-Length.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			try {
				out.write(body);
			} finally {
				out.close();
			}
			int code = conn.getResponseCode();
			if (code < 200 || code >= 300) {
				throw new IOException("HTTP " + code + " from " + url);
			}
			InputStream in = conn.getInputStream();
			try {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				byte[] chunk = new byte[4096];
				int n;
				while ((n = in.read(chunk)) != -1) {
					buffer.write(chunk, 0, n);
				}
				return buffer.toString(CHARSET);
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}
}
