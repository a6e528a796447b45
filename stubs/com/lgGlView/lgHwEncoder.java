/*
 * Stand-in for the camera maker's hardware H.264 encoder com.lgGlView.lgHwEncoder (not served):
 * it encodes with jcodec and hands out the parameter sets once, then each frame in Annex B form.
 */
package com.lgGlView;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class lgHwEncoder {

    public interface lgHwEncoderInterface {
        void lgHwEncoderSpsPps(byte[] SPS, byte[] PPS, int W, int H);

        /** Param is 1 for a key frame. */
        void lgHwEncoderH264(byte[] frame, long stamp, int Param);

        void lgHwEncoderStop();
    }

    private static final byte[] START_CODE = {0, 0, 0, 1};
    private final int w;
    private final int h;
    private final lgHwEncoderInterface callback;
    private final H264Encoder encoder = H264Encoder.createH264Encoder();
    private final Picture picture;
    private final ByteBuffer out;
    private boolean spsPpsSent;

    public lgHwEncoder(int w, int h, lgHwEncoderInterface callback) {
        this.w = w;
        this.h = h;
        this.callback = callback;
        picture = Picture.create(w, h, ColorSpace.YUV420J);
        out = ByteBuffer.allocate(encoder.estimateBufferSize(picture));
    }

    /** Encodes one w x h frame of ARGB pixels taken at stamp ms. */
    public void encode(int[] argb, long stamp) {
        toYuv(argb);
        out.clear();
        VideoEncoder.EncodedFrame encoded = encoder.encodeFrame(picture, out);
        byte[] sps = null;
        byte[] pps = null;
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        for (ByteBuffer nal : H264Utils.splitFrame(encoded.getData())) {
            byte[] unit = new byte[nal.remaining()];
            nal.get(unit);
            int type = unit[0] & 0x1f;
            if (type == 7) {
                sps = unit;
            } else if (type == 8) {
                pps = unit;
            } else {
                frame.write(START_CODE, 0, 4);
                frame.write(unit, 0, unit.length);
            }
        }
        if (!spsPpsSent && sps != null && pps != null) {
            spsPpsSent = true;
            callback.lgHwEncoderSpsPps(sps, pps, w, h);
        }
        callback.lgHwEncoderH264(frame.toByteArray(), stamp, encoded.isKeyFrame() ? 1 : 0);
    }

    public void stop() {
        callback.lgHwEncoderStop();
    }

    /** ARGB to YUV 4:2:0, BT.601 limited range; the planes hold sample - 128. */
    private void toYuv(int[] argb) {
        byte[] y = picture.getPlaneData(0);
        byte[] u = picture.getPlaneData(1);
        byte[] v = picture.getPlaneData(2);
        int cw = picture.getPlaneWidth(1);
        int[] us = new int[u.length];
        int[] vs = new int[v.length];
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int c = argb[row * w + col];
                int r = (c >> 16) & 0xff;
                int g = (c >> 8) & 0xff;
                int b = c & 0xff;
                y[row * w + col] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16 - 128);
                int ci = (row >> 1) * cw + (col >> 1);
                us[ci] += ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                vs[ci] += ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
            }
        }
        for (int i = 0; i < us.length; i++) {
            u[i] = (byte) (us[i] / 4 - 128);
            v[i] = (byte) (vs[i] / 4 - 128);
        }
    }
}
