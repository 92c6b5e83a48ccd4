/*
 * Holds one ad entry: its text, link, file path and numeric id.
 */
package com.solneren.app.bean;

public class AdvanceAdDataInfo {
    public String words;
    public String link;
    public String file_path;
    public int id;
}
