/*
 * Shows the entry screen with four actions: one-key login, the login dialog, the register dialog
 * and the user agreement. onCreate inflates the layout and bindViews then sets this dialog as
 * click listener on each of the four views, and onClick tells them apart by resource ids resolved
 * by name.
 */
package app.gamesdk;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.sdk.gson.models.OPLogEnums;

/**
 * Main entry dialog to roll off register, one-key register and user login
 * Shown from the login dialog once no stored account remains.
 */
class MainPageDialog extends BaseDialog implements View.OnClickListener {

    public MainPageDialog(Context context) {
        super(context);
    }

    /**
     * Needs the layout from onCreate in place, because each id is looked up by name in the
     * inflated view tree.
     */
    private void bindViews() {
        // FindViewById
        this.findViewById(ResourceUtils.getPrefixedResId(context, "id", "sdk_main_page_btn_one_key")).setOnClickListener(this);
        this.findViewById(ResourceUtils.getPrefixedResId(context, "id", "sdk_main_page_btn_login")).setOnClickListener(this);
        this.findViewById(ResourceUtils.getPrefixedResId(context, "id", "sdk_main_page_btn_register")).setOnClickListener(this);
        this.findViewById(ResourceUtils.getPrefixedResId(context, "id", "sdk_main_page_agreement_txt")).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == ResourceUtils.getPrefixedResId(context, "id", "sdk_main_page_btn_one_key")) {
            // action to start one-key auto register
            LogReporter.getInstance().log(OPLogEnums.OPPosition_MP.mbsg);

            // Three of the four actions show their dialog and then cancel this one.
            new AutoLoginDialog(context, AuthDialog.AuthMode.LOGIN_ONE_KEY).show();
            cancel();
        } else if (view.getId() == ResourceUtils.getPrefixedResId(context, "id", "sdk_main_page_btn_login")) {
            // action to start user login
            LogReporter.getInstance().log(OPLogEnums.OPPosition_MP.mblg);

            new LoginDialog(context).show();
            cancel();
        } else if (view.getId() == ResourceUtils.getPrefixedResId(context, "id", "sdk_main_page_btn_register")) {
            // action to start roll off register
            LogReporter.getInstance().log(OPLogEnums.OPPosition_MP.mbr);

            new RegisterDialog(context).show();
            cancel();
        } else if (view.getId() == ResourceUtils.getPrefixedResId(context, "id", "sdk_main_page_agreement_txt")) {
            // action to show user agreement dialog
            LogReporter.getInstance().log(OPLogEnums.OPPosition_MP.mbua);

            // The agreement is the only action that leaves this dialog open underneath.
            SdkController.getInstance().openAgreement();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getPrefixedResId(context, "layout", "sdk_account_main_page"));
        bindViews();
    }
}
