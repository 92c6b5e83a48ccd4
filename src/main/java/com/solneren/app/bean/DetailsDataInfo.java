/*
 * Holds one investment record. DetailsAdapter shows card_id, phone, num, amount and create_time,
 * and maps check_status to the corner label.
 */
package com.solneren.app.bean;

public class DetailsDataInfo {
    public int id;
    public String card_id;
    public int check_status;//审核状态:1-审核中,2-审核通过,3-审核失败
    public String create_time;
    public String amount;
    public String uid;
    public int num;
    public int pay_status;
    public String phone;
    public String real_name;
    public String order_id;
}
