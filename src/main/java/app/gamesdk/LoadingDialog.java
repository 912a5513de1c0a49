/*
 * A modal progress dialog with one message line. Its layout and text view are bound in onCreate.
 * showMessage calls show before setting the text, because messageView is only found once show has
 * run onCreate.
 */
package app.gamesdk;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

class LoadingDialog extends Dialog
{
    protected Context context;
    private TextView messageView;
    
    public LoadingDialog(final Context context) {
        super(context, ResourceUtils.getPrefixedResId(context, "style", "sdk_dialog"));
        this.context = context;
    }
    
    /**
     * Left empty so the back key cannot dismiss the dialog.
     */
    public void onBackPressed() {
    }
    
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setCanceledOnTouchOutside(false);
        this.setContentView(ResourceUtils.getPrefixedResId(this.context, "layout", "sdk_progress_dialog"));
        this.messageView = this.findViewById(ResourceUtils.getPrefixedResId(this.context, "id", "sdk_progress_msg"));
    }
    
    public void showMessage(final String text) {
        try {
            this.show();
            this.messageView.setText(text);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
