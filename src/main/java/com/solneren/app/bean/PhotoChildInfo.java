/*
 * Holds the fields of a policy-signed upload form plus its target url, all kept as strings.
 */
package com.solneren.app.bean;

public class PhotoChildInfo {

    public String Content_Disposition;
    public String OSSAccessKeyId;
    public String Signature;
    public String key;
    public String policy;
    public String success_action_redirect;
    public String success_action_status;
    public String url;
}
