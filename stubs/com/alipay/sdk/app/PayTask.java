// Stand-in for the Alipay SDK (com.alipay.sdk.app.PayTask). There is no payment provider here:
// payV2 answers resultStatus "4000" (payment failed). Only tests may switch it to paid with
// setPaidForTests(true); then it sends the provider's notice for the order's out_trade_no to the
// stand-in server (stub.pay.PayNotice) and answers "9000"; setCancelledForTests(true) makes it
// answer "6001" (the user cancelled).
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

import stub.pay.PayNotice;

public class PayTask {

    private static volatile boolean paid;
    private static volatile boolean cancelled;

    public PayTask(Activity activity) {
    }

    /** Test-only: true makes payments succeed. Never called by the app. */
    public static void setPaidForTests(boolean paidForTests) {
        paid = paidForTests;
    }

    /** Test-only: true makes payments end as cancelled by the user. Never called by the app. */
    public static void setCancelledForTests(boolean cancelledForTests) {
        cancelled = cancelledForTests;
    }

    /** Blocks like the real call; run it off the main thread. */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        String outTradeNo = PayNotice.outTradeNo(orderInfo);
        if (cancelled) {
            return failure(result, "6001", "用户中途取消");
        }
        if (!paid) {
            return failure(result, "4000", "支付未完成（没有支付服务）");
        }
        if (outTradeNo == null) {
            return failure(result, "4000", "订单信息缺少 out_trade_no");
        }
        PayNotice.send(outTradeNo, "alipay");
        result.put("resultStatus", "9000");
        result.put("memo", "");
        result.put("result", "{\"out_trade_no\":\"" + outTradeNo + "\",\"trade_status\":\"TRADE_SUCCESS\"}");
        return result;
    }

    private static Map<String, String> failure(Map<String, String> result, String status, String memo) {
        result.put("resultStatus", status);
        result.put("memo", memo);
        result.put("result", "");
        return result;
    }
}
