// Stand-in for AMap's com.amap.api.services.core.AMapException: a search error with its message,
// and the result codes the search stand-ins report.
package com.amap.api.services.core;

public class AMapException extends Exception {
    public static final int CODE_AMAP_SUCCESS = 1000;
    public static final int CODE_AMAP_CLIENT_INVALID_PARAMETER = 1901;

    public AMapException(String message) {
        super(message);
    }
}
