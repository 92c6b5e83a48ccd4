/*
 * Records how long each step of opening a lock after a QR scan takes, keeping the data in shared
 * preferences. The start tag stamps the current time. Each later step tag stores the milliseconds
 * since the previous step, or since the start if no step has been recorded yet. The total tag
 * stores the milliseconds since the start. The log is one JSON string, and the last step's time is
 * kept under its own key, so a run must begin with the start tag. The report method turns the
 * stored values into labelled lines.
 */
package com.solneren.app.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 记录同锁相关的信息
 */
public class RecordAboutLockInfo {
    private static String preTag = null;

    /**
     * 存储，扫码后同锁相关过程的时间日志
     */
    public static void saveAboutLockLogInfo(String tag, Context context) {
        try {
            // Reads the whole stored JSON, or an empty object if none is stored, changes one key
            // and writes it all back, so every call rewrites the full log.
            JSONObject aboutLockLogInfo = new JSONObject(RecordAboutLockInfo.getSharePf(context).getString("aboutLockLogInfo", (new JSONObject().toString())));
            switch (tag) {
                case "startScanQrTs":   //初始化 保存开始时间的数据
                    preTag = null;
                    getSharePf(context).edit().remove("preLockLogTs").apply();  //清除上一个时间点的记录
                    aboutLockLogInfo.put(tag, System.currentTimeMillis());
                    getSharePf(context).edit().putString("aboutLockLogInfo", aboutLockLogInfo.toString()).apply();
                    // Returns early because the start entry is already saved above, which also
                    // means preTag is not set for this tag.
                    return;
                case "totalOpenLockTime":
                    aboutLockLogInfo.put(tag, System.currentTimeMillis() - getAboutLockLogStartTs(context));
                    break;
                default:
                    long currTime = System.currentTimeMillis();
                    // Example: a start at 1000 and a first step at 1300 store 300; a next step at
                    // 1800 stores 500, because preLockLogTs is now 1300.
                    aboutLockLogInfo.put(tag, currTime - getAboutLockLogPreTs(context));
                    getSharePf(context).edit().putLong("preLockLogTs", currTime).apply();
                    break;
            }
            getSharePf(context).edit().putString("aboutLockLogInfo", aboutLockLogInfo.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        preTag = tag;
    }

    /**
     * 获取 aboutLockLogStartTs 的时间戳
     */
    private static long getAboutLockLogStartTs(Context context) {
        long startTs = 0;
        try {
            // optLong gives 0 when no start time was recorded.
            startTs = (new JSONObject(getSharePf(context).
                    getString("aboutLockLogInfo", (new JSONObject().toString()))).optLong("startScanQrTs"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return startTs;
    }

    /**
     * 获取 aboutLockLogPreTs 的时间戳
     */
    private static long getAboutLockLogPreTs(Context context) {
        // A value of 0 means no step has been recorded since the last start, so the step is
        // measured from the start time.
        if (getSharePf(context).getLong("preLockLogTs", 0) == 0)
            return getAboutLockLogStartTs(context);
        else
            return getSharePf(context).getLong("preLockLogTs", 0);
    }

    /**
     * 清除存储的锁日志信息
     */
    static void clearAboutLockLogInfo(Context context) {
        // Only the JSON log is removed; preLockLogTs stays until the next start call.
        getSharePf(context).edit().remove("aboutLockLogInfo").apply();
    }

    /**
     * 获取 aboutLockLogInfo 的日志信息
     */
    static String getAboutLockLogInfo(Context context) throws JSONException {
        List<String[]> tagName = new ArrayList<>();
        tagName.add(new String[]{"scanQrTs", "扫码返回成功,耗时 "});
        tagName.add(new String[]{"getLockInfo", "向服务器获取所信息,耗时: "});
        tagName.add(new String[]{"scanFindDevice", "扫描锁mac地址,耗时: "});
        tagName.add(new String[]{"connectSuccess", "和锁建立连接,耗时: "});
        tagName.add(new String[]{"getLockStatus", "获取锁状态,耗时: "});
        tagName.add(new String[]{"getLockPower", "获取锁电量,耗时: "});
        tagName.add(new String[]{"unLock", "开锁,耗时: "});
        tagName.add(new String[]{"totalOpenLockTime", "整体过程,耗时: "});

        String lockInfo = getSharePf(context).getString("aboutLockLogInfo", (new JSONObject().toString()));
        JSONObject lockInfoJSON = new JSONObject(lockInfo);
        StringBuilder showInfo = new StringBuilder();
        // Skips one key for the start time and matches labels by position, so steps must be
        // recorded in label order, and a missing key makes getString throw JSONException. Example:
        // the keys startScanQrTs, scanQrTs and getLockInfo give two lines.
        for (int i = 0, len = lockInfoJSON.length() - 1; i < len; i++) {
            String[] name = tagName.get(i);
            showInfo.append(name[1] + lockInfoJSON.getString(name[0]) + "ms" + "\n");
        }
        return showInfo.toString();
    }

    public static SharedPreferences getSharePf(Context context){
        // Every method reads and writes this one private preferences file.
        return context.getSharedPreferences("coolqiLockQrTest", Context.MODE_PRIVATE);
    }
}
