package com.sdk.gson.models;

/**
 * Request body; Gson names the JSON keys after the fields.
 */
public class LoginReport {
    public String token;
    public String dateline;
    public String gameid;
    public String mac;
    public String uuid;
    public String imei;
    public String imsi;
    public String promotion_data;
    public String vsg_sdk_gs_info;
    public String az_time;
}
