/*
 * Forwards game events to ToutiaoSdk, EventReporter and PaymentReporter, all gated by the static
 * initialized flag. initChannel must run first: it reads app name, channel, app id and tag from
 * manifest metadata, falls back to a JSON file through DataUtils.readMetaFile, and sets
 * initialized and starts ToutiaoSdk only when all four values are present. Every other public
 * method returns without effect until then. Registration and payment are reported in two steps:
 * registerPending or saveOrder arms a pending report, and the next onRegister or onPayment sends
 * it once and clears it.
 */
package app.gamesdk;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 今日头条推广简版类，只是统计作用
 */

public class ToutiaoChannel {
    public static boolean initialized = false; // 是否启用
    public static boolean registerPending = false; // 注册待上报
    public static String channelTag = ""; // 渠道标记
    private static Bundle pendingOrder = null; // 待上报订单

    // 上报游戏角色事件
    public static void reportRoleEvent(int dataType, final String gameRoleIdText, final int gameRoleLevel) {
        if (!initialized) { // 未初始化
            return;
        }
        // dataType 0 reports a role creation and 2 a level update; any other value is ignored.
        if (dataType == 0) {
            // 创建角色
            createRole(gameRoleIdText, gameRoleLevel);
        } else if (dataType == 2) {
            // 更新等级
            updateLevel(gameRoleIdText, gameRoleLevel);
        }
    }

    // 初始化
    public static void initChannel(Context activity) {
        // Keys are built from the product code in upper case; for example, code ab gives
        // AB_TT_Channel.
        final String productCodeTag = SdkConfig.productCode.toUpperCase();
        // 读取渠道参数
        String appName = DeviceInfo.getMetaData(activity, productCodeTag + "_TT_APP_Name"); // 应用名称
        String channel = DeviceInfo.getMetaData(activity, productCodeTag + "_TT_Channel"); // 渠道代码
        int appId = DeviceInfo.readInt(activity, productCodeTag + "_TT_appId"); // 应用编号
        channelTag = DeviceInfo.getMetaData(activity, productCodeTag + "_TT_TAG"); // 渠道编号
        // An app id of -1 counts as not set. If any one of the four values is missing, all four
        // are read again from the JSON file, which replaces metadata values that were present.
        if (TextUtils.isEmpty(appName) || TextUtils.isEmpty(channel) || appId == -1 || TextUtils.isEmpty(channelTag)) {
            // 未配置时，从META-INF或raw资源中读取 渠道代码_toutiao_params.json
            String metaInfSdkConfig = DataUtils.readMetaFile(activity, SdkConfig.productCode + "_toutiao_params.json");
            if (TextUtils.isEmpty(metaInfSdkConfig)) {
                Logger.debugWithTag("ToutiaoChannel", "----------------------------没有META-INF TT数据");
                initialized = false;
                return;
            }
            // A missing key throws out of this block, and fields after it keep their metadata
            // values. The check that follows then stops on any value still empty.
            try {
                JSONObject json = new JSONObject(metaInfSdkConfig);
                appName = json.getString(productCodeTag + "_TT_APP_Name");
                channel = json.getString(productCodeTag + "_TT_Channel");
                appId = json.getInt(productCodeTag + "_TT_appId");
                channelTag = json.getString(productCodeTag + "_TT_TAG");
                Logger.debugWithTag("ToutiaoChannel", "----------------------------成功读取META-INF TT数据");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (TextUtils.isEmpty(appName) || TextUtils.isEmpty(channel) || appId == -1 || TextUtils.isEmpty(channelTag)) {
                initialized = false;
                return;
            }
        }
        Logger.debugWithTag("ToutiaoChannel", "----------------------------启动TT统计");
        initialized = true;
        // The four values reach ToutiaoSdk through its builder after the flag has opened the other
        // methods.
        ToutiaoSdk.init(
                ToutiaoConfigBuilder.create(activity)
                        .setAppName(appName)
                        .setChannel(channel)
                        .setAppId(appId)
                        .build()
        );
    }

    // 登录
    public static void login(String userId) {
        if (!initialized) { // 未初始化
            return;
        }
        ToutiaoSdk.login(userId);
    }

    // 创建角色
    private static void createRole(String gameRoleIdText, int gameRoleLevel) {
        // 角色创建
        try {
            // The payload carries the role id and level; a JSONException is swallowed, so the
            // event is simply not sent.
            JSONObject json = new JSONObject();
            json.put("gamerole_id", gameRoleIdText);
            json.put("level", gameRoleLevel);
            EventReporter.reportEvent("create_gamerole", json);
        } catch (JSONException e) {
        }
    }

    // 注册
    public static void onRegister(boolean regRes) {
        if (!initialized) { // 未初始化
            return;
        }
        // 待上报注册
        if (registerPending) {
            Logger.debugWithTag("ToutiaoChannel", "----------------------------register");
            // The flag is cleared before reporting, so later calls send nothing until other code
            // sets registerPending again.
            registerPending = false; // 取消挂起
            PaymentReporter.reportRegister(channelTag, regRes); // 渠道上报
        }
    }

    // 界面恢复时
    public static void onResume(Context activity) {
        if (!initialized) { // 未初始化
            return;
        }
        ToutiaoSdk.onResume(activity);
    }

    // 保存待上报订单数据
    public static void saveOrder(String orderJson) {
        if (!initialized) { // 未初始化
            return;
        }
        try {
            // Every non-empty key is copied as a string into a Bundle. A new order replaces any
            // pending one, and invalid JSON leaves the previous pending order in place.
            JSONObject json = new JSONObject(orderJson);
            Bundle bundle = new Bundle();
            Iterator iterator = json.keys();
            while (iterator.hasNext()) {
                String key = iterator.next().toString();
                if (key != null && !"".equals(key)) {
                    try {
                        bundle.putString(key, json.getString(key));
                    } catch (JSONException e) {
                    }
                }
            }
            pendingOrder = bundle;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 更新游戏角色等级
    private static void updateLevel(String gameRoleIdText, int gameRoleLevel) {
        try {
            JSONObject json = new JSONObject();
            json.put("gamerole_id", gameRoleIdText);
            json.put("level", gameRoleLevel);
            EventReporter.reportEvent("update_level", json);
        } catch (JSONException e) {
        }
    }

    // 支付
    public static void onPayment(boolean payRes) {
        if (!initialized) { // 未初始化
            return;
        }
        // 待上报订单
        if (pendingOrder != null) {
            String paymentType = "支付";
            String goodsName = pendingOrder.getString("goodsName");
            String goodsId = pendingOrder.getString("goodsID");
            // The saved order must hold goodsName, goodsID and a numeric amount, because a missing
            // amount makes Double.valueOf throw.
            double orderAmount = Double.valueOf(pendingOrder.getString("amount"));
            // The pending order is cleared before reporting, so each saved order is reported at
            // most once, whether payRes is true or false.
            pendingOrder = null; // 取消挂起
            // The amount is truncated to an int, so "6.9" reports 6, and the quantity is always 1.
            PaymentReporter.reportPayment(paymentType, goodsName, goodsId, 1, "未知", "人民币", payRes, (int) orderAmount);
        }
    }

    // 界面挂起时
    public static void onPause(Context activity) {
        if (!initialized) { // 未初始化
            return;
        }
        ToutiaoSdk.onPause(activity);
    }
}
