/*
 * Carries a success flag, a message and one TimeListInfo as its data.
 */
package com.solneren.app.bean;

public class TimeInfo {
	public boolean success;
	public String msg;
	public TimeListInfo data;
}
