/*
 * Walks the real start path through GameRun.launch, clicks the game's first view whose text
 * contains 登录, and waits for the SDK's main page. It prints the page's visible texts, checks for
 * the one-key-register label, and renders the dialog's view tree into a PNG.
 */
package app.gamesdk;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app from its launcher intent to the SDK's first screen, prints what it shows and
 * writes target/first-screen.png. `mvn -B test -Dtest=AppLaunchTest` runs just this.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLaunchTest {

    @Test
    public void launcherReachesSdkFirstScreen() throws Exception {
        Activity game = GameRun.launch().get();
        ArrayList<View> login = new ArrayList<>();
        game.getWindow().getDecorView().findViewsWithText(login, "登录", View.FIND_VIEWS_WITH_TEXT);
        login.get(0).performClick();
        Dialog dialog = GameRun.waitForDialog(MainPageDialog.class);

        View screen = dialog.getWindow().getDecorView();
        String shown = GameRun.texts(screen);
        System.out.println("SDK first screen:\n" + shown);
        assertTrue(shown.contains("一键注册"));

        // The tree is measured and laid out by hand before drawing; AT_MOST lets it wrap its
        // content up to 900 by 1600 pixels.
        screen.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.AT_MOST));
        screen.layout(0, 0, screen.getMeasuredWidth(), screen.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(screen.getMeasuredWidth(), screen.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The dark fill shows through any transparent parts of the dialog.
        canvas.drawColor(Color.DKGRAY);
        screen.draw(canvas);
        // FileOutputStream needs the target directory to exist already.
        try (FileOutputStream out = new FileOutputStream(new File("target", "first-screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
