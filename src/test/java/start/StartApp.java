/*
 * Runs the app's start once for a person to look at. It starts the content server unless the
 * server property is "off", then opens the launcher as from the home screen or with the link
 * property. It follows up to three screens, each started by the one before. It prints each hop and
 * the visible texts of the last screen or of a showing dialog, and draws that view into
 * target/start.png. The finally block stops the server whatever happens.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dratazo.viewer.activity.launch.LauncherActivity;

import contentserver.ContentServer;
import contentserver.StandIn;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start (README "Start"): the stand-in content server on loopback, then the launcher
 * as from the home screen (or from -Dlink=viewer://open/single|empty), then the screen it routes
 * to (-Dserver=off leaves the server down). Prints the screen's texts and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandIn.App.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // With the server off, the app's URL stays at the closed port StandIn.App chose, so the
        // launcher is expected to end at its error dialog.
        ContentServer server = "off".equals(System.getProperty("server")) ? null : StandIn.start();
        System.out.println("Stand-in content server: " + (server != null ? server.data : "off"));
        try {
            String link = System.getProperty("link", "");
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class);
            if (link.isEmpty()) {
                intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            } else {
                intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link));
            }
            Activity screen = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
            Intent[] next = new Intent[1];
            // Stores the started intent in the same step that tests it, because
            // getNextStartedActivity removes it. A dialog alone ends the wait with next[0] null,
            // and no hop runs.
            StandIn.await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                    || ShadowDialog.getLatestDialog() != null);
            // Follows the screens each one opens (the publication screen opens the publication).
            for (int hop = 0; hop < 3 && next[0] != null; hop++) {
                System.out.println(screen.getClass().getSimpleName() + " opened: " + next[0].getComponent().getShortClassName());
                try {
                    @SuppressWarnings("unchecked")
                    Class<Activity> type = (Class<Activity>) Class.forName(next[0].getComponent().getClassName());
                    screen = Robolectric.buildActivity(type, next[0]).setup().get();
                    long end = System.currentTimeMillis() + 3000;
                    // Waits at most 3 s for the new screen to start another one. The time check
                    // ends the wait well inside StandIn.await's 10 s limit, and it leaves next[0]
                    // null, which ends the loop.
                    StandIn.await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                            || System.currentTimeMillis() > end);
                } catch (Exception | Error e) {
                    // Any failure, even an Error, only ends the chain, so the last screen that did
                    // open is still printed and drawn.
                    System.out.println("That screen could not open: " + e);
                    next[0] = null;
                }
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A showing dialog is reported instead of the screen, because it sits on top.
            View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                    : screen.getWindow().getDecorView();
            List<String> texts = new ArrayList<>();
            texts(root, texts);
            System.out.println("Screen: " + screen.getClass().getSimpleName()
                    + (root != screen.getWindow().getDecorView() ? " with a dialog" : ""));
            System.out.println("Shows: " + String.join(" | ", texts));
            // Width and height are raised to at least 1, because Bitmap.createBitmap rejects zero
            // sizes, which a view that was never laid out would have.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/start.png");
        } finally {
            if (server != null) {
                server.stop();
            }
        }
    }

    /**
     * Collects the non-empty text of every visible TextView, depth first in child order. A view
     * that is not VISIBLE is skipped together with all its children.
     */
    static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
