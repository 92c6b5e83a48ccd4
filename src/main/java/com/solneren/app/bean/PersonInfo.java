package com.solneren.app.bean;

/**
 * Profile reply; error and token sit beside data.
 */
public class PersonInfo {

    public boolean success;//是否成功
    public int error;//错误标识
    public String msg;//提示信息
    public String token;//用户标识
    public PersonChildInfo data;//数据源
}
