/*
 * Wraps one InvestOrderChildInfo with a success flag and message text.
 */
package com.solneren.app.bean;

public class InvestOrderInfo {
    public boolean success;//是否成功
    public String msg;//提示信息
    public InvestOrderChildInfo data;//数据源
}
