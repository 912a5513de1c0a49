/*
 * Shows each message as a long toast, keeping the last message text and time in static fields
 * shared by every caller.
 */
package app.gamesdk;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    private static long lastShownTime = 0, currentTime = 0;
    private static String lastMessage;

    public static void showToast(Context context, String msg) {
        currentTime = System.currentTimeMillis();
        // msg must not be null. A repeat of the last message is shown only when the clock has
        // moved on since the previous call.
        if(msg.equals(lastMessage)) {
            if (currentTime - lastShownTime > 0) {
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            }
        } else {
            lastMessage = msg;
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }
        lastShownTime = currentTime;
    }
}
