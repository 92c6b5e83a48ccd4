/*
 * Gathers shared names and a few process-wide values in public static fields that are not final,
 * so any code can reassign them and every later reader sees the change. Most fields are short
 * string names for user, login and ride state, while FREQUENCY, CARD_ID and REAL_NAME hold values
 * themselves rather than names.
 */
package com.solneren.app.util;

public class Constant {

	/**
	 * LOADER_PATH below is a two-level relative path with no leading slash, so it forms a full
	 * location only once a caller joins it to a base directory.
	 */
	public static String SHARED_PATH = "app_share";
	
	/**
	 * 图片存储路径
	 */
	public static String LOADER_PATH = "jinceimage/imagecache";

	/**
	 * 首次进入应用
	 */
	public static String FIRST_SHRED = "first_enter";
	
	/**
	 * 昵称
	 */
	public static String NICK_NAME = "name";
	
	/**
	 * 邀请码
	 */
	public static String INVITE_CODE = "invitation_code";

	
	/**
	 * 密码
	 */
	public static String USER_PWD = "pwd";
	
	
	
	/**
	 * 令牌
	 */
	public static String TOKEN = "token";
	
	/**
	 * 本地头像路径
	 */
	public static String HEADPATH = "headPath";
	
	/**
	 * 服务器头像地址
	 */
	public static String HEAD_URL = "head_url";
	
	/**
	 * 附近单车的指引
	 */
	public static String FIRST_NEARBIKE = "first_nearbike";
	
	/**
	 * 保险指引
	 */
	public static String FIRST_WL = "first_wl";
	
	
	/**
	 * 用户ID
	 */
	public static String USERID = "userId";
	
	/**
	 * 用户电话
	 */
	public static String PHONE = "phone";
	
	/**
	 * 定位缓存坐标
	 */
	public static String LOCATION_FLAG = "locationFlag";
	
	/**
	 * 骑行中的缓存坐标
	 */
	public static String BIKING_LOCATION_FLAG = "biking_locationFlag";
	
	/**
	 * 是否已经还车
	 */
	public static String END_ISOPEN = "end_isopen";
	
	/**
	 * 是否还车成功
	 */
	public static String END_ISOPEN_BYHAND = "end_isopen_byhand";
	
	/**
	 * 用户头像更换
	 */
	public static String UPDATE_PHOTO = "updatePhoto";
	
	/**
	 * 推送时间间隔
	 */
	public static int FREQUENCY = 0;
	
	/**
	 * 获取身份证
	 */
	public static String CARD_ID = "";
	
	/**
	 * 获取真实姓名
	 */
	public static String REAL_NAME = "";

}
