/*
 * Two Retrofit form POSTs that create an order on the server. Both send token, pay_way, subject
 * and body. getOrderInfo adds an amount as money and an order type, while getInvestOrderInfo sends
 * a count as num instead. Each parses its answer into its own bean.
 */
package com.solneren.app.service;

import com.solneren.app.bean.OrderInfo;
import com.solneren.app.bean.InvestOrderInfo;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * 下单：充值、押金、骑行卡（getOrderInfo），共享投资（getInvestOrderInfo）
 */
public interface QueryOrderApiService {
    @FormUrlEncoded
    @POST("order/order!createOrder.action")
    Call<OrderInfo> getOrderInfo(@Field("token") String token, @Field("subject") String subject, @Field("body") String body,
                                 @Field("money") double money, @Field("pay_way") int payWay, @Field("type") int type);

    /**
     * The fields go by name, so their order here differs from getOrderInfo's without affecting the
     * request.
     */
    @FormUrlEncoded
    @POST("order/order!createInvestOrder.action")
    Call<InvestOrderInfo> getInvestOrderInfo(@Field("token") String token, @Field("num") int num, @Field("pay_way") int payWay,
                                   @Field("subject") String subject, @Field("body") String body);
}
