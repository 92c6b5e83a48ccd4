/*
 * Keeps the server addresses the app calls, as public static strings. URL and lockUrlStr are read
 * from system properties once, when the class loads, and fall back to built-in defaults when the
 * property is unset. Most endpoint fields join URL with a relative action path at that same
 * moment, so reassigning URL later leaves them on the old base. SENDPHONECODE and LOGIN hold only
 * the relative path, and their callers must join them to a base.
 */
package com.solneren.app.util;

public class Config {

    /**
     * Read separately from URL, so this address does not follow changes to the app.url property.
     */
    public static String lockUrlStr = System.getProperty("app.lockUrl", "http://203.0.113.10:8089/bike-api/test/getInfoById");

    /**
     * 服务器路径
     */
    public static  String URL = System.getProperty("app.url", "http://app.example/");

    /**
     * 发送验证码
     */
    public static String SENDPHONECODE ="user/user!sendPhoneCode.action";

    /**
     * 登录
     */
    public static String LOGIN ="user/user!login.action";

    /**
     * 用户信息
     */
    public static String UPDATE_INFO =URL+"user/user!updateUserInfo.action";

    /**
     * 用户解锁
     */
    public static String GET_MAC = URL+"bike/zzll-bike!getMacInfo.action";

    /**
     * 分享
     */
    public static String SHARED_URL = URL+"share/share!weixinShare.action";

    /**
     * 用車指南
     */
    public static String USER_WAYS = URL+"question/question!getQuestionList.action";

    /**
     * 寻锁指南(停车)
     *
     */
    public static String STOP_CAR =  URL+"question/question!getQuestionDetail.action?id=6";

    /**
     * 发现单车
     *
     */
    public static String DISCOVER_CAR =  URL+"question/question!getQuestionDetail.action?id=2";

    /**
     * 我的优惠卷
     */
    public static String MY_CONPON =  URL+"coupon/coupon!listCouponView.action";

    /**
     * 兑换优惠卷
     */
    public static String CONVERT_CONPON =  URL+"coupon/coupon!exchangeCouponView.action";

    /**
     * 用车指南用车无法开锁的原因
     */
    public static String NOT_OPENLOCK =  URL+"question/question!getQuestionDetail.action?id=3";

    /**
     * 用车指南车辆关锁后未停放
     */
    public static String CLOSELOCK_STOPCOUNT =  URL+"question/question!getQuestionDetail.action?id=8";


    /**
     * 公告
     */
    public static String NOTICE =  URL+"notice/notice!getNoticeList.action";

    /**
     * 关于我们
     */
    public static String ABOUT =  URL+"article/article!getArticleDetail.action?id=6";

    /**
     * 用户协议
     */
    public static String USER_XY =  URL+"article/article!getArticleDetail.action?id=7";

    /**
     * 游客用户骑车
     */
    public static String USER_CAR =  URL+"article/article!getArticleDetail.action?id=7";

    public static String WEI_APPID ="YOUR_WECHAT_APP_ID";


}
