package com.solneren.app.bean;

/**
 * Order reply whose data is OrderChildInfo.
 */
public class OrderInfo {

    public boolean success;//是否成功
    public String msg;//提示信息
    public OrderChildInfo data;//数据源
}
