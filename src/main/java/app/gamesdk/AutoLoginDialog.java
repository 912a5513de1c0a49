/*
 * Runs the automatic-login screen: once the layout is set up, a message is posted for 2000 ms
 * later, and when it arrives the login request is submitted unless the user has switched account
 * by then. In LOGIN_AUTO mode the last stored account is shown and sent to the member-token URL.
 * In LOGIN_ONE_KEY mode a random-registration request with empty parameters is sent. Switching
 * stops the pending message and any running request, clears the current account, and opens either
 * the login list or the main page depending on whether stored accounts remain.
 */
package app.gamesdk;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.sdk.gson.models.OPLogEnums;

class AutoLoginDialog extends AuthDialog {

    /**
     * Request handle returned by submit; it stays null until the delayed message fires, and
     * switching disconnects and nulls it.
     */
    private HttpClient loginTask;
    private TextView accountText;
    /**
     * Set only in LOGIN_AUTO mode; its key is displayed and passed to submit, and its value goes
     * into the request parameters.
     */
    private KeyValue savedAccount;
    private Button switchButton;
    private ImageButton closeButton;
    /**
     * Once true it stays true, so a login message handled after a switch does nothing.
     */
    private boolean cancelled = false;
    private TextView noticeText;
    // starts the login after a short delay unless the user switched account
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (!cancelled) {
                startLogin();
            }
            return true;
        }
    });

    public AutoLoginDialog(Context context, AuthMode mode) {
        super(context, mode);
    }

    /**
     * Empty on purpose, so the back key cannot dismiss the dialog while the login is pending.
     */
    @Override
    public void onBackPressed() {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getPrefixedResId(context, "layout", "sdk_account_login_auto"));
        initViews();
    }

    private void initViews() {
        closeButton = findViewById(ResourceUtils.getPrefixedResId(context, "id", "sdk_top_bar_csc"));
        switchButton = findViewById(ResourceUtils.getPrefixedResId(context, "id", "sdk_auto_btn_switch"));
        accountText = findViewById(ResourceUtils.getPrefixedResId(context, "id", "sdk_auto_txt_account"));
        noticeText = findViewById(ResourceUtils.getPrefixedResId(context, "id", "sdk_auto_txt_notice"));
        closeButton.setVisibility(View.GONE);
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Order matters: the flag and message removal come first so no login can start,
                // then any request already sent is dropped before the account is cleared.
                cancelled = true;
                handler.removeMessages(0);
                if (loginTask != null) {
                    loginTask.disconnect();
                    loginTask = null;
                }
                LogReporter.getInstance().log(OPLogEnums.OPPosition_G.gbc);
                SdkImpl.getInstance().clearAccount();
                // With stored accounts left the user picks one from the login list; with none, the
                // main page is shown.
                if (SdkImpl.getInstance().getAccountStore().hasAccounts()) {
                    new LoginDialog(context).show();
                } else {
                    new MainPageDialog(context).show();
                }
                cancel();
            }
        });
        if (getMode() == AuthMode.LOGIN_AUTO) {
            savedAccount = SdkImpl.getInstance().getAccountStore().getLastAccount();
            accountText.setText(savedAccount.getKey());
        }
        // The what value 0 must match removeMessages(0) in the switch listener, or switching could
        // not stop the login.
        handler.sendEmptyMessageDelayed(0, 2000);
    }

    private void startLogin() {
        // Modes other than these two send nothing, and loginTask stays null.
        if (getMode() == AuthMode.LOGIN_AUTO) {
            // The token itself is masked in the debug line; only the URL is logged.
            Logger.debug("auto_login_token:***|" + ApiUrls.memberTokenUrl);
            loginTask = submit(ApiUrls.memberTokenUrl, RequestParams.getRegisterParams("", "",
                    savedAccount.getValue()), savedAccount.getKey());
        } else if (getMode() == AuthMode.LOGIN_ONE_KEY) {
            loginTask = submit(ApiUrls.memberRandRegUrl, RequestParams.getRegisterParams("", "",
                    ""));
        }
    }
}
