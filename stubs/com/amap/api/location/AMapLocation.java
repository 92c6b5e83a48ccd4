// Stand-in for AMap's com.amap.api.location.AMapLocation: a fix with AMap's error code (0 is a
// good fix), city and district code.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    private int errorCode;
    private String errorInfo = "success";
    private String city = "";
    private String adCode = "";

    public AMapLocation(String provider) {
        super(provider);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getAdCode() {
        return adCode;
    }

    public void setAdCode(String adCode) {
        this.adCode = adCode;
    }
}
