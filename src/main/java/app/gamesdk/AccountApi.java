package app.gamesdk;

import java.util.List;

import org.json.JSONObject;

/**
 * Posts an account request and turns the server's answer into Listener calls. The answer is
 * {result, msg, data}; data is RSA-encrypted JSON with username and token, and, when the server
 * asks for them, password (a new one-key account), identity (real name: 1 asks for it) and bind
 * (1 asks to bind a phone).
 */
public class AccountApi {

    public interface Listener {
        void onStart();

        void onFinish();

        void onFailure(int code, String msg);

        void onAccountCreated(String account, String password);

        void onSuccess(String account, String token);

        void onRealNameCheck(boolean valid);

        void onBindAccount();
    }

    public static HttpClient request(String url, List<NameValuePair> params, final Listener listener) {
        return HttpClient.createPost(url, params, new RequestCallback() {
            @Override
            public void onStart() {
                listener.onStart();
            }

            @Override
            public void onSuccess(JSONObject json) {
                listener.onFinish();
                try {
                    JSONObject answer = new JSONObject(json.getString("content"));
                    int result = answer.getInt("result");
                    if (result != 0) {
                        listener.onFailure(result, answer.optString("msg"));
                        return;
                    }
                    JSONObject data = new JSONObject(RsaCipher.rsaDecrypt(answer.getString("data")));
                    String account = data.getString("username");
                    if (data.has("password")) {
                        listener.onAccountCreated(account, data.getString("password"));
                    }
                    listener.onSuccess(account, data.getString("token"));
                    if (data.optInt("identity") != 0) {
                        listener.onRealNameCheck(data.optInt("identity") == 1);
                    }
                    if (data.optInt("bind") == 1) {
                        listener.onBindAccount();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onFailure(-1, "数据解析出错");
                }
            }

            @Override
            public void onFailure(JSONObject json) {
                listener.onFinish();
                listener.onFailure(json.optInt("result"), json.optString("msg"));
            }
        });
    }
}
