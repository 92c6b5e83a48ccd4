package com.solneren.app.bean;

/**
 * A shop entry of ShopInfo. Nothing reads ShopInfo, so no fields of an entry are known.
 */
public class ShopChildInfo {
}
