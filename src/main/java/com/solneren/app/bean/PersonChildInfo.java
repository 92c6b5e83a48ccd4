/*
 * Holds one user's profile and account data: phone, names, card id, codes, head image and url.
 * money and award_money are doubles, and charge, authentication and deposit status,
 * credit_integral, type and forceUpdate are integers.
 */
package com.solneren.app.bean;

public class PersonChildInfo {

    public String phone;
    public double money;
    public int type;
    public String invitation_code;
    public String invite_code;
    public String card_id;
    public double award_money;
    public String real_name;
    public int uid;
    public String head_image;
    public int charge_status;
    public String nick_name;
    public String url;
    public int authentication_status;
    public int deposit_status;
    public int credit_integral;
    public int forceUpdate;
}
