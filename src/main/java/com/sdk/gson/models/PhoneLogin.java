package com.sdk.gson.models;

/**
 * Request body; Gson names the JSON keys after the fields.
 */
public class PhoneLogin {
    public String username;
    public String vcode;
    public String npwd;
    public String account_type;
    public String gameid;
    public String timestamp;
    public String mac;
    public String serial;
    public String imei;
    public String imsi;
    public String ip;
    public String uuid;
    public String promotion_data;
    public String vsg_sdk_gs_info;
}
