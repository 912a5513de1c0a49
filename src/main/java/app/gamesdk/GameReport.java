/*
 * Reports play-session and login timing to the passport server. reportGameStart posts the boot
 * record; on result 0 it keeps the server's id in the shared reportId and updates
 * SdkConfig.sdkDebug. reportGameEnd sends that id with the quit record and clears it on result 0,
 * so a start report must succeed first for an id to be sent. reportLogin posts a login-success
 * boot or quit record and calls itself again on failure. Each handler parses the response's
 * "content" string as JSON holding result and msg, and errors are only logged.
 */
package app.gamesdk;

import org.json.JSONException;
import org.json.JSONObject;

public class GameReport {
    /**
     * Set only by a successful start report and reset to null by a successful end report. A null
     * value goes to getDestroyParams as it is.
     */
    private static String reportId;

    public static void reportGameStart() {
        HttpClient.createPost(ApiUrls.memberStayBootUrl, RequestParams.getStartedParams(), new RequestCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(JSONObject json) {
                try {
                    JSONObject result = new JSONObject(json.getString("content"));
                    int status = result.getInt("result");
                    String msg = result.getString("msg");
                    if (status == 0) {
                        // data arrives RSA-encrypted. If decryption yields null, reportId and
                        // sdkDebug stay unchanged.
                        String orgData = RsaCipher.rsaDecrypt(result.getString("data"));
                        Logger.debug("gameStartReport============orgData:" + orgData);
                        if (orgData != null) {
                            JSONObject data = new JSONObject(orgData);
                            // get accepts a numeric or a string id, and String.valueOf turns
                            // either into text. The id is stored before sdkdebug is read, so a
                            // missing sdkdebug key throws but the id is kept.
                            reportId = String.valueOf(data.get("id"));

                            String sdkdebug = data.getString("sdkdebug");
                            // Any value other than "1", such as "0" or "", turns debug mode off.
                            SdkConfig.sdkDebug = sdkdebug.equals("1");
                        }
                    }
                } catch (JSONException e) {
                    Logger.warn("gameStartReport=====上报时间请求解析错误:" + e.toString());
                } catch (Exception e) {
                    // This also catches failures outside JSON parsing, such as one from
                    // RsaCipher.rsaDecrypt, so no error leaves the callback.
                    Logger.warn("gameStartReport=====上报时间请求解析错误2:" + e.toString());
                }
            }

            @Override
            public void onFailure(JSONObject json) {
                try {
                    JSONObject result = new JSONObject(json.getString("content"));
                    int status = result.getInt("result");
                    String msg = result.getString("msg");
                    Logger.debug("gameStartReport============:" + msg + "status:" + status);
                } catch (JSONException e) {
                    Logger.warn("gameStartReport========上报时间请求解析错误:" + e.toString());
                }
            }
        });
    }

    /**
     * Pass attempt = 0 to allow attempts 0, 1 and 2. A negative value sends nothing. stage == 2
     * selects the quit endpoint; any other value uses boot.
     */
    public static void reportLogin(final int stage, final Long startTime, final int attempt) {
        // Retries on failure until attempt exceeds 2
        if (attempt >= 0 && attempt <= 2) {
            String api = ApiUrls.loginSuccessBootUrl;
            if (stage == 2) {
                api = ApiUrls.loginSuccessQuitUrl;
            }
            HttpClient.createPost(api,
                    RequestParams.getLoginCallbackParams(stage, startTime),
                    new RequestCallback() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onSuccess(JSONObject json) {
                            Logger.debug("reportLoginCalback============json:" + json);
                            try {
                                JSONObject result = new JSONObject(json.getString("content"));
                                int status = result.getInt("result");
                                String msg = result.getString("msg");
                                if (status == 0) {
                                    // The decrypted data is only logged. A non-zero result ends
                                    // the chain without a retry, because only onFailure calls
                                    // reportLogin again.
                                    String orgData = RsaCipher.rsaDecrypt(result.getString("data"));
                                    Logger.debug("reportLoginCalback============orgData:" + orgData);
                                }
                            } catch (JSONException e) {
                                Logger.warn("reportLoginCalback onSuccess()=====上报时间登录成功解析错误:" + e.toString());
                            } catch (Exception e) {
                                Logger.warn("reportLoginCalback onSuccess()=====上报时间登录成功解析错误2:" + e.toString());
                            }
                        }

                        @Override
                        public void onFailure(JSONObject json) {
                            try {
                                JSONObject result = new JSONObject(json.getString("content"));
                                int status = result.getInt("result");
                                String msg = result.getString("msg");
                                Logger.debug("reportLoginCalback============:" + msg + "status:" + status);
                            } catch (JSONException e) {
                                Logger.warn("reportLoginCalback onFailure()========上报时间登录成功解析错误:" + e.toString());
                            }
                            // This sits after the try block, so a malformed failure body still
                            // leads to a retry. Example: attempt 0 fails, then 1, then 2. The call
                            // with 3 sends nothing, so at most three posts go out, each with the
                            // same stage and startTime.
                            GameReport.reportLogin(stage, startTime, attempt + 1);
                        }
                    });
        }
    }

    public static void reportGameEnd() {
        // reportId is read when this method runs, not when the response arrives. It is null if no
        // start report has succeeded or if an earlier end report already cleared it.
        HttpClient.createPost(ApiUrls.memberStayQuitUrl, RequestParams.getDestroyParams(reportId), new RequestCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(JSONObject json) {
                try {
                    JSONObject result = new JSONObject(json.getString("content"));
                    int status = result.getInt("result");
                    String msg = result.getString("msg");
                    if (status == 0) {
                        String orgData = RsaCipher.rsaDecrypt(result.getString("data"));
                        Logger.debug("gameEndReport:onSuccess============orgData:" + orgData);
                        // Cleared only on result 0, so after a failed end report the id is still
                        // there for another call.
                        reportId = null;
                    }
                } catch (JSONException e) {
                    Logger.warn("gameEndReport=====上报时间请求解析错误:" + e.toString());
                } catch (Exception e) {
                    Logger.warn("gameEndReport=====上报时间请求解析错误2:" + e.toString());
                }
            }

            @Override
            public void onFailure(JSONObject json) {
                try {
                    JSONObject result = new JSONObject(json.getString("content"));
                    int status = result.getInt("result");
                    String msg = result.getString("msg");
                    Logger.debug("gameEndReport:onFailure============:" + msg + "status:" + status);
                } catch (JSONException e) {
                    Logger.warn("gameEndReport==========上报时间请求解析错误:" + e.toString());
                }
            }
        });
    }
}
