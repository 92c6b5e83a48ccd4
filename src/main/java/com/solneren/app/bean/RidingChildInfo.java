/*
 * Holds a ride's state: cost and balance, lock identifiers, out_fence and result codes, start
 * coordinates and times, and a nested RidingChildPointInfo. Java serialization needs that nested
 * point to be Serializable as well, which it is.
 */
package com.solneren.app.bean;

import java.io.Serializable;

    public class RidingChildInfo implements Serializable {

        public double money;
        public double balance;
        public int out_fence;
        public String lock_no;
        public String lock_mac;
        public double outRid;
        public double ridTime;
        public int result;
        public String rid;
        public double create_longitude;
        public double create_latitude;

        public String create_time;
        public String currentTime;
        public String lockNo;
        public int pay_status;
        public RidingChildPointInfo point;
    }
