/*
 * When the splash sequence ends, it reads the GAME_ACTIVITY_NAME meta-data from this activity's
 * manifest entry. It starts the class of that name in this package with the splash animations,
 * then finishes itself. If the entry cannot be found, it only prints the stack trace and stays
 * open.
 */
package app.gamesdk;

import android.content.Intent;
import android.content.pm.PackageManager;

public class GameSplashActivity extends SplashActivity {
    @Override
    public void onSplashFinish() {
        try {
            final Object name = this.getApplicationContext().getPackageManager().getActivityInfo(this.getComponentName(), PackageManager.GET_META_DATA).metaData.get("GAME_ACTIVITY_NAME");
            final Intent intent = new Intent();
            intent.setClassName(this, String.valueOf(name));
            this.startActivity(intent);
            this.overridePendingTransition(ResourceUtils.getPrefixedResId(this, "anim", "sdk_splash_in"), ResourceUtils.getPrefixedResId(this, "anim", "sdk_splash_out"));
            this.finish();
        }
        catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
    }
}
