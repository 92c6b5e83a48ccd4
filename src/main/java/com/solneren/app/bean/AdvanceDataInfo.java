/*
 * Groups one slot settings record with a list of ad entries.
 */
package com.solneren.app.bean;

import java.util.List;

public class AdvanceDataInfo {
    public AdvanceSlotDataInfo slot_data;
    public List<AdvanceAdDataInfo> ad_data;
}
