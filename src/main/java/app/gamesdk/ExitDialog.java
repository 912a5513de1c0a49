/*
 * A yes/no dialog; either button closes it, and only yes calls the SDK's exit callback.
 */
package app.gamesdk;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

/**
 * Asks whether to leave the game; yes calls the game's exit callback.
 */
class ExitDialog extends BaseDialog implements View.OnClickListener {

    public ExitDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getPrefixedResId(context, "layout", "sdk_exit"));
        findViewById(ResourceUtils.getPrefixedResId(context, "id", "sdk_exit_btn_yes")).setOnClickListener(this);
        findViewById(ResourceUtils.getPrefixedResId(context, "id", "sdk_exit_btn_no")).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The dialog closes before the callback runs; the callback gets null JSON, so in the
        // example game its text reads "exit ok: null" before the activity finishes.
        cancel();
        if (view.getId() == ResourceUtils.getPrefixedResId(context, "id", "sdk_exit_btn_yes")) {
            SdkImpl.getInstance().getExitCallback().onSuccess(null);
        }
    }
}
