/*
 * Checks that a restored session subscribes MqttService to its plant's command topic and that
 * messages on it become notifications, over MQTT 3 and then MQTT 5. With the servers running and a
 * session cached for "alice" in "eu", starting LoginActivity brings up the service. An outside
 * MQTT 3 client then publishes a ring. Next the test drives the service by intents: it
 * disconnects, reconnects as MQTT 5 and publishes an alert through the service. It also publishes
 * a retained message that a new subscriber reads back, then unsubscribes. After that, a published
 * state event opens no further window.
 */
package pro.surveillance.i.comfortlifecompanion.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.hivemq.client.mqtt.MqttClient;
import com.hivemq.client.mqtt.MqttGlobalPublishFilter;
import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.mqtt3.Mqtt3BlockingClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import pro.surveillance.i.comfortlifecompanion.AndroidHost;
import pro.surveillance.i.comfortlifecompanion.activities.LoginActivity;
import pro.surveillance.i.comfortlifecompanion.model.location.LocationManager;
import pro.surveillance.i.comfortlifecompanion.network.NetworkConfig;
import pro.surveillance.i.comfortlifecompanion.network.mqtt.MqttService;

@RunWith(RobolectricTestRunner.class)
public class MqttCommandsTest {

    /**
     * The command topic expected for the cached "eu" session, the same one LoginTest checks after
     * a fresh login.
     */
    private static final String TOPIC = "plants/plant-eu-1/commands";

    private final AndroidHost host = new AndroidHost();

    @Test
    public void messagesOfTheSessionTopicPopNotificationsOverMqtt3And5() throws Exception {
        // The servers stay up for the whole test and are closed by try-with-resources, even when
        // an assertion fails.
        try (AutoCloseable servers = host.startServers()) {
            host.cacheSession("alice", "alice-secret", "eu");
            Robolectric.buildActivity(LoginActivity.class).setup();
            MqttService mqtt = host.service(MqttService.class);
            assertTrue(host.runUntil(() -> mqtt.getSubscribedTopics().contains(TOPIC)));
            assertTrue(host.runUntil(() -> LocationManager.getInstance().getLocationEntity("module-front-door") != null));

            // A separate blocking client publishes with QoS 1. Its send blocks until the broker
            // acknowledges, so disconnecting straight after does not lose the message.
            Mqtt3BlockingClient publisher = MqttClient.builder().useMqttVersion3().serverHost("localhost").serverPort(NetworkConfig.MQTT_PORT).buildBlocking();
            publisher.connect();
            publisher.publishWith().topic(TOPIC).qos(MqttQos.AT_LEAST_ONCE)
                    .payload(command("call", "module-front-door", "call", "pending").getBytes(StandardCharsets.UTF_8)).send();
            publisher.disconnect();
            assertTrue(host.runUntil(() -> host.windows().size() == 1));
            assertEquals("Front door is ringing !", EventsTest.text(host.windows().get(0)));

            // the same session over MQTT 5: connect, subscribe (by the session), publish, unsubscribe
            send(new Intent().putExtra("action", "disconnect"));
            assertTrue(host.runUntil(() -> !mqtt.getMqttClient().getState().isConnected()));
            // The connect intent carries the version, host, port (as a string), username and
            // password. The topic appearing again in getSubscribedTopics shows the service
            // resubscribed from the session.
            send(new Intent().putExtra("action", "connect").putExtra("mqttVersion", "5").putExtra("mqttHost", "localhost")
                    .putExtra("mqttPort", String.valueOf(NetworkConfig.MQTT_PORT)).putExtra("mqttUsername", "alice").putExtra("mqttPassword", "alice-mqtt"));
            assertTrue(host.runUntil(() -> mqtt.getMqtt5AsyncClient() != null && mqtt.getSubscribedTopics().contains(TOPIC)));

            // The service publishes to TOPIC, which it is subscribed to, so its own message comes
            // back and opens a second window beside the ringing one.
            send(publish(command("alert", "module-garden-gate", "trigger", null)));
            assertTrue(host.runUntil(() -> host.windows().size() == 2));
            // The text follows the pattern "<name> gate has been triggered !", so a module named
            // "Garden gate" reads with "gate" twice.
            assertEquals("Garden gate gate has been triggered !", EventsTest.text(host.windows().get(1)));

            // a retained publish is kept by the broker for a later subscriber
            send(new Intent().putExtra("action", "publish").putExtra("publishMessage", "last state").putExtra("mqttRetain", true)
                    .putStringArrayListExtra("topicsToPublishTo", new ArrayList<>(Arrays.asList("plants/plant-eu-1/kept"))));
            // The reader subscribes only after the publish, so it can receive the message only if
            // the broker retained it. publishes() is opened before subscribing so no delivery is
            // missed. receive waits up to 5 s, and get() throws if nothing came.
            Mqtt3BlockingClient reader = MqttClient.builder().useMqttVersion3().serverHost("localhost").serverPort(NetworkConfig.MQTT_PORT).buildBlocking();
            reader.connect();
            try (Mqtt3BlockingClient.Mqtt3Publishes publishes = reader.publishes(MqttGlobalPublishFilter.ALL)) {
                reader.subscribeWith().topicFilter("plants/plant-eu-1/kept").send();
                assertEquals("last state", new String(publishes.receive(5, TimeUnit.SECONDS).get().getPayloadAsBytes(), StandardCharsets.UTF_8));
            }
            reader.disconnect();

            // After the unsubscribe the topic set must be empty. A state event published to TOPIC
            // then leaves the window count at 2.
            send(new Intent().putExtra("action", "unsubscribe").putStringArrayListExtra("topicsToUnsubscribeFrom", new ArrayList<>(Arrays.asList(TOPIC))));
            host.run(300);
            assertTrue(mqtt.getSubscribedTopics().isEmpty());
            send(publish(command("state", "module-front-door", "detect", null)));
            host.run(1000);
            assertEquals(2, host.windows().size());
        }
    }

    /**
     * Addresses the intent to MqttService explicitly, then lets the host run so the service
     * handles it before the next step.
     */
    private void send(Intent intent) {
        host.app.startService(intent.setClass(host.app, MqttService.class));
        host.run(100);
    }

    /**
     * An intent telling the service to publish the message to TOPIC only.
     */
    private static Intent publish(String message) {
        return new Intent().putExtra("action", "publish").putExtra("publishMessage", message)
                .putStringArrayListExtra("topicsToPublishTo", new ArrayList<>(Arrays.asList(TOPIC)));
    }

    /**
     * Builds the payload by plain concatenation with no escaping, so arguments must not contain
     * quotes or backslashes. command("call", "module-front-door", "call", "pending") gives
     * {"event":"call","modules":[{"id":"module-front-door","device":{"status":[{"capability":"call","value":"pending"}]}}]}.
     * A null value omits the "value" key.
     */
    private static String command(String event, String module, String capability, String value) {
        return "{\"event\":\"" + event + "\",\"modules\":[{\"id\":\"" + module + "\",\"device\":{\"status\":[{\"capability\":\""
                + capability + "\"" + (value == null ? "" : ",\"value\":\"" + value + "\"") + "}]}}]}";
    }
}
