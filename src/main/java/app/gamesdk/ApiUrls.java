/*
 * Builds every server URL and local file path the SDK uses by adding fixed paths to the hosts in
 * SdkConfig and to a storage root. All fields are static final but are not compile-time constants,
 * so each one is computed once, when the class loads. Changing SdkConfig.payUrl, passportUrl or
 * wwwHost after that does not change them. isSdkPage compares a page URL's origin against the
 * three hosts.
 */
package app.gamesdk;

import android.net.Uri;

public class ApiUrls {
    // API hosts
    public static final String payHost = SdkConfig.payUrl;
    /**
     * Base for the member, report and message endpoints below. payHost above holds the full path
     * from SdkConfig.payUrl, not only a host.
     */
    public static final String passportHost = SdkConfig.passportUrl;

    // API endpoints - Member related
    public static final String userIndexUrl = passportHost + "/index.php/sdkv3/user/index";
    /**
     * From here the member endpoints leave out the /index.php prefix that userIndexUrl uses.
     */
    public static final String memberCodeUrl = passportHost + "/sdkv2/member/code";
    public static final String memberLoginUrl = passportHost + "/sdkv2/member/login";
    public static final String memberTokenUrl = passportHost + "/sdkv2/member/token";
    public static final String memberVloginUrl = passportHost + "/sdkv2/member/vlogin";
    public static final String memberRandRegUrl = passportHost + "/sdkv2/member/randreg";
    public static final String memberRegUrl = passportHost + "/sdkv2/member/reg";
    public static final String checkForgetPwdUrl = passportHost + "/sdkv2/forgetypwd/check_forgetypwd";
    public static final String forgetPwdStep2Url = passportHost + "/sdkv2/forgetypwd/forgetypwd2";

    public static final String identityUrl = passportHost + "/sdkv2/member/identity";
    public static final String backUsernameUrl = passportHost + "/sdkv2/member/back_username";

    public static final String recordIndexUrl = passportHost + "/sdkv2/record/index";
    public static final String sdkActionAddUrl = passportHost + "/api/sdk_action/add";
    public static final String memberUpgradeUrl = passportHost + "/sdkv2/member/upgrade";
    public static final String memberJumpUrl = passportHost + "/sdkv2/member/jump";
    public static final String achievementUrl = passportHost + "/sdkv2/member/achievement";

    // SDK upgrade
    public static final String sdkUpgradeUrl = passportHost + "/sdk/user/upgrade/#sdk";

    // Player time report
    public static final String memberStayBootUrl = passportHost + "/sdkv2/member_stay/boot";
    public static final String memberStayQuitUrl = passportHost + "/sdkv2/member_stay/quit";
    public static final String loginSuccessBootUrl = passportHost + "/sdkv2/member_login_success/boot";
    public static final String loginSuccessQuitUrl = passportHost + "/sdkv2/member_login_success/quit";

    // Contact center endpoints
    public static final String msgResourcesUrl = passportHost + "/index.php/sdkv3/msg_api/resources/";
    public static final String userMsgUrl = passportHost + "/index.php/sdkv3/msg_api/user_msg/";
    public static final String notifyBoxConfigUrl = passportHost + "/sdkv2/sdk_notify_box/get_config";

    // Web host pages
    public static final String webHost = SdkConfig.wwwHost;
    public static final String userCenterUrl = webHost + "/sdk/user/center";
    public static final String activityUrl = webHost + "/sdk/act";
    public static final String userCardUrl = webHost + "/sdk/user/card";
    public static final String noticeUrl = webHost + "/sdk/notice/";
    /**
     * ServerStateChecker.checkServerState sends its device query to this URL.
     */
    public static final String noticeCloseUrl = webHost + "/sdk/notice/close";
    public static final String agreementUrl = webHost + "/agreement/sdk/index.html";

    // SDK debug
    public static final String sdkDebugUrl = webHost + "/sdk/sdkdebug/index";
    public static final String gameMonitorUrl = webHost + "/sdk/game_monitor/index";
    /**
     * The monitor boot URL is on webHost, while the member_stay boot and quit reports go to
     * passportHost.
     */
    public static final String gameMonitorBootUrl = webHost + "/sdk/game_monitor/boot";

    /**
     * True when url has the scheme, host and port of payHost, passportHost or webHost. Pages the
     * web views reach by their own links or redirects may call the JS bridges only if this holds.
     */
    public static boolean isSdkPage(String url) {
        Uri page = Uri.parse(url);
        String origin = page.getScheme() + "://" + page.getEncodedAuthority() + "/";
        return (payHost + "/").startsWith(origin) || (passportHost + "/").startsWith(origin)
                || (webHost + "/").startsWith(origin);
    }

    // Local storage paths
    public static final String dataRootDir = StorageUtil.getSdcardPath() + "/" + SdkConfig.productCode + "/{{packageName}}";
    /**
     * Every path below keeps the literal {{packageName}} placeholder from dataRootDir; nothing in
     * this class replaces it. StorageUtil.getSdcardPath() is read only once, at class load.
     */
    public static final String accountDir = dataRootDir + "/DIR_ACCOUNT";
    /**
     * HEAD_IMG and the two .lf mapping files sit under accountDir. Both log files below sit under
     * operateLogDir.
     */
    public static final String headImgDir = accountDir + "/HEAD_IMG";
    public static final String accountToUrlFile = accountDir + "/ACCOUNT_TO_URL.lf";
    public static final String urlToPathFile = accountDir + "/URL_TO_PATH.lf";
    public static final String operateLogDir = dataRootDir + "/DIR_OPERATE_LOG";
    public static final String operateLogFile = operateLogDir + "/OPERATE_LOG.lf";
    public static final String appMonitorLogFile = operateLogDir + "/APP_MONITOR_LOG.lf";

    // Default user icon
    public static final String userIconUrl = webHost + "/theme/home/m/img/icon_user.png";
}
