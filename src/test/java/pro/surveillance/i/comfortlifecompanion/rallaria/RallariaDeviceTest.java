/*
 * Robolectric tests that drive RallariaDevice against the simulated EasyCamApi cameras, which keep
 * one camera per uid with the password of its first login, one talk holder, a detection flag and
 * device infos. Each device is opened through the connected helper, which attaches an Events
 * recorder and waits for the connect result. The tests then call device methods and wait on the
 * recorder for the listener call whose text starts with the expected name and ends with its last
 * argument. Each test uses its own uid, so camera state set in one test is not read by another.
 */
package pro.surveillance.i.comfortlifecompanion.rallaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.rallaria.easycamsdk.EasyCamApi;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class RallariaDeviceTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Waits for any call starting with onConnect, so it returns after onConnectFail as well as
     * after onConnectSuccess; the wrong-password case below relies on this and then checks which
     * call came.
     */
    private RallariaDevice connected(String uid, String password, Events events) throws Exception {
        RallariaDevice device = new RallariaDevice(context, uid, password);
        device.addListener(events.listener);
        device.connect(false, false);
        assertNotNull(events.await("onConnect"));
        return device;
    }

    @Test
    public void connectFailureDisconnectAndTheirRules() throws Exception {
        Events owner = new Events();
        RallariaDevice device = new RallariaDevice(context, "CAM-CONNECT", "secret");
        device.addListener(owner.listener);
        // The same listener is added twice, yet exactly one onConnectSuccess is expected, so a
        // repeated addListener must not lead to a second notification.
        device.addListener(owner.listener);
        AtomicInteger tasks = new AtomicInteger();
        device.addOnConnectTask(source -> tasks.incrementAndGet());

        // This command is sent while disconnected. The zero onOpenGate count checked after
        // connecting shows it was neither queued for later nor reported as failed.
        device.openGate();
        device.connect(false, false);
        assertNotNull(owner.await("onConnectSuccess"));
        assertTrue(device.isConnected());
        // This is a second connect on a connected device. The 300 ms pause gives any extra
        // callback thread time to arrive before the counts are taken.
        device.connect(false, false);
        Thread.sleep(300);
        assertEquals("listeners are told once", 1, owner.count("onConnectSuccess"));
        assertEquals("a queued task runs once", 1, tasks.get());
        assertEquals("nothing was sent before the connection", 0, owner.count("onOpenGate"));

        Events intruder = new Events();
        // Same uid, other password: the simulated camera kept "secret" from the first login and
        // answers -2, which reaches the listener as onConnectFail with the message "Auth fail".
        connected("CAM-CONNECT", "wrong", intruder);
        assertEquals("onConnectFail Auth fail", intruder.await("onConnectFail"));

        AtomicInteger disconnected = new AtomicInteger();
        // Both the runnable and onDisconnect are checked with no wait, so disconnectThen must have
        // run them before it returns.
        device.disconnectThen(disconnected::incrementAndGet);
        assertEquals(1, disconnected.get());
        assertEquals(1, owner.count("onDisconnect"));
        assertEquals(RallariaDevice.CONNECTION_STATUS_DISCONNECTED, device.getConnectionStatus());
        // The listener is added again so that a zero count means the command went unanswered,
        // whether or not disconnect kept its listeners.
        device.addListener(owner.listener);
        device.getDetection();
        Thread.sleep(300);
        assertEquals("a command after disconnect sends nothing", 0, owner.count("onGetDetection"));

        // a connect during a delayed disconnect returns at once, and connects once that is done
        device.disconnect(true, 300);
        long start = System.currentTimeMillis();
        device.connect(false, false);
        // The time is measured against the retry delay, so connect must schedule its retry rather
        // than wait through it. The loop below then gives the connection up to 5 s from the start.
        assertTrue("the caller is not held", System.currentTimeMillis() - start < RallariaDevice.CONNECT_WHILE_DISCONNECTING_RETRY_DELAY_MS);
        while (!device.isConnected() && System.currentTimeMillis() - start < 5000) {
            Thread.sleep(50);
        }
        assertTrue(device.isConnected());
    }

    @Test
    public void commandsAreAnsweredFromTheCameraState() throws Exception {
        Events first = new Events();
        RallariaDevice device = connected("CAM-COMMANDS", "pw", first);
        Events second = new Events();
        RallariaDevice other = connected("CAM-COMMANDS", "pw", second);

        device.getDetection();
        assertEquals("onGetDetectionSuccess enable", first.await("onGetDetection"));
        // replies that reach its callback from another session, or for another cmdId, are ignored
        EasyCamApi.getInstance().sendCommand(other.getSessionHandle(), "{\"cmdId\":517}", 14, 0);
        EasyCamApi.getInstance().sendCommand(device.getSessionHandle(), "{\"cmdId\":524}", 14, 0);
        Thread.sleep(300);
        // Still one: neither the detection reply on the other session nor the 524 reply on this
        // one led to a listener call. The second device, which sent nothing, was told nothing
        // either.
        assertEquals(1, first.count("onGetDetection"));
        assertEquals(0, first.count("onOpenGate") + second.count("onGetDetection"));

        device.setDetection("disable");
        assertNotNull(first.await("onSetDetectionSuccess"));
        // An unknown detection value. The read that follows still gives disable, so the camera's
        // setting was left as it was.
        device.setDetection("sometimes");
        device.getDetection();
        assertNotNull(first.await("onGetDetectionSuccess disable"));

        device.openTalk();
        assertNotNull(first.await("onOpenTalkSuccess"));
        // The camera has one talk holder, so the second session is told Occupied. Once the first
        // session closes talk, the second session's next open succeeds.
        other.openTalk();
        assertNotNull(second.await("onOpenTalkOccupied"));
        device.closeTalk();
        assertNotNull(first.await("onCloseTalkSuccess"));
        other.openTalk();
        assertNotNull(second.await("onOpenTalkSuccess"));

        LocalDate today = LocalDate.now();
        // The simulated camera lists three recordings for today, named from today's ISO date
        // without dashes; the one at 080000 is then played.
        device.getDailyRecordList(today.getYear(), today.getMonthValue(), today.getDayOfMonth());
        String records = first.await("onDailyRecordList");
        assertTrue(records, records.contains("_080000.mp4"));
        device.playRecord(today.toString().replace("-", "") + "_080000.mp4");
        assertNotNull(first.await("onPlayRecordSuccess"));
        device.stopRecord();
        assertNotNull(first.await("onStopRecordSuccess"));

        device.setDeviceInfos(new JSONObject().put("name", "Porch").put("volume", 7));
        assertNotNull(first.await("onSetDeviceInfosSuccess"));
        device.getDeviceInfos();
        // The recorded text after the name and a space is the infos JSON. Name and volume come
        // from the set above, and versionName from the camera's initial 1.0.0.
        JSONObject infos = new JSONObject(first.await("onGetDeviceInfosSuccess").substring("onGetDeviceInfosSuccess ".length()));
        assertEquals("Porch", infos.getString("name"));
        assertEquals(7, infos.getInt("volume"));
        assertEquals("1.0.0", infos.getString("versionName"));

        device.openGate();
        assertNotNull(first.await("onOpenGateSuccess"));
    }

    @Test
    public void upgradeReportsTheNewVersionOrFailsAtOnce() throws Exception {
        Events events = new Events();
        RallariaDevice device = connected("CAM-UPGRADE", "pw", events);
        // Counted with no wait, so a url that can't be used fails before upgrade returns.
        device.upgrade("not a url");
        assertEquals(1, events.count("onUpgradeFail"));

        device.getDeviceInfos();
        assertNotNull(events.await("onGetDeviceInfosSuccess"));
        // The simulated camera takes the last dotted number of the url, 2.1.0, as its new version
        // after UPGRADE_MS. The loop below allows up to 40 s for the device to report it.
        device.upgrade("http://firmware.local/vdp-2.1.0.bin");
        assertNotNull(events.await("onUpgradeStarted"));
        long end = System.currentTimeMillis() + 40000;
        while (events.count("onUpgradeSuccess") == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals("onUpgradeSuccess 2.1.0", events.await("onUpgradeSuccess"));
    }
}
