/*
 * Shows a customer service dialog with the phone number passed to the constructor. Its back button
 * opens RegisterDialog when the origin is RegisterView, and LoginDialog for LoginView or a null
 * origin, then cancels this dialog.
 */
package app.gamesdk;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * Customer service: shows the service phone number. The back button reopens the dialog named by
 * the origin and then closes this one.
 */
class ServerDialog extends BaseDialog implements View.OnClickListener {

    public enum Origin {
        LoginView, RegisterView
    }

    /**
     * Kept from the constructor until onCreate puts it into the phone text view.
     */
    private String phone;
    private Origin origin;

    public ServerDialog(Context context, String phone, Origin origin) {
        super(context);

        this.phone = phone;
        this.origin = origin;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == ResourceUtils.getPrefixedResId(context, "id", "sdk_server_btn_back")) {
            if (origin == Origin.RegisterView) {
                new RegisterDialog(context).show();
            } else {
                new LoginDialog(context).show();
            }
            // The next dialog is shown before this one is cancelled, so it is already up when this
            // one closes.
            cancel();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getPrefixedResId(context, "layout", "sdk_account_server"));

        ImageButton backButton = findViewById(ResourceUtils.getPrefixedResId(context, "id", "sdk_server_btn_back"));
        TextView phoneText = findViewById(ResourceUtils.getPrefixedResId(context, "id", "sdk_server_txt_phone"));

        backButton.setOnClickListener(this);
        phoneText.setText(phone);
    }
}
