package com.solneren.app.ui.activity;

import android.webkit.WebSettings;

/**
 * 骑行、优惠券、指南网页
 * The pages built for the signed-in user (ride end question, coupons, guide, help with the
 * position). They carry the token and change with every ride or exchange, so they are always
 * fetched fresh. A page that submits calls save(true), which returns result 5 with "flag".
 */
public class LockHfiveActivity extends HtmlFiveActivity {

    @Override
    protected int cacheMode() {
        return WebSettings.LOAD_NO_CACHE;
    }
}
