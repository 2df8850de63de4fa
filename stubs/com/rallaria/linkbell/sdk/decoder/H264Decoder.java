/*
 * Stand-in for the camera SDK's H.264 decoder (a native library): it decodes with JCodec and
 * writes ARGB_8888 pixels (bytes R, G, B, A) for Bitmap.copyPixelsFromBuffer.
 */
package com.rallaria.linkbell.sdk.decoder;

import java.nio.ByteBuffer;

import org.jcodec.common.model.Picture;

public class H264Decoder {

    private static final int MAX_PLANE_SIZE = 1920 * 1088;

    private final org.jcodec.codecs.h264.H264Decoder decoder = new org.jcodec.codecs.h264.H264Decoder();
    private final byte[][] planes = new byte[3][MAX_PLANE_SIZE];
    private Picture picture;

    public H264Decoder(int colorFormat) {
    }

    public void consumeNalUnitsFromDirectBuffer(ByteBuffer buffer, int length, long timestamp) {
        ByteBuffer frame = buffer.duplicate();
        frame.position(0);
        frame.limit(length);
        Picture decoded = decoder.decodeFrame(frame.slice(), planes);
        if (decoded != null) {
            picture = decoded;
        }
    }

    public int getWidth() {
        return picture == null ? 0 : picture.getCroppedWidth();
    }

    public int getHeight() {
        return picture == null ? 0 : picture.getCroppedHeight();
    }

    public int getOutputByteSize() {
        return getWidth() * getHeight() * 4;
    }

    public void decodeFrameToDirectBuffer(ByteBuffer out) {
        if (picture == null) {
            return;
        }
        int width = getWidth();
        int stride = picture.getWidth();
        byte[] luma = picture.getPlaneData(0);
        byte[] cb = picture.getPlaneData(1);
        byte[] cr = picture.getPlaneData(2);
        for (int y = 0; y < getHeight(); y++) {
            for (int x = 0; x < width; x++) {
                int l = luma[y * stride + x] + 128;
                int chroma = (y / 2) * (stride / 2) + x / 2;
                int u = cb[chroma];
                int v = cr[chroma];
                out.put(clip(l + 1.402 * v));
                out.put(clip(l - 0.344 * u - 0.714 * v));
                out.put(clip(l + 1.772 * u));
                out.put((byte) 255);
            }
        }
    }

    private static byte clip(double value) {
        return (byte) Math.max(0, Math.min(255, (int) Math.round(value)));
    }
}
