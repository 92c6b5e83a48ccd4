/*
 * Holds six string fields of an order payload, timestamp included.
 */
package com.solneren.app.bean;

public class OrderChildInfo {

    public String appid;
    public String partnerid;
    public String prepayid;
    public String noncestr;
    public String timestamp;
    public String sign;

}
