package app.gamesdk;

import static app.gamesdk.GameRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import app.gamesdk.standin.StandInServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Exit, switch account, role report, debug report, operation log and HttpClient2, from the example
 * game against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {

    @After
    public void settle() {
        GameRun.settle();
    }

    @Test
    public void exitAppAsksAndYesCallsTheGamesExit() {
        Activity game = launch().get();
        SdkFacade.exitApp();
        Dialog exit = waitForDialog(ExitDialog.class);
        // No must close the dialog and leave the game running; yes at the second prompt must
        // finish the Activity.
        click(exit, "sdk_exit_btn_no");
        assertFalse(exit.isShowing() || game.isFinishing());

        SdkFacade.exitApp();
        click(waitForDialog(ExitDialog.class), "sdk_exit_btn_yes");
        assertTrue(game.isFinishing());
    }

    @Test
    public void switchAccountKeepsOrDropsTheLastAccount() {
        Activity game = launch().get();
        String name = newName();
        registerByName(game, name);

        // Without dropping, the auto-login dialog shows the last name and SdkConfig keeps it.
        // Dropping must clear both SdkConfig.username and the stored last account to "".
        SdkFacade.switchAccount(false);
        Dialog auto = waitForDialog(AutoLoginDialog.class);
        assertTrue(texts(auto.getWindow().getDecorView()).contains(name));
        assertEquals(name, SdkConfig.username);
        auto.dismiss();

        SdkFacade.switchAccount(true);
        waitForDialog(LoginDialog.class);
        assertEquals("", SdkConfig.username);
        assertEquals("", AccountStore.getInstance().getLastAccount().getKey());
    }

    @Test
    public void roleReportGoesToServerMonitorAndChannel() throws Exception {
        Activity game = launch().get();
        registerByName(game, newName());
        int from = StandInServer.records.size(), calls = ToutiaoSdk.calls.size();

        RoleInfo named = role(0, 1);
        // The quotes check that the names survive JSON escaping and the encrypted report: the
        // server decrypts data and parses it back, so the values must come back unchanged.
        named.setRoleName("Tom \"Cat\"");
        named.setServerName("S1 \"East\"");
        SdkFacade.reportAchievement(named);
        JSONObject sent = new JSONObject(waitForRecord(from, "/sdkv2/member/achievement"));
        assertEquals("r7", sent.getString("roleID"));
        assertEquals("Tom \"Cat\"", sent.getString("roleName"));
        assertEquals("S1 \"East\"", sent.getString("serverName"));
        assertEquals(SdkConfig.username, sent.getString("userName"));
        // The same report must also reach /api/sdk_action/add as a type 5 record carrying the role
        // name.
        waitFor(() -> recordsSince(from).stream().anyMatch(r -> r.startsWith("/api/sdk_action/add ") && r.contains("\"type\":\"5\"")
                && r.contains("Tom")));
        // The channel calls since the baseline must be exactly two. The dataType 0, level 1 report
        // above gives create_gamerole with level 1, and this dataType 2, level 3 report gives
        // update_level with level 3.
        SdkFacade.reportAchievement(role(2, 3));
        assertEquals(List.of("event create_gamerole {\"gamerole_id\":\"r7\",\"level\":1}",
                "event update_level {\"gamerole_id\":\"r7\",\"level\":3}"), ToutiaoSdk.calls.subList(calls, ToutiaoSdk.calls.size()));
    }

    @Test
    public void startReportTurnsDebugOnAndEachEntryGoesOnce() throws Exception {
        // With the server's debug switch on, its member_stay/boot answer carries sdkdebug "1". The
        // test waits for SdkConfig.sdkDebug to turn on after launch rather than setting it.
        StandInServer.setSdkDebug(true);
        SdkConfig.sdkDebug = false;
        try {
            DebugReporter.submitForRole(1, "achievement", role(1, 1));
            launch();
            waitFor(() -> SdkConfig.sdkDebug);
            int from = StandInServer.records.size();
            SdkFacade.reportAchievement(role(1, 1));
            SdkFacade.reportAchievement(role(1, 1));
            // DebugReporter's pendingReports map is read by reflection, and the test waits for it
            // to empty before counting.
            Map<?, ?> pending = (Map<?, ?>) field(staticField(DebugReporter.class, "instance"), "pendingReports");
            waitFor(() -> pending.isEmpty());
            List<String> sent = new ArrayList<>();
            for (String record : recordsSince(from)) {
                // Every record is "PATH JSON" because the server writes it so, which makes the
                // text after the first space parse for every path.
                JSONObject entry = new JSONObject(record.substring(record.indexOf(' ') + 1));
                if (record.startsWith("/sdk/sdkdebug/index ")) {
                    // The key is iname plus the nested dataType, for example "achievement1" for
                    // role(1, 1). optString gives "" when dataType is absent, so the launch entry
                    // reads just "Application".
                    sent.add(entry.getString("iname") + new JSONObject(entry.getString("data")).optString("dataType"));
                }
            }
            assertTrue(sent.toString(), sent.contains("Application") && sent.contains("achievement1"));
            // The size must equal the distinct count, though the achievement was submitted once
            // before launch and reported twice after.
            assertEquals(sent.toString(), sent.size(), sent.stream().distinct().count());
        } finally {
            // Both switches are restored even when an assertion fails, so debug mode does not leak
            // into later tests.
            SdkConfig.sdkDebug = false;
            StandInServer.setSdkDebug(false);
        }
    }

    @Test
    public void dialogPositionsLandInTheOperateLog() throws Exception {
        launch();
        SdkFacade.login();
        click(waitForDialog(MainPageDialog.class), "sdk_main_page_btn_register");
        // The log path holds a {{packageName}} placeholder, filled here as the SDK would. The last
        // line must be a number, then the position tag.
        List<String> lines = Files.readAllLines(Paths.get(ApiUrls.operateLogFile.replace("{{packageName}}", SdkApplication.packageName)),
                StandardCharsets.UTF_8);
        assertTrue(lines.get(lines.size() - 1).matches("\\d+ OPPosition_MP mbr"));
    }

    @Test
    public void httpClient2GetsAndSendsWithAndWithoutGzip() throws Exception {
        String base = "http://127.0.0.1:" + PORT;
        assertTrue(HttpClient2.getInstance().get(base + "/index.php/sdkv3/msg_api/resources/").contains("\"refresh_interval\":60"));
        byte[] body = "{\"名字\":\"勇者\"}".getBytes(StandardCharsets.UTF_8);
        // The echo endpoint gunzips a body sent with Content-Encoding gzip and returns the
        // Content-Type header. Both calls must therefore get the same UTF-8 text back, each with
        // the type it sent.
        JSONObject zipped = new JSONObject(HttpClient2.getInstance().sendWithOptions(base + "/standin/echo", body, true, "application/json", false))
                .getJSONObject("data");
        assertEquals("{\"名字\":\"勇者\"}", zipped.getString("body"));
        assertEquals("application/json", zipped.getString("content_type"));
        JSONObject plain = new JSONObject(HttpClient2.getInstance().sendWithOptions(base + "/standin/echo", body, false, "text/plain", true))
                .getJSONObject("data");
        assertEquals("{\"名字\":\"勇者\"}", plain.getString("body"));
        assertEquals("text/plain", plain.getString("content_type"));
        try {
            HttpClient2.getInstance().get(base + "/standin/none");
            throw new AssertionError("no SdkException");
        } catch (SdkException e) {
            assertEquals(404, e.getCode());
        }
    }

    @Test
    public void httpClientReportsAnAnswerCutShortAsAFailure() {
        // The stall endpoint sends the first line of its JSON and waits 3 s before the rest. With
        // timeoutMs lowered to 1000, only onFailure is expected, with result -5000. The old
        // timeout is restored in finally.
        int timeout = HttpClient.timeoutMs;
        HttpClient.timeoutMs = 1000;
        JSONObject[] answer = new JSONObject[2];
        try {
            HttpClient.createGet("http://127.0.0.1:" + PORT + "/standin/stall", "", new RequestCallback() {
                public void onStart() {
                }

                public void onSuccess(JSONObject json) {
                    answer[0] = json;
                }

                public void onFailure(JSONObject json) {
                    answer[1] = json;
                }
            });
            waitFor(() -> answer[0] != null || answer[1] != null);
        } finally {
            HttpClient.timeoutMs = timeout;
        }
        assertEquals(null, answer[0]);
        assertEquals(-5000, answer[1].optInt("result"));
    }

    /**
     * Every role gets id r7, so all reports in a test name the same role, and the expected channel
     * JSON can spell out "r7".
     */
    private static RoleInfo role(int dataType, int level) {
        RoleInfo role = new RoleInfo();
        role.setRoleId("r7");
        role.setLevel(level);
        role.setDataType(dataType);
        return role;
    }
}
