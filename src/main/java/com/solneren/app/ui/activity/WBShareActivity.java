/*
 * Inherits all behaviour unchanged from Umeng's Weibo share callback activity.
 */
package com.solneren.app.ui.activity;

import com.umeng.socialize.media.WBShareCallBackActivity;

public class WBShareActivity extends WBShareCallBackActivity{

}
