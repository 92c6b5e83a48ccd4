package com.solneren.app.bean;

import java.io.Serializable;

/**
 * A place picked in the address search, passed back to the map under the extra "info".
 */
public class AddressInfo implements Serializable {

    private String title;//地点名称
    private String address;//详细地址
    private double latitude;
    private double longitude;

    public AddressInfo(String title, String address, double latitude, double longitude) {
        this.title = title;
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
