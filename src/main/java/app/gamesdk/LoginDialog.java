/*
 * Presents the login screen with two switchable layouts, username with password and phone with SMS
 * code, and turns the user's input into one of three login requests handed to submit from
 * AuthDialog. onCreate inflates the layout, then bindViews wires every view to this dialog as
 * listener and fills both account dropdowns from the account store through loadAccounts, and only
 * after that is the code sender built around the bound code button. The token of the picked
 * history account is kept in a field and is sent only while the password field still holds the
 * placeholder string. Navigation buttons open another dialog and cancel this one, and deleting the
 * last stored account switches to the main page dialog.
 */
package app.gamesdk;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.sdk.gson.help.MyDrawableEditText;
import com.sdk.gson.models.OPLogEnums;

import java.util.ArrayList;
import java.util.List;

/**
 * One instance serves as click, focus, item-click and right-drawable listener for all of its
 * views, so each callback tells views apart by comparing the view id with resource ids looked up
 * by name at runtime.
 */
class LoginDialog extends AuthDialog implements View.OnClickListener, View.OnFocusChangeListener, AdapterView.OnItemClickListener, MyDrawableEditText.OnDrawableRightListener {
    private View userLayout, phoneLayout;
    private ImageButton serviceButton, registerButton, guestButton;
    private MyDrawableEditText phoneInput, codeInput, userInput, pswInput;
    private Button codeButton, loginPhoneButton, loginUserButton;
    private TextView loginByNameButton, loginByCodeButton, findAccountButton, findPswButton;
    private AccountAdapter phoneAdapter, userAdapter;
    private ListView phoneList, userList;

    /**
     * Token of the account last picked from history, or of the first stored account at startup;
     * login sends it only when the password field still holds the placeholder.
     */
    private String token;
    /**
     * Created in onCreate after bindViews, so it is null until the layout is bound; the handlers
     * that use it run only on taps after that point.
     */
    private VerifyCodeSender codeSender;

    /**
     * When non-null, bindViews shows this name instead of prefilling from stored accounts, so the
     * token stays null and the user must type a real password.
     */
    private String presetUsername;

    /**
     * Replaced in loadAccounts by the store's list; this is the list the user dropdown shows and
     * the delete handler saves back.
     */
    List<KeyValue> accounts;
    /**
     * Holds the same KeyValue objects as accounts, filtered to keys that pass the phone number
     * check; the phone dropdown shows it.
     */
    List<KeyValue> phoneAccounts = new ArrayList<>();

    public LoginDialog(Context context) {
        super(context, AuthMode.LOGIN);

        accounts = new ArrayList<>();
    }

    /**
     * Build login dialog with preset username
     *
     * @param context  activity context
     * @param username preset username
     */
    public LoginDialog(Context context, String username) {
        super(context, AuthMode.LOGIN);

        accounts = new ArrayList<>();
        this.presetUsername = username;
    }

    /**
     * Submit login request to server
     *
     * @param username           username or phone number
     * @param password           password, the placeholder when the stored token is used, or empty for SMS login
     * @param code               SMS code
     * @param storedToken        stored token, used only together with the placeholder password
     */
    private void login(String username, String password, String code, String storedToken) {
        List<NameValuePair> params;
        String api;

        // Routing example: a phone with empty password and code "123456" takes the SMS branch; a
        // name with the placeholder and token "t1" goes to memberTokenUrl; a name with "secret1"
        // and token "t1" has its token blanked and goes to memberLoginUrl.
        if (TextUtils.isEmpty(password)) {
            // SMS code login
            params = RequestParams.getPhoneLoginParams(username, code, "");
            api = ApiUrls.memberVloginUrl;
        } else {
            // both password & token login
            // auth with token: a meaningless password & valid token
            if (!"••••••••".equals(password)) {
                // A typed password overrides any token left from a picked history account, so the
                // request becomes a plain password login.
                storedToken = "";
            }
            params = RequestParams.getRegisterParams(username, password, storedToken);

            // token login
            if (!TextUtils.isEmpty(storedToken)) {
                api = ApiUrls.memberTokenUrl;
            } else {
                // Also reached with the placeholder when the token is null or empty, since
                // TextUtils.isEmpty treats both alike.
                api = ApiUrls.memberLoginUrl;
            }
        }

        // All three routes share this call; only the endpoint and the parameter list differ.
        submit(api, params, username);
    }

    /**
     * When delete a history account from account list,
     * these two list should be updated together
     */
    private void removeAccount(List<KeyValue> list, KeyValue item) {
        // Null items and null or empty keys are ignored; otherwise only the first entry with an
        // equal key is removed, matched by key rather than by object identity.
        if (item == null || item.getKey() == null || item.getKey().equals("")) {
            return;
        }

        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getKey().equals(item.getKey())) {
                list.remove(i);
                break;
            }
        }
    }

    /**
     * Validate phone number and SMS code
     */
    private boolean validatePhoneCode(String username, String code) {
        // check phone number format
        if (!PhoneValidator.isPhoneNumber(username)) {
            showToast("请输入正确的手机号");
            return false;
        } else if (code.equalsIgnoreCase("")) {
            showToast("请输入短信验证码");
            return false;
        }

        return true;
    }

    /**
     * Validate username and password length
     */
    private boolean validateUserLogin(String username, String password) {
        // check empty
        if (TextUtils.isEmpty(username)) {
            showToast("请输入用户名");
            return false;
        } else if (password.equalsIgnoreCase("")) {
            showToast("请输入密码");
            return false;
        } else if (password.length() < 6 || password.length() > 20) {
            showToast("密码为6-20位的字母和数字组合");
            return false;
        }

        return true;
    }

    /**
     * Show error alert if phone number not qualified
     */
    private boolean validatePhone(String username) {
        // Used before requesting a code; unlike validatePhoneCode it reports an empty number
        // separately from a malformed one.
        if (username.equalsIgnoreCase("")) {
            showToast("请输入手机号");
            return false;
        } else if (!PhoneValidator.isPhoneNumber(username)) {
            showToast("请输入正确格式手机号");
            return false;
        }
        return true;
    }

    /**
     * Must run after setContentView, because every findViewById here resolves ids by name against
     * the inflated layout.
     */
    private void bindViews() {
        serviceButton = this.findViewById(ResourceUtils.getPrefixedResId(context, "id", "sdk_top_bar_csc"));

        // FindViewById
        phoneLayout = this.findViewById(ResourceUtils.getPrefixedResId(context, "id", "sdk_login_layout_phone"));
        userLayout = this.findViewById(ResourceUtils.getPrefixedResId(context, "id", "sdk_login_layout_user"));
        // default layout is user login
        userLayout.setVisibility(View.VISIBLE);
        phoneLayout.setVisibility(View.GONE);

        phoneInput = this.findViewById(ResourceUtils.getPrefixedResId(context, "id", "sdk_login_p_input_phone"));
        codeInput = this.findViewById(ResourceUtils.getPrefixedResId(context, "id", "sdk_login_p_input_code"));
        codeButton = this.findViewById(ResourceUtils.getPrefixedResId(context, "id", "sdk_login_p_btn_code"));
        loginPhoneButton = this.findViewById(ResourceUtils.getPrefixedResId(context, "id", "sdk_login_p_btn_login_phone"));
        loginByNameButton = this.findViewById(ResourceUtils.getPrefixedResId(context, "id", "sdk_login_p_btn_login_by_name"));

        userInput = this.findViewById(ResourceUtils.getPrefixedResId(context, "id", "sdk_login_input_user"));
        pswInput = this.findViewById(ResourceUtils.getPrefixedResId(context, "id", "sdk_login_input_psw"));
        loginUserButton = this.findViewById(ResourceUtils.getPrefixedResId(context, "id", "sdk_login_btn_login_user"));
        loginByCodeButton = this.findViewById(ResourceUtils.getPrefixedResId(context, "id", "sdk_login_btn_login_by_code"));

        registerButton = this.findViewById(ResourceUtils.getPrefixedResId(context, "id", "sdk_login_btn_reg"));
        guestButton = this.findViewById(ResourceUtils.getPrefixedResId(context, "id", "sdk_login_guest"));

        findAccountButton = this.findViewById(ResourceUtils.getPrefixedResId(context, "id", "sdk_login_btn_find_account"));
        findPswButton = this.findViewById(ResourceUtils.getPrefixedResId(context, "id", "sdk_login_btn_find_psw"));

        phoneList = this.findViewById(ResourceUtils.getPrefixedResId(context, "id", "sdk_login_p_list"));
        userList = this.findViewById(ResourceUtils.getPrefixedResId(context, "id", "sdk_login_list"));

        // default is invisible
        phoneList.setVisibility(View.GONE);
        userList.setVisibility(View.GONE);

        // BindData
        loadAccounts();
        phoneList.setAdapter(phoneAdapter);
        userList.setAdapter(userAdapter);

        // Listeners
        phoneList.setOnItemClickListener(this);
        userList.setOnItemClickListener(this);
        serviceButton.setOnClickListener(this);

        codeButton.setOnClickListener(this);
        loginPhoneButton.setOnClickListener(this);
        loginByNameButton.setOnClickListener(this);

        loginUserButton.setOnClickListener(this);
        loginByCodeButton.setOnClickListener(this);

        registerButton.setOnClickListener(this);
        guestButton.setOnClickListener(this);

        findAccountButton.setOnClickListener(this);
        findPswButton.setOnClickListener(this);

        phoneInput.setOnFocusChangeListener(this);
        codeInput.setOnFocusChangeListener(this);

        userInput.setOnFocusChangeListener(this);
        pswInput.setOnFocusChangeListener(this);

        // On the password field the right-drawable toggles visibility; on the two account fields
        // it opens or hides the history dropdown.
        pswInput.setOnDrawableRightListener(this);
        phoneInput.setOnDrawableRightListener(this);
        userInput.setOnDrawableRightListener(this);

        // TextChanged, we should clear the password
        userInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Fires on every change including programmatic setText, so prefilling or picking
                // an account clears the password; that is why the placeholder is always written
                // after the username.
                pswInput.setText("");
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

        });

        // If a presetUsername is set, we display it by default
        if (presetUsername != null) {
            userInput.setText(presetUsername);
        } else {
            // Try display the last used account
            if (phoneAccounts.size() > 0) {
                // The phone field is prefilled with the first account whose key passed the phone
                // check.
                phoneInput.setText(phoneAccounts.get(0).getKey());
            }
            if (accounts.size() > 0) {
                userInput.setText(accounts.get(0).getKey());
                // Token and placeholder are set after userInput.setText, whose watcher would
                // otherwise wipe the placeholder at once.
                token = accounts.get(0).getValue();
                pswInput.setText("••••••••");
            }
        }
    }

    /**
     * Called once from bindViews; phoneAccounts is appended to here, not cleared.
     */
    private void loadAccounts() {
        accounts = SdkImpl.getInstance().getAccountStore().getAccounts();	// stored accounts cache
        for (KeyValue keyValue : accounts) {
            if (PhoneValidator.isPhoneNumber(keyValue.getKey())) {	// 是手机号
                phoneAccounts.add(keyValue);
            }
        }
        // Both adapters report delete taps to this dialog, so they arrive in the last branch of
        // onClick with the row's KeyValue expected as the view tag.
        phoneAdapter = new AccountAdapter(context, phoneAccounts);
        userAdapter = new AccountAdapter(context, accounts);

        phoneAdapter.setOnDeleteClickListener(this);
        userAdapter.setOnDeleteClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Any view matching none of the named ids falls through to the final branch and is treated
        // as a history delete button.
        if (view.getId() == ResourceUtils.getPrefixedResId(context, "id", "sdk_top_bar_csc")) {
            // Which analytics event is logged depends on the layout visible at the moment of the
            // tap.
            if (phoneLayout.getVisibility() == View.VISIBLE) {
                LogReporter.getInstance().log(OPLogEnums.OPPosition_LP.sbs);
            } else {
                LogReporter.getInstance().log(OPLogEnums.OPPosition_LU.lbs);
            }

            new ServerDialog(context, SdkConfig.servicePhone, ServerDialog.Origin.LoginView).show();
            // Every navigation here follows the same order: show the next dialog, then cancel this
            // one.
            cancel();
        } else if (view.getId() == ResourceUtils.getPrefixedResId(context, "id", "sdk_login_p_btn_code")) {
            LogReporter.getInstance().log(OPLogEnums.OPPosition_LP.sbc);

            String phoneString = phoneInput.getText().toString().trim();

            if (validatePhone(phoneString)) {
                // sendCode is reached only with a number that passed validatePhone.
                codeSender.sendCode(phoneString, VerifyCodeSender.CodeType.LoginCode);
            }
        } else if (view.getId() == ResourceUtils.getPrefixedResId(context, "id", "sdk_login_p_btn_login_phone")) {
            LogReporter.getInstance().log(OPLogEnums.OPPosition_LP.sblg);

            String phoneString = phoneInput.getText().toString().trim();
            String codeString = codeInput.getText().toString().trim();

            if (validatePhoneCode(phoneString, codeString)) {
                // Passing an empty password and an empty token routes login() to the SMS path.
                login(phoneString, "", codeString, "");
            }
        } else if (view.getId() == ResourceUtils.getPrefixedResId(context, "id", "sdk_login_btn_login_user")) {
            LogReporter.getInstance().log(OPLogEnums.OPPosition_LU.lblg);

            String userString = userInput.getText().toString().trim();
            String pswString = pswInput.getText().toString().trim();

            if (validateUserLogin(userString, pswString)) {
                // token may be left from an earlier pick; login discards it unless the password is
                // still the placeholder.
                login(userString, pswString, "", token);
            }
        } else if (view.getId() == ResourceUtils.getPrefixedResId(context, "id", "sdk_login_p_btn_login_by_name")) {
            LogReporter.getInstance().log(OPLogEnums.OPPosition_LP.sbsu);

            // Switching layouts clears the fields being left, stops any running code countdown and
            // hides both dropdowns.
            phoneInput.setText("");
            codeInput.setText("");

            phoneLayout.setVisibility(View.GONE);
            userLayout.setVisibility(View.VISIBLE);

            codeSender.cancelCountdown();

            phoneList.setVisibility(View.GONE);
            userList.setVisibility(View.GONE);
        } else if (view.getId() == ResourceUtils.getPrefixedResId(context, "id", "sdk_login_btn_login_by_code")) {
            LogReporter.getInstance().log(OPLogEnums.OPPosition_LU.lbsp);

            userInput.setText("");
            pswInput.setText("");
            // The code button gets its default label and is enabled again here, so the phone
            // layout always opens with a usable button.
            codeButton.setText(ResourceUtils.getPrefixedResId(context, "string", "sdk_string_btn_code"));
            codeButton.setEnabled(true);

            phoneLayout.setVisibility(View.VISIBLE);
            userLayout.setVisibility(View.GONE);

            codeSender.cancelCountdown();

            phoneList.setVisibility(View.GONE);
            userList.setVisibility(View.GONE);
        } else if (view.getId() == ResourceUtils.getPrefixedResId(context, "id", "sdk_login_btn_reg")) {
            if (phoneLayout.getVisibility() == View.VISIBLE) {
                LogReporter.getInstance().log(OPLogEnums.OPPosition_LP.sbsr);
            } else {
                LogReporter.getInstance().log(OPLogEnums.OPPosition_LU.lbsr);
            }

            new RegisterDialog(context).show();
            cancel();
        } else if (view.getId() == ResourceUtils.getPrefixedResId(context, "id", "sdk_login_guest")) {
            if (phoneLayout.getVisibility() == View.VISIBLE) {
                LogReporter.getInstance().log(OPLogEnums.OPPosition_LP.sbsg);
            } else {
                LogReporter.getInstance().log(OPLogEnums.OPPosition_LU.lbsg);
            }

            new AutoLoginDialog(context, AuthDialog.AuthMode.LOGIN_ONE_KEY).show();
            cancel();
        } else if (view.getId() == ResourceUtils.getPrefixedResId(context, "id", "sdk_login_btn_find_account")) {
            if (phoneLayout.getVisibility() == View.VISIBLE) {
                LogReporter.getInstance().log(OPLogEnums.OPPosition_LP.sbfa);
            } else {
                LogReporter.getInstance().log(OPLogEnums.OPPosition_LU.lbfa);
            }

            new FindAccountDialog(context).show();
            cancel();
        } else if (view.getId() == ResourceUtils.getPrefixedResId(context, "id", "sdk_login_btn_find_psw")) {
            if (phoneLayout.getVisibility() == View.VISIBLE) {
                LogReporter.getInstance().log(OPLogEnums.OPPosition_LP.sbfw);
            } else {
                LogReporter.getInstance().log(OPLogEnums.OPPosition_LU.lbfw);
            }

            new FindPswDialog(context).show();
            cancel();
        } else {
            // action for history account item delete
            KeyValue keyValue = (KeyValue) view.getTag();

            removeAccount(phoneAccounts, keyValue);
            removeAccount(accounts, keyValue);

            // The remaining list is saved as a whole, then the key is also deleted from the store
            // on its own.
            SdkImpl.getInstance().getAccountStore().saveAccounts(accounts);
            SdkImpl.getInstance().getAccountStore().deleteAccount(keyValue.getKey());

            // Only the visible layout's adapter is refreshed; the other list catches up when its
            // dropdown is next opened, since opening calls notifyDataSetChanged.
            if (phoneLayout.getVisibility() == View.VISIBLE) {
                LogReporter.getInstance().log(OPLogEnums.OPPosition_LP.sld);

                phoneAdapter.notifyDataSetChanged();
            } else {
                LogReporter.getInstance().log(OPLogEnums.OPPosition_LU.lld);

                userAdapter.notifyDataSetChanged();
            }

            // display main page if no stored accounts
            if (accounts.size() <= 0) {
                new MainPageDialog(context).show();
                cancel();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: layout first, then bindViews, then codeSender, which needs codeButton
        // already bound.
        setContentView(ResourceUtils.getPrefixedResId(context, "layout", "sdk_account_login"));
        bindViews();

        codeSender = new VerifyCodeSender(context, codeButton);
    }

    @Override
    public void onDrawableRightClick(View view) {
        // Direction is decided by comparing against the visible-password type: any other type,
        // including the starting one, switches to visible, and the visible type switches back to
        // masked.
        if (view.getId() == ResourceUtils.getPrefixedResId(context, "id", "sdk_login_input_psw")) {
            // in user login LAYOUT
            if (((EditText) view).getInputType() != (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
                ((EditText) view).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                ((EditText) view).setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                ((EditText) view).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                ((EditText) view).setTransformationMethod(PasswordTransformationMethod.getInstance());
            }

            LogReporter.getInstance().log(OPLogEnums.OPPosition_LU.lbe);
        } else if (view.getId() == ResourceUtils.getPrefixedResId(context, "id", "sdk_login_p_input_phone")) {
            // Opening a dropdown refreshes its adapter so earlier deletions show; a second tap
            // hides it again.
            if (phoneList.getVisibility() == View.GONE) {
                phoneList.setVisibility(View.VISIBLE);
                phoneAdapter.notifyDataSetChanged();
            } else {
                phoneList.setVisibility(View.GONE);
            }

            LogReporter.getInstance().log(OPLogEnums.OPPosition_LP.sbl);
        } else if (view.getId() == ResourceUtils.getPrefixedResId(context, "id", "sdk_login_input_user")) {

            if (userList.getVisibility() == View.GONE) {
                userList.setVisibility(View.VISIBLE);
                userAdapter.notifyDataSetChanged();
            } else {
                userList.setVisibility(View.GONE);
            }

            LogReporter.getInstance().log(OPLogEnums.OPPosition_LU.lbl);
        }
    }

    @Override
    public void onFocusChange(View view, boolean isFocus) {
        // Only gaining focus is logged; losing focus does nothing.
        if (isFocus) {
            if (view.getId() == ResourceUtils.getPrefixedResId(context, "id", "sdk_login_p_input_phone")) {
                LogReporter.getInstance().log(OPLogEnums.OPPosition_LP.stp);

            } else if (view.getId() == ResourceUtils.getPrefixedResId(context, "id", "sdk_login_p_input_code")) {
                LogReporter.getInstance().log(OPLogEnums.OPPosition_LP.stc);
            } else if (view.getId() == ResourceUtils.getPrefixedResId(context, "id", "sdk_login_input_user")) {
                LogReporter.getInstance().log(OPLogEnums.OPPosition_LU.lta);
            } else if (view.getId() == ResourceUtils.getPrefixedResId(context, "id", "sdk_login_input_psw")) {
                LogReporter.getInstance().log(OPLogEnums.OPPosition_LU.ltpw);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes phoneAccounts or accounts depending on which layout is visible,
        // matching the only dropdown that can be open in that layout.
        if (phoneLayout.getVisibility() == View.VISIBLE) {
            phoneInput.setText(phoneAccounts.get(position).getKey());
            phoneList.setVisibility(View.GONE);

            LogReporter.getInstance().log(OPLogEnums.OPPosition_LP.slp);
        } else {
            // Same order as in bindViews: username first, then token and placeholder, since the
            // username watcher clears the password.
            userInput.setText(accounts.get(position).getKey());
            token = accounts.get(position).getValue();
            pswInput.setText("••••••••");
            userList.setVisibility(View.GONE);

            LogReporter.getInstance().log(OPLogEnums.OPPosition_LU.llu);
        }
    }
}
