package com.solneren.app.bean;

/**
 * Order data holding only a sign string.
 */
public class OrderChildInfo1 {
    public String sign;
}
