/*
 * Wraps one RidingChildInfo with a success flag, message, rid and error code.
 */
package com.solneren.app.bean;

public class RidingInfo {

        public boolean success;//是否成功
        public String msg;//提示信息
        public String rid;
        public int error;
        public RidingChildInfo data;
}
