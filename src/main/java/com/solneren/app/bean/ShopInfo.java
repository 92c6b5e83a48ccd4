/*
 * Carries a success flag, a message and a list of ShopChildInfo entries.
 */
package com.solneren.app.bean;

import java.util.List;

public class ShopInfo {
	public boolean success;
	public String msg;
	public List<ShopChildInfo> data;
}
