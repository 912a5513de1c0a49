package com.sdk.gson.models;

/**
 * Request body; Gson names the JSON keys after the fields.
 */
public class RegisterAndLoginModel {
    public String username;
    public String pwd;
    public String token;
    public String gameid;
    public String timestamp;
    public String mac;
    public String imei;
    public String imsi;
    public String serial;
    public String ip;
    public String uuid;
    public String promotion_data;
    public String vsg_sdk_gs_info;
}
