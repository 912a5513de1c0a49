/*
 * Reports named debug events, each optionally tied to a role, to the debug endpoint, so that each
 * distinct event key is accepted once per process. submit and submitForRole store entries in
 * pendingReports, keyed by name plus the role's data type. run copies that map, posts every entry
 * and waits on the shared uploading flag after each post. A server result of 0 moves the key into
 * reportedKeys, which blocks later debug-mode submissions of that key; any other answer leaves the
 * entry for the next pass.
 */
package app.gamesdk;

import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DebugReporter extends BackgroundWorker {
    private static DebugReporter instance = null;
    private static volatile boolean uploading = false;//是否正在上传
    /**
     * Keys the server has accepted with result 0. The list also serves as the lock guarding
     * pendingReports.
     */
    private List<String> reportedKeys = new ArrayList<String>();
    /**
     * Holds at most one entry per key; a later submission with the same key replaces the earlier
     * one.
     */
    private Map<String, DebugEntry> pendingReports = new HashMap();

    class DebugEntry {
        public int itype;
        public String iname;
        public RoleInfo role;
        public String clientTime;
        public int threadType;

        private DebugEntry() {
        }
    }

    /**
     * Builds the data parameter. Role text fields are escaped with JSONObject.quote and numbers
     * are sent as strings; without a role only threadType is sent, e.g. {"threadType":"2"}.
     */
    private String roleJson(RoleInfo roleInfo, int threadType) {
        String rv = "";
        if (null != roleInfo) {
            rv = "{\"roleID\":\"" + roleInfo.getRoleId() + "\",\"roleName\":" + JSONObject.quote(roleInfo.getRoleName()) + ",\"serverID\":\"" + roleInfo.getServerID()
                    + "\",\"serverName\":" + JSONObject.quote(roleInfo.getServerName()) + ",\"roleLevel\":\""
                    + roleInfo.getLevel() + "\", \"roleCTime\":\"" + roleInfo.getRoleCTime() + "\", \"roleLevelMTime\":\"" + roleInfo.getRoleLevelMTime()
                    + "\", \"dataType\":\"" + roleInfo.getDataType() + "\", \"openUID\":\"" + roleInfo.getOpenUID() +"\", \"threadType\":\"" + threadType + "\"}";
        } else {
            rv = "{\"threadType\":\"" + threadType + "\"}";
        }
        return rv;
    }

    public static void submit(int itype, String iname) {
        submitForRole(itype, iname, null);
    }

    private DebugEntry createEntry(int itype, String iname, RoleInfo role) {
        DebugEntry entry = new DebugEntry();
        entry.itype = itype;
        entry.iname = iname;
        entry.role = role;
        // Unix seconds at submission time, so a retried entry still reports when it was submitted.
        entry.clientTime = String.valueOf(System.currentTimeMillis() / 1000);
        entry.threadType = currentThreadType();
        return entry;
    }

    public int currentThreadType(){
        //1为ui线程 2其他线程
        int rv = 2;
        Looper looper = Looper.getMainLooper();
        // Compares thread ids, so any thread other than the main looper's thread counts as 2.
        if (looper.getThread().getId() ==  Thread.currentThread().getId()) {
            rv = 1;
        }
        return rv;
    }

    public static void submitForRole(int itype, String iname, RoleInfo roleInfo) {
        if (null == instance) {
            synchronized (DebugReporter.class) {
                if (null == instance) {
                    instance = new DebugReporter();
                }
            }
        }

        // For example, iname "login" with a role whose data type is 3 gives the key "login3";
        // without a role the key is just "login".
        String key = null == roleInfo ? iname : iname + roleInfo.getDataType();

        // With debugging off, entries are stored without checking reportedKeys and without
        // launching. They are sent only when a later debug-mode submission launches the worker,
        // since run posts everything that is pending.
        if (!SdkConfig.sdkDebug) {
            synchronized (instance.reportedKeys) {
                instance.pendingReports.put(key, instance.createEntry(itype, iname, roleInfo));
            }
            return;
        }

        synchronized (instance.reportedKeys) {
            if (!instance.reportedKeys.contains(key)) {
                instance.pendingReports.put(key, instance.createEntry(itype, iname, roleInfo));
                instance.launch();
            }
        }
    }

    @Override
    public void run() {
        // Repeats until every entry has been accepted; an entry the server keeps refusing is
        // posted again on each pass.
        while (pendingReports.size() > 0) {
            //复制一份待上报数据再遍历
            Map<String, DebugEntry> currentReports = new HashMap<String, DebugEntry>();
            synchronized (reportedKeys) {
                // Posting from a copy lets submitters and the success callback change
                // pendingReports while this pass iterates over it.
                currentReports.putAll(pendingReports);
            }
            Iterator<String> it = currentReports.keySet().iterator();
            while (it.hasNext()) {
                uploading = true;

                final String key = it.next();
                final DebugEntry debugEntry = currentReports.get(key);
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new NameValuePair("debugid", SdkConfig.sessionTag));
                params.add(new NameValuePair("gameid", SdkConfig.gameId));
                params.add(new NameValuePair("itype", String.valueOf(debugEntry.itype)));
                params.add(new NameValuePair("iname", debugEntry.iname));
                params.add(new NameValuePair("device", SdkConfig.uuid));
                params.add(new NameValuePair("clienttime", debugEntry.clientTime));
                params.add(new NameValuePair("data", roleJson(debugEntry.role, debugEntry.threadType)));

                Logger.debugWithTag("SampleSdkDebugReportService", "----------------------" + params.toString());
                HttpClient.createPost(ApiUrls.sdkDebugUrl, params, new RequestCallback() {

                    @Override
                    public void onFailure(JSONObject responseJson) {
                        uploading = false;
                    }

                    @Override
                    public void onSuccess(JSONObject responseJson) {

                        Logger.debugWithTag("SampleSdkDebugReportService", "----------------------onSuccess:" + responseJson.toString());
                        try {
                            JSONObject json = new JSONObject(responseJson.getString("content"));
                            int result = json.getInt("result");
                            if (0 == result) {
                                synchronized (instance.reportedKeys) {
                                    reportedKeys.add(key);
                                    pendingReports.remove(key);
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
}
