/*
 * Builds the request payloads the SDK sends. Most methods put device, user and channel values from
 * SdkConfig into a model or into hand-built JSON, encrypt it with RsaCipher, and return three form
 * pairs: appID, timestamp and data. The timestamp comes from DataUtils.currentTimeSeconds, read
 * once per call; where the payload also carries a timestamp, the same value goes in both. The
 * Bundle builders instead compose a page URL and pass it to buildJumpBundle, which encrypts the
 * token and that URL into a jump link stored under url. getDeviceQuery returns a plain query
 * string without encryption.
 */
package app.gamesdk;

import android.os.Bundle;

import com.sdk.gson.models.GetNewMsg;
import com.sdk.gson.models.LoginReport;
import com.sdk.gson.models.PhoneLogin;
import com.sdk.gson.models.RegisterAndLoginModel;
import com.sdk.gson.models.TimeReport;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestParams {

    /**
     * Wraps a target URL into memberJumpUrl. The token and the target go into a JSON object, which
     * is RSA-encrypted, URL-encoded and passed as data next to appID and the caller's timestamp.
     * For example, target T and timestamp 100 give memberJumpUrl?appID=A&timestamp=100&data=E,
     * where E is the encoded ciphertext.
     */
    private static Bundle buildJumpBundle(String url, String timestamp) {
        Logger.debug("===================跳转链接：" + url);
        String data = "{\"token\":\"" + SdkConfig.userToken + "\",\"jump_url\":\"" + url + "\"}";
        // the plain parameters carry the user token and are not logged
        Logger.debug("跳转参数：");
        String encryptData = RsaCipher.rsaEncrypt(data);
        // If encoding fails, the ciphertext is used as it is.
        try {
            encryptData = URLEncoder.encode(encryptData, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Logger.debug("加密跳转参数：" + encryptData);
        url = ApiUrls.memberJumpUrl + "?appID=" + SdkConfig.appId
                + "&timestamp=" + timestamp + "&data=" + encryptData;
        Logger.debug("跳转页面：" + url);
        // Callers read the link from the url key; buildPayBundle adds a tag key on top.
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        return bundle;
    }

    public static List<NameValuePair> getStartedParams() {
        // Read once and shared by the payload's timestamp field and the plain timestamp pair, so
        // the two always match.
        String timeTamp = Long.toString(DataUtils.currentTimeSeconds());
        // vsg_sdk_gs_info gets getChannel() and promotion_data gets getSubChannel(). The same
        // pairing is used in every method here.
        String gsInfo=SdkConfig.getChannel();
        String promotionData=SdkConfig.getSubChannel();
        TimeReport timeReport = new TimeReport();
        timeReport.gameid = SdkConfig.gameId;
        timeReport.mac = SdkConfig.mac;
        // A missing IMEI or IMSI is sent as an empty string; mac, serial, ip and uuid are passed
        // as they are.
        timeReport.imei = SdkConfig.imei == null ? "" : SdkConfig.imei;
        timeReport.imsi = SdkConfig.imsi == null ? "" : SdkConfig.imsi;
        timeReport.serial = SdkConfig.serial;
        timeReport.ip = SdkConfig.ip;
        timeReport.uuid = SdkConfig.uuid;
        timeReport.timestamp = timeTamp;
        timeReport.promotion_data=promotionData;
        timeReport.vsg_sdk_gs_info=gsInfo;
        String data = DataUtils.toJsonString(timeReport);
        Logger.debug("getStartedParams=============: data"+data);
        List<NameValuePair> params = new ArrayList();
        params.add(new NameValuePair("appID", SdkConfig.appId));
        params.add(new NameValuePair("timestamp", timeTamp));
        // Only the encrypted form of the payload goes into the returned list.
        params.add(new NameValuePair("data", RsaCipher.rsaEncrypt(data)));

        return params;
    }
    /**
     * Stage 1 sends the device and channel fields. Any other value sends only the elapsed
     * time. On stage 1, IMEI and IMSI are not defaulted to "". A null startTime gives dateline
     * "null" on stage 1, but fails on the other path, where it is unboxed.
     */
    public static List<NameValuePair> getLoginCallbackParams(int stage, Long startTime) {
        String timeTamp = Long.toString(DataUtils.currentTimeSeconds());
        String gsInfo=SdkConfig.getChannel();
        String promotionData=SdkConfig.getSubChannel();
        LoginReport loginReport = new LoginReport();
        loginReport.token = SdkConfig.userToken;
        // String.valueOf on the boxed Long keeps the millisecond start time as text and is set for
        // every stage.
        loginReport.dateline = String.valueOf(startTime);
        if (stage == 1) {
            loginReport.gameid = SdkConfig.gameId;
            loginReport.mac = SdkConfig.mac;
            loginReport.uuid = SdkConfig.uuid;
            loginReport.imei = SdkConfig.imei;
            loginReport.imsi = SdkConfig.imsi;
            loginReport.promotion_data=promotionData;
            loginReport.vsg_sdk_gs_info=gsInfo;

        } else {
            // az_time is now minus startTime in milliseconds. For example, startTime 1000 and now
            // 4500 give "3500".
            Long timeDone = System.currentTimeMillis();
            loginReport.az_time = String.valueOf(timeDone - startTime);
        }
        String data = DataUtils.toJsonString(loginReport);
        // the plain report carries the user token and is not logged
        Logger.debug("getLoginCallbackParams=============: data");
        List<NameValuePair> params = new ArrayList();
        params.add(new NameValuePair("appID", SdkConfig.appId));
        params.add(new NameValuePair("timestamp", timeTamp));
        params.add(new NameValuePair("data", RsaCipher.rsaEncrypt(data)));

        // The list is serialized only for the log line, after encryption, so the logged JSON holds
        // ciphertext rather than the token; the returned list is not changed.
        data=DataUtils.toJsonString(params);
        Logger.debug("getLoginCallbackParams   json=============: "+data);
        return params;
    }

    /**
     * Level and dataType are sent as quoted strings. The toJsonMembers result is spliced in
     * after a comma and before the closing brace. The payload stays well-formed JSON only if that
     * result is bare object members with no braces.
     */
    public static List<NameValuePair> getRoleInfoParams(RoleInfo roleInfo) {
        String roleID = roleInfo.getRoleId();
        String roleName = roleInfo.getRoleName();
        String serverID = roleInfo.getServerID();
        String serverName = roleInfo.getServerName();
        String openUID = roleInfo.getOpenUID();
        String roleCTime = roleInfo.getRoleCTime();
        String roleLevelMTime = roleInfo.getRoleLevelMTime();
        int roleLevel = roleInfo.getLevel();
        int dataType = roleInfo.getDataType();
        Map info = new HashMap();
        info.put("角色等级", String.valueOf(roleLevel));
        info.put("角色所在服务器", serverID);
        String timeTamp = Long.toString(DataUtils.currentTimeSeconds());
        // roleName and serverName go through JSONObject.quote, which adds the quotes and escapes
        // quote marks and backslashes, so Ann "Q" becomes "Ann \"Q\"". The other fields are placed
        // between literal quote marks.
        String data = "{\"uid\":\"" + SdkConfig.uid + "\",\"userName\":\"" + SdkConfig.userName + "\",\"roleID\":\"" + roleID + "\",\"roleName\":" + JSONObject.quote(roleName) + ",\"gameID\":\"" + SdkConfig.gameId + "\",\"serverID\":\"" + serverID + "\",\"serverName\":" + JSONObject.quote(serverName) + ",\"roleLevel\":\"" + roleLevel + "\",\"timestamp\":\"" + timeTamp + "\", \"roleCTime\":\"" + roleCTime + "\", \"roleLevelMTime\":\"" + roleLevelMTime + "\", \"dataType\":\"" + dataType + "\", \"openUID\":\"" + openUID + "\"," + DataUtils.toJsonMembers(SdkConfig.getSubChannel()) + "}";
        List<NameValuePair> params = new ArrayList();
        params.add(new NameValuePair("appID", SdkConfig.appId));
        params.add(new NameValuePair("timestamp", timeTamp));
        params.add(new NameValuePair("data", RsaCipher.rsaEncrypt(data)));
        return params;
    }

    public static List<NameValuePair> getDestroyParams(String id) {
        String timeTamp = Long.toString(DataUtils.currentTimeSeconds());
        String gsInfo=SdkConfig.getChannel();
        String promotionData=SdkConfig.getSubChannel();
        TimeReport timeReport = new TimeReport();
        // Only id, uid, the timestamp and the two channel fields are set; the device fields of
        // TimeReport are left at their defaults.
        timeReport.id = id;
        timeReport.uid = SdkConfig.uid;
        timeReport.timestamp = timeTamp;
        timeReport.promotion_data=promotionData;
        timeReport.vsg_sdk_gs_info=gsInfo;
        String data = DataUtils.toJsonString(timeReport);
        Logger.debug("getDestroyParams=============: data"+data);
        List<NameValuePair> params = new ArrayList();
        params.add(new NameValuePair("appID", SdkConfig.appId));
        params.add(new NameValuePair("timestamp", timeTamp));
        params.add(new NameValuePair("data", RsaCipher.rsaEncrypt(data)));
        return params;
    }

    /**
     * A non-null password goes through SignUtil before packing. A null password stays null
     * in the model.
     */
    public static List<NameValuePair> getRegisterParams(String username, String password,String token) {
        if(password!=null){
            password= SignUtil.encode(password);
        }
        String timeTamp = Long.toString(DataUtils.currentTimeSeconds());
        String gsInfo=SdkConfig.getChannel();
        String promotionData=SdkConfig.getSubChannel();
        RegisterAndLoginModel registerAndLoginModel = new RegisterAndLoginModel();
        registerAndLoginModel.username = username;
        registerAndLoginModel.pwd = password;
        registerAndLoginModel.token=token;
        registerAndLoginModel.gameid = SdkConfig.gameId;
        registerAndLoginModel.timestamp = timeTamp;
        registerAndLoginModel.mac = SdkConfig.mac;
        // Same null-to-empty rule for IMEI and IMSI as in getStartedParams.
        registerAndLoginModel.imei = SdkConfig.imei == null ? "" : SdkConfig.imei;
        registerAndLoginModel.imsi = SdkConfig.imsi == null ? "" : SdkConfig.imsi;
        registerAndLoginModel.serial = SdkConfig.serial;
        registerAndLoginModel.ip = SdkConfig.ip;
        registerAndLoginModel.uuid = SdkConfig.uuid;
        registerAndLoginModel.promotion_data=promotionData;
        registerAndLoginModel.vsg_sdk_gs_info=gsInfo;

        String data = DataUtils.toJsonString(registerAndLoginModel);
        // the plain model carries the password and token and is not logged
        Logger.debug("getParams:=============: data");
        List<NameValuePair> params = new ArrayList();
        params.add(new NameValuePair("appID", SdkConfig.appId));
        params.add(new NameValuePair("timestamp", timeTamp));
        params.add(new NameValuePair("data", RsaCipher.rsaEncrypt(data)));
        return params;
    }

    public static Bundle buildPayBundle(String data) throws JSONException {
        // Throws JSONException if data is not a JSON object. The parsed fields become a Bundle so
        // that openUID and game_trade_no can be read by name.
        JSONObject mJsonObject = new JSONObject(data);
        Bundle bundle = DataUtils.jsonToBundle(mJsonObject);
        String timeTamp = Long.toString(DataUtils.currentTimeSeconds());
        // A key missing from data reads as null and is appended as the text null. For example gid
        // 7, openUID u1 and trade number t9 give payHost?gid=7&openuid=u1&game_trade_no=t9.
        String url = ApiUrls.payHost + "?gid=" + SdkConfig.gameId + "&openuid=" + bundle.getString("openUID") + "&game_trade_no=" + bundle.getString("game_trade_no");
        Bundle bundle1 = buildJumpBundle(url, timeTamp);
        bundle1.putString("tag", "pay");
        return bundle1;
    }

    public static String getDeviceQuery() {
        // Values are joined without URL encoding; for example mac m, serial s and game 5 give
        // mac=m&serial=s&game_id=5.
        String params = "mac=" + SdkConfig.mac + "&serial=" + SdkConfig.serial + "&game_id=" + SdkConfig.gameId;
        return params;
    }

    public static List<NameValuePair> getPhoneLoginParams(String username, String vcode, String password) {
        if(password!=null){
            password= SignUtil.encode(password);
        }
        String timeTamp = Long.toString(DataUtils.currentTimeSeconds());
        String gsInfo=SdkConfig.getChannel();
        String promotionData=SdkConfig.getSubChannel();
        PhoneLogin phoneLogin = new PhoneLogin();
        phoneLogin.username = username;
        phoneLogin.vcode = vcode;
        phoneLogin.npwd = password;
        // account_type is fixed at 1 for this request; a non-null password goes through SignUtil
        // into npwd.
        phoneLogin.account_type = "1";
        phoneLogin.gameid = SdkConfig.gameId;
        phoneLogin.timestamp = timeTamp;
        phoneLogin.mac = SdkConfig.mac;
        phoneLogin.serial = SdkConfig.serial;
        phoneLogin.imei = SdkConfig.imei == null ? "" : SdkConfig.imei;
        phoneLogin.imsi = SdkConfig.imsi == null ? "" : SdkConfig.imsi;
        phoneLogin.ip = SdkConfig.ip;
        phoneLogin.uuid = SdkConfig.uuid;
        phoneLogin.promotion_data=promotionData;
        phoneLogin.vsg_sdk_gs_info=gsInfo;
        String data = DataUtils.toJsonString(phoneLogin);
        // the plain model carries the password and verification code and is not logged
        Logger.debug("getPhoneParams=============: data");
        List<NameValuePair> params = new ArrayList();
        params.add(new NameValuePair("appID", SdkConfig.appId));
        params.add(new NameValuePair("timestamp", timeTamp));
        params.add(new NameValuePair("data", RsaCipher.rsaEncrypt(data)));
        return params;
    }

    public static Bundle buildCenterBundle() {
        String timeTamp = Long.toString(DataUtils.currentTimeSeconds());
        // userIndexUrl is joined with ? directly, unlike buildUrlBundle, and the result then goes
        // through buildJumpBundle.
        String url = ApiUrls.userIndexUrl + "?uid=" + SdkConfig.uid + "&time=" + timeTamp + "&game_id=" + SdkConfig.gameId + "&sdkvervion=" + SdkConfig.sdkVersion;
        return buildJumpBundle(url, timeTamp);
    }

    public static Bundle buildPageBundle(String path) {
        String timeTamp = Long.toString(DataUtils.currentTimeSeconds());
        // path gets ? with no check and the same query as buildCenterBundle; buildUrlBundle is the
        // builder that chooses the separator for a URL that may already hold a query.
        String url = path + "?uid=" + SdkConfig.uid + "&time=" + timeTamp + "&game_id=" + SdkConfig.gameId + "&sdkvervion=" + SdkConfig.sdkVersion;
        return buildJumpBundle(url, timeTamp);
    }

    public static Bundle buildUrlBundle(String url) {
        String timeTamp = Long.toString(DataUtils.currentTimeSeconds());
        if (url.contains("?")) {
            url = url + "&uid=" + SdkConfig.uid + "&time=" + timeTamp + "&sdkvervion=" + SdkConfig.sdkVersion;
        } else {
            url = url + "?uid=" + SdkConfig.uid + "&time=" + timeTamp + "&sdkvervion=" + SdkConfig.sdkVersion;
        }
        return buildJumpBundle(url, timeTamp);
    }

    public static List<NameValuePair> getNewMsgParams() {
        String timeTamp = Long.toString(DataUtils.currentTimeSeconds());
        String gsInfo=SdkConfig.getChannel();
        String promotionData=SdkConfig.getSubChannel();
        GetNewMsg getNewMsg = new GetNewMsg();
        // Same device fields and null-to-empty rule for IMEI and IMSI as getStartedParams, plus
        // the user token.
        getNewMsg.token = SdkConfig.userToken;
        getNewMsg.gameid = SdkConfig.gameId;
        getNewMsg.mac = SdkConfig.mac;
        getNewMsg.imei = SdkConfig.imei == null ? "" : SdkConfig.imei;
        getNewMsg.imsi = SdkConfig.imsi == null ? "" : SdkConfig.imsi;
        getNewMsg.serial = SdkConfig.serial;
        getNewMsg.ip = SdkConfig.ip;
        getNewMsg.uuid = SdkConfig.uuid;
        getNewMsg.timestamp = timeTamp;
        getNewMsg.promotion_data=promotionData;
        getNewMsg.vsg_sdk_gs_info =gsInfo;
        String data = DataUtils.toJsonString(getNewMsg);
        // the plain request carries the user token and is not logged
        Logger.debug("getGetNewMsgParams=============: data");
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new NameValuePair("appID", SdkConfig.appId));
        params.add(new NameValuePair("timestamp", timeTamp));
        params.add(new NameValuePair("data", RsaCipher.rsaEncrypt(data)));
        return params;

    }

    /**
     * appID and timestamp in plain fields, and the JSON encrypted in data: the shape of the
     * account requests that have no model of their own.
     */
    public static List<NameValuePair> getEncryptedParams(String json) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new NameValuePair("appID", SdkConfig.appId));
        // This timestamp is read here and is independent of any value inside json.
        params.add(new NameValuePair("timestamp", Long.toString(DataUtils.currentTimeSeconds())));
        params.add(new NameValuePair("data", RsaCipher.rsaEncrypt(json)));
        return params;
    }
}
