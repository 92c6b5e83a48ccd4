package com.solneren.app.bean;

/**
 * Upload reply whose data is PhotoChildInfo.
 */
public class PhotoInfo {

    public boolean success;//是否成功
    public String msg;//提示信息
    public PhotoChildInfo data;//数据源
}
