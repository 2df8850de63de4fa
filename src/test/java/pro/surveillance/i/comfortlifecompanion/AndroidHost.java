package pro.surveillance.i.comfortlifecompanion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import android.view.WindowManager;

import com.anupcowkur.reservoir.Reservoir;

import org.json.JSONObject;

import apiserver.ApiServer;
import pro.surveillance.i.comfortlifecompanion.model.session.Session;
import pro.surveillance.i.comfortlifecompanion.network.http.CLAPI;
import pro.surveillance.i.comfortlifecompanion.network.NetworkConfig;
import pro.surveillance.i.comfortlifecompanion.network.mqtt.MqttService;

/**
 * Plays Android's part for the app under Robolectric: services that the app starts or stops are
 * created, started and destroyed, MqttService answers bindService with its real binder, and the
 * main looper runs with its clock in step with real time. It also starts the API stand-in and
 * the MQTT broker.
 */
public final class AndroidHost {

    private static final long STEP_MS = 20;

    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId = 1;
    private int binds;

    public AndroidHost() {
        ShadowSettings.setCanDrawOverlays(true);
        // frames come when the clock reaches them; an endless animation (a marquee) must not
        // push the clock ahead of real time
        ShadowChoreographer.setPaused(true);
        Intent bindIntent = new Intent(app, MqttService.class);
        ServiceController<MqttService> mqtt = Robolectric.buildService(MqttService.class, bindIntent).create();
        services.put(MqttService.class.getName(), mqtt);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class), mqtt.get().onBind(bindIntent));
    }

    /** Starts the MQTT broker and the API stand-in; closing stops both. */
    public AutoCloseable startServers() throws Exception {
        Process broker = startBroker();
        ApiServer apiServer = startApiServer();
        return () -> {
            apiServer.stop();
            if (broker != null) {
                broker.destroy();
            }
        };
    }

    /** The API stand-in, on the port of the app's API setting. */
    public ApiServer startApiServer() throws Exception {
        return ApiServer.start(URI.create("https://" + app.getString(R.string.api_address)).getPort());
    }

    /**
     * Logs in to the API stand-in and caches the session as a previous run of the app leaves it,
     * before the app first reads its cache.
     */
    public void cacheSession(String login, String password, String region) throws Exception {
        URL url = new URL("https://" + app.getString(R.string.api_address) + "/" + region + CLAPI.LOGIN_PATH);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.getOutputStream().write(new JSONObject().put("login", login).put("password", password).toString().getBytes(StandardCharsets.UTF_8));
        JSONObject answer = new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        JSONObject mqtt = answer.getJSONObject("mqtt");
        Session session = new Session().setLogin(login)
                .setAuthorization(answer.getString("authorization"))
                .setPlantId(answer.getString("plantId"))
                .setMqttUsername(mqtt.getString("mqttUsername"))
                .setMqttPassword(mqtt.getString("mqttPassword"))
                .setMqttClientId(mqtt.getString("mqttClientId"))
                .setMqttHost(mqtt.getString("mqttHost"))
                .setMqttSubscribeTopic(mqtt.getJSONArray("mqttTopics").getString(0));
        Reservoir.init(app, 4096);
        Reservoir.put("session", session);
        Reservoir.put("region", region);
    }

    /** Debian's mosquitto with the repository's configuration, unless a broker already listens. */
    public static Process startBroker() throws Exception {
        if (brokerListens()) {
            return null;
        }
        Process broker = new ProcessBuilder("mosquitto", "-c", "mosquitto.conf").inheritIO().start();
        for (int i = 0; i < 100 && !brokerListens(); i++) {
            Thread.sleep(50);
        }
        return broker;
    }

    private static boolean brokerListens() {
        try (Socket socket = new Socket("127.0.0.1", NetworkConfig.MQTT_PORT)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass.getName());
        return controller == null ? null : (T) controller.get();
    }

    /** The simple names of the services that run. */
    public List<String> services() {
        List<String> names = new ArrayList<>();
        services.keySet().forEach(name -> names.add(name.substring(name.lastIndexOf('.') + 1)));
        return names;
    }

    /** Runs the app for that long: services, main looper and its clock. */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            step();
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the app until the condition holds, for 10 s at the most; returns the condition. */
    public boolean runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            step();
        }
        return condition.getAsBoolean();
    }

    private void step() {
        ShadowApplication shadow = shadowOf(app);
        // Robolectric records each bindService as a start too, with the intent that was bound:
        // a bind after a start of the same intent object is not started again.
        int newBinds = shadow.getBoundServiceConnections().size() - binds;
        binds += newBinds;
        List<Intent> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadow.getNextStartedService()) != null) {
            Intent next = intent;
            if (newBinds > 0 && started.stream().anyMatch(earlier -> earlier == next)) {
                newBinds--;
                continue;
            }
            started.add(intent);
        }
        for (Intent startedIntent : started) {
            intent = startedIntent;
            ServiceController<? extends Service> controller = services.get(intent.getComponent().getClassName());
            if (controller == null) {
                controller = Robolectric.buildService(serviceClass(intent), intent).create();
                services.put(intent.getComponent().getClassName(), controller);
            }
            controller.withIntent(intent).startCommand(0, startId++);
        }
        while ((intent = shadow.getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
            if (controller != null) {
                controller.destroy();
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
        try {
            Thread.sleep(STEP_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The floating windows on screen (activities' windows left out). */
    public List<View> windows() {
        WindowManager windowManager = app.getSystemService(WindowManager.class);
        List<View> windows = new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews());
        windows.removeIf(view -> view.getClass().getSimpleName().equals("DecorView"));
        return windows;
    }
}
