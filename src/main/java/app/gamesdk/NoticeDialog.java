/*
 * A notice dialog that closes itself after a countdown. The OK button's label shows the seconds
 * left and is refreshed once a second by a chain of Handler messages, which cancels the dialog
 * once the count reaches one. Pressing OK stops the chain, logs a report event and cancels the
 * dialog. The top-bar view is hidden, and the back key is ignored.
 */
package app.gamesdk;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.sdk.gson.models.OPLogEnums;

class NoticeDialog extends BaseDialog
{
    private int countdown;
    Handler countdownHandler;
    private Button okButton;
    
    public NoticeDialog(final Context context) {
        super(context);
        this.countdown = 10;
        this.countdownHandler = new Handler(new Handler.Callback() {
            public boolean handleMessage(final Message message) {
                // The count starts at 10 and the label reads 10, 9, and so on down to 1, one
                // second apart. The tick after the label shows 1 cancels the dialog, so it closes
                // about ten seconds after it is shown.
                if (NoticeDialog.this.countdown > 1) {
                    NoticeDialog.this.countdown--;
                    NoticeDialog.this.okButton.setText("\u786e\u5b9a(" + NoticeDialog.this.countdown + "s\u540e\u81ea\u52a8\u5173\u95ed)");
                    NoticeDialog.this.countdownHandler.sendEmptyMessageDelayed(0, 1000L);
                }
                else {
                    NoticeDialog.this.cancel();
                }
                return true;
            }
        });
    }
    
    private void initViews() {
        this.okButton = this.findViewById(ResourceUtils.getPrefixedResId(this.context, "id", "sdk_notice_btn_ok"));
        this.findViewById(ResourceUtils.getPrefixedResId(this.context, "id", "sdk_top_bar_csc")).setVisibility(View.GONE);
        this.okButton.setText("\u786e\u5b9a(" + this.countdown + "s\u540e\u81ea\u52a8\u5173\u95ed)");
        this.okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                // Removing the pending message 0 first stops the chain, so no tick runs after the
                // dialog is gone.
                NoticeDialog.this.countdownHandler.removeMessages(0);
                LogReporter.getInstance().log(OPLogEnums.OPPosition_G.gbn);
                NoticeDialog.this.cancel();
            }
        });
        this.countdownHandler.sendEmptyMessageDelayed(0, 1000L);
    }
    
    public void onBackPressed() {
    }
    
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(ResourceUtils.getPrefixedResId(this.context, "layout", "sdk_notice_new_acc"));
        this.initViews();
    }
}
