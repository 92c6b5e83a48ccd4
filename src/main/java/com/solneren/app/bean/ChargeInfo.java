package com.solneren.app.bean;

/**
 * Charge reply; carries a token next to data.
 */
public class ChargeInfo {

    public boolean success;//是否成功
    public String msg;//提示信息
    public ChargeListInfo data;//数据源
    public String token;//用户标识
}
