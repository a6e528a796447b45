/*
 * Stand-in for the camera maker's player com.lgProLib.lgAVPlayer (not served): it demuxes and
 * decodes an .mp4 with jcodec on the main looper and hands out each frame at its time as RGBA
 * pixels, 4 bytes each, the form lgXxhView.onDrawFrame(byte[], int, int) shows.
 */
package com.lgProLib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.SeekableDemuxerTrack;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;

import java.io.File;
import java.io.IOException;

public class lgAVPlayer {

    public enum Ste {
        Start, Stop
    }

    public interface AVPlayerInterface {
        void lgAVPlayerStreamCallback(lgAVPlayer Obj, long pts, byte[] FrameBuf, int w, int h, int PixFmt);

        void lgAVPlayerSateCallback(lgAVPlayer Obj, Ste state);
    }

    public AVPlayerInterface Interface;
    private final Handler main = new Handler(Looper.getMainLooper());
    private SeekableByteChannel channel;
    private SeekableDemuxerTrack track;
    private int[] seekFrames;
    private H264Decoder decoder;
    private byte[][] planes;
    private byte[] rgba;
    private int width;
    private int height;
    private long durTimeMs;
    private long curTimeMs;
    /** The uptime at which the file's time 0 is shown. */
    private long baseTime;
    private boolean paused;
    private Packet next;

    public lgAVPlayer(Context context) {
    }

    /** Opens path and plays it from the start: 0, or -1 with no callbacks when it can't. */
    public int StartPlay(int mode, String path) {
        try {
            channel = NIOUtils.readableChannel(new File(path));
            track = (SeekableDemuxerTrack) MP4Demuxer.createMP4Demuxer(channel).getVideoTrack();
            DemuxerTrackMeta meta = track.getMeta();
            seekFrames = meta.getSeekFrames();
            decoder = H264Decoder.createH264DecoderFromCodecPrivate(meta.getCodecPrivate());
            Size size = meta.getVideoCodecMeta().getSize();
            width = size.getWidth();
            height = size.getHeight();
            planes = Picture.create((width + 15) & ~15, (height + 15) & ~15, ColorSpace.YUV420J).getData();
            rgba = new byte[width * height * 4];
            durTimeMs = (long) (meta.getTotalDuration() * 1000);
        } catch (IOException | RuntimeException e) {
            lgAvRelease();
            return -1;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                if (Interface != null) {
                    Interface.lgAVPlayerSateCallback(lgAVPlayer.this, Ste.Start);
                }
                baseTime = SystemClock.uptimeMillis();
                readNext();
            }
        });
        return 0;
    }

    private final Runnable showNext = new Runnable() {
        @Override
        public void run() {
            show(next);
            readNext();
        }
    };

    private final Runnable stop = new Runnable() {
        @Override
        public void run() {
            if (Interface != null) {
                Interface.lgAVPlayerSateCallback(lgAVPlayer.this, Ste.Stop);
            }
        }
    };

    private void readNext() {
        try {
            next = track.nextFrame();
        } catch (IOException e) {
            next = null;
        }
        schedule();
    }

    /** Shows the next frame at its time, or reports Stop at the end of the file. */
    private void schedule() {
        if (paused) {
            return;
        }
        if (next == null) {
            main.postAtTime(stop, baseTime + durTimeMs);
        } else {
            main.postAtTime(showNext, baseTime + timeMs(next));
        }
    }

    private static long timeMs(Packet packet) {
        return packet.getPts() * 1000 / packet.getTimescale();
    }

    private Picture decode(Packet packet) {
        return decoder.decodeFrame(packet.getData(), planes);
    }

    private void show(Packet packet) {
        Picture picture = decode(packet);
        toRgba(picture);
        curTimeMs = timeMs(packet);
        if (Interface != null) {
            Interface.lgAVPlayerStreamCallback(this, curTimeMs, rgba, width, height, 0);
        }
    }

    /** YUV 4:2:0, BT.601 limited range, to RGBA. */
    private void toRgba(Picture picture) {
        byte[] y = picture.getPlaneData(0);
        byte[] u = picture.getPlaneData(1);
        byte[] v = picture.getPlaneData(2);
        int stride = picture.getPlaneWidth(0);
        int cstride = picture.getPlaneWidth(1);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int c = 298 * (y[row * stride + col] + 128 - 16);
                int ci = (row >> 1) * cstride + (col >> 1);
                int d = u[ci];
                int e = v[ci];
                int i = (row * width + col) * 4;
                rgba[i] = clamp((c + 409 * e + 128) >> 8);
                rgba[i + 1] = clamp((c - 100 * d - 208 * e + 128) >> 8);
                rgba[i + 2] = clamp((c + 516 * d + 128) >> 8);
                rgba[i + 3] = (byte) 0xff;
            }
        }
    }

    private static byte clamp(int value) {
        return (byte) Math.max(0, Math.min(255, value));
    }

    public long GetDurTimeMs() {
        return durTimeMs;
    }

    /** The time of the last frame handed out. */
    public long GetCurTimeMs() {
        return curTimeMs;
    }

    public void PausePlay() {
        paused = true;
        main.removeCallbacksAndMessages(null);
    }

    public void ContinuePlay() {
        if (track == null) {
            return;
        }
        paused = false;
        baseTime = SystemClock.uptimeMillis() - curTimeMs;
        schedule();
    }

    /** Shows the frame at ms, decoded forward from the key frame before it, and plays on from there. */
    public void SeekTimeMs(int ms) {
        if (track == null) {
            return;
        }
        main.removeCallbacksAndMessages(null);
        try {
            track.seek(Math.max(0, Math.min(ms, durTimeMs - 1)) / 1000.0);
            long target = track.getCurFrame();
            int key = 0;
            for (int frame : seekFrames) {
                if (frame <= target) {
                    key = frame;
                }
            }
            track.gotoFrame(key);
            for (long frame = key; frame < target; frame++) {
                decode(track.nextFrame());
            }
            show(track.nextFrame());
        } catch (IOException e) {
            e.printStackTrace();
        }
        baseTime = SystemClock.uptimeMillis() - curTimeMs;
        readNext();
    }

    /** Stops and closes; a second call does nothing. */
    public void lgAvRelease() {
        main.removeCallbacksAndMessages(null);
        NIOUtils.closeQuietly(channel);
        channel = null;
        track = null;
    }
}
