package com.solneren.app.alipayutil;

import java.util.Map;

/**
 * The map returned by Alipay's PayTask.payV2: "resultStatus" (9000 paid, 6001 cancelled, others
 * failed) and "result" (the signed reply to verify).
 */
public class PayResult {

    private String resultStatus;
    private String result;

    public PayResult(Map<String, String> rawResult) {
        if (rawResult != null) {
            resultStatus = rawResult.get("resultStatus");
            result = rawResult.get("result");
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
