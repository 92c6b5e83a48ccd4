/*
 * Wraps one ProtocolDataInfo with a success flag and message text.
 */
package com.solneren.app.bean;

public class ProtocolInfo {
    public String msg;
    public boolean success;
    public ProtocolDataInfo data;
}
