/*
 * Checks what happens before any login. Application start records the SDK version and logs an init
 * call with the example channel, the splash hands over to the example game, and init posts a start
 * report and reads the server config. It also covers a denied phone-state permission and the
 * pause, resume and destroy forwards. Record checks begin at the size of StandInServer.records
 * taken before the action, so reports from earlier tests are ignored.
 */
package app.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ViewAnimator;

import app.gamesdk.example.ExampleGameActivity;
import app.gamesdk.standin.StandInServer;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * App start, SDK init and the lifecycle forwards, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Lets uploads started by the test finish before the next test starts a new main looper.
     */
    @After
    public void settle() {
        GameRun.settle();
    }

    @Test
    public void appStartInitsChannelAndSplashOpensGame() {
        Context app = RuntimeEnvironment.getApplication();
        // Application start alone, with no activity built yet, has stored the SDK version in these
        // preferences.
        assertEquals(SdkConfig.sdkVersion, app.getSharedPreferences("BuglySdkInfos", 0).getString("YOUR_BUGLY_APP_ID", null));
        assertTrue(ToutiaoSdk.calls.contains("init appName=示例游戏 channel=example appId=100001"));

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(GameSplashActivity.class, launcher).setup().get();
        ViewAnimator switcher = splash.findViewById(GameRun.id("sdk_splash"));
        // Before any time passes the splash shows a single child and has started nothing.
        assertEquals(1, switcher.getChildCount());
        assertTrue(shadowOf(splash).getNextStartedActivity() == null);

        // Three seconds of main-looper time are enough for the splash to start the game and finish
        // itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(ExampleGameActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void initSendsStartReportAndReadsServerConfig() throws Exception {
        StandInServer.setServicePhone("4001112222");
        StandInServer.setMonitor(true);
        int from = StandInServer.records.size();
        GameRun.launch();

        JSONObject start = new JSONObject(GameRun.waitForRecord(from, "/sdkv2/member_stay/boot"));
        assertEquals("2001", start.getString("gameid"));
        // promotion_data travels as a JSON string inside the JSON body, so it is compared as text.
        assertEquals("{\"promotion_id\":\"0\",\"promotion_name\":\"example\"}", start.getString("promotion_data"));
        // Init also sends a report with type 1 and an empty username.
        GameRun.waitFor(() -> StandInServer.records.toString().contains("\"type\":\"1\",\"username\":\"\",\"os_version\""));
        GameRun.waitFor(() -> "4001112222".equals(SdkConfig.servicePhone) && SdkConfig.monitorEnabled);
        assertEquals("1.0", SdkConfig.gameVersion);
        assertTrue(PermissionUtils.isReady());
        // Uploads are waited out before the monitor is turned off, so the flag and the server are
        // back to off for the tests that follow.
        GameRun.settle();
        SdkConfig.monitorEnabled = false;
        StandInServer.setMonitor(false);
    }

    @Test
    public void initWaitsForThePermissionAnswer() {
        // With the permission denied, building the game makes it ask for the permission instead of
        // starting init right away.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        Activity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        int from = StandInServer.records.size();
        String[] asked = shadowOf(game).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_PHONE_STATE, asked[0]);

        int code = shadowOf(game).getLastRequestedPermission().requestCode;
        // Answers with -1, a denial; init still goes ahead and sends the start report.
        SdkFacade.onRequestPermissionsResult(code, asked, new int[]{-1});
        GameRun.waitForRecord(from, "/sdkv2/member_stay/boot");
        // A second answer must not start init again; after idling, exactly one start record is
        // counted.
        SdkFacade.onRequestPermissionsResult(code, asked, new int[]{-1});
        shadowOf(Looper.getMainLooper()).idle();
        // The trailing space matches the path-then-space record format, so a longer path with the
        // same prefix is not counted.
        assertEquals(1, GameRun.recordsSince(from).stream()
                .filter(r -> r.startsWith("/sdkv2/member_stay/boot ")).count());
    }

    @Test
    public void lifecycleForwardsReportPauseResumeAndGameEnd() throws Exception {
        int from = StandInServer.records.size();
        ActivityController<ExampleGameActivity> game = GameRun.launch();
        // Keeps the start report's id to compare with the quit report later.
        String startId = new JSONObject(GameRun.waitForRecord(from, "/sdkv2/member_stay/boot")).getString("id");
        int calls = ToutiaoSdk.calls.size();

        from = StandInServer.records.size();
        game.pause();
        // Only the newest record is looked at, so this waits until the pause report with type 2 is
        // the last one sent; resume must then be followed by type 3.
        GameRun.waitFor(() -> StandInServer.records.subList(StandInServer.records.size() - 1, StandInServer.records.size()).toString().contains("\"type\":\"2\""));
        game.resume();
        GameRun.waitFor(() -> StandInServer.records.subList(StandInServer.records.size() - 1, StandInServer.records.size()).toString().contains("\"type\":\"3\""));
        // The recorded SDK calls gain exactly onPause and onResume, in that order, from the two
        // forwards.
        assertEquals(java.util.Arrays.asList("onPause", "onResume"), ToutiaoSdk.calls.subList(calls, ToutiaoSdk.calls.size()));

        // Destroying the game sends the quit report, which carries the same id as the start
        // report.
        game.pause().stop().destroy();
        assertEquals(startId, new JSONObject(GameRun.waitForRecord(from, "/sdkv2/member_stay/quit")).getString("id"));
    }
}
