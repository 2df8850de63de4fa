/*
 * Stand-in for the camera SDK's video frame queue: a bounded queue whose take hands the next
 * frame to onTake.
 */
package com.rallaria.util;

import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;

public abstract class ECVideoFrameQueue {

    private static final class Frame {
        byte[] data;
        int payload;
        long timestamp;
        int frameFlag;
        int width;
        int height;
        int wifiRssi;
        int session;
    }

    private final ArrayBlockingQueue<Frame> frames;

    public ECVideoFrameQueue(int size) {
        frames = new ArrayBlockingQueue<>(size);
    }

    /**
     * Throws IllegalStateException when the queue is full.
     */
    public void add(byte[] data, int length, int payload, long timestamp, int frameFlag, int width, int height, int wifiRssi, int session) {
        Frame frame = new Frame();
        frame.data = Arrays.copyOf(data, length);
        frame.payload = payload;
        frame.timestamp = timestamp;
        frame.frameFlag = frameFlag;
        frame.width = width;
        frame.height = height;
        frame.wifiRssi = wifiRssi;
        frame.session = session;
        frames.add(frame);
    }

    /**
     * Waits for the next frame and hands it to onTake.
     */
    public boolean take() throws InterruptedException {
        Frame frame = frames.take();
        return onTake(frame.data, frame.data.length, frame.payload, frame.timestamp, frame.frameFlag, frame.width, frame.height, frame.wifiRssi, frame.session);
    }

    public void clear() {
        frames.clear();
    }

    protected abstract boolean onTake(byte[] data, int length, int payload, long timestamp, int frameFlag, int width, int height, int wifiRssi, int session);
}
