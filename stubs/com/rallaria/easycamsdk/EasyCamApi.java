/*
 * Stand-in for the door-phone camera SDK (a device, not rebuilt): in-process simulated cameras, one
 * per uid, with no network (the broadcast address is not used). Each camera keeps its password, talk
 * holder, device infos, detection, records and firmware version, and answers each cmdId from them.
 * An open session with video streams JCodec-encoded H.264 frames and 16 kHz mono PCM.
 */
package com.rallaria.easycamsdk;

import java.nio.ByteBuffer;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EasyCamApi {

    public interface LoginResultCallback {
        void onLoginResult(int handle, int errorCode, int notificationToken, int isCharging, int batPercent);
    }

    public interface CommandResultCallback {
        void onCommandResult(int handle, int errCode, String data, int seq);
    }

    public interface EasyCamAVStreamCallback {
        void receiveVideoStream(int handle, byte[] data, int len, int payload, long timestamp, int islastblock, int width, int height, int wifirssi);

        void receiveAudioStream(int handle, byte[] data, int len, int payload, long timestamp);
    }

    static final int VIDEO_WIDTH = 256;
    static final int VIDEO_HEIGHT = 144;
    static final int FRAME_MS = 100;
    static final int AUDIO_PAYLOAD_PCM = 16;
    static final int UPGRADE_MS = 2000;

    private static final EasyCamApi instance = new EasyCamApi();

    private final Map<Integer, LoginResultCallback> loginCallbacks = new ConcurrentHashMap<>();
    private final Map<Integer, CommandResultCallback> commandCallbacks = new ConcurrentHashMap<>();
    private final Map<String, Camera> cameras = new HashMap<>();
    private final Map<Integer, Camera> sessions = new ConcurrentHashMap<>();
    private volatile EasyCamAVStreamCallback avStreamCallback;
    private int nextHandle = 0;

    public static EasyCamApi getInstance() {
        return instance;
    }

    public void addLogInResultCallback(LoginResultCallback callback, int seq) {
        loginCallbacks.put(seq, callback);
    }

    public void removeLogInResultCallback(LoginResultCallback callback) {
        loginCallbacks.values().remove(callback);
    }

    public void addCommandResultCallback(CommandResultCallback callback, int seq) {
        commandCallbacks.put(seq, callback);
    }

    public void setAVStreamCallback(EasyCamAVStreamCallback callback) {
        avStreamCallback = callback;
    }

    /**
     * Record playback is acknowledged but not streamed, so this callback is not used.
     */
    public void setPBAVStreamCallback(EasyCamAVStreamCallback callback) {
    }

    /**
     * Returns the new session's handle; the result (0, or -2 for a wrong password) reaches the
     * login callback of that seq from another thread. A camera keeps the password of its first
     * login.
     */
    public synchronized int logIn(String uid, String password, String broadcastAddress, int seq, int needVideo, int needAudio, int channel, int timeoutInSeconds) {
        final int handle = nextHandle++;
        Camera camera = cameras.computeIfAbsent(uid, Camera::new);
        if (camera.password == null) {
            camera.password = password;
        }
        final boolean accepted = camera.password.equals(password);
        if (accepted) {
            sessions.put(handle, camera);
        }
        new Thread(() -> {
            LoginResultCallback callback = loginCallbacks.get(seq);
            if (callback != null) {
                callback.onLoginResult(handle, accepted ? 0 : -2, 0, 0, 100);
            }
            if (accepted && needVideo == 1) {
                stream(handle);
            }
        }, "EasyCamLogin" + handle).start();
        return handle;
    }

    public int logOut(int handle) {
        Camera camera = sessions.remove(handle);
        if (camera == null) {
            return -1;
        }
        synchronized (camera) {
            if (camera.talkHandle == handle) {
                camera.talkHandle = -1;
            }
        }
        return 0;
    }

    /**
     * Returns 0 and answers later through the command callback of that seq, or returns -1 and
     * answers nothing on a closed handle.
     */
    public int sendCommand(final int handle, String command, int length, final int seq) {
        final Camera camera = sessions.get(handle);
        if (camera == null) {
            return -1;
        }
        new Thread(() -> {
            int errCode = 0;
            String data;
            try {
                data = camera.answer(handle, new JSONObject(command)).toString();
            } catch (JSONException e) {
                errCode = -1;
                data = null;
            }
            CommandResultCallback callback = commandCallbacks.get(seq);
            if (callback != null) {
                callback.onCommandResult(handle, errCode, data, seq);
            }
        }, "EasyCamCommand" + seq).start();
        return 0;
    }

    /**
     * Takes the talk audio of a session that holds talk.
     */
    public int sendTalkData(int handle, byte[] data, int length, int payload, int channel) {
        Camera camera = sessions.get(handle);
        if (camera == null) {
            return -1;
        }
        synchronized (camera) {
            if (camera.talkHandle != handle) {
                return -1;
            }
            camera.talkBytes += length;
        }
        return 0;
    }

    /**
     * How many talk audio bytes the camera of that uid has taken (for the tests).
     */
    public synchronized long getTalkBytes(String uid) {
        Camera camera = cameras.get(uid);
        return camera == null ? 0 : camera.talkBytes;
    }

    private void stream(int handle) {
        H264Encoder encoder = H264Encoder.createH264Encoder();
        Picture picture = Picture.create(VIDEO_WIDTH, VIDEO_HEIGHT, ColorSpace.YUV420J);
        ByteBuffer out = ByteBuffer.allocate(VIDEO_WIDTH * VIDEO_HEIGHT * 3);
        byte[] pcm = new byte[16000 * 2 * FRAME_MS / 1000];
        long start = System.currentTimeMillis();
        for (int frame = 0; sessions.containsKey(handle); frame++) {
            EasyCamAVStreamCallback callback = avStreamCallback;
            long timestamp = System.currentTimeMillis() - start;
            if (callback != null) {
                draw(picture, frame);
                out.clear();
                org.jcodec.common.VideoEncoder.EncodedFrame encoded = encoder.encodeFrame(picture, out);
                ByteBuffer data = encoded.getData();
                byte[] bytes = new byte[data.remaining()];
                data.get(bytes);
                callback.receiveVideoStream(handle, bytes, bytes.length, 78, timestamp, encoded.isKeyFrame() ? 1 : 0, VIDEO_WIDTH, VIDEO_HEIGHT, -50);

                for (int i = 0; i < pcm.length / 2; i++) {
                    short sample = (short) (3000 * Math.sin(2 * Math.PI * 440 * (frame * pcm.length / 2 + i) / 16000.0));
                    pcm[2 * i] = (byte) sample;
                    pcm[2 * i + 1] = (byte) (sample >> 8);
                }
                callback.receiveAudioStream(handle, pcm, pcm.length, AUDIO_PAYLOAD_PCM, timestamp);
            }
            try {
                Thread.sleep(FRAME_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * A grey gradient with a bright square that moves across it.
     */
    private static void draw(Picture picture, int frame) {
        byte[] luma = picture.getPlaneData(0);
        int squareX = (frame * 8) % (VIDEO_WIDTH - 32);
        for (int y = 0; y < VIDEO_HEIGHT; y++) {
            for (int x = 0; x < VIDEO_WIDTH; x++) {
                boolean inSquare = x >= squareX && x < squareX + 32 && y >= 56 && y < 88;
                luma[y * VIDEO_WIDTH + x] = (byte) ((inSquare ? 235 : x * 200 / VIDEO_WIDTH) - 128);
            }
        }
        java.util.Arrays.fill(picture.getPlaneData(1), (byte) 0);
        java.util.Arrays.fill(picture.getPlaneData(2), (byte) 0);
    }

    private static final class Camera {
        String password;
        int talkHandle = -1;
        long talkBytes;
        boolean detection = true;
        final JSONObject infos = new JSONObject();
        final Map<String, JSONArray> records = new HashMap<>();

        Camera(String uid) {
            try {
                infos.put("uid", uid);
                infos.put("versionName", "1.0.0");
                LocalDate today = LocalDate.now();
                JSONArray list = new JSONArray();
                for (String time : new String[]{"080000", "123000", "184500"}) {
                    list.put(new JSONObject().put("pbFileName", today.toString().replace("-", "") + "_" + time + ".mp4"));
                }
                records.put(today.toString(), list);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        synchronized JSONObject answer(int handle, JSONObject command) throws JSONException {
            int cmdId = command.getInt("cmdId");
            JSONObject reply = new JSONObject().put("cmdId", cmdId);
            switch (cmdId) {
                case 256:
                    if (talkHandle == -1 || talkHandle == handle) {
                        talkHandle = handle;
                        return reply.put("openTalkResult", 1);
                    }
                    return reply.put("openTalkResult", 0);
                case 257:
                    if (talkHandle == handle) {
                        talkHandle = -1;
                    }
                    return reply.put("result", 0);
                case 512:
                    for (Iterator<String> keys = infos.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        reply.put(key, infos.get(key));
                    }
                    return reply;
                case 513:
                    for (Iterator<String> keys = command.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        if (!"cmdId".equals(key)) {
                            infos.put(key, command.get(key));
                        }
                    }
                    return reply.put("result", 0);
                case 517:
                    return reply.put("enable", detection ? 1 : 0);
                case 518:
                    detection = command.getInt("enable") == 1;
                    return reply.put("result", 0);
                case 769:
                    String day = LocalDate.of(command.getInt("year"), command.getInt("month"), command.getInt("day")).toString();
                    JSONArray list = records.get(day);
                    return reply.put("recordList", list == null ? new JSONArray() : list);
                case 524:
                case 771:
                case 772:
                    return reply.put("result", 0);
                case 1024:
                    upgrade(command.getString("url"));
                    return reply.put("result", 0);
                default:
                    throw new JSONException("unknown cmdId " + cmdId);
            }
        }

        /**
         * After a while the camera runs the version that the url names (its last dotted number).
         */
        private void upgrade(String url) {
            Matcher matcher = Pattern.compile("(\\d+(\\.\\d+)+)(?!.*\\d+\\.\\d+)").matcher(url);
            final String version = matcher.find() ? matcher.group(1) : url.substring(url.lastIndexOf('/') + 1);
            new Thread(() -> {
                try {
                    Thread.sleep(UPGRADE_MS);
                } catch (InterruptedException e) {
                    return;
                }
                synchronized (Camera.this) {
                    try {
                        infos.put("versionName", version);
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }, "EasyCamUpgrade").start();
        }
    }
}
