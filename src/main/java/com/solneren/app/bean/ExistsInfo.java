package com.solneren.app.bean;

/**
 * Reply to the phone-number check: exists is true when the number is already registered.
 */
public class ExistsInfo {

    private boolean success;
    private boolean exists;

    public boolean isSuccess() {
        return success;
    }

    public boolean isExists() {
        return exists;
    }
}
