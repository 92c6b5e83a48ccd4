/*
 * Holds one recharge record: type, source user, amount, return status and time, payment way and
 * ids. It implements Serializable, so it can be written out whole.
 */
package com.solneren.app.bean;

import java.io.Serializable;

public class RechargeChildInfo implements Serializable {

    public int type;
    public String from_user_phone;
    public String create_time;
    public double money;
    public int from_uid;

    public int return_status;
    public String return_time;
    public int id;
    public int pay_way;
    public int uid;
}
