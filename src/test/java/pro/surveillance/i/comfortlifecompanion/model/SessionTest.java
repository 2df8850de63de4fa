/*
 * Caches a session for "bob" in "na", opens LoginActivity and checks that the session resumes. The
 * session and region must be restored, the form replaced by a logout button, and the topology, UDP
 * listener and MQTT subscription brought up. A logout click must then undo all of it. The views
 * swap back, the session and both cache keys are gone, and the topology is cleared. The UDP
 * listener stops and frees its port, and MQTT stays disconnected with no topics even after the
 * reconnect delay.
 */
package pro.surveillance.i.comfortlifecompanion.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.anupcowkur.reservoir.Reservoir;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramSocket;

import pro.surveillance.i.comfortlifecompanion.AndroidHost;
import pro.surveillance.i.comfortlifecompanion.R;
import pro.surveillance.i.comfortlifecompanion.activities.LoginActivity;
import pro.surveillance.i.comfortlifecompanion.model.location.LocationManager;
import pro.surveillance.i.comfortlifecompanion.model.session.Session;
import pro.surveillance.i.comfortlifecompanion.model.session.SessionManager;
import pro.surveillance.i.comfortlifecompanion.network.NetworkConfig;
import pro.surveillance.i.comfortlifecompanion.network.mqtt.MqttService;
import pro.surveillance.i.comfortlifecompanion.network.udp.UDPListenerService;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Test
    public void aCachedSessionResumesAndLogoutEndsEverything() throws Exception {
        AndroidHost host = new AndroidHost();
        try (AutoCloseable servers = host.startServers()) {
            host.cacheSession("bob", "bob-secret", "na");

            LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
            // The session is read right after setup, without waiting, so the activity must restore
            // it while it is being created.
            Session session = SessionManager.getInstance().getSession();
            assertEquals("bob", session.getLogin());
            assertEquals("na", SessionManager.getInstance().getRegion());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.logout_button).getVisibility());
            for (int id : new int[]{R.id.login_button, R.id.login_edit_text, R.id.password_edit_text, R.id.region_spinner}) {
                assertEquals(View.GONE, activity.findViewById(id).getVisibility());
            }
            // The topology, UDP listener and MQTT start asynchronously, hence the polling, and
            // each message names the part that failed to come up.
            assertTrue("topology", host.runUntil(() -> LocationManager.getInstance().getLocationEntity("module-bob-door") != null));
            assertTrue("UDP listener", host.runUntil(() -> host.service(UDPListenerService.class) != null));
            MqttService mqtt = host.service(MqttService.class);
            assertTrue("MQTT", host.runUntil(() -> mqtt.getSubscribedTopics().contains("plants/plant-na-1/commands")));

            activity.findViewById(R.id.logout_button).performClick();
            host.run(500);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.login_button).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.logout_button).getVisibility());
            assertNull(SessionManager.getInstance().getSession());
            assertNull(Reservoir.get("session", Session.class));
            assertNull(Reservoir.get("region", String.class));
            assertNull(LocationManager.getInstance().getLocationEntity("module-bob-door"));
            assertNull("UDP listener stopped", host.service(UDPListenerService.class));
            // Binding the listen port succeeds only if the stopped listener released it. Otherwise
            // the constructor throws and the test fails.
            new DatagramSocket(NetworkConfig.UDP_LISTEN_PORT).close();

            // Runs past the MQTT reconnect delay with a margin, so a reconnect scheduled before
            // the logout would have happened by now.
            host.run(MqttService.RECONNECT_RETRY_DELAY_MS + 1500);
            assertFalse("no reconnect after logout", mqtt.getMqttClient().getState().isConnected());
            assertTrue(mqtt.getSubscribedTopics().isEmpty());
        }
    }
}
