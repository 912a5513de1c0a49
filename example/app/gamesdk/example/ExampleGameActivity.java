/*
 * A sample game screen that wires a host app to the SDK: it points the SDK's URLs at a local
 * server, builds one button per SDK action, and shows each callback's result in a single text
 * view. onCreate registers the login, pay, exit, logout and switch-account callbacks, then calls
 * SdkFacade.init and SdkFacade.onCreate with this activity. Every later lifecycle, intent,
 * activity-result and permission event is forwarded to SdkFacade after the framework's own
 * handling. Paying first fetches a signed order from the local server on a background task, then
 * passes that order text to SdkFacade.pay on the main thread.
 */
package app.gamesdk.example;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.gamesdk.LogoutListener;
import app.gamesdk.RequestCallback;
import app.gamesdk.RoleInfo;
import app.gamesdk.SdkConfig;
import app.gamesdk.SdkFacade;
import app.gamesdk.SwitchAccountListener;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Example game: the host's part of the SDK and no more. Its server is the stand-in on this
 * machine (stubs/app/gamesdk/standin), at the port in the system property standin.port.
 */
public class ExampleGameActivity extends Activity {
    static final String HOST = "http://127.0.0.1:" + System.getProperty("standin.port", "18080");
    private TextView output;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SdkConfig.passportUrl = HOST;
        SdkConfig.wwwHost = HOST;
        SdkConfig.payUrl = HOST + "/sdkv2/pay";

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        output = new TextView(this);
        root.addView(output);
        // Each button's listener makes one SdkFacade call; paying goes through pay(), and
        // reporting a role sends the fixed role built by role().
        addButton(root, "登录", v -> SdkFacade.login());
        addButton(root, "支付", v -> pay());
        addButton(root, "切换帐号", v -> SdkFacade.switchAccount(true));
        addButton(root, "上报角色", v -> SdkFacade.reportAchievement(role()));
        addButton(root, "退出", v -> SdkFacade.exitApp());
        setContentView(root);

        SdkFacade.setLoginCallback(callback("login"));
        SdkFacade.setPayCallback(callback("pay"));
        // The exit callback shows its result like the others, then finishes the activity, so a
        // successful exit closes this screen.
        SdkFacade.setExitAppCallback(new Result("exit") {
            @Override
            public void onSuccess(JSONObject json) {
                super.onSuccess(json);
                finish();
            }
        });
        SdkFacade.setLogoutCallback(new LogoutListener() {
            @Override
            public void onLogout() {
                show("logout");
            }
        });
        SdkFacade.setSwitchAccountCallback(new SwitchAccountListener() {
            @Override
            public void onSwitchAccount() {
                show("switch account");
            }
        });
        // The callbacks are registered before init and onCreate are handed this activity.
        SdkFacade.init(this);
        SdkFacade.onCreate(this);
    }

    private void addButton(LinearLayout root, String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        root.addView(button);
    }

    private RequestCallback callback(String name) {
        return new Result(name);
    }

    /**
     * One callback type serves login, pay and exit; name only labels the text, so success shows
     * "login ok: {json}" and failure shows "login failed: {json}".
     */
    class Result implements RequestCallback {
        private final String name;

        Result(String name) {
            this.name = name;
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onSuccess(JSONObject json) {
            show(name + " ok: " + json);
        }

        @Override
        public void onFailure(JSONObject json) {
            show(name + " failed: " + json);
        }
    }

    /**
     * Each call replaces the text view's content, so only the latest result stays visible.
     */
    void show(String text) {
        output.setText(text);
    }

    /**
     * A fixed sample role: id "r1", server "1", level 1, data type 0.
     */
    private static RoleInfo role() {
        RoleInfo role = new RoleInfo();
        role.setRoleId("r1");
        role.setRoleName("勇者");
        role.setServerID("1");
        role.setServerName("一区");
        role.setLevel(1);
        role.setDataType(0);
        return role;
    }

    /**
     * Asks the game's server (the stand-in) to sign an order, then hands it to the SDK.
     */
    private void pay() {
        // The order URL is built when the button is tapped, so it carries SdkConfig.username as it
        // stands at that moment; with username "u1" it reads HOST +
        // "/standin/order?username=u1&goodsName=gold&goodsID=g1&amount=6".
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... url) {
                try (InputStream in = new URL(url[0]).openStream()) {
                    // The delimiter "\A" matches only the start of input, so next() returns the
                    // whole response body as one string.
                    return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                } catch (Exception e) {
                    // Any failure, including an empty body that makes next() throw, yields "", and
                    // that empty string is still passed to SdkFacade.pay.
                    return "";
                }
            }

            @Override
            protected void onPostExecute(String order) {
                SdkFacade.pay(order);
            }
        }.execute(HOST + "/standin/order?username=" + SdkConfig.username + "&goodsName=gold&goodsID=g1&amount=6");
    }

    /**
     * Each lifecycle override calls super first, then passes the same activity or arguments on to
     * SdkFacade.
     */
    @Override
    protected void onStart() {
        super.onStart();
        SdkFacade.onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SdkFacade.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SdkFacade.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        SdkFacade.onStop(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        SdkFacade.onRestart(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SdkFacade.onDestroy(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SdkFacade.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SdkFacade.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SdkFacade.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
