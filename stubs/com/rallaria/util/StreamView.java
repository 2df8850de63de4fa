/*
 * Stand-in for the camera SDK's video surface: a plain View that draws the last frame given to
 * drawImage, scaled to its size. There is no hardware decoder here.
 */
package com.rallaria.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import java.nio.ByteBuffer;

public class StreamView extends View {

    private final Bitmap.Config config;
    private Bitmap frame;
    private boolean forceSoftwareDecode;

    public StreamView(Context context, Bitmap.Config config) {
        super(context);
        this.config = config;
    }

    public void setForceSoftwareDecode(boolean forceSoftwareDecode) {
        this.forceSoftwareDecode = forceSoftwareDecode;
    }

    public boolean isSurfaceReady() {
        return true;
    }

    public boolean isHWDecoderSupported() {
        return !forceSoftwareDecode;
    }

    public boolean hardDecodeImage(byte[] data, int length) {
        return false;
    }

    public synchronized void drawImage(ByteBuffer pixels, int width, int height) {
        if (frame == null || frame.getWidth() != width || frame.getHeight() != height) {
            frame = Bitmap.createBitmap(width, height, config);
        }
        pixels.rewind();
        frame.copyPixelsFromBuffer(pixels);
        postInvalidate();
    }

    /**
     * The last frame drawn, or null before the first.
     */
    public synchronized Bitmap getFrame() {
        return frame;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        if (frame != null) {
            canvas.drawBitmap(frame, null, new Rect(0, 0, getWidth(), getHeight()), null);
        }
    }
}
