/*
 * Holds the SDK's global settings as mutable static fields: product names, hosts, metadata keys,
 * session and device values, and timing limits. Other classes read and write these fields
 * directly. GameReport sets sdkDebug, ServerStateChecker sets clientIp, and ApiUrls copies the
 * hosts when it loads. The helper methods produce a session tag and a request sign, and wrap
 * channel and subChannel so that unset values read as "lost".
 */
package app.gamesdk;

import java.util.Random;

public class SdkConfig {
    // SDK version
    public static String sdkVersion = "v1.2.5";

    // Product identifiers
    public static String productCode = "yx3x";
    public static String companyName = "示例游戏";
    public static String webBridgeName = "VsgSDK";
    public static String sdkName = "VsgSDK";
    public static String noticeBridgeName = "FromSDK";

    // Splash image prefixes and channel files
    public static String verticalSplashPrefix = "vsg_sdk_vertical_";
    public static String horizontalSplashPrefix = "vsg_sdk_horizontal_";
    public static String promotionDataFile = "promotion_data.json";
    public static String gsInfoFileName = "vsg_sdk_gs_info.json";

    // Contact number
    public static String servicePhone = "4000000000";

    // Metadata keys
    public static String appIdKey = "Vsg_appID";
    public static String appKeyKey = "Vsg_appKey";
    public static String gameIdKey = "Vsg_gameID";

    public static Class activityClass = WebViewActivity.class;

    // Server hosts
    public static String wwwHost = "https://www.sdkhost.example";
    public static String passportUrl = "https://passport.sdkhost.example";
    public static String payUrl = "https://pay.sdkhost.example/sdkv2/pay";

    // Session and tokens
    public static String appId;
    public static String appKey;
    /**
     * Computed once when the class loads. Calling generateSessionTag again returns a new tag
     * without changing this field.
     */
    public static String sessionTag = generateSessionTag();

    public static boolean sdkDebug = false;
    public static boolean monitorEnabled = false;
    public static int popupMode;
    public static String userToken;
    public static String uid;
    public static String clientIp;
    public static String userName;
    public static String gameId;
    public static String uuid;

    public static String runCode;
    /**
     * Separate from userName above; NoticeService sends this one in its notice query.
     */
    public static String username;
    public static String androidId;
    public static String imei;
    public static String imsi;
    public static String ip;
    private static String channel;
    private static String subChannel;
    public static String mac;
    public static String initGameId = "";

    public static String generateSessionTag() {
        // nextInt(9999) gives 0 to 9998. % 9000 folds that to 0 to 8999, and + 1000 shifts it to
        // 1000 to 9999, always four digits. Example: 9500 % 9000 + 1000 = 1500, which is appended
        // after the millisecond time.
        int randomNum = new Random().nextInt(9999) % 9000 + 1000;
        return System.currentTimeMillis() + String.valueOf(randomNum);
    }

    public static void setChannel(String chl) {
        channel = chl;
    }

    public static long refreshIntervalMs = 60000L;
    public static long timeoutMs = 10000L;


    /**
     * Generate sign for API calls
     */
    public static String generateSign() {
        long timestamp = System.currentTimeMillis();
        // The millisecond time and uuid are joined as text before encoding, so a null uuid adds
        // the text "null".
        return SignUtil.encode(timestamp + uuid);
    }

    public static void setSubChannel(String subChl) {
        subChannel = subChl;
    }

    public static String getChannel() {
        return channel == null ? "lost" : channel;
    }

    public static String getSubChannel() {
        return subChannel == null ? "lost" : subChannel;
    }

    public static String serial;
    public static String gameVersion;
}
