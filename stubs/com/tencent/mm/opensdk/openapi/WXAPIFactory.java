// Stand-in for the WeChat SDK (com.tencent.mm.opensdk.openapi.WXAPIFactory). There is no WeChat
// app here: sendReq records the request and returns true, and no payment happens. Only tests may
// switch it to paid with setPaidForTests(true); then a PayReq sends the provider's notice for its
// order to the stand-in server (stub.pay.PayNotice) before sendReq returns. The order is the
// out_trade_no named in the request's sign, or else its prepayId.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelpay.PayReq;

import stub.pay.PayNotice;

public class WXAPIFactory {

    private static volatile boolean paid;
    private static volatile BaseReq lastRequest;

    /** Test-only: true makes PayReqs paid. Never called by the app. */
    public static void setPaidForTests(boolean paidForTests) {
        paid = paidForTests;
    }

    /** Test-only: the last request any IWXAPI sent, or null. */
    public static BaseReq getLastRequestForTests() {
        return lastRequest;
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return id != null && !id.isEmpty();
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (req == null) {
                    return false;
                }
                lastRequest = req;
                if (paid && req instanceof PayReq) {
                    PayReq pay = (PayReq) req;
                    String outTradeNo = PayNotice.outTradeNo(pay.sign);
                    if (outTradeNo == null) {
                        outTradeNo = pay.prepayId;
                    }
                    if (outTradeNo != null) {
                        PayNotice.send(outTradeNo, "wxpay");
                    }
                }
                return true;
            }
        };
    }
}
