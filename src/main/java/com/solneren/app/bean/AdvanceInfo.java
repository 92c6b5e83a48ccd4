/*
 * Wraps the ad payload with a success flag and message text.
 */
package com.solneren.app.bean;

public class AdvanceInfo {
    public boolean success;
    public String msg;
    public AdvanceDataInfo data;
}
