/*
 * Holds start and end latitude and longitude as doubles, and implements Serializable so
 * RidingChildInfo can serialize it.
 */
package com.solneren.app.bean;

import java.io.Serializable;

    public class RidingChildPointInfo implements Serializable {

        public double create_latitude;
        public double create_longitude;
        public double end_latitude;
        public double end_longitude;
    }
