package com.solneren.app.wxapi;

import com.umeng.weixin.callback.WXCallbackActivity;

/**
 * Description  微信回调页面
 */

public class WXEntryActivity extends WXCallbackActivity {
}
