/*
 * Wraps a list of DetailsDataInfo records with a success flag and message.
 */
package com.solneren.app.bean;

import java.util.List;

public class DetailsInfo {

    public boolean success;//是否成功
    public String msg;//提示信息
    public List<DetailsDataInfo> data;//数据源
}
