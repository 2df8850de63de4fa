/*
 * Takes one LoginActivity through a series of login attempts against a local MQTT broker and, from
 * the second attempt on, a local API server. With no API server running, the first attempt must
 * show "unknown error". Once the server is up, a wrong password and a wrong region each show "user
 * not found". The right credentials in "eu" then finish the activity, create and cache the session
 * and region, load the topology, and connect and subscribe MQTT. A last direct CLAPI.login call
 * checks that logging in again keeps the region and refreshes the cached session. logIn and
 * errorText both read the activity field, so it must be set before either is called.
 */
package pro.surveillance.i.comfortlifecompanion.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.anupcowkur.reservoir.Reservoir;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;

import apiserver.ApiServer;
import pro.surveillance.i.comfortlifecompanion.AndroidHost;
import pro.surveillance.i.comfortlifecompanion.R;
import pro.surveillance.i.comfortlifecompanion.model.location.LocationManager;
import pro.surveillance.i.comfortlifecompanion.model.session.Session;
import pro.surveillance.i.comfortlifecompanion.model.session.SessionManager;
import pro.surveillance.i.comfortlifecompanion.network.http.CLAPI;
import pro.surveillance.i.comfortlifecompanion.network.mqtt.MqttService;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private final AndroidHost host = new AndroidHost();
    private LoginActivity activity;

    @Test
    public void loginReportsEachFailureThenCreatesTheSession() throws Exception {
        // The broker may be null, which the finally block allows for before destroying it.
        Process broker = AndroidHost.startBroker();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // No API server is running yet, so this attempt can only fail, and the screen reports it
        // as "unknown error".
        logIn("alice", "alice-secret", "eu");
        assertEquals("unknown error", errorText());

        ApiServer apiServer = host.startApiServer();
        try {
            logIn("alice", "wrong", "eu");
            assertEquals("user not found", errorText());
            assertTrue("the form is usable again", activity.findViewById(R.id.login_button).isEnabled());

            // Correct credentials with region "na" still give "user not found", so the region
            // takes part in the lookup.
            logIn("alice", "alice-secret", "na");
            assertEquals("user not found", errorText());

            logIn("alice", "alice-secret", "eu");
            // runUntil returns whether its condition became true; here the activity finishing is
            // the sign that the login worked.
            assertTrue(host.runUntil(activity::isFinishing));
            Session session = SessionManager.getInstance().getSession();
            assertEquals("plant-eu-1", session.getPlantId());
            // The cached Session is compared field by field, by authorization and subscribe topic,
            // not by identity with the live one.
            Session cached = Reservoir.get("session", Session.class);
            assertEquals(session.getAuthorization(), cached.getAuthorization());
            assertEquals("plants/plant-eu-1/commands", cached.getMqttSubscribeTopic());
            assertEquals("eu", Reservoir.get("region", String.class));

            // Topology and MQTT come up only after the activity finishes, so each is polled with
            // runUntil rather than asserted at once.
            assertTrue("topology loaded", host.runUntil(() -> LocationManager.getInstance().getLocationEntity("module-front-door") != null));
            MqttService mqtt = host.service(MqttService.class);
            assertTrue("MQTT connected", host.runUntil(() -> mqtt.getMqttClient() != null && mqtt.getMqttClient().getState().isConnected()));
            assertTrue(host.runUntil(() -> mqtt.getSubscribedTopics().contains("plants/plant-eu-1/commands")));

            // a login while a session exists keeps the chosen region, in memory and in the cache
            AtomicBoolean again = new AtomicBoolean();
            // The last argument is null and only the success callback sets the flag, so the wait
            // below ends only on a successful response.
            CLAPI.login("alice", "alice-secret", response -> again.set(true), null);
            assertTrue(host.runUntil(again::get));
            assertEquals("eu", SessionManager.getInstance().getRegion());
            assertEquals("eu", Reservoir.get("region", String.class));
            assertEquals(SessionManager.getInstance().getSession().getAuthorization(), Reservoir.get("session", Session.class).getAuthorization());
        } finally {
            apiServer.stop();
            if (broker != null) {
                broker.destroy();
            }
        }
    }

    /**
     * Clears the error text first so the wait can tell a new error from the previous one. It then
     * fills the form, selects the region by its index in AVAILABLE_REGION_LIST and clicks. The
     * button must be disabled right after the click. The wait ends when an error text appears or
     * the activity finishes. Its result is ignored, so a timeout shows up in the caller's next
     * assertion. Any attempt that does not finish the activity must leave SessionManager without a
     * session.
     */
    private void logIn(String login, String password, String region) {
        ((TextView) activity.findViewById(R.id.error_text_view)).setText("");
        ((EditText) activity.findViewById(R.id.login_edit_text)).setText(login);
        ((EditText) activity.findViewById(R.id.password_edit_text)).setText(password);
        ((Spinner) activity.findViewById(R.id.region_spinner)).setSelection(SessionManager.AVAILABLE_REGION_LIST.indexOf(region));
        host.run(100);
        activity.findViewById(R.id.login_button).performClick();
        assertFalse("the form is locked while logging in", activity.findViewById(R.id.login_button).isEnabled());
        host.runUntil(() -> !errorText().isEmpty() || activity.isFinishing());
        if (!activity.isFinishing()) {
            assertNull(SessionManager.getInstance().getSession());
        }
    }

    /**
     * Current text of the error view. It is empty while no failure is shown, because logIn clears
     * it before each attempt.
     */
    private String errorText() {
        return ((TextView) activity.findViewById(R.id.error_text_view)).getText().toString();
    }
}
