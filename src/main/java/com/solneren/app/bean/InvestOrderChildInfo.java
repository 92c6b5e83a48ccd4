/*
 * Holds a single sign string returned for an investment order.
 */
package com.solneren.app.bean;

public class InvestOrderChildInfo {
    public String sign;
}
