/*
 * Tests the camera popup built from RallariaPlayerView and RallariaDevice against EasyCamApi. The
 * first test sends a "show" command for a vdp module through CommandManager, which opens a player
 * window at the top right. It waits for the device to connect, checks the first decoded frame and
 * turns on talk. A tap must then close the window, disconnect the device, uninitialize the
 * recorder and end both queue threads. A second show is closed by the 20 s timeout. The second
 * test builds a player by hand and checks talk on and off, muting, opening the gate, and
 * forceDestroy handing the device to the listener. Private player fields are read by reflection
 * through field.
 */
package pro.surveillance.i.comfortlifecompanion.rallaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.util.StreamView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import pro.surveillance.i.comfortlifecompanion.AndroidHost;
import pro.surveillance.i.comfortlifecompanion.command.CommandManager;
import pro.surveillance.i.comfortlifecompanion.model.location.LocationManager;

@RunWith(RobolectricTestRunner.class)
public class CameraPopupTest {

    private final AndroidHost host = new AndroidHost();

    @Test
    public void showOpensALivePlayerThatATapOrTheTimeoutCloses() throws Exception {
        LocationManager.getInstance().parseTopology(new JSONObject("{'plant': {'id': 'p', 'modules': ["
                + "{'id': 'door', 'name': 'Door', 'device': {'model': 'vdp', 'deviceUid': 'CAM-POPUP', 'devicePassword': 'pw'}}]}}"));
        // The module id is given in braces, as in EventsTest, and still matches "door". The
        // capability "show" asks for the player.
        String show = "{'action': 'show', 'modules': [{'id': '{door}', 'device': {'status': [{'capability': 'show'}]}}]}";

        assertTrue(CommandManager.getInstance().parseCommandPayload(show));
        // The window's root view is the player itself, so the first window is cast straight to
        // RallariaPlayerView.
        RallariaPlayerView player = (RallariaPlayerView) host.windows().get(0);
        assertEquals(Gravity.TOP | Gravity.RIGHT, ((WindowManager.LayoutParams) player.getLayoutParams()).gravity);
        RallariaDevice device = player.getRallariaDevice();
        assertTrue("connected", host.runUntil(device::isConnected));

        // find searches the player's view tree for the stream view and the loading spinner. The
        // first frame counts as drawn only once the spinner is gone.
        StreamView stream = find(player, StreamView.class);
        ProgressBar spinner = find(player, ProgressBar.class);
        assertTrue("first frame drawn", host.runUntil(() -> stream.getFrame() != null && spinner.getVisibility() == View.GONE));
        Bitmap frame = stream.getFrame();
        // The frame is 256 by 144 pixels. Row 72 is its middle, which is scanned for the highest
        // red value.
        assertEquals(256, frame.getWidth());
        assertEquals(144, frame.getHeight());
        int brightest = 0;
        for (int x = 0; x < frame.getWidth(); x++) {
            brightest = Math.max(brightest, Color.red(frame.getPixel(x, 72)));
        }
        // A red value above 200 somewhere on the middle row, and one below 40 at (2, 10), show
        // that the picture was actually decoded.
        assertTrue("the moving square is decoded: " + brightest, brightest > 200);
        assertTrue("the gradient is decoded", Color.red(frame.getPixel(2, 10)) < 40);

        // Talk is turned on before the tap so that the close path has an active recorder to
        // release.
        player.onTalkEnabled(true);
        assertTrue(host.runUntil(() -> EasyCamApi.getInstance().getTalkBytes("CAM-POPUP") > 0));
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point form a tap, which closes the window at once.
        player.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        player.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        assertTrue(host.windows().isEmpty());
        assertEquals(RallariaDevice.CONNECTION_STATUS_DISCONNECTED, device.getConnectionStatus());
        // closing the window releases the microphone and ends the queue threads
        assertEquals(AudioRecord.STATE_UNINITIALIZED, ((AudioRecord) field(player, "mRecorder")).getState());
        for (String queue : new String[]{"mVideoQueueProcess", "mAudioQueueProcess"}) {
            Thread thread = field(player, queue);
            // Each queue thread gets up to 2 s to end after the window closes.
            thread.join(2000);
            assertFalse(queue, thread.isAlive());
        }

        // A second show opens a new player and device. No tap follows, so only the timeout can
        // remove it.
        CommandManager.getInstance().parseCommandPayload(show);
        RallariaDevice second = ((RallariaPlayerView) host.windows().get(0)).getRallariaDevice();
        assertTrue(host.runUntil(second::isConnected));
        // Moves the main looper clock 20 s ahead so the popup's timeout fires without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(host.windows().isEmpty());
        assertEquals(RallariaDevice.CONNECTION_STATUS_DISCONNECTED, second.getConnectionStatus());
    }

    @Test
    public void talkSpeakerGateAndForceDestroyControls() throws Exception {
        // Here the device and player are built directly, with no window or command. Each await is
        // asserted non-null for the listener callback it names.
        RallariaDevice device = new RallariaDevice(host.app, "CAM-CONTROLS", "pw");
        Events events = new Events();
        device.addListener(events.listener);
        RallariaPlayerView player = new RallariaPlayerView(host.app);
        player.setRallariaDevice(device);
        player.play();
        assertNotNull(events.await("onPlayLiveStream"));

        player.onTalkEnabled(true);
        assertNotNull(events.await("onOpenTalkSuccess"));
        assertTrue("the microphone reaches the camera", host.runUntil(() -> EasyCamApi.getInstance().getTalkBytes("CAM-CONTROLS") > 0));
        player.onTalkEnabled(false);
        assertNotNull(events.await("onCloseTalkSuccess"));
        // The talk byte count is read after talk is turned off and again 300 ms later. Equal
        // counts show the recorder stopped sending.
        long sent = EasyCamApi.getInstance().getTalkBytes("CAM-CONTROLS");
        Thread.sleep(300);
        assertEquals("talk off stops the recording", sent, EasyCamApi.getInstance().getTalkBytes("CAM-CONTROLS"));
        assertEquals(AudioRecord.RECORDSTATE_STOPPED, ((AudioRecord) field(player, "mRecorder")).getRecordingState());

        // The AudioTrack is taken from the private field to check that muting stops playback, sets
        // muted, and that unmuting restarts it.
        AudioTrack track = field(player, "mAudioTrack");
        player.onSpeakerEnabled(false);
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
        assertTrue(field(player, "muted"));
        player.onSpeakerEnabled(true);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());

        // openGate must return true and be followed by the onOpenGateSuccess callback.
        assertTrue(player.openGate());
        assertNotNull(events.await("onOpenGateSuccess"));

        AtomicReference<RallariaDevice> quit = new AtomicReference<>();
        // The listener receives the device when the player quits. forceDestroy must call it with
        // this device and leave the device disconnected.
        player.setListener(quit::set);
        player.forceDestroy();
        assertSame(device, quit.get());
        assertEquals(RallariaDevice.CONNECTION_STATUS_DISCONNECTED, device.getConnectionStatus());
    }

    /**
     * Reads a field declared on RallariaPlayerView by reflection. The result is cast unchecked to
     * the caller's type, so a wrong type fails with ClassCastException where it is assigned.
     */
    @SuppressWarnings("unchecked")
    private static <T> T field(Object object, String name) throws Exception {
        Field field = RallariaPlayerView.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(object);
    }

    /**
     * Depth-first search returning the first view of the given type, the root included, or null if
     * there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
