/*
 * Loads a notice configuration from the server and delivers per-type notices (level, login,
 * recharge) through a NoticeCallback. fetchNotices loads a list of notice endpoints for each type
 * into noticeCache, at most once per retry interval. The fetch methods take a type's list out of
 * the cache, request each eligible endpoint, and hand entries back through cacheNotice when they
 * may fire again. Every access to the noticeCache map is made while holding its lock. fetching,
 * lastFetchTime and retryIntervalMs gate the config request, and backoffRetry resets them on
 * failure.
 */
package app.gamesdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeService {

    /**
     * Receives either the url or the html string from a notice response; url wins when both are
     * present.
     */
    public interface NoticeCallback {
        void onNotice(String html);
    }

    /**
     * Maps a notice type to the entries waiting to be requested. An entry taken out for a request
     * is missing from the map until cacheNotice puts it back.
     */
    private static Map<String, List<NoticeEntry>> noticeCache = new HashMap();
    /**
     * Only these keys are read from the config's data object; any other key is ignored.
     */
    private static String[] noticeTypes = {"level", "login", "recharge"};
    /**
     * -1 makes the first check pass, because the current time minus -1 exceeds the interval.
     */
    private static long lastFetchTime = -1;
    /**
     * Starts at 1 200 000 ms (20 minutes). After each successful fetch it becomes the config's
     * retry_time in seconds times 1000, so 600 becomes 600 000.
     */
    private static long retryIntervalMs = 1200000;
    /**
     * True while a config request is out, so overlapping calls send nothing. It is cleared on
     * result 0 or by backoffRetry.
     */
    private static boolean fetching = false;

    public static void fetchNotices() {
        // Example: with an interval of 1 200 000 ms and a last fetch 500 000 ms ago, the call does
        // nothing.
        if (!fetching && retryIntervalMs <= System.currentTimeMillis() - lastFetchTime) {
            fetching = true;
            HttpClient.createGet(ApiUrls.notifyBoxConfigUrl, "game_id=" + SdkConfig.gameId, new RequestCallback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess(JSONObject json) {
                    // The whole response is applied under the cache lock, so fetchNotice sees
                    // either all the old lists or all the new ones.
                    synchronized (noticeCache) {
                        try {
                            JSONObject result = new JSONObject(json.getString("content"));
                            int code = result.getInt("result");
                            Logger.debugWithTag("Yx3xAllNoticeService", ("getConfig=========== " + result).toString());
                            if (code == 0) {
                                JSONObject data = result.getJSONObject("data");
                                for (int i = 0; i < noticeTypes.length; i++) {
                                    String type = noticeTypes[i];
                                    // A type missing from data keeps its current cached list.
                                    if (data.has(type)) {
                                        JSONArray urls = data.getJSONArray(type);
                                        List<NoticeEntry> entries = new ArrayList();
                                        for (int j = 0; j < urls.length(); j++) {
                                            JSONObject entry = urls.getJSONObject(j);
                                            NoticeEntry ne = new NoticeEntry();
                                            ne.url = entry.getString("url");
                                            if (entry.has("level")) {
                                                ne.minLevel = entry.getInt("level");
                                            }
                                            if (entry.has("max_level")) {
                                                ne.maxLevel = entry.getInt("max_level");
                                            }
                                            if (entry.has("retry_time")) {
                                                // Per-entry retry_time is in seconds and throttles
                                                // only level notices, in fetchNotice. Missing keys
                                                // leave the entry's own defaults in place.
                                                ne.retryIntervalMs = entry.getLong("retry_time") * 1000;
                                            }
                                            entries.add(ne);
                                        }
                                        noticeCache.put(type, entries);

                                    }
                                }
                                // Read after the lists are stored. If retry_time is missing, the
                                // throw reaches backoffRetry, but the new lists stay cached.
                                retryIntervalMs = data.getLong("retry_time") * 1000;
                                lastFetchTime = System.currentTimeMillis();
                                fetching = false;
                            } else {
                                NoticeService.backoffRetry();
                            }
                        } catch (JSONException e) {
                            NoticeService.backoffRetry();
                            Logger.warn("联系客服通知服务请求解析错误:" + e.toString());
                            e.printStackTrace();
                        } catch (Exception e) {
                            NoticeService.backoffRetry();
                            Logger.warn("联系客服通知服务请求解析错误2:" + e.toString());
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(JSONObject json) {
                    NoticeService.backoffRetry();
                    Logger.warn("联系客服通知服务请求网络错误:" + json);
                }
            });
        }
    }

    /**
     * Recharge notices carry no role, so an empty roleId and level 0 go into the query.
     */
    public static void fetchRechargeNotice(NoticeService.NoticeCallback callback) {
        NoticeService.fetchNotice("recharge", "", 0, callback);
    }

    public static void fetchLevelNotice(String roleId, int level, NoticeCallback callback) {
        NoticeService.fetchNotice("level", roleId, level, callback);
    }

    private static void requestNotice(String type, NoticeEntry noticeEntry, String roleId, int level, NoticeCallback callback) {

        // Whether the entry returns to the cache depends on the response. A non-zero result or
        // retry == 0 drops it until a later config fetch lists it again. Any other success, a
        // parse error or a network failure puts it back.
        HttpClient.createGet(noticeEntry.url, "role_id=" + roleId + "&level=" + level + "&username=" + SdkConfig.username + "&game_id=" + SdkConfig.gameId, new RequestCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(JSONObject json) {
                try {
                    JSONObject result = new JSONObject(json.getString("content"));
                    int code = result.getInt("result");
                    Logger.debugWithTag("Yx3xAllNoticeService", ("url:" + noticeEntry.url + "   getNotice=========== " + result).toString());
                    if (code != 0) {
                        return;
                    }
                    JSONObject data = result.getJSONObject("data");
                    if (data.has("url")) {
                        String url = data.getString("url");
                        callback.onNotice(url);
                    } else if (data.has("html")) {
                        String html = data.getString("html");
                        callback.onNotice(html);
                    }
                    if (data.has("retry") && data.getInt("retry") == 0) {
                        return;
                    }
                } catch (JSONException e) {
                    Logger.warn("联系客服通知服务请求解析错误:" + e.toString());
                    e.printStackTrace();
                } catch (Exception e) {
                    Logger.warn("联系客服通知服务请求解析错误2:" + e.toString());
                    e.printStackTrace();
                }
                // Also reached after a parse exception, so a bad response does not lose the entry.
                NoticeService.cacheNotice(type, noticeEntry);
            }

            @Override
            public void onFailure(JSONObject json) {
                Logger.warn("联系客服通知服务请求网络错误:" + json);
                NoticeService.cacheNotice(type, noticeEntry);
            }
        });
    }

    private static void fetchNotice(String type, String roleId, int level, NoticeCallback callback) {
        // Starts a config refresh if one is due. The request runs asynchronously, so this call
        // still works on the lists already cached.
        fetchNotices();
        List<NoticeEntry> entries;
        synchronized (noticeCache) {
            // remove rather than get: the entries belong to this call until they go back through
            // cacheNotice, so a second call right after finds none.
            entries = noticeCache.remove(type);
        }
        if (entries != null) {
            if (type.equals("level")) {
                long currentTime = System.currentTimeMillis();
                for (int i = 0; i < entries.size(); i++) {
                    NoticeEntry noticeEntry = entries.get(i);
                    // An entry fires only when minLevel <= level < maxLevel and at least
                    // retryIntervalMs have passed since lastRequestTime. Example: minLevel=10,
                    // maxLevel=20, retryIntervalMs=300 000. Level 20 is skipped. Level 15 is also
                    // skipped if the last request was 100 000 ms ago.
                    if (level < noticeEntry.minLevel || level >= noticeEntry.maxLevel || noticeEntry.retryIntervalMs > currentTime - noticeEntry.lastRequestTime) {
                        NoticeService.cacheNotice(type, noticeEntry);
                    } else {
                        // Stamped with the send time, so the throttle counts from the request, not
                        // from its response.
                        noticeEntry.lastRequestTime = currentTime;
                        requestNotice(type, noticeEntry, roleId, level, callback);
                    }
                }
            } else {
                // Other types request every entry on each call, with no level or time check.
                for (int i = 0; i < entries.size(); i++) {
                    NoticeEntry noticeEntry = entries.get(i);
                    requestNotice(type, noticeEntry, roleId, level, callback);
                }
            }
        }
    }

    /**
     * Setting lastRequestTime to -1 makes currentTime - lastRequestTime larger than any
     * retryIntervalMs, so the next level check is not throttled. Only entries currently in the
     * cache are reset, not those out on a request.
     */
    public static void fetchLoginNotice(NoticeCallback callback) {
        List<NoticeEntry> entries;
        synchronized (noticeCache) {
            // get, not remove: the level entries stay cached while their timestamps are reset.
            entries = noticeCache.get("level");
        }
        if (entries != null) {
            for (int i = 0; i < entries.size(); i++) {
                NoticeEntry noticeEntry = entries.get(i);
                noticeEntry.lastRequestTime = -1;
            }
        }

        NoticeService.fetchNotice("login", "", 0, callback);
    }

    private static void cacheNotice(String type, NoticeEntry noticeEntry) {
        synchronized (noticeCache) {
            if (noticeCache.get(type) == null) {
                List<NoticeEntry> entries = new ArrayList();
                noticeCache.put(type, entries);
            }
            // A config refresh during the entry's request may have cached the same entry anew.
            for (NoticeEntry cached : noticeCache.get(type)) {
                // Duplicates are matched on url, minLevel and maxLevel only. A match drops the
                // incoming entry and keeps the cached one along with its lastRequestTime.
                if (cached.url.equals(noticeEntry.url) && cached.minLevel == noticeEntry.minLevel && cached.maxLevel == noticeEntry.maxLevel) {
                    return;
                }
            }
            noticeCache.get(type).add(noticeEntry);
        }
    }

    private static void backoffRetry() {
        fetching = false;
        // After a failure the next fetch waits min(retryIntervalMs, 600 000 ms). Example: with 1
        // 200 000, lastFetchTime becomes now − 600 000, so the check passes again after 600 000
        // ms. With 300 000, it passes after 300 000 ms.
        if (retryIntervalMs < 600000) {
            lastFetchTime = System.currentTimeMillis();
        } else {
            lastFetchTime = System.currentTimeMillis() - retryIntervalMs + 600000;
        }
    }
}
