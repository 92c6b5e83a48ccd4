package com.solneren.app.util;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Watches the SMS inbox and hands the verification code of the newest message (its first run of
 * 4 to 6 digits) to the handler as message what=1 (LoginActivity.MSG_RECEIVE_CODE) with the code
 * as obj. Register it on "content://sms/" and unregister it when the screen closes. Reading the
 * inbox needs READ_SMS; without it nothing is sent.
 */
public class SMSContentObserver extends ContentObserver {

    private static final int MSG_RECEIVE_CODE = 1;
    private static final Pattern CODE = Pattern.compile("(?<!\\d)\\d{4,6}(?!\\d)");

    private Context mContext;
    private Handler mHandler;

    public SMSContentObserver(Context context, Handler handler) {
        super(handler);
        mContext = context;
        mHandler = handler;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(Uri.parse("content://sms/inbox"),
                    new String[]{"body"}, null, null, "date desc");
            if (cursor != null && cursor.moveToFirst()) {
                String body = cursor.getString(0);
                Matcher matcher = CODE.matcher(body == null ? "" : body);
                if (matcher.find()) {
                    mHandler.obtainMessage(MSG_RECEIVE_CODE, matcher.group()).sendToTarget();
                }
            }
        } catch (SecurityException e) {
            LogUtil.i("SMSContentObserver", "no permission to read SMS");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
