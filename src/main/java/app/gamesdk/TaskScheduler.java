/*
 * Polls once for new messages: schedule posts getNewMsgParams to userMsgUrl and turns the answer
 * into SchedulerCallback calls. A readable answer with result 0 gives onPopup with the unread
 * count, then onPopupDialog when a tip is present, and then onSuccess. A failed request, bad JSON
 * or a non-zero result gives only onFailure. A tip with an image downloads it to headImgDir first,
 * so onPopupDialog can arrive after onSuccess.
 */
package app.gamesdk;

import java.util.Collections;

import org.json.JSONObject;

/**
 * One message poll: posts getNewMsgParams to userMsgUrl. The answer is {result, data: {count,
 * tip: {text, image, url}}}; the tip is optional and its image is fetched before it is shown.
 */
public class TaskScheduler {

    public interface SchedulerCallback {
        void onFailure();

        void onSuccess();

        void onPopup(int count);

        void onPopupDialog(String text, String imagePath, String url);
    }

    public static void schedule(final SchedulerCallback callback) {
        HttpClient.createPost(ApiUrls.userMsgUrl, RequestParams.getNewMsgParams(), new RequestCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(JSONObject json) {
                JSONObject data;
                try {
                    // The server's JSON comes as a string under content and is parsed again here;
                    // a parse error, a missing key or a non-zero result ends in onFailure before
                    // any other callback runs.
                    JSONObject answer = new JSONObject(json.getString("content"));
                    if (answer.getInt("result") != 0) {
                        callback.onFailure();
                        return;
                    }
                    data = answer.getJSONObject("data");
                } catch (Exception e) {
                    callback.onFailure();
                    return;
                }
                // optInt yields 0 when count is missing, so onPopup still runs, with 0.
                callback.onPopup(data.optInt("count"));
                final JSONObject tip = data.optJSONObject("tip");
                // An empty or absent image skips the download and passes a null image path at
                // once.
                if (tip != null && tip.optString("image").isEmpty()) {
                    callback.onPopupDialog(tip.optString("text"), null, tip.optString("url"));
                } else if (tip != null) {
                    new Downloader().downloadAll(Collections.singletonList(tip.optString("image")), ApiUrls.headImgDir, new RequestCallback() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onSuccess(JSONObject result) {
                            // The local path is read from the first urls_to_path entry; a failed
                            // download still shows the tip, with a null image path.
                            String path = result.optJSONArray("urls_to_path").optJSONObject(0).optString("path");
                            callback.onPopupDialog(tip.optString("text"), path, tip.optString("url"));
                        }

                        @Override
                        public void onFailure(JSONObject result) {
                            callback.onPopupDialog(tip.optString("text"), null, tip.optString("url"));
                        }
                    });
                }
                // Runs right after the download starts, without waiting for it to finish.
                callback.onSuccess();
            }

            @Override
            public void onFailure(JSONObject json) {
                callback.onFailure();
            }
        });
    }
}
