/*
 * Queues app lifecycle, achievement and payment events as hand-built JSON strings and uploads them
 * one at a time to the action endpoint, RSA-encrypting each record. The static report methods all
 * go through enqueueEvent, which buffers event types until SdkConfig.runCode is known, then turns
 * them into records through addRecord and rewrites the cache through ReportCache. Each accepted
 * event ends with a launch call, and run then posts the head of reportQueue and blocks until the
 * HTTP callback clears the shared uploading flag. The constructor loads the queue from
 * ReportCache, so records saved earlier are picked up again.
 */
package app.gamesdk;

import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppMonitorReporter extends BackgroundWorker {
    /**
     * Created lazily by ensureInstance, which every static entry point calls before it touches the
     * queues.
     */
    private static AppMonitorReporter instance = null;
    /**
     * Shared between the worker thread and the HTTP callbacks. The worker sets it before each post
     * and waits while it is true, and the callbacks clear it. It is volatile so the waiting loop
     * sees the callback's write.
     */
    private static volatile boolean uploading = false;//是否正在上传
    /**
     * Serialized records in upload order. The head is removed once the server answers with a
     * result.
     */
    private List<String> reportQueue = new ArrayList<String>();
    /**
     * Events seen while SdkConfig.runCode is still empty. Only the type is kept, so the role and
     * pay flag of a buffered event are lost.
     */
    private List<ReportType> pendingEvents = new ArrayList<AppMonitorReporter.ReportType>();
    /**
     * Raw payment JSON read by each PAY record when the record is built. While it is empty, PAY
     * events produce no record at all.
     */
    private String payData = "";

    public enum ReportType {
        NOTHING, INIT, PAUSE, RESUME, DESTROY, ACHIEVEMENT, PAY, POP_BUTTON, NOTICE
    }

    /**
     * Routed through enqueueEvent so that, once runCode is set, it flushes buffered events.
     * NOTHING itself never adds a record.
     */
    public static void reportNothing() {
        enqueueEvent(ReportType.NOTHING, null, false);
    }

    /**
     * Needs a non-null role, because addRecord drops an ACHIEVEMENT that has none. The role's
     * name, server and level become the record body.
     */
    public static void reportAchievement(RoleInfo roleInfo) {
        enqueueEvent(ReportType.ACHIEVEMENT, roleInfo, false);
    }

    /**
     * Any type may be passed. ACHIEVEMENT sent this way has no role and is dropped, and PAY sent
     * this way is recorded as unpaid.
     */
    public static void reportEvent(ReportType eventType) {
        enqueueEvent(eventType, null, false);
    }

    /**
     * Must be called before reportPay for the trade number to appear. A buffered PAY uses whatever
     * value is current when runCode is set and the buffer is flushed.
     */
    public static void setPayData(String data) {
        ensureInstance();
        instance.payData = data;
    }

    /**
     * isPaid becomes pay_state 1 or 0, but only if the trade number is parsed successfully. With
     * empty payData the event adds nothing.
     */
    public static void reportPay(boolean isPaid) {
        enqueueEvent(ReportType.PAY, null, isPaid);
    }

    /**
     * The caller must hold the reportQueue lock, as enqueueEvent does, so that the append and the
     * cache write cannot interleave with the callback's removal of the head.
     */
    private void saveEvent(ReportType eventType, RoleInfo roleInfo, boolean isPaid) {
        addRecord(eventType, roleInfo, isPaid);
        ReportCache.save(reportQueue);
    }

    /**
     * While SdkConfig.runCode is empty, events are only buffered by type. Once it is set,
     * buffered events are recorded first, in arrival order, with no role and isPaid false. A
     * buffered ACHIEVEMENT is therefore dropped, and a buffered PAY is recorded as unpaid.
     */
    public static void enqueueEvent(ReportType eventType, RoleInfo roleInfo, boolean isPaid) {
        ensureInstance();
        // runCode is checked on every call, so the first call after it is set drains the buffer,
        // even if that call is only a NOTHING.
        if (TextUtils.isEmpty(SdkConfig.runCode)) {
            instance.pendingEvents.add(eventType);
        } else {
            // The upload's answer removes the head and saves the queue under the same lock.
            synchronized (instance.reportQueue) {
                while (instance.pendingEvents.size() > 0) {
                    instance.addRecord(instance.pendingEvents.remove(0), null, false);
                }
                instance.saveEvent(eventType, roleInfo, isPaid);
            }
            // Called once per call, after the lock is released, even when the event was NOTHING or
            // was dropped and added no record.
            instance.launch();
        }
    }

    /**
     * Runs once, inside the lock in ensureInstance. A null result from ReportCache.load gives an
     * empty queue, so reportQueue is never null afterwards.
     */
    private AppMonitorReporter() {
        reportQueue = ReportCache.load(ApiUrls.appMonitorLogFile);
        reportQueue = null == reportQueue ? new ArrayList<String>() : reportQueue;
    }

    private static void ensureInstance() {
        if (null == instance) {
            synchronized (AppMonitorReporter.class) {
                if (null == instance) {
                    instance = new AppMonitorReporter();
                }
            }
        }
    }

    /**
     * Record for ACHIEVEMENT events. roleInfo must be non-null here, since its getters are called
     * without a check, and the field defaults are always overwritten.
     */
    class AchievementRecord extends ReportRecord {
        public String roleName = "";
        public String serverId = "0";
        public String serverName = "0";
        public int level = 0;

        public AchievementRecord(int type, RoleInfo roleInfo) {
            super(type);
            roleName = roleInfo.getRoleName();
            serverId = roleInfo.getServerID();
            serverName = roleInfo.getServerName();
            level = roleInfo.getLevel();
        }

        /**
         * Fields that may contain quotes (username, role name and server name) go through
         * JSONObject.quote, which escapes and wraps them. The other fields are inserted raw
         * between literal quotes, and numbers are sent as strings, e.g. "level":"12".
         */
        @Override
        public String toString() {
            return "{\"run_code\":\"" + runCode + "\",\"client_time\":\"" + clientTime + "\",\"type\":\"" + type + "\",\"username\":" + JSONObject.quote(username) + ",\"role_name\":" + JSONObject.quote(roleName) + ",\"server_id\":\"" + serverId
                    + "\",\"server_name\":" + JSONObject.quote(serverName) + ", \"level\":\""
                    + level + "\"}";
        }
    }

    /**
     * Base record for the plain lifecycle types. The run code, username and millisecond client
     * time are captured when the record is built, not when it is uploaded, so a retried record
     * keeps its creation time. type is the ReportType ordinal, so reordering the enum changes the
     * values sent; for example PAUSE is 2 and PAY is 6.
     */
    class ReportRecord {
        public ReportRecord(int type) {
            this.type = type;
        }

        public String runCode = SdkConfig.runCode;
        public long clientTime = System.currentTimeMillis();
        public String username = null == SdkConfig.username ? "" : SdkConfig.username;
        public int type;

        public String toString() {
            return "{\"run_code\":\"" + runCode + "\",\"client_time\":\"" + clientTime + "\",\"type\":\"" + type + "\", \"username\":" + JSONObject.quote(username) + "}";
        }
    }

    /**
     * Sent for INIT only. It combines identifiers copied from SdkConfig with each android.os.Build
     * and Build.VERSION field that the running platform declares.
     */
    class DeviceInfoRecord extends ReportRecord {
        /**
         * 操作系统版本
         */
        public String osVersion;
        public String uuid;
        public String mac;
        /**
         * ANDROID_ID
         */
        public String androidId;
        public String ip;
        public String serial;
        public String imei;
        /**
         * 用户识别标识
         */
        public String imsi;
        /**
         * 显示的系统内部版本信息
         */
        public String buildId;
        /**
         * 系统显示内部版本字符串
         */
        public String buildDisplay;
        public String buildProduct;
        /**
         * 产品设备名称
         */
        public String buildDevice;
        /**
         * 主板型号
         */
        public String buildBoard;
        /**
         * CPU的ABI
         */
        public String buildCpuAbi;
        /**
         * CPU ABI2的
         */
        public String buildCpuAbi2;
        /**
         * 手机OEM（原始设备制造商）
         */
        public String buildManufacturer;
        public String buildBrand;
        /**
         * 设备型号，最终用户可见
         */
        public String buildModel;
        /**
         * 引导装载程序的版本
         */
        public String buildBootloader;
        /**
         * 无线固件／基带处理器的版本
         */
        public String buildRadio;
        /**
         * 硬件控制手机的名称
         */
        public String buildHardware;
        /**
         * Hardware serial number
         */
        public String buildSerial;
        public String buildType;
        /**
         * Tags of the Build
         */
        public String buildTags;
        public String buildFingerprint;
        /**
         * Date of the underlying build
         */
        public long buildTime;
        /**
         * 报告创建该build的人是谁
         */
        public String buildUser;
        /**
         * 机器的主机名
         */
        public String buildHost;
        /**
         * 确切的内部 OS 信息字符串
         */
        public String buildVersionIncremental;
        /**
         * Android版本字符串显示给用户
         */
        public String buildVersionRelease;
        public String buildVersionBaseOs;
        /**
         * 安全补丁补丁版本字符串
         */
        public String buildVersionSecurityPatch;
        /**
         * 用户可见的SDK版本
         */
        public String buildVersionSdk;
        /**
         * 用于内部检查版本。与 SDK_INT常量对应。
         */
        public int buildVersionSdkInt;
        /**
         * 预览版本。
         */
        public int buildVersionPreviewSdkInt;
        /**
         * Android系统开发中使用过的名称标记
         */
        public String buildVersionCodename;

        public DeviceInfoRecord(int type) {
            super(type);
            osVersion = SystemInfo.osVersion();
            uuid = SdkConfig.uuid;
            mac = SdkConfig.mac;
            androidId = SdkConfig.androidId;
            ip = SdkConfig.ip;
            serial = SdkConfig.serial;
            imei = SdkConfig.imei;
            imsi = SdkConfig.imsi;

            // Each Build read is guarded by a reflective lookup, because reading a field the
            // running platform lacks would throw NoSuchFieldError. A missing field becomes an
            // empty string, 0 for TIME, or -1 for the two SDK ints.
            buildId = !hasBuildField("ID") ? "" : Build.ID;//显示的系统内部版本信息
            buildDisplay = !hasBuildField("DISPLAY") ? "" : Build.DISPLAY;
            buildProduct = !hasBuildField("PRODUCT") ? "" : Build.PRODUCT;
            buildDevice = !hasBuildField("DEVICE") ? "" : Build.DEVICE;
            buildBoard = !hasBuildField("BOARD") ? "" : Build.BOARD;
            buildCpuAbi = !hasBuildField("CPU_ABI") ? "" : Build.CPU_ABI;//CPU的ABI
            buildCpuAbi2 = !hasBuildField("CPU_ABI2") ? "" : Build.CPU_ABI2;
            buildManufacturer = !hasBuildField("MANUFACTURER") ? "" : Build.MANUFACTURER;//手机OEM（原始设备制造商）
            buildBrand = !hasBuildField("BRAND") ? "" : Build.BRAND;
            buildModel = !hasBuildField("MODEL") ? "" : Build.MODEL;//设备型号，最终用户可见
            buildBootloader = !hasBuildField("BOOTLOADER") ? "" : Build.BOOTLOADER;//引导装载程序的版本
            buildRadio = !hasBuildField("RADIO") ? "" : Build.RADIO;//无线固件／基带处理器的版本
            buildHardware = !hasBuildField("HARDWARE") ? "" : Build.HARDWARE;//硬件控制手机的名称
            buildSerial = !hasBuildField("SERIAL") ? "" : Build.SERIAL;//Hardware serial number
            buildType = !hasBuildField("TYPE") ? "" : Build.TYPE;
            buildTags = !hasBuildField("TAGS") ? "" : Build.TAGS;//Tags of the Build
            buildFingerprint = !hasBuildField("FINGERPRINT") ? "" : Build.FINGERPRINT;
            buildTime = !hasBuildField("TIME") ? 0 : Build.TIME;//Date of the underlying build
            buildUser = !hasBuildField("USER") ? "" : Build.USER;//报告创建该build的人是谁
            buildHost = !hasBuildField("HOST") ? "" : Build.HOST;//机器的主机名称
            buildVersionIncremental = !hasVersionField("INCREMENTAL") ? "" : Build.VERSION.INCREMENTAL;//确切的内部 OS 信息字符串
            buildVersionRelease = !hasVersionField("RELEASE") ? "" : Build.VERSION.RELEASE;//Android版本字符串显示给用户
            buildVersionBaseOs = !hasVersionField("BASE_OS") ? "" : Build.VERSION.BASE_OS;
            buildVersionSecurityPatch = !hasVersionField("SECURITY_PATCH") ? "" : Build.VERSION.SECURITY_PATCH;//安全补丁补丁版本字符串
            buildVersionSdk = !hasVersionField("SDK") ? "" : Build.VERSION.SDK;//用户可见的SDK版本
            buildVersionSdkInt = !hasVersionField("SDK_INT") ? -1 : Build.VERSION.SDK_INT;//用于内部检查版本。与SDK_INT常量对应
            buildVersionPreviewSdkInt = !hasVersionField("PREVIEW_SDK_INT") ? -1 : Build.VERSION.PREVIEW_SDK_INT;//预览版本。
            buildVersionCodename = !hasVersionField("CODENAME") ? "" : Build.VERSION.CODENAME;//Android系统开发中使用过的名称标记
        }

        /**
         * Every value is written as a JSON string, including buildTime and the SDK ints. Only
         * username is escaped; every other value is inserted as it is.
         */
        @Override
        public String toString() {
            return "{\"run_code\":\"" + runCode + "\",\"client_time\":\"" + clientTime + "\",\"type\":\"" + type + "\",\"username\":" + JSONObject.quote(username) + ",\"os_version\":\"" + osVersion + "\",\"uuid\":\"" + uuid + "\",\"mac\":\"" + mac + "\",\"android_id\":\"" + androidId
                    + "\",\"ip\":\"" + ip + "\",\"serial\":\"" + serial + "\",\"imei\":\"" + imei + "\",\"imsi\":\"" + imsi + "\",\"build_id\":\"" + buildId + "\",\"build_display\":\"" + buildDisplay + "\",\"build_product\":\"" + buildProduct
                    + "\",\"build_device\":\"" + buildDevice + "\",\"build_board\":\"" + buildBoard + "\",\"build_cpu_abi\":\"" + buildCpuAbi + "\",\"build_cpu_abi2\":\"" + buildCpuAbi2 + "\",\"build_manufacturer\":\"" + buildManufacturer
                    + "\",\"build_brand\":\"" + buildBrand + "\",\"build_model\":\"" + buildModel + "\",\"build_bootloader\":\"" + buildBootloader + "\",\"build_radio\":\"" + buildRadio + "\",\"build_hardware\":\"" + buildHardware
                    + "\",\"build_serial\":\"" + buildSerial + "\",\"build_type\":\"" + buildType + "\",\"build_tags\":\"" + buildTags + "\",\"build_fingerprint\":\"" + buildFingerprint + "\",\"build_time\":\"" + buildTime
                    + "\",\"build_user\":\"" + buildUser + "\",\"build_host\":\"" + buildHost + "\",\"build_version_incremental\":\"" + buildVersionIncremental + "\",\"build_version_release\":\"" + buildVersionRelease
                    + "\",\"build_version_base_os\":\"" + buildVersionBaseOs + "\",\"build_version_security_patch\":\"" + buildVersionSecurityPatch + "\",\"build_version_sdk\":\"" + buildVersionSdk
                    + "\",\"build_version_sdk_int\":\"" + buildVersionSdkInt + "\",\"build_version_preview_sdk_int\":\"" + buildVersionPreviewSdkInt
                    + "\", \"build_version_codename\":\"" + buildVersionCodename + "\"}";
        }
    }

    /**
     * Record for PAY events. The trade number comes from payData after DataUtils.decode. Any parse
     * failure is swallowed, leaving tradeNo empty and payState 0 even when isPay was true, because
     * payState is assigned only after the trade number is read.
     */
    class PayRecord extends ReportRecord {
        public String tradeNo = "";
        public byte payState = 0;

        public PayRecord(int type, String data, boolean isPay) {
            super(type);
            try {
                JSONObject json = new JSONObject(data);
                json = DataUtils.decode(json);
                tradeNo = json.getString("game_trade_no");
                payState = (byte) (isPay ? 1 : 0);
            } catch (Exception e) {
            }
        }

        @Override
        public String toString() {
            return "{\"run_code\":\"" + runCode + "\",\"client_time\":\"" + clientTime + "\",\"type\":\"" + type + "\",\"username\":" + JSONObject.quote(username) + ",\"trade_no\":\"" + tradeNo + "\", \"pay_state\":\"" + payState + "\"}";
        }
    }

    /**
     * Returns true when android.os.Build declares a field with this name. A missing field is
     * logged and reported as false instead of being thrown.
     */
    private boolean hasBuildField(String name) {
        boolean result = false;
        try {
            if (Build.class.getDeclaredField(name) != null)
                result = true;
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same check, made against Build.VERSION.
     */
    private boolean hasVersionField(String name) {
        boolean result = false;
        try {
            if (Build.VERSION.class.getDeclaredField(name) != null)
                result = true;
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Builds one serialized record for the type and appends it to reportQueue; callers hold the
     * queue lock. NOTHING, ACHIEVEMENT without a role and PAY with empty payData return early and
     * append nothing. Every other type appends exactly one entry.
     */
    private void addRecord(ReportType type, RoleInfo roleInfo, boolean isPay) {
        String value = "";
        switch (type) {
            case INIT:
                // Only INIT carries the device snapshot; the other lifecycle types share the bare
                // base record.
                value = (new DeviceInfoRecord(type.ordinal())).toString();
                break;
            case PAUSE:
                value = (new ReportRecord(type.ordinal())).toString();
                break;
            case RESUME:
                value = (new ReportRecord(type.ordinal())).toString();
                break;
            case DESTROY:
                value = (new ReportRecord(type.ordinal())).toString();
                break;
            case POP_BUTTON:
                value = (new ReportRecord(type.ordinal())).toString();
                break;
            case NOTICE:
                value = (new ReportRecord(type.ordinal())).toString();
                break;
            case ACHIEVEMENT:
                if (null == roleInfo) {
                    return;
                }
                value = (new AchievementRecord(type.ordinal(), roleInfo)).toString();
                break;
            case PAY:
                if (TextUtils.isEmpty(payData)) {
                    return;
                }
                value = (new PayRecord(type.ordinal(), payData, isPay)).toString();
                break;
            case NOTHING:
                return;
        }
        reportQueue.add(value);
    }


    /**
     * Uploads the head record and blocks, polling once a second, until a callback clears
     * uploading. A failure or an unreadable answer keeps the head, so the next pass retries the
     * same record immediately.
     */
    @Override
    public void run() {
        while (reportQueue.size() > 0) {
            // Set before the post rather than after it. If the callback ran before this line, its
            // false would be overwritten and the wait loop below would never end.
            uploading = true;

            String timestamp = DataUtils.currentTimeText();
            String appId = SdkConfig.appId;

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new NameValuePair("appID", appId));
            params.add(new NameValuePair("timestamp", timestamp));
            // Only the head is sent. It stays in the queue and in the cache until onSuccess
            // removes it.
            params.add(new NameValuePair("data", RsaCipher.rsaEncrypt(reportQueue.get(0))));
            Logger.debugWithTag("SampleSdkAppMonitorReportService", "----------------------" + params.toString());
            HttpClient.createPost(ApiUrls.sdkActionAddUrl, params, new RequestCallback() {

                @Override
                public void onFailure(JSONObject responseJson) {
                    // The head is kept, and the outer loop posts it again at once with a fresh
                    // timestamp.
                    uploading = false;
                }

                @Override
                public void onSuccess(JSONObject responseJson) {
                    Logger.debugWithTag("SampleSdkAppMonitorReportService", "----------------------onSuccess:" + responseJson.toString());
                    try {
                        JSONObject json = new JSONObject(responseJson.getString("content"));
                        // Any result removes the head (an answer without one throws and keeps
                        // it): a record the server refuses would be refused again and hold back
                        // every record behind it.
                        json.getInt("result");
                        synchronized (instance.reportQueue) {
                            reportQueue.remove(0);
                            // The cache is rewritten after every removal so a restart does not
                            // resend an answered record.
                            ReportCache.save(reportQueue);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Cleared on every path through onSuccess, including a parse error, so the
                    // worker never keeps waiting after an answer has arrived.
                    uploading = false;
                }

                @Override
                public void onStart() {
                }
            });


            // If the callback has already run, the loop is skipped. Otherwise the worker checks
            // once a second, ignoring interrupts, so a record can take up to a second longer than
            // its request.
            while (uploading) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }
        }

    }
}
