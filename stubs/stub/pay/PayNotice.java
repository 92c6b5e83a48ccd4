// Shared by the payment stand-ins (Alipay PayTask, WeChat IWXAPI): the payment provider's notice
// to the app's server. When a test has switched a stand-in to "paid", it form-POSTs the order's
// out_trade_no to the URL in the system property stub.pay.notify (the stand-in server's notify
// path), as the provider's server would after a real payment.
package stub.pay;

import android.util.Log;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PayNotice {

    public static final String NOTIFY_URL_PROPERTY = "stub.pay.notify";

    // out_trade_no=VALUE (a form field) or "out_trade_no":"VALUE" (JSON, as in biz_content).
    private static final Pattern OUT_TRADE_NO =
            Pattern.compile("out_trade_no\"?\\s*[=:]\\s*\"?([^\"&,}\\s]+)");

    private PayNotice() {
    }

    /** The out_trade_no named in an order string (URL-encoded or not), or null. */
    public static String outTradeNo(String order) {
        if (order == null) {
            return null;
        }
        String text = order;
        try {
            text = URLDecoder.decode(order, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException ignored) {
            // Not URL-encoded: search the text as it is.
        }
        Matcher m = OUT_TRADE_NO.matcher(text);
        return m.find() ? m.group(1) : null;
    }

    /**
     * POSTs out_trade_no and provider to the notify URL. Returns false if no URL is set or the
     * server does not answer 2xx.
     */
    public static boolean send(String outTradeNo, String provider) {
        String url = System.getProperty(NOTIFY_URL_PROPERTY);
        if (url == null || url.isEmpty()) {
            return false;
        }
        HttpURLConnection conn = null;
        try {
            byte[] body = ("out_trade_no=" + URLEncoder.encode(outTradeNo, "UTF-8")
                    + "&provider=" + URLEncoder.encode(provider, "UTF-8")).getBytes("UTF-8");
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            int code = conn.getResponseCode();
            return code >= 200 && code < 300;
        } catch (Exception e) {
            Log.w("PayNotice", "notify failed: " + e);
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
