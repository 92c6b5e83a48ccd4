package com.solneren.app.bean;

/**
 * A shop entry of ShopInfo.
 */
public class ShopChildInfo {
}
