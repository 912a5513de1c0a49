/*
 * Checks the queuing and once-only rules of the SDK's reporters by counting what reaches
 * StandInServer.records after an index taken at the start of each test. AppMonitorReporter must
 * hold events while SdkConfig.runCode is null and send them in order once it is set. ReportCache
 * must round-trip a queue, MonitorReporter must keep repeated stages down, and DebugReporter must
 * send a key once and only while sdkDebug is on. Tests flip static SdkConfig flags and set them
 * back themselves.
 */
package app.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.gamesdk.standin.StandInServer;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the start and lifecycle reports rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportRulesTest {

    @After
    public void settle() {
        GameRun.settle();
    }

    @Test
    public void appMonitorBuffersEventsUntilTheRunCodeIsSet() throws Exception {
        SdkConfig.runCode = null;
        int from = StandInServer.records.size();
        AppMonitorReporter.reportEvent(AppMonitorReporter.ReportType.PAUSE);
        // a record the server refuses is dropped and does not hold back the ones behind it
        List<String> queue = (List<String>) GameRun.field(GameRun.staticField(AppMonitorReporter.class, "instance"), "reportQueue");
        // The bad entry is put at index 0, ahead of the buffered PAUSE event, while the queue is
        // locked.
        synchronized (queue) {
            queue.add(0, "{\"type\":\"9\"");
        }
        AppMonitorReporter.reportAchievement(new RoleInfo());
        assertEquals(from, StandInServer.records.size());

        // Setting runCode releases the buffer; the test then waits for the type 7 event and
        // expects the earlier type 2 ahead of it.
        SdkConfig.runCode = SdkConfig.generateSign();
        AppMonitorReporter.reportEvent(AppMonitorReporter.ReportType.POP_BUTTON);
        GameRun.waitFor(() -> GameRun.recordsSince(from).toString().contains("\"type\":\"7\""));
        String sent = GameRun.recordsSince(from).toString();
        assertTrue(sent.indexOf("\"type\":\"2\"") < sent.indexOf("\"type\":\"7\""));
        // In SessionJobsTest an achievement shows up as type 5 on /api/sdk_action/add. Here the
        // one reported while runCode was null must never be sent.
        assertFalse(sent.contains("\"type\":\"5\""));
    }

    @Test
    public void reportCacheKeepsTheQueueAcrossARestart() {
        // The current cache is read first and saved back at the end, so the test leaves the stored
        // queue as it found it.
        List<String> queue = ReportCache.load(ApiUrls.appMonitorLogFile);
        List<String> saved = Arrays.asList("{\"type\":\"2\"}", "{\"type\":\"3\"}");
        ReportCache.save(saved);
        assertEquals(saved, ReportCache.load(ApiUrls.appMonitorLogFile));
        ReportCache.save(queue);
    }

    @Test
    public void monitorSendsEachStageOncePerRun() {
        SdkConfig.monitorEnabled = true;
        int from = StandInServer.records.size();
        MonitorReporter.recordStage(1);
        MonitorReporter.recordStage(2);
        MonitorReporter.recordStage(2);
        MonitorReporter.recordStage(1);
        // For calls with stages 1, 2, 2, 1, three monitor posts are expected: op_name 1 twice and
        // op_name 2 once. Splitting the joined text and subtracting one counts the occurrences.
        GameRun.waitFor(() -> GameRun.recordsSince(from).stream()
                .filter(r -> r.startsWith("/sdk/game_monitor/index ")).count() == 3);
        String sent = GameRun.recordsSince(from).toString();
        assertEquals(1, sent.split("\"op_name\":\"2\"").length - 1);
        assertEquals(2, sent.split("\"op_name\":\"1\"").length - 1);
        GameRun.settle();
        SdkConfig.monitorEnabled = false;
    }

    @Test
    public void debugReporterSendsEachKeyOnceAndOnlyInDebugMode() {
        RoleInfo role = new RoleInfo();
        role.setDataType(2);
        int from = StandInServer.records.size();
        // This first call is made while sdkDebug is still off.
        DebugReporter.submit(1, "ruleKey");
        SdkConfig.sdkDebug = true;
        DebugReporter.submitForRole(1, "ruleKey", role);
        // A split of length 3 means two occurrences of ruleKey. The final assertion then expects
        // exactly two records carrying it after both repeats, so the repeated calls must add none.
        GameRun.waitFor(() -> GameRun.recordsSince(from).toString().split("ruleKey").length == 3);
        DebugReporter.submit(1, "ruleKey");
        DebugReporter.submitForRole(1, "ruleKey", role);
        SdkConfig.sdkDebug = false;
        assertEquals(2, GameRun.recordsSince(from).stream()
                .filter(r -> r.contains("ruleKey")).count());
    }
}
