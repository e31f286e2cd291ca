/*
 * Launches the app and polls it 100 times. On each turn it builds any activity that was started
 * and notes whether the latest dialog is showing. It also sums up the visible texts on screen.
 * Output happens only when that summary differs from the previous turn's, so a screen that holds
 * still yields one line and one picture.
 */
package com.ni.lovebook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bindingserver.BindingServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as its host does here: the stand-in binding server, then the launcher activity,
 * the main looper driven for some seconds; each screen is printed and, where Robolectric has native
 * graphics (x86-64 Linux, see the pom's profile), saved as target/screen-N.png.
 * Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        BindingServer server = BindingServer.start(8765, "stubs/bindingserver/binding-server.json");
        Application app = RuntimeEnvironment.getApplication();
        // Null when the manifest declares no launcher activity, and the next line would then
        // throw.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start, resume and becoming visible.
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        String last = "";
        int shots = 0;
        // 100 turns of 100 ms of looper time give about ten seconds of app time.
        for (int i = 0; i < 100; i++) {
            // Each call removes one recorded intent, so every started activity is built once and
            // becomes the one summarised.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            // getLatestDialog still returns a dismissed dialog, so only one that is showing joins
            // the summary.
            View top = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
            String screen = activity.getClass().getSimpleName() + (top != null ? " + " + dialog.getClass().getSimpleName() : "")
                    + ": " + texts(activity.getWindow().getDecorView()) + (top != null ? " | " + texts(top) : "");
            // Screens are numbered from 1 in the order their summaries first change, and that
            // number names the saved file.
            if (!screen.equals(last)) {
                last = screen;
                System.out.println("screen " + (++shots) + " " + screen);
                save(activity.getWindow().getDecorView(), top, "target/screen-" + shots + ".png");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The real 20 ms pause lets replies from server threads post to the main looper before
            // the next turn.
            Thread.sleep(20);
        }
        server.stop();
    }

    /**
     * Walks the tree depth first and gives each visible TextView as "[text]". A layout with
     * visible labels A and B gives "[A][B]".
     */
    private static String texts(View view) {
        // GONE and INVISIBLE both drop the whole subtree, children included.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return "[" + ((TextView) view).getText() + "]";
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    private static void save(View root, View dialog, String file) throws Exception {
        if (!"NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            return;
        }
        // Bitmap.createBitmap rejects a zero size, so a view not yet laid out still gets a 1×1
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog != null) {
            // Centres the dialog over the root. A 1080×1920 root with an 800×600 dialog shifts the
            // canvas by (140, 660).
            canvas.translate((root.getWidth() - dialog.getWidth()) / 2f, (root.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
