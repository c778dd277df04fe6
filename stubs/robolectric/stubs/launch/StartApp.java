// Start command (stands in for a device's launcher): starts the backend replacement, launches the
// manifest's MAIN/LAUNCHER activity under Robolectric, follows the activities the app starts, and
// leaves target/start-screen.png (what the screen shows) and target/start-screen.txt (its visible
// texts). Not part of the normal test run (its name matches none of surefire's default includes):
//   mvn -q test -Dtest=StartApp
package stubs.launch;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import stubs.backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(StartApp.Runner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    /** Native graphics (real drawing) where Robolectric ships its native runtime for this machine. */
    public static class Runner extends RobolectricTestRunner {
        static {
            String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
            String arch = System.getProperty("os.arch").replace("amd64", "x86_64").replace("arm64", "aarch64");
            os = os.contains("linux") ? "linux" : os.contains("mac") ? "mac" : "windows";
            if (Runner.class.getClassLoader().getResource("native/" + os + "/" + arch + "/") != null) {
                System.setProperty("robolectric.graphicsMode", "NATIVE");
            }
        }

        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }
    }

    @Test
    public void start() throws Exception {
        URI base = URI.create(System.getProperty("doorninja.baseUrl", "http://127.0.0.1:18080/"));
        BackendServer backend = BackendServer.start(base.getPort());
        try {
            Application app = RuntimeEnvironment.getApplication();
            Activity top = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            // As the system would: bring up each activity the top one starts, until none is started
            // for two seconds.
            long quietSince = System.currentTimeMillis();
            // Android starts a requested activity at once and pauses the one below it; this loop
            // only picks up activities started by the current top activity, does not pause the
            // earlier one, and ends after 2000 ms with no new start, so a later start or one made
            // from another activity is not followed.
            while (System.currentTimeMillis() - quietSince < 2000) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                Intent next = shadowOf(top).getNextStartedActivity();
                if (next != null) {
                    top = launch(next);
                    quietSince = System.currentTimeMillis();
                }
                Thread.sleep(20);
            }
            File dir = new File(System.getProperty("basedir", "."), "target");
            List<View> windows = new ArrayList<>();
            windows.add(top.getWindow().getDecorView());
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing()) windows.add(d.getWindow().getDecorView());
            }
            StringBuilder texts = new StringBuilder(top.getClass().getSimpleName()).append('\n');
            for (View w : windows) collectTexts(w, texts);
            Files.write(new File(dir, "start-screen.txt").toPath(), texts.toString().getBytes(StandardCharsets.UTF_8));
            System.out.print(texts);
            System.out.println("texts: " + new File(dir, "start-screen.txt"));
            if (ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE) {
                View root = windows.get(0);
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawColor(Color.WHITE);
                root.draw(canvas);
                // A real window manager places each dialog by its window gravity and dims by its
                // own dim amount; here every shown dialog is drawn centred under the same fixed
                // translucent black layer.
                for (View w : windows.subList(1, windows.size())) {  // dialogs, centred over the activity
                    canvas.drawColor(0x99000000);
                    canvas.save();
                    canvas.translate((root.getWidth() - w.getWidth()) / 2f, (root.getHeight() - w.getHeight()) / 2f);
                    w.draw(canvas);
                    canvas.restore();
                }
                try (OutputStream out = new FileOutputStream(new File(dir, "start-screen.png"))) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("screen: " + new File(dir, "start-screen.png"));
            } else {
                System.out.println("screen: no PNG, Robolectric has no native graphics for this machine");
            }
        } finally {
            backend.stop();
        }
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void collectTexts(View view, StringBuilder out) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            boolean hint = tv instanceof EditText && tv.getText().length() == 0;
            CharSequence text = hint ? tv.getHint() : tv.getText();
            if (text != null && text.length() > 0) {
                out.append(view.getClass().getSimpleName()).append(hint ? " (hint): " : ": ").append(text).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
