package app.gamesdk;

import android.os.Environment;

import app.gamesdk.standin.StandInServer;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * Robolectric's application for the tests: external storage mounted, as on a device, and the SDK
 * pointed at the stand-in server, before anything loads ApiUrls (it keeps the first hosts and path
 * it sees for the whole run).
 */
public class TestSdkApplication extends SdkApplication {

    @Override
    public void onCreate() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StandInServer.start(GameRun.PORT);
        SdkConfig.passportUrl = "http://127.0.0.1:" + GameRun.PORT;
        SdkConfig.wwwHost = SdkConfig.passportUrl;
        SdkConfig.payUrl = SdkConfig.passportUrl + "/sdkv2/pay";
        super.onCreate();
    }
}
