/*
 * Holds the slot's show_time value as a single integer field.
 */
package com.solneren.app.bean;

public class AdvanceSlotDataInfo {
    public int show_time;

}
