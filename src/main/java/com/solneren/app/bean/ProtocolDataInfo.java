/*
 * Holds content text and a numeric unit value stored as a double.
 */
package com.solneren.app.bean;

public class ProtocolDataInfo {
    public String content;
    public double unit;
}
