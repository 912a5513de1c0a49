package app.gamesdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查询游戏关闭状态
 */
public class ServerStateChecker {

    public interface ServerStateListener {
        void onCheckStart();

        void onServerAvailable();

        void onResponseError();

        void onServerClosed(String html);

        void onRequestFailed();

        void onCheckFinish();
    }

    /**
     * onCheckStart fires on request start. In both outcomes onCheckFinish fires before the outcome
     * callback.
     */
    public static void checkServerState(final ServerStateListener listener) {
        HttpClient.createGet(ApiUrls.noticeCloseUrl, RequestParams.getDeviceQuery(), new RequestCallback() {
            @Override
            public void onStart() {
                listener.onCheckStart();
            }

            @Override
            public void onSuccess(JSONObject json) {
                listener.onCheckFinish();
                try {
                    JSONObject result = new JSONObject(json.getString("content"));
                    String code = result.getString("result");
                    Logger.debug("===========Yx3xCheckServerStateService: " + result.toString());
                    // Every result other than "-6" counts as OK, including error codes. Only "-6"
                    // leads to onServerClosed.
                    switch (code) {
                        default:
                            // Going through toString() accepts data either as an object or as a
                            // JSON string. Missing data throws and ends in onResponseError.
                            JSONObject jsonObject = new JSONObject(result.get("data").toString());
                            if (jsonObject.has("ip")) {
                                // When the response has no ip, the earlier clientIp is kept.
                                SdkConfig.clientIp = jsonObject.get("ip").toString();
                            }
                            listener.onServerAvailable();
                            break;
                        case "-6":
                            //状态提示
                            jsonObject = new JSONObject(result.get("data").toString());
                            String html = jsonObject.get("html").toString();
                            listener.onServerClosed(html);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onResponseError();
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onResponseError();
                }
            }

            @Override
            public void onFailure(JSONObject json) {
                listener.onCheckFinish();
                listener.onRequestFailed();
            }
        });

    }
}
