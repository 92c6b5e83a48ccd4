package com.solneren.app.maputil;

public class AMapUtil {

    /**
     * Whole minutes, rounded up, for a time in seconds: 0 gives "0", 1 to 60 give "1", 61 gives
     * "2". Only the number is returned; the callers add the unit ("分钟"): the trip detail in its
     * text, the map's route panel (index.xml) in its layout.
     */
    public static String getMyFriendlyTime(double second) {
        if (second <= 0) {
            return "0";
        }
        return String.valueOf((long) Math.ceil(second / 60));
    }
}
