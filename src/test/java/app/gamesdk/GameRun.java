/*
 * Shared helpers for the Robolectric tests. launch walks the launcher intent, the splash and the
 * game; waitFor spins the main looper against a wall-clock deadline; settle waits out the
 * reporters' uploads. The click, type and register helpers drive SDK dialogs by resource name.
 * StandInServer.records is read under its own lock, since server threads append to it while tests
 * read. newPhone and newName mix the clock with the shared seq counter, so each call gives a
 * different account on the long-lived server.
 */
package app.gamesdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.gamesdk.example.ExampleGameActivity;
import app.gamesdk.standin.StandInServer;

import java.util.Objects;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app as Android does, against the stand-in server on one port for the whole run.
 */
final class GameRun {
    /**
     * Comes from the standin.port system property, 18080 when unset; LoginTest restarts the server
     * on this same port after stopping it.
     */
    static final int PORT = Integer.getInteger("standin.port", 18080);

    private GameRun() {
    }

    /**
     * Launcher intent, the splash, then the example game it opens, with permissions granted.
     */
    static ActivityController<ExampleGameActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        // Granting both permissions up front keeps init from waiting for a permission answer,
        // which AppStartTest shows it does when denied.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(GameSplashActivity.class, launcher).setup().get();
        // Five seconds of looper time cover the splash delay, after which the splash has queued
        // the intent for the game.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        Intent next = shadowOf(splash).getNextStartedActivity();
        return Robolectric.buildActivity(ExampleGameActivity.class, next).setup();
    }

    /**
     * Runs the main looper until the condition holds; the SDK's requests answer on real threads.
     */
    static void waitFor(BooleanSupplier condition) {
        // Twenty seconds of real time, not looper time, because the answers come from real
        // threads.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Idling runs whatever those threads posted to the main looper; the short sleep gives
            // them time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Lets the reporters' uploads finish: their answers come through the main looper, which each
     * test starts anew, so a test must not end while one is on its way.
     */
    static void settle() {
        // First the cache loaded from the monitor log file must be empty.
        waitFor(() -> ReportCache.load(ApiUrls.appMonitorLogFile).isEmpty());
        // A one-element array, so the lambda can update the time it last saw an upload in
        // progress.
        long[] quietSince = {System.currentTimeMillis()};
        waitFor(() -> {
            if ((boolean) staticField(AppMonitorReporter.class, "uploading") || (boolean) staticField(MonitorReporter.class, "uploading")
                    || (boolean) staticField(DebugReporter.class, "uploading")) {
                quietSince[0] = System.currentTimeMillis();
            }
            // Done once none of the three reporters has been uploading for over 1.2 seconds; any
            // flag seen true restarts the count.
            return System.currentTimeMillis() - quietSince[0] > 1200;
        });
    }

    /**
     * The first record of the stand-in, from index from on, whose path is the given one.
     */
    static String waitForRecord(int from, String path) {
        String[] found = new String[1];
        waitFor(() -> {
            // Server threads may append while this reads, hence the lock on the list itself.
            synchronized (StandInServer.records) {
                for (String record : StandInServer.records.subList(from, StandInServer.records.size())) {
                    if (record.startsWith(path + " ")) {
                        // A record is the path, a space, then the body; only the body is returned.
                        // For path /a and record "/a {...}" the result is "{...}".
                        found[0] = record.substring(path.length() + 1);
                        return true;
                    }
                }
            }
            return false;
        });
        return found[0];
    }

    static Dialog waitForDialog(Class<? extends Dialog> type) {
        // Both checks are needed: the newest dialog may be of the right type but not yet showing,
        // or no longer showing.
        waitFor(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        // Only visible non-empty TextViews count, which includes subclasses such as EditText and
        // Button; each adds its text and a newline.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        // An invisible group hides its whole subtree, so its children are skipped; order is
        // depth-first in child order.
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /** A private field of the SDK's, for what the program keeps out of reach. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object target, String name) {
        try {
            // getDeclaredField looks only at the runtime class itself, so a field declared in a
            // superclass ends in AssertionError.
            java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A private static field of the SDK's. */
    static Object staticField(Class<?> type, String name) {
        try {
            java.lang.reflect.Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void setStaticField(Class<?> type, String name, Object value) {
        try {
            java.lang.reflect.Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The stand-in's records from index from on, copied under its lock. */
    static java.util.List<String> recordsSince(int from) {
        synchronized (StandInServer.records) {
            return new java.util.ArrayList<>(StandInServer.records.subList(from, StandInServer.records.size()));
        }
    }

    /** The WebView of the SDK's notice popup. */
    static android.webkit.WebView noticeWebView() {
        // Reads the controller's private noticePopup, then that popup's private webView.
        return field(field(SdkController.getInstance(), "noticePopup"), "webView");
    }

    static int id(String name) {
        return ResourceUtils.getPrefixedResId(RuntimeEnvironment.getApplication(), "id", name);
    }

    static int seq;

    static String newPhone() {
        // Gives 139 plus eight digits from the clock in tens of milliseconds plus seq; a clock of
        // 1234567890123 with seq 0 gives 123456789012 mod 100000000 = 56789012, so 13956789012.
        // seq keeps two calls within the same 10 ms apart.
        return String.format("139%08d", (System.currentTimeMillis() / 10 + seq++) % 100_000_000);
    }

    static String newName() {
        // Gives u, the clock in milliseconds modulo 1e9, then seq; a clock of 1234567890123 with
        // seq 3 gives u5678901233.
        return "u" + (System.currentTimeMillis() % 1_000_000_000L) + seq++;
    }

    static void registerByPhone(Activity game, String phone, String password) {
        Dialog reg = new RegisterDialog(game);
        reg.show();
        click(reg, "sdk_reg_u_btn_reg_by_phone");
        type(reg, "sdk_reg_input_phone", phone);
        type(reg, "sdk_reg_input_code", newCode(reg, "sdk_reg_btn_code", phone));
        type(reg, "sdk_reg_input_psw", password);
        click(reg, "sdk_reg_btn_reg_phone");
        // Registration counts as done once the SDK reports this phone as its username.
        GameRun.waitFor(() -> phone.equals(SdkConfig.username));
    }

    static void registerByName(Activity game, String name) {
        Dialog reg = new RegisterDialog(game);
        reg.show();
        type(reg, "sdk_reg_u_input_user", name);
        type(reg, "sdk_reg_u_input_psw", "secret12");
        click(reg, "sdk_reg_u_btn_reg_user");
        GameRun.waitFor(() -> name.equals(SdkConfig.username));
    }

    /** Clicks the dialog's code button and returns the new code the stand-in sent to the phone. */
    static String newCode(Dialog dialog, String button, String phone) {
        // The code from before the click is kept, so a code left over from an earlier request is
        // not taken as the new one.
        String old = StandInServer.lastCode(phone);
        click(dialog, button);
        GameRun.waitFor(() -> StandInServer.lastCode(phone) != null && !Objects.equals(old, StandInServer.lastCode(phone)));
        return StandInServer.lastCode(phone);
    }

    static void click(Dialog dialog, String id) {
        dialog.findViewById(GameRun.id(id)).performClick();
        // Idles the main looper so work posted by the click runs before the caller checks; type
        // does not idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Dialog dialog, String id, String text) {
        ((EditText) dialog.findViewById(GameRun.id(id))).setText(text);
    }
}
