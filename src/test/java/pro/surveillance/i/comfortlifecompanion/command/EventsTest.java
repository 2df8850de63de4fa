/*
 * Drives CommandManager with event payloads and checks the floating notification windows they
 * open. First it parses a small topology with a vdp door module and a switch module. One event
 * then arrives as a UDP datagram through the listener started by CLApplication.initialize, and the
 * rest go straight to parseCommandPayload. One window is followed through tap-to-dismiss, the text
 * and background of each event kind, the one-window-per-uid rule, a ring clearing other windows, a
 * drag and the 10 second timeout. The test ends with payloads that must show nothing. The helpers
 * build event JSON, send touches and collect a window's text.
 */
package pro.surveillance.i.comfortlifecompanion.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import pro.surveillance.i.comfortlifecompanion.AndroidHost;
import pro.surveillance.i.comfortlifecompanion.R;
import pro.surveillance.i.comfortlifecompanion.application.CLApplication;
import pro.surveillance.i.comfortlifecompanion.model.location.LocationManager;
import pro.surveillance.i.comfortlifecompanion.network.NetworkConfig;
import pro.surveillance.i.comfortlifecompanion.view.floatingwindow.FloatingWindowManager;
import pro.surveillance.i.comfortlifecompanion.view.notification.NotificationView;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    private final AndroidHost host = new AndroidHost();
    /**
     * Every step below goes through this one getInstance result, so state such as already-seen
     * uids carries from step to step.
     */
    private final CommandManager commands = CommandManager.getInstance();

    @Test
    public void eventsPopNotificationsThatTapDragAndTimeoutHandle() throws Exception {
        // The JSON uses single-quoted strings, which the org.json parser accepts.
        LocationManager.getInstance().parseTopology(new JSONObject("{'plant': {'id': 'p', 'modules': ["
                + "{'id': 'door', 'name': 'Door', 'device': {'model': 'vdp', 'deviceUid': 'CAM-1', 'devicePassword': 'pw'}},"
                + "{'id': 'lamp', 'name': 'Lamp', 'device': {'model': 'switch'}}]}}"));

        // a datagram reaches CommandManager through the UDP listener
        CLApplication.getInstance().initialize();
        host.run(200);
        // The module id is wrapped in braces, "{door}", yet it still resolves to the "door"
        // module, as the ringing text below shows.
        byte[] datagram = event("call", "{door}", "call", "pending", null).getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(datagram, datagram.length, InetAddress.getLoopbackAddress(), NetworkConfig.UDP_LISTEN_PORT));
        }
        // The datagram is handled asynchronously, so the test polls until exactly one window
        // exists.
        assertTrue(host.runUntil(() -> host.windows().size() == 1));
        View ringing = host.windows().get(0);
        assertEquals("Door is ringing !", text(ringing));
        assertBackground(R.drawable.notification_background_info, ringing);

        // a tap dismisses
        touch(ringing, MotionEvent.ACTION_DOWN, 10);
        touch(ringing, MotionEvent.ACTION_UP, 10);
        assertTrue(host.windows().isEmpty());

        // texts and looks of the event kinds
        assertTrue(commands.parseCommandPayload(event("alert", "door", "trigger", null, "uid-000000001")));
        assertEquals("Door gate has been triggered !", text(host.windows().get(0)));
        assertBackground(R.drawable.notification_background_alert, host.windows().get(0));
        // Clears the alert window so that index 0 refers to the next notification.
        FloatingWindowManager.getInstance().clearAllFloatingView();
        commands.parseCommandPayload(event("state", "door", "detect", null, null));
        assertEquals("Motion has been detected on Door", text(host.windows().get(0)));

        // a second window under the same uid is refused; a ring clears the others first
        NotificationView.showAsAFloatingWindow("door", 0, "again", 1000);
        assertEquals("Motion has been detected on Door", text(host.windows().get(0)));
        // A different uid is accepted, giving two windows at once.
        NotificationView.showAsAFloatingWindow("other", 0, "other window", -1);
        assertEquals(2, host.windows().size());
        // A ring removes both existing windows before showing its own, leaving exactly one.
        commands.parseCommandPayload(event("call", "door", "call", "pending", null));
        assertEquals(1, host.windows().size());
        assertEquals("Door is ringing !", text(host.windows().get(0)));

        // a drag moves the window and does not dismiss it
        View window = host.windows().get(0);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        int x = params.x;
        int y = params.y;
        touch(window, MotionEvent.ACTION_DOWN, 10);
        // Eleven moves of 5 pixels take the finger from 10 to 65 on both axes, 55 pixels in all.
        // The up event is also at 65, so the gesture ends as a drag, not a tap.
        for (int i = 1; i <= 11; i++) {
            touch(window, MotionEvent.ACTION_MOVE, 10 + 5 * i);
        }
        touch(window, MotionEvent.ACTION_UP, 65);
        assertEquals(1, host.windows().size());
        // the banner counts from the bottom right corner: it follows the finger right and down
        assertEquals(x - 55, ((WindowManager.LayoutParams) window.getLayoutParams()).x);
        assertEquals(y - 55, ((WindowManager.LayoutParams) window.getLayoutParams()).y);

        // the 10 s timeout clears it
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        assertTrue(host.windows().isEmpty());

        // a repeated long uid is handled once; nothing shows for what cannot be shown
        assertFalse(commands.parseCommandPayload(event("alert", "door", "trigger", null, "{uid-000000001}")));
        // A payload without an event, one with an event but no modules, and text that is not JSON
        // are each refused.
        assertFalse(commands.parseCommandPayload("{'uid': 'x', 'modules': []}"));
        assertFalse(commands.parseCommandPayload("{'event': 'state'}"));
        assertFalse(commands.parseCommandPayload("not json"));
        // A state event for a module missing from the topology and one for the switch module open
        // no window.
        commands.parseCommandPayload(event("state", "unknown", "detect", null, null));
        commands.parseCommandPayload(event("state", "lamp", "detect", null, null));
        assertTrue(host.windows().isEmpty());
    }

    /**
     * Builds a payload with one module holding one status entry. putOpt leaves out a null value or
     * uid, so those keys are absent rather than null. For example, event("state", "door",
     * "detect", null, null) has event "state" and a module "door" whose status holds only
     * capability "detect".
     */
    private static String event(String event, String module, String capability, String value, String uid) throws Exception {
        JSONObject status = new JSONObject().put("capability", capability).putOpt("value", value);
        JSONObject moduleJson = new JSONObject().put("id", module).put("device", new JSONObject().put("status", new org.json.JSONArray().put(status)));
        return new JSONObject().put("event", event).putOpt("uid", uid).put("modules", new org.json.JSONArray().put(moduleJson)).toString();
    }

    /**
     * Sends one touch at (x, x), with down time and event time both set to now. The event is
     * recycled after dispatch because MotionEvent.obtain takes it from a shared pool.
     */
    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, x, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Compares against the resource id that the Robolectric shadow records for the drawable the
     * background was created from.
     */
    private static void assertBackground(int drawable, View view) {
        assertEquals(drawable, shadowOf(view.getBackground()).getCreatedFromResId());
    }

    /**
     * Joins the texts of all TextViews in depth-first child order. A view that is neither a
     * TextView nor a ViewGroup adds an empty string. It is package-private so MqttCommandsTest can
     * read window text the same way.
     */
    static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}
