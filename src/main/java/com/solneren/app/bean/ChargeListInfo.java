package com.solneren.app.bean;

/**
 * Deposit data of the charge reply: the deposit the user must pay and a notice shown on the
 * top-up screen.
 */
public class ChargeListInfo {

    private int cashPledge;//押金金额
    private String notice;//充值公告

    public int getCashPledge() {
        return cashPledge;
    }

    public String getNotice() {
        return notice;
    }
}
