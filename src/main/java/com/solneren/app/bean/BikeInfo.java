/*
 * Wraps a list of BikeChildInfo records with a success flag and message.
 */
package com.solneren.app.bean;

import java.io.Serializable;
import java.util.List;

public class BikeInfo implements Serializable {

    public boolean success;//是否成功
    public String msg;//提示信息
    public List<BikeChildInfo> data;//数据源
}
