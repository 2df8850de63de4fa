package pro.surveillance.i.comfortlifecompanion;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.rallaria.util.StreamView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.ArrayList;
import java.util.List;

import apiserver.ApiServer;
import pro.surveillance.i.comfortlifecompanion.activities.LoginActivity;
import pro.surveillance.i.comfortlifecompanion.model.location.LocationManager;
import pro.surveillance.i.comfortlifecompanion.model.session.SessionManager;
import pro.surveillance.i.comfortlifecompanion.network.mqtt.MqttService;

/**
 * Starts the app as Android would (CLApplication, then the launcher LoginActivity) with the API
 * stand-in and the MQTT broker, and runs it for -Dseconds (default 10). -Dlogin, -Dpassword and
 * -Dregion type into the form and tap login; -Dlogout=true taps logout at the end; -Dboot=true
 * sends BOOT_COMPLETED before the launcher starts; -Dapi=false leaves the API stand-in off. It prints what
 * the screen and the floating windows show, and writes target/screen.png. The app's cache folder
 * is kept in target/app-cache from one start to the next, as a device keeps it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Null when a broker already listens; that broker is then left running at the end.
        Process broker = AndroidHost.startBroker();
        AndroidHost host = new AndroidHost();
        ApiServer apiServer = Boolean.parseBoolean(System.getProperty("api", "true")) ? host.startApiServer() : null;
        File kept = new File("target/app-cache");
        // Done before anything reads the cache, so the app starts with the state a previous run
        // left.
        copy(kept, host.app.getCacheDir());
        try {
            if (Boolean.getBoolean("boot")) {
                host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
                // Lets the services started by the boot broadcast run before the launcher activity
                // starts.
                host.run(2000);
                print("after boot", null, host);
            }
            // setup() takes the activity through create, start and resume, so CLApplication
            // records it as the active activity.
            Activity activity = Robolectric.buildActivity(LoginActivity.class, new Intent(host.app, LoginActivity.class)).setup().get();
            host.run(500);
            print("started", activity, host);

            String login = System.getProperty("login");
            // The form is filled only while the login button is visible; otherwise the login step
            // is skipped.
            if (login != null && activity.findViewById(R.id.login_button).getVisibility() == View.VISIBLE) {
                ((EditText) activity.findViewById(R.id.login_edit_text)).setText(login);
                ((EditText) activity.findViewById(R.id.password_edit_text)).setText(System.getProperty("password", ""));
                Spinner regions = activity.findViewById(R.id.region_spinner);
                // -Dregion defaults to "eu" and is turned into its position in SessionManager's
                // region list.
                regions.setSelection(SessionManager.AVAILABLE_REGION_LIST.indexOf(System.getProperty("region", "eu")));
                host.run(100);
                activity.findViewById(R.id.login_button).performClick();
                host.run(1000);
                print("after login", activity, host);
            }

            String shown = "";
            // For example, -Dseconds=3 runs three one-second slices. A window list printed after
            // the first second is not printed again while it stays the same.
            for (int second = Integer.getInteger("seconds", 10); second > 0; second--) {
                host.run(1000);
                String now = windows(host);
                if (!now.equals(shown)) {
                    System.out.println("floating windows: " + (now.isEmpty() ? "none" : now));
                    shown = now;
                }
            }

            if (Boolean.getBoolean("logout")) {
                activity.findViewById(R.id.logout_button).performClick();
                host.run(1000);
                print("after logout", activity, host);
            } else {
                print("end", activity, host);
            }
            screenshot(activity);
        } finally {
            // Saved even when the run fails, so the next start sees the state this one reached.
            copy(host.app.getCacheDir(), kept);
            if (apiServer != null) {
                apiServer.stop();
            }
            if (broker != null) {
                broker.destroy();
            }
        }
    }

    /** Replaces the files of one folder tree by those of another. */
    private static void copy(File from, File to) throws IOException {
        // Reverse order puts each path's children before the path itself, so every folder is
        // already empty when it is deleted.
        if (to.exists()) {
            try (Stream<Path> paths = Files.walk(to.toPath())) {
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        if (!from.exists()) {
            return;
        }
        try (Stream<Path> paths = Files.walk(from.toPath())) {
            // The walk yields the root first, and its relative path "" resolves to the target
            // itself, so each folder is created before its files are copied.
            for (Path path : (Iterable<Path>) paths::iterator) {
                Files.copy(path, to.toPath().resolve(from.toPath().relativize(path).toString()));
            }
        }
    }

    private static void print(String moment, Activity activity, AndroidHost host) {
        List<String> texts = new ArrayList<>();
        // A finishing activity, for example one closed after login, is reported as closed instead
        // of described.
        if (activity != null && !activity.isFinishing()) {
            describe(activity.getWindow().getDecorView(), texts);
        }
        System.out.println("== " + moment + ": " + (activity == null ? "" : activity.isFinishing() ? "login screen closed" : "login screen " + texts));
        System.out.println("floating windows: " + windows(host));
        System.out.println("services: " + host.services());
        MqttService mqtt = host.service(MqttService.class);
        // A null client counts as not connected.
        boolean connected = mqtt.getMqttClient() != null && mqtt.getMqttClient().getState().isConnected();
        System.out.println("MQTT: " + (connected ? "connected, subscribed to " + mqtt.getSubscribedTopics() : "not connected"));
        System.out.println(LocationManager.getInstance());
    }

    private static String windows(AndroidHost host) {
        List<String> texts = new ArrayList<>();
        for (View window : host.windows()) {
            List<String> windowTexts = new ArrayList<>();
            describe(window, windowTexts);
            texts.add(window.getClass().getSimpleName() + windowTexts);
        }
        return String.join(", ", texts);
    }

    private static void describe(View view, List<String> texts) {
        // A hidden view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // The checks run from most to least specific. Spinner is tested before the ViewGroup
        // branch, so its item views are not listed; Button and EditText are tested inside the
        // TextView branch because both are TextViews.
        if (view instanceof StreamView) {
            Bitmap frame = ((StreamView) view).getFrame();
            texts.add(frame == null ? "no video yet" : "video " + frame.getWidth() + "x" + frame.getHeight());
        } else if (view instanceof ProgressBar) {
            texts.add("spinner");
        } else if (view instanceof Spinner) {
            texts.add("region: " + ((Spinner) view).getSelectedItem());
        } else if (view instanceof TextView) {
            TextView textView = (TextView) view;
            String text = textView.getText().toString();
            if (view instanceof Button) {
                texts.add("[" + text + "]");
            } else if (view instanceof EditText) {
                // An empty field shows its hint in parentheses, for example "(Password)".
                texts.add(text.isEmpty() ? "(" + textView.getHint() + ")" : text);
            } else if (!text.isEmpty()) {
                texts.add(text);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), texts);
            }
        }
    }

    private static void screenshot(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, set by the @Config qualifiers: 360x640
        // dp at xhdpi gives 720x1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to " + file.getAbsolutePath());
    }
}
