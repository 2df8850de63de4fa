/*
 * Shows a live camera stream for one RallariaDevice and carries two-way audio with it. SDK
 * callbacks push video and audio frames into two bounded queues, and two consumer threads started
 * at construction drain them: video is skipped until the first I-frame, then decoded to an RGB
 * buffer and drawn, while PCM audio is played through an AudioTrack in 10 ms steps and, during
 * talk, fed to the echo canceller as the far end. Talk starts a recorder thread once the device
 * reports success, and that thread runs microphone frames through noise suppression and echo
 * cancellation before sending them on the device's session handle. The timestamps t_render,
 * t_analyze, t_process and t_capture are shared between the playback and recording threads to
 * estimate the echo delay. Callers set a device, call play(), and end with destroy() or
 * forceDestroy(); showAsAFloatingWindow wraps this sequence.
 */
package pro.surveillance.i.comfortlifecompanion.rallaria;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Process;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.android.webrtc.audio.MobileAEC;
import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.linkbell.sdk.decoder.H264Decoder;
import com.rallaria.util.ECAudioFrameQueue;
import com.rallaria.util.ECVideoFrameQueue;
import com.rallaria.util.StreamView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.NoiseSuppressor;

import pro.surveillance.i.comfortlifecompanion.application.CLApplication;
import pro.surveillance.i.comfortlifecompanion.utils.Logger;
import pro.surveillance.i.comfortlifecompanion.view.floatingwindow.FloatingWindowManager;
import pro.surveillance.i.comfortlifecompanion.view.screen.Screen;

/**
 * Live-view player for a RallariaDevice. It queues SDK audio/video frames, decodes H.264 to RGB for
 * display, and plays 16 kHz PCM. While talk is open it records the microphone, applies noise
 * suppression and echo cancellation, and sends the result.
 */
public class RallariaPlayerView extends RelativeLayout implements RallariaDevice.RallariaDeviceListener {

    /**
     * Lets the owner learn when the view quits; forceDestroy calls onQuit with the current device
     * before teardown, and that device is null if none was set.
     */
    public interface RallariaListener {
        void onQuit(RallariaDevice source);
    }

    private static final String TAG = "RallariaPlayerView";

    /**
     * Set through setRallariaDevice and then read from the UI thread, both queue threads and the
     * recorder thread; most paths call it without a null check.
     */
    private RallariaDevice rallariaDevice;
    private RallariaListener listener;
    private StreamView mStreamViewer;
    /**
     * Software decode path: H.264 bytes are copied into mH264ByteBuffer and decoded, and the RGB
     * output goes into mRGBByteBuffer, which is reallocated whenever the decoded size changes.
     */
    private H264Decoder mH264Decoder;
    private ByteBuffer mH264ByteBuffer;
    private ByteBuffer mRGBByteBuffer;
    /**
     * Last known frame size, seeded from the first video callback and then updated from the size
     * the decoder reports.
     */
    private int mVideoWidth;
    private int mVideoHeight;
    private ProgressBar progressBar;

    private FrameLayout mStreamViewerContainer;

    /**
     * Capacity of the direct H.264 input buffer, 512 * 1024 = 524288 bytes; ByteBuffer.put throws
     * BufferOverflowException for a frame longer than this.
     */
    private final int MAX_VIDEO_FRAME_SIZE = 512 * 1024;
    /**
     * Queue capacities for video and audio frames; when add throws IllegalStateException, the
     * stream callback logs it and the frame is dropped.
     */
    private final int LIVE_VIDEO_FRAME_BUF_SIZE = 60;
    private final int LIVE_AUDIO_FRAME_BUF_SIZE = 255;
    private IECVideoFrameQueue mVideoFrameQueue = new IECVideoFrameQueue(LIVE_VIDEO_FRAME_BUF_SIZE);
    private IECAudioFrameQueue mAudioFrameQueue = new IECAudioFrameQueue(LIVE_AUDIO_FRAME_BUF_SIZE);
    private VideoQueueProcess mVideoQueueProcess = null;
    private AudioQueueProcess mAudioQueueProcess = null;

    /**
     * Playback buffer is twice the platform minimum for 16 kHz mono 16-bit; SAMPLE_RATE is a
     * compile-time constant, so it can be used before its declaration.
     */
    private int bufSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
    /**
     * Created with the field initializers, so every instance owns a playback track from
     * construction; initialize starts it, and destroy or stopSpeaker release it.
     */
    private AudioTrack mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize * 2, AudioTrack.MODE_STREAM);

    /**
     * Live-stream callback registered with the SDK; it only enqueues frames, so decoding and
     * playback stay on the two queue threads.
     */
    EasyCamApi.EasyCamAVStreamCallback avStreamCallback;

    /**
     * Created by the recorder thread on the first talk and reused by later talks; stopMicrophone
     * releases it.
     */
    private AudioRecord mRecorder;
    /**
     * Talk gate: set true before the recorder thread starts and false to stop it. It is volatile
     * because the UI thread writes it while the recorder and audio-queue threads read it, and the
     * audio queue feeds the echo canceller only while it is true.
     */
    private volatile boolean mIsAudioThreadRun;
    private int mAudioBufSize;
    /**
     * While true, incoming audio frames are dropped in receiveAudioStream, so they are neither
     * played nor fed to the echo canceller.
     */
    private boolean muted = false;

    /**
     * Cleared by the first decoded frame, so the progress spinner is hidden only once.
     */
    private boolean firstImage = true;

    public static final boolean USE_ANDROID_AUDIO_ENHANCEMENTS = false;

    private static final int SAMPLE_RATE = 16000;
    private static final int BITS_PER_SAMPLE = 16;
    private static final int CHANNELS = 1;

    /** Duration of one audio buffer in milliseconds. */
    private static final int CALLBACK_BUFFER_SIZE_MS = 10;

    /** Number of audio buffers per second. */
    private static final int BUFFERS_PER_SECOND = 1000 / CALLBACK_BUFFER_SIZE_MS;

    /**
     * Bytes in one 10 ms frame: (16000 / 100) * 16 * 1 / 8 = 160 samples * 2 bytes = 320 bytes.
     * Both playback and talk step through audio in units of this size.
     */
    private static final int SAMPLE_SIZE = (SAMPLE_RATE / BUFFERS_PER_SECOND) * BITS_PER_SAMPLE * CHANNELS / 8;

    /**
     * Echo canceller and noise suppressor are shared by playback, which supplies the far-end
     * input, and by the recorder thread; stopMicrophone closes both.
     */
    private MobileAEC _aecm;
    private static final MobileAEC.AggressiveMode AEC_AGGRESSIVE_MODE = MobileAEC.AggressiveMode.MOST_AGGRESSIVE;
    private NoiseSuppressor _ns;
    private static final int NS_AGGRESSIVE_MODE = NoiseSuppressor.MODE_MEDIUM;

    /**
     * Millisecond timestamps written by the playback and recorder threads and combined into the
     * delay hint passed to echoCancellation.
     */
    long t_render = 0, t_analyze = 0, t_process = 0, t_capture = 0;

    public RallariaPlayerView(Context context) {
        super(context);
        initialize();
    }

    public RallariaPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public RallariaPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    public RallariaPlayerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }

    public RallariaListener getListener() {
        return listener;
    }

    public void setListener(RallariaListener listener) {
        this.listener = listener;
    }

    /**
     * Builds the view tree, starts audio playback, creates the decoder and audio processors,
     * starts both queue threads and registers the live callback, so a view consumes frames as soon
     * as it is constructed.
     */
    private void initialize() {
        this.setBackgroundColor(Color.BLACK);

        mStreamViewerContainer = new FrameLayout(getContext());
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.addView(mStreamViewerContainer, lp);
        mStreamViewerContainer.setBackgroundColor(Color.BLACK);

        progressBar = new ProgressBar(getContext());
        // The spinner is a fixed 48 by 48 pixels, centered, and stays visible until onImage hides
        // it.
        LayoutParams lp2 = new LayoutParams(48, 48);
        lp2.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        this.addView(progressBar, lp2);

        mH264Decoder = new H264Decoder(2);
        mH264ByteBuffer = ByteBuffer.allocateDirect(MAX_VIDEO_FRAME_SIZE);

        mAudioTrack.play();
        mStreamViewer = new StreamView(getContext(), Bitmap.Config.ARGB_8888);
        mStreamViewerContainer.addView(mStreamViewer, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mStreamViewer.setForceSoftwareDecode(true);

        avStreamCallback = new EasyCamApi.EasyCamAVStreamCallback() {
            @Override
            public void receiveVideoStream(int handle, byte[] data, int len, int payload, long timestamp, int islastblock, int width, int height, int wifirssi) {
                try {
                    mVideoFrameQueue.add(data, len, payload, timestamp, islastblock, width, height, wifirssi, 0);
                } catch (IllegalStateException e) {
                    Logger.w(TAG, "receiveVideoStream -- IllegalStateException: " + e.getMessage());
                }
            }

            @Override
            public void receiveAudioStream(int handle, byte[] data, int len, int payload, long timestamp) {
                // Muted frames never enter the queue.
                if (muted) {
                    return;
                }
                try {
                    mAudioFrameQueue.add(data, len, payload, timestamp, 0);
                } catch (IllegalStateException e) {
                    Logger.w(TAG, "receiveAudioStream -- IllegalStateException: " + e.getMessage());
                }
            }
        };

        // A failure here is only logged; if the constructor throws, _aecm stays null, which the
        // recorder thread and stopMicrophone check for, and processPCMAudioData wraps its use in a
        // try.
        try {
            _aecm = new MobileAEC(null);
            _aecm.setAecmMode(AEC_AGGRESSIVE_MODE);
            _aecm.prepare();
            Logger.i(TAG, "USE_WEBRTC_AUDIO_ENHANCEMENTS -- aecm prepared");
        } catch (Exception e) {
            Logger.e(TAG, "USE_WEBRTC_AUDIO_ENHANCEMENTS -- exception while init MobileAEC : " + e.getLocalizedMessage());
        }

        // Created outside any try, so a failure here propagates out of the constructor.
        _ns = new NoiseSuppressor(SAMPLE_RATE, NS_AGGRESSIVE_MODE);

        // Both queue threads start with the view and run until destroy() interrupts them.
        mVideoQueueProcess = new VideoQueueProcess("LIVE_VIDEO");
        mVideoQueueProcess.start();
        mAudioQueueProcess = new AudioQueueProcess("LIVE_AUDIO");
        mAudioQueueProcess.start();

        // Registers the live callback at construction, so frames arriving before play() are queued
        // as well.
        switchToLiveStream();
    }

    public RallariaDevice getRallariaDevice() {
        return rallariaDevice;
    }

    /**
     * Disconnects any previously set device before switching; the argument must be non-null
     * because addListener is called on it directly.
     */
    public void setRallariaDevice(RallariaDevice rallariaDevice) {
        if (this.rallariaDevice != null) {
            Logger.w(TAG, "setRallariaDevice -- a rallaria device is already set, disconnecting from it");
            this.rallariaDevice.disconnect();
        }
        this.rallariaDevice = rallariaDevice;
        rallariaDevice.addListener(this);
    }

    /**
     * When the device is already connected, this calls onConnectSuccess itself, the same handler
     * the listener uses, which asks the device to play the live stream.
     */
    protected void play() {
        if (null == rallariaDevice) {
            Logger.e(TAG, "play -- no rallariaDevice set");
            return;
        }
        if (!rallariaDevice.isConnected()) {
            rallariaDevice.connect();
        } else {
            this.onConnectSuccess(rallariaDevice);
        }
    }

    /**
     * Tear-down order: stop and release playback audio and the microphone, stop the queue threads,
     * then close talk, detach from the device and disconnect, and finally remove this view from
     * its parent.
     */
    public void destroy() {
        // The null check always passes because the track is created with the field; the try around
        // stop absorbs the IllegalStateException thrown when forceDestroy has already released the
        // track through stopSpeaker.
        if (null != mAudioTrack) {
            try {
                mAudioTrack.stop();
            } catch (Exception e) {
                e.printStackTrace();
                Logger.i(TAG, "destroy: Fail RecordAudioRunnable");
            }
            mAudioTrack.release();
        }
        stopMicrophone();
        // Interrupting ends both consumer loops, either through the isInterrupted check or through
        // an InterruptedException from take.
        mVideoQueueProcess.interrupt();
        mAudioQueueProcess.interrupt();

        if (null != rallariaDevice) {
            rallariaDevice.closeTalk();
            rallariaDevice.removeListener(this);
            rallariaDevice.disconnect();
        }

        // Detaching from the parent removes the view from its host, such as a floating window.
        ViewParent parent = getParent();
        if (parent != null) {
            ViewGroup parentAsViewGroup = (ViewGroup) parent;
            parentAsViewGroup.removeView(this);
        }
    }

    /**
     * Drops the playback callback and empties both queues before installing the live callback, so
     * frames left from an earlier stream are not processed with the new one.
     */
    protected void switchToLiveStream() {
        Logger.i(TAG, "switchToLiveStream");
        EasyCamApi.getInstance().setPBAVStreamCallback(null);
        mVideoFrameQueue.clear();
        mAudioFrameQueue.clear();
        EasyCamApi.getInstance().setAVStreamCallback(avStreamCallback);
    }

    /**
     * Unregisters both SDK callbacks, so no further frames enter the queues.
     */
    protected void clearStreams() {
        EasyCamApi.getInstance().setAVStreamCallback(null);
        EasyCamApi.getInstance().setPBAVStreamCallback(null);
    }

    @Override
    public void onConnectSuccess(RallariaDevice source) {
        Logger.i(TAG, "onConnectSuccess");
        if (source == null) {
            Logger.e(TAG, "onConnectSuccess => error : no rallariaDevice found");
            return;
        }
        source.playLiveStream();
    }

    @Override
    public void onConnectFail(RallariaDevice source, String msg) {
        // A failed connection tears the whole view down, including removing it from its parent.
        destroy();
    }

    @Override
    public void onDisconnect(RallariaDevice source) {

    }

    @Override
    public void onPlayLiveStream(RallariaDevice source) {
        Logger.i(TAG, "onPlayLiveStream");
        switchToLiveStream();
    }

    /**
     * Called on the video queue thread after each software-decoded frame; the spinner change is
     * posted because views must be changed on the UI thread.
     */
    public void onImage() {
        if (firstImage) {
            this.firstImage = false;
            post(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(GONE);
                }
            });
        }
    }

    @Override
    public void onOpenTalkSuccess(RallariaDevice source) {
        Logger.i(TAG, "onOpenTalkSuccess");
        // Recording starts only once the device confirms talk, not when onTalkEnabled requests it;
        // each success starts a new thread with the shared runnable.
        mIsAudioThreadRun = true;
        mAudioRecordThread = new Thread(RecordAudioRunnable);
        mAudioRecordThread.start();
    }

    @Override
    public void onOpenTalkOccupied(RallariaDevice source) {

    }

    @Override
    public void onOpenTalkFail(RallariaDevice source) {

    }

    @Override
    public void onCloseTalkSuccess(RallariaDevice source) {

    }

    @Override
    public void onCloseTalkFail(RallariaDevice source) {

    }

    @Override
    public void onGetDeviceInfosSuccess(RallariaDevice source, JSONObject deviceInfos) {

    }

    @Override
    public void onGetDeviceInfosFail(RallariaDevice source) {

    }

    @Override
    public void onSetDeviceInfosSuccess(RallariaDevice source) {

    }

    @Override
    public void onSetDeviceInfosFail(RallariaDevice source) {

    }

    @Override
    public void onGetDetectionSuccess(RallariaDevice source, String detectionStatus) {

    }

    @Override
    public void onGetDetectionFail(RallariaDevice source) {

    }

    @Override
    public void onSetDetectionSuccess(RallariaDevice source) {

    }

    @Override
    public void onSetDetectionFail(RallariaDevice source) {

    }

    @Override
    public void onOpenGateSuccess(RallariaDevice source) {

    }

    @Override
    public void onOpenGateFail(RallariaDevice source) {

    }

    @Override
    public void onDailyRecordList(RallariaDevice source, int year, int month, int day, JSONArray list) {

    }

    @Override
    public void onPlayRecordSuccess(RallariaDevice source) {

    }

    @Override
    public void onPlayRecordFail(RallariaDevice source) {

    }

    @Override
    public void onStopRecordSuccess(RallariaDevice source) {

    }

    @Override
    public void onStopRecordFail(RallariaDevice source) {

    }

    @Override
    public void onUpgradeStarted(RallariaDevice source) {

    }

    @Override
    public void onUpgradeSuccess(RallariaDevice source, String version) {

    }

    @Override
    public void onUpgradeFail(RallariaDevice source) {

    }

    /**
     * Stops and releases the playback track; stop throws IllegalStateException on a track that is
     * uninitialized or already released, and that case is ignored.
     */
    private void stopSpeaker() {
        if (null != mAudioTrack) {
            try {
                mAudioTrack.stop();
                mAudioTrack.release();
            } catch (IllegalStateException e) {
                //OK
            }
        }
    }

    private void stopMicrophone() {
        // Clearing the flag ends the recorder loop and stops far-end feeding; the recorder is then
        // stopped if it is initialized, released, and both audio processors are closed.
        mIsAudioThreadRun = false;

        if (null != mRecorder) {
            try {
                if (mRecorder.getState() == AudioRecord.STATE_INITIALIZED)
                    mRecorder.stop();
            } catch (IllegalStateException e) {
                Logger.e(TAG, "Failed to stop mic recorder");
            }
            if (null != mRecorder) {
                mRecorder.release();
            }
        }

        if (_aecm != null)
            _aecm.close();

        if (_ns != null)
            _ns.close();
    }

    private void stopVideo() {

    }

    /**
     * Unregisters the SDK callbacks first so no frames arrive during teardown, releases audio,
     * notifies the listener, then runs destroy, which repeats the audio and microphone steps.
     */
    public void forceDestroy() {
        Logger.i(TAG, "forceDestroy");

        clearStreams();
        stopSpeaker();
        stopMicrophone();
        stopVideo();

        if (null != listener) {
            listener.onQuit(rallariaDevice);
        }
        destroy();
    }

    /**
     * Returns false only when no device is set; true means the request was issued, not that the
     * gate opened.
     */
    protected boolean openGate() {
        if (null == rallariaDevice) {
            return false;
        }
        rallariaDevice.openGate();
        return true;
    }

    /**
     * Opening only sends openTalk, and recording begins later in onOpenTalkSuccess; closing stops
     * and joins the recorder thread before closeTalk is sent.
     */
    protected void onTalkEnabled(boolean enabled) {
        if (enabled) {
            Logger.i(TAG, "Opening talk...");
        } else {
            Logger.i(TAG, "Closing talk...");

            // Stops the recording loop and waits for the thread to finish, so no talk data is sent
            // after closeTalk, then stops the recorder until the next talk. The join blocks the
            // caller until the current read returns.
            mIsAudioThreadRun = false;
            if (null != mAudioRecordThread) {
                try {
                    mAudioRecordThread.join();
                    mAudioRecordThread = null;
                } catch (InterruptedException e) {
                    Logger.e(TAG, "onTalkEnabled error: " + e.getMessage());
                    e.printStackTrace();
                }
            }
            // The recorder is stopped but kept, so the next talk reuses it in RecordAudioRunnable.
            if (null != mRecorder && mRecorder.getState() == AudioRecord.STATE_INITIALIZED) {
                mRecorder.stop();
            }
        }

        // rallariaDevice must be set here, or this throws NullPointerException.
        if (enabled) {
            rallariaDevice.openTalk();
        } else {
            rallariaDevice.closeTalk();
        }
    }

    /**
     * Combines the muted flag, which drops incoming frames, with playing or stopping the track; on
     * a released track play and stop throw IllegalStateException, which is logged.
     */
    protected void onSpeakerEnabled(boolean enabled) {
        if (enabled) {
            this.muted = false;
            try {
                mAudioTrack.play();
            } catch (IllegalStateException e) {
                Logger.e(TAG, "onSpeakerEnabled: " + enabled + " -- failed because uninitialized");
            }
        } else {
            this.muted = true;
            try {
                mAudioTrack.stop();
            } catch (IllegalStateException e) {
                Logger.e(TAG, "onSpeakerEnabled: " + enabled + " -- failed because uninitialized");
            }
        }
    }

    /**
     * Opens a player for the device in a floating window keyed by uid and starts playback; it does
     * nothing if uid or the device is null, or if a window with that uid exists. A negative
     * duration keeps the window until tapped, and zero or more schedules its removal.
     */
    public static void showAsAFloatingWindow(String uid, RallariaDevice rallariaDevice, int durationInMilliseconds) {
        Logger.i(TAG, "showAsAFloatingWindow");
        if (null == uid) {
            Logger.e(TAG, "showAsFloatingWindow -- no uid set");
            return;
        }
        if (null != FloatingWindowManager.getInstance().getFloatingWindow(uid)) {
            Logger.e(TAG, "showAsFloatingWindow -- floating window with such uid already exists");
            return;
        }
        if (null == rallariaDevice) {
            Logger.e(TAG, "showAsFloatingWindow -- no rallariaDevice set");
            return;
        }

        // Built from the application context, so no activity is needed to show it.
        RallariaPlayerView playerView = new RallariaPlayerView(CLApplication.getInstance().getApplicationContext());
        playerView.setRallariaDevice(rallariaDevice);

        float screenWidth = Screen.getScreenWidth();
        float screenHeight = Screen.getScreenHeight();
        float density = Screen.getScreenDensity();
        Logger.i(TAG, "screenWidth: " + screenWidth + " screenHeight:" + screenHeight +" density:"+ density);

        // Width is 47.5% of screenWidth * density and height is 9/16 of that width; for example
        // 360 * 3.0 * 0.475 = 513 pixels wide and (int) (0.5625 * 513) = 288 pixels high.
        double ratio = 0.475;
        int floatingWindowWidthInPixels = (int) (screenWidth * density * ratio);
        int floatingWindowHeightInPixels = (int) (9.0 / 16.0 * floatingWindowWidthInPixels); //height based on 16:9 aspect ratio
        int floatingWindowGravity = Gravity.TOP | Gravity.RIGHT;
        FloatingWindowManager.getInstance().addFloatingWindow(uid, playerView, floatingWindowGravity, floatingWindowWidthInPixels, floatingWindowHeightInPixels, new FloatingWindowManager.FloatingWindowListener() {
            @Override
            public void onTap() {
                // A tap removes the window and destroys the player, which also closes talk and
                // disconnects the device.
                FloatingWindowManager.getInstance().clearFloatingWindow(uid);
                playerView.destroy();
            }
        });

        if (0 <= durationInMilliseconds) { //if durationInMilliseconds < 0 -> window is kept forever
            // The no-argument Handler binds to the calling thread's Looper, so this method must
            // run on a thread that has one, normally the main thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A newer window that was shown under the same uid after a tap stays.
                    if (FloatingWindowManager.getInstance().getFloatingWindow(uid) == playerView) {
                        FloatingWindowManager.getInstance().clearFloatingWindow(uid);
                    }
                    // destroy runs whether or not the window under this uid is still this player.
                    playerView.destroy();
                }
            }, durationInMilliseconds);
        }

        // Playback starts after the window is added and the timer is set; if the device is not yet
        // connected, this only starts the connection.
        playerView.play();
    }

    /**
     * Audio consumer thread: it ignores the result of take(), so all work on a frame happens
     * inside the queue, through IECAudioFrameQueue.onTake; it stops when interrupted.
     */
    private class AudioQueueProcess extends Thread {

        boolean interrupt = false;

        AudioQueueProcess(String name) {
            super(name);
        }

        @Override
        public void run() {
            interrupt = false;
            while (!interrupt && !this.isInterrupted()) {
                try {
                    mAudioFrameQueue.take();
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    /**
     * Video consumer thread: frames are taken only while the StreamView surface is ready, so until
     * then they wait in the queue; stopping relies on interrupt() from destroy.
     */
    private class VideoQueueProcess extends Thread {

        boolean interrupt = false;

        VideoQueueProcess(String name) {
            super(name);
        }

        @Override
        public void run() {
            Logger.d(TAG, "VideoQueueProcess -- run");
            interrupt = false;
            while (!interrupt && !this.isInterrupted()) {
                try {
                    if (mStreamViewer != null && mStreamViewer.isSurfaceReady()) {
                        mVideoFrameQueue.take();
                    }
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    /**
     * Audio queue whose onTake plays PCM frames and, during talk, hands them to the echo canceller
     * as the far-end reference.
     */
    private class IECAudioFrameQueue extends ECAudioFrameQueue {

        IECAudioFrameQueue(int size) {
            super(size);
        }

        private boolean mNotSupported; // 目前不支持的音频编码
        int bytesPerFrame = 2;
        /**
         * 2 bytes * (16000 / 100) samples = 320 bytes, one 10 ms frame, the same size as
         * SAMPLE_SIZE.
         */
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(bytesPerFrame * SAMPLE_RATE/BUFFERS_PER_SECOND);
        int sizeInBytes = byteBuffer.capacity();
        short[] aecTmpIn = new short[sizeInBytes / 2]; // for WEBRTC AEC


        /**
         * Plays a PCM buffer in steps of 320 bytes (160 samples); for a len of 640 the loop writes
         * two frames. Nothing is played while the device's session handle is negative.
         */
        private void processPCMAudioData(byte[] data, int len, int sampleRate, int channel) {
            if (rallariaDevice.getSessionHandle() < 0) {
                return;
            }

            t_render = System.currentTimeMillis();
            // Copying only len bytes keeps any bytes past the payload out of playback.
            byte[] tempData = Arrays.copyOfRange(data, 0, len);
            while (tempData.length > 0) {

                final short[] pcmConvertFrame = new short[SAMPLE_SIZE / 2];
                // Samples are read as little-endian 16-bit, the same order the recorder side uses.
                ByteBuffer.wrap(tempData).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                        .get(pcmConvertFrame);

                try {
                    mAudioTrack.write(pcmConvertFrame, 0, pcmConvertFrame.length);
                } catch (IllegalStateException e) {
                    Logger.e(TAG, "processPCMAudioData -- exception while writing audio track : " + e.getLocalizedMessage());
                }
                // The far-end reference is fed only while talk recording runs, and t_analyze
                // records when, for the delay hint.
                if (mIsAudioThreadRun) {
                    t_analyze = System.currentTimeMillis();
                    try {
                        _aecm.farendBuffer(pcmConvertFrame, SAMPLE_SIZE / 2);
                    } catch (Exception e) {
                        Logger.e(TAG, "USE_WEBRTC_AUDIO_ENHANCEMENTS -- exception while farendBuffer : " + e.getLocalizedMessage());
                    }
                }
                // Advances by one frame; an empty remainder ends the loop.
                tempData = Arrays.copyOfRange(tempData, SAMPLE_SIZE, tempData.length);
            }
        }

        @Override
        protected boolean onTake(byte[] buf, int length, int payload, long timestamp, final int session) {
            // Payload 16 is the only type played, the same value the recorder sends with talk
            // data; any other payload sets mNotSupported on first sight and is then dropped. Every
            // path returns true.
            if (16 == payload) {
                processPCMAudioData(buf, length, SAMPLE_RATE, CHANNELS);
            } else {
                if (mNotSupported) {
                    return true;
                }
                mNotSupported = true;
            }
            return true;
        }
    }

    /**
     * Video queue whose onTake decodes H.264 frames and draws them.
     */
    private class IECVideoFrameQueue extends ECVideoFrameQueue {

        IECVideoFrameQueue(int size) {
            super(size);
        }

        private boolean mGotFirstFrameSize;
        private boolean mNeedWaitIDR = true;

        @Override
        protected boolean onTake(byte[] buf, int length, int payload, long timestamp, int frame_flag, int width, int height, int wifiRssi, final int session) {
            // Seeds the size from the first callback only; later changes come from the decoder.
            if (!mGotFirstFrameSize) {
                mGotFirstFrameSize = true;
                mVideoWidth = width;
                mVideoHeight = height;
            }

            // wait for I frame to decode
            if (mNeedWaitIDR) {
                // Frames are dropped until one arrives with frame_flag 1; after it, every frame is
                // decoded, whatever its flag.
                if (frame_flag != 1) {
                    return true;
                } else {
                    mNeedWaitIDR = false;
                }
            }

            mStreamViewer.setForceSoftwareDecode(true);
            if (mStreamViewer.isSurfaceReady()) {
                // Hardware decoding is tried only when the view reports support; if it fails,
                // software decoding is forced again.
                if (mStreamViewer.isHWDecoderSupported()) {
                    if (!mStreamViewer.hardDecodeImage(buf, length)) {
                        mStreamViewer.setForceSoftwareDecode(true);
                    }
                }
                if (!mStreamViewer.isHWDecoderSupported()) {
                    // rewind makes each frame start at the front of the direct buffer; put
                    // overflows for frames larger than MAX_VIDEO_FRAME_SIZE.
                    mH264ByteBuffer.rewind();
                    mH264ByteBuffer.put(buf, 0, length);
                    mH264Decoder.consumeNalUnitsFromDirectBuffer(mH264ByteBuffer, length, timestamp);
                    int sourceWidth = mH264Decoder.getWidth();
                    int sourceHeight = mH264Decoder.getHeight();
                    // The RGB buffer is sized by getOutputByteSize after decoding; comparing the
                    // decoder's size with mVideoWidth/mVideoHeight catches resolution changes, and
                    // the null check covers the first decoded frame.
                    if (null == mRGBByteBuffer ||
                            sourceWidth != mVideoWidth ||
                            sourceHeight != mVideoHeight) {
                        // reallocate the output buffer when the decoded size changes
                        mVideoWidth = sourceWidth;
                        mVideoHeight = sourceHeight;
                        if (null != mRGBByteBuffer) {
                            mRGBByteBuffer = null;
                        }
                        mRGBByteBuffer = ByteBuffer.allocateDirect(mH264Decoder.getOutputByteSize());
                    }
                    mRGBByteBuffer.rewind();
                    mH264Decoder.decodeFrameToDirectBuffer(mRGBByteBuffer);
                    // onImage runs before drawing, so the spinner goes away with the first
                    // software-decoded frame.
                    onImage();
                    mStreamViewer.drawImage(mRGBByteBuffer, sourceWidth, sourceHeight);
                }
            }
            return true;
        }
    }

    /**
     * Recorder thread for the current talk; replaced on each onOpenTalkSuccess, and joined and
     * cleared when talk closes.
     */
    private Thread mAudioRecordThread;
    /**
     * Reads microphone buffers while mIsAudioThreadRun holds and splits each into 320-byte frames.
     * Each frame goes through noise suppression and then echo cancellation, and is sent with
     * payload 16 on the device's session handle.
     */
    private Runnable RecordAudioRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (null == mRecorder) {
                    // Urgent audio priority is set only on the thread that first creates the
                    // recorder; later talk threads keep their default priority.
                    Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

                    mAudioBufSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

                    // The record buffer is twice the platform minimum, and each read below asks
                    // for that same number of bytes.
                    mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                            SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, mAudioBufSize * 2);
                }
                mRecorder.startRecording();

                while (mIsAudioThreadRun) {
                    if (null != mRecorder) {
                        ByteBuffer data = ByteBuffer.allocateDirect(mAudioBufSize*2);
                        t_capture = System.currentTimeMillis();
                        int ret = mRecorder.read(data, data.capacity());

                        // Bad-value and invalid-operation results skip this read and try again;
                        // zero or ERROR ends the thread until the next talk success starts
                        // another.
                        if (ret == AudioRecord.ERROR_BAD_VALUE ||
                                ret == AudioRecord.ERROR_INVALID_OPERATION) {
                            Logger.e(TAG, "sendTalkData fail: bytesRecord == " + ret);
                            continue;
                        }
                        if (ret == 0 || ret == AudioRecord.ERROR) {
                            Logger.e(TAG, "sendTalkData ABORT: bytesRecord == " + ret);
                            return;
                        }
                        int totalLength = data.remaining();
                        byte[] allData = new byte[totalLength];
                        data.order(ByteOrder.LITTLE_ENDIAN).get(allData);

                        // The inner loop also checks the talk flag, so closing talk stops sending
                        // within one 320-byte frame.
                        while (allData.length > 0 && mIsAudioThreadRun) {
                            byte[] aecTmpBuffer = new byte[SAMPLE_SIZE];

                            byte[] sendData = Arrays.copyOfRange(allData, 0, SAMPLE_SIZE);

                            short[] aecTmpIn = new short[sendData.length/2];
                            ByteBuffer.wrap(sendData).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                                    .get(aecTmpIn);

                            // Noise suppression writes into aecTmpBuffer; if _ns is null or
                            // throws, aecTmpBuffer stays all zeros.
                            if (_ns != null) {
                                try {
                                    short[] sOut = new short[aecTmpIn.length];
                                    _ns.processAudioFrame(aecTmpIn, sOut, (short) aecTmpIn.length);
                                    ByteBuffer.wrap(aecTmpBuffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                                            .put(sOut);
                                } catch (Exception e) {
                                    Logger.e(TAG, "USE_WEBRTC_AUDIO_ENHANCEMENTS -- exception while noise suppression : " + e.getLocalizedMessage());
                                }
                            }
                            if (_aecm != null) {
                                short[] noiseSuppressed = new short[aecTmpBuffer.length / 2];
                                short[] echoCancelled = new short[aecTmpBuffer.length / 2];

                                ByteBuffer.wrap(aecTmpBuffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(noiseSuppressed);

                                t_process = System.currentTimeMillis();
                                // Delay hint = (t_render - t_analyze) + (t_process - t_capture),
                                // clamped to 0..100 ms; for example t_render 1000, t_analyze 1002,
                                // t_capture 2000 and t_process 2005 give -2 + 5 = 3.
                                long t_diff = t_render - t_analyze + (t_process - t_capture);
                                if (0 > t_diff)
                                    t_diff = 0;
                                else if (100 < t_diff)
                                    t_diff = 100;

                                // The raw mic frame and its noise-suppressed copy go in; the
                                // echo-cancelled result lands in echoCancelled and then
                                // overwrites aecTmpBuffer, which is what gets sent.
                                _aecm.echoCancellation(aecTmpIn, noiseSuppressed, echoCancelled, (short) (noiseSuppressed.length), (short) t_diff);
                                ByteBuffer.wrap(aecTmpBuffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                                        .put(echoCancelled);
                            }
                            // Payload 16 matches the value the playback queue accepts as PCM;
                            // without _aecm the noise-suppressed frame is sent as it is.
                            EasyCamApi.getInstance().sendTalkData(rallariaDevice.getSessionHandle(),
                                    aecTmpBuffer, aecTmpBuffer.length, 16, 0);
                            // Advances past the frame just sent.
                            allData = Arrays.copyOfRange(allData, SAMPLE_SIZE, allData.length);
                        }
                    }
                }

            } catch (Exception e) {
                // Any exception, such as a recorder that fails to start, is logged and ends this
                // recording thread, leaving mIsAudioThreadRun unchanged.
                Logger.e(TAG, "error while recording : " + e.getClass().getName() + " -- " + e.getLocalizedMessage());
            }
        }
    };
}
