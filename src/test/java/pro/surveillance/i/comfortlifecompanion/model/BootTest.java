/*
 * Checks that a boot broadcast alone restores a cached session. With servers running and a session
 * cached for "alice" in "eu", ACTION_BOOT_COMPLETED must start OnBootService, reload the topology,
 * start the UDP listener and subscribe MQTT to the plant's command topic. Each of these happens
 * asynchronously, so each is polled with runUntil in turn.
 */
package pro.surveillance.i.comfortlifecompanion.model;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pro.surveillance.i.comfortlifecompanion.AndroidHost;
import pro.surveillance.i.comfortlifecompanion.boot.OnBootService;
import pro.surveillance.i.comfortlifecompanion.model.location.LocationManager;
import pro.surveillance.i.comfortlifecompanion.network.mqtt.MqttService;
import pro.surveillance.i.comfortlifecompanion.network.udp.UDPListenerService;

@RunWith(RobolectricTestRunner.class)
public class BootTest {

    @Test
    public void bootRestoresTheCachedSession() throws Exception {
        AndroidHost host = new AndroidHost();
        try (AutoCloseable servers = host.startServers()) {
            host.cacheSession("alice", "alice-secret", "eu");

            // No activity is started, so everything checked below can only come from the boot
            // path.
            host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            assertTrue("boot service", host.runUntil(() -> host.service(OnBootService.class) != null));
            assertTrue("topology", host.runUntil(() -> LocationManager.getInstance().getLocationEntity("module-garden-gate") != null));
            assertTrue("UDP listener", host.runUntil(() -> host.service(UDPListenerService.class) != null));
            MqttService mqtt = host.service(MqttService.class);
            assertTrue("MQTT", host.runUntil(() -> mqtt.getSubscribedTopics().contains("plants/plant-eu-1/commands")));
        }
    }
}
