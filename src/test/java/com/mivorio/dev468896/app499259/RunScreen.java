/*
 * show loads an activity class by its simple name from this package and sets it up. It then
 * settles the host and idles the main looper five times over. Next it lays the decor view out at
 * 1080x1920, collects the visible non-empty texts and WebView URLs depth first, and draws the view
 * into a PNG. run prints that result for the screen named by the system property "screen", with
 * Audio72920 as the default.
 */
package com.mivorio.dev468896.app499259;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The run command (./run SCREEN): starts a screen in the host, lets it settle, prints the texts on
 * screen and writes target/screens/SCREEN.png. Not a test: surefire runs it only when named
 * (RunCommandTest runs show for each screen).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunScreen {

    @Test
    public void run() throws Exception {
        System.out.print(show(System.getProperty("screen", "Audio72920")));
    }

    /** Starts the screen, lets it settle, writes its screenshot and returns the texts on screen. */
    static String show(String name) throws Exception {
        Host.serve();
        Host.decoder();
        // A name that matches no class throws ClassNotFoundException. A class that is not an
        // Activity fails only when it is used.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(RunScreen.class.getPackage().getName() + "." + name);
        Activity activity = Robolectric.buildActivity(type).setup().get();
        // Five rounds of Host.settle and one second of main-looper time each, five seconds in all.
        for (int i = 0; i < 5; i++) {
            Host.settle();
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        }
        View root = activity.getWindow().getDecorView();
        // Measure and layout must come before drawing and before the texts are walked, or views
        // have no size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        // A header line with the screen's name and title. The texts follow, one per line.
        StringBuilder text = new StringBuilder("== " + name + ": " + activity.getTitle() + "\n");
        print(root, text);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // Creates target/screens when it does not exist yet.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return text.append("screenshot: ").append(file.getPath()).append('\n').toString();
    }

    private static void print(View view, StringBuilder text) {
        // An invisible or gone view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, so the output holds no blank lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof WebView) {
            text.append("page: ").append(shadowOf((WebView) view).getLastLoadedUrl()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), text);
            }
        }
    }
}
