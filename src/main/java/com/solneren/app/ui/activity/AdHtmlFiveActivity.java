package com.solneren.app.ui.activity;

import android.os.Bundle;

/**
 * 广告网页
 * The launch ad's page. Closing it (back, or the page's back()) answers result 1, so the launch
 * screen goes on to the map instead of showing the ad again.
 */
public class AdHtmlFiveActivity extends HtmlFiveActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(1);
    }
}
