/*
 * Sends each stage marker as its own request to the game monitor endpoint, tagged with a
 * per-session ops id. fetchMonitorState asks the boot endpoint whether monitoring is on and stores
 * the answer in SdkConfig.monitorEnabled. recordStage forwards stages only after stage 1 has been
 * seen. Stage 1 starts a new session with a fresh ops id and clears the sent keys, so each data
 * type and stage pair is queued at most once per session. run posts the head of pendingMonitor,
 * waits on the shared uploading flag, and removes the head only on result 0.
 */
package app.gamesdk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton worker posting stage markers. Nothing is queued unless SdkConfig.monitorEnabled was set
 * by fetchMonitorState.
 */
public class MonitorReporter extends BackgroundWorker {
    /**
     * The current session id. run reads it at send time, so an entry queued before a new stage 1
     * but posted after it carries the new id.
     */
    public static String opsId = "-1";
    private static MonitorReporter instance = null;
    private static volatile boolean uploading = false;//是否正在上传
    private List<String> reportedKeys = new ArrayList<String>();
    private List<MonitorEntry> pendingMonitor = new ArrayList<MonitorEntry>();

    public static void fetchMonitorState() {
        String bootUrl = ApiUrls.gameMonitorBootUrl;
        String bootArgs = "game_id=" + SdkConfig.gameId + "&sdk_version=" + SdkConfig.sdkVersion;
        HttpClient.createGet(bootUrl, bootArgs, new RequestCallback() {

            @Override
            public void onFailure(JSONObject responseJson) {
                Logger.debugWithTag("getMonitorState", "----------------------onFailure:" + responseJson.toString());
                try {
                    JSONObject json = new JSONObject(responseJson.getString("content"));
                    int statusCode = json.getInt("result");
                    String msg = json.getString("msg");
                    Logger.debug("getMonitorState" + "============:" + msg + "status:" + statusCode);
                } catch (JSONException e) {
                    Logger.warn("getMonitorState========上报时间请求解析错误:" + e.toString());
                }
            }

            @Override
            public void onSuccess(JSONObject responseJson) {
                Logger.debugWithTag("getMonitorState", "----------------------onSuccess:" + responseJson.toString());
                try {
                    JSONObject json = new JSONObject(responseJson.getString("content"));
                    int statusCode = json.getInt("result");
                    String msg = json.getString("msg");
                    if (0 == statusCode) {
                        JSONObject orgData = json.getJSONObject("data");
                        Logger.debug("getMonitorState" + "============orgData:" + orgData.toString());
                        if (null != orgData) {
                            // Only "1" enables monitoring and any other value disables it. A
                            // failed or non-zero answer leaves the flag unchanged.
                            SdkConfig.monitorEnabled = "1".equals(orgData.getString("monitor"));
                        }
                    }
                } catch (JSONException e) {
                    Logger.warn("getMonitorState" + "=====上报时间请求解析错误:" + e.toString());
                }
            }

            @Override
            public void onStart() {
            }
        });
    }

    private MonitorReporter() {
        opsId = generateOpsId();
    }

    /**
     * Never reset, so once stage 1 has been recorded every later stage is forwarded.
     */
    private static boolean started = false;
    public static void recordStage(int stage) {
        if (stage == 1){
            started = true;
        }
        if (started){
            recordStageEntry(1,stage);
        }
    }
    /**
     * For example, dataType 1 with opName 3 gives the key "1_3". A second call with the same pair
     * before the next opName 1 is ignored.
     */
    public static void recordStageEntry(int dataType, int opName) {
        if (null == instance) {
            synchronized (MonitorReporter.class) {
                if (null == instance) {
                    instance = new MonitorReporter();
                }
            }
        }

        // Checked after the instance is created, so calls made before fetchMonitorState enables
        // monitoring are dropped, not buffered.
        if (!SdkConfig.monitorEnabled) {
            return;
        }


        synchronized (instance.pendingMonitor) {
            // opName 1 opens a new session: a new ops id and cleared keys let every stage be sent
            // again.
            if (opName == 1) {
                opsId = generateOpsId();
                instance.reportedKeys.clear();
            }
            String key = String.valueOf(dataType + "_" + opName);
            if (!instance.reportedKeys.contains(key)) {
                instance.reportedKeys.add(key);
                instance.pendingMonitor.add(instance.createEntry(dataType, opName));
                instance.launch();
            }
        }
    }

    private static String generateOpsId() {
        Random rand = new Random();
        // nextInt(9999) gives 0 to 9998; taking it modulo 9000 and adding 1000 keeps the suffix at
        // four digits, 1000 to 9999. For example, 9500 becomes 500 and then 1500. The suffix is
        // appended to the millisecond clock.
        int num = rand.nextInt(9999) % 9000 + 1000;
        return System.currentTimeMillis() + String.valueOf(num);
    }

    class MonitorEntry {
        public int dataType;
        public int opName;

        private MonitorEntry() {
        }
    }

    private MonitorEntry createEntry(int dataType, int opName) {
        MonitorEntry entry = new MonitorEntry();
        entry.dataType = dataType;
        entry.opName = opName;
        return entry;
    }

    @Override
    public void run() {
        while (pendingMonitor.size() > 0) {
            uploading = true;

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new NameValuePair("game_id", SdkConfig.gameId));
            params.add(new NameValuePair("ops_id", String.valueOf(opsId)));
            MonitorEntry head;
            synchronized (pendingMonitor) {
                // The head stays in the list during the post. The success callback removes index
                // 0, which is still this entry, because only that callback removes entries and new
                // ones are added at the tail.
                head = pendingMonitor.get(0);
            }
            params.add(new NameValuePair("data_type", String.valueOf(head.dataType)));
            params.add(new NameValuePair("op_name", String.valueOf(head.opName)));
            params.add(new NameValuePair("brand", DeviceInfo.brand()));
            params.add(new NameValuePair("model", DeviceInfo.model()));
            params.add(new NameValuePair("app_version", DeviceInfo.appVersion(SdkApplication.context) + ""));
            params.add(new NameValuePair("sdk_version", SdkConfig.sdkVersion + ""));
            params.add(new NameValuePair("clienttime", System.currentTimeMillis() / 1000 + ""));
            // user_name is sent only once a username is known.
            if (!TextUtils.isEmpty(SdkConfig.username)){
                params.add(new NameValuePair("user_name", SdkConfig.username));
            }

            Logger.debugWithTag("reportMonitor", "----------------------" + params.toString());
            HttpClient.createPost(ApiUrls.gameMonitorUrl, params, new RequestCallback() {

                @Override
                public void onFailure(JSONObject responseJson) {
                    Logger.debugWithTag("reportMonitor", "----------------------onFailure:" + responseJson.toString());
                    // The head is kept and posted again at once.
                    uploading = false;
                }

                @Override
                public void onSuccess(JSONObject responseJson) {
                    Logger.debugWithTag("reportMonitor", "----------------------onSuccess:" + responseJson.toString());
                    try {
                        JSONObject json = new JSONObject(responseJson.getString("content"));
                        int result = json.getInt("result");
                        if (0 == result) {
                            synchronized (instance.pendingMonitor) {
                                pendingMonitor.remove(0);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    uploading = false;
                }

                @Override
                public void onStart() {
                }
            });

            while (uploading) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }
        }
    }
}
