/*
 * Holds one bike or ride record, and RouteAdapter reads create_time, lock_no, total_time and money
 * from it. It implements Serializable, so instances can be written out whole.
 */
package com.solneren.app.bean;

import java.io.Serializable;

public class BikeChildInfo implements Serializable {

    public String bikeNo;
    public String lock_no;
    public String electric;
    public String create_time;
    public String end_time;
    public double total_time;
    public double money;

    public int status;
    public double create_latitude;
    public double create_longitude;
    public double end_latitude;
    public double end_longitude;

    public double latitude;
    public double longitude;
    public double longtitude;
}
