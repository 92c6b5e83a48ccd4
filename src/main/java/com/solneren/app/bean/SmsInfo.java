/*
 * Holds only a success flag and a message, with no data payload.
 */
package com.solneren.app.bean;

public class SmsInfo {

    public boolean success;
    public String msg;
}
