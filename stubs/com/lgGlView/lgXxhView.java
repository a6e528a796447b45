/*
 * Stand-in for the camera maker's GL video view com.lgGlView.lgXxhView (not served): a plain
 * View that draws the latest frame scaled to its size, and records what it shows through
 * lgHwEncoder on a thread of its own, dropping the frames that come while it is busy.
 */
package com.lgGlView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class lgXxhView extends View {
    public boolean EnableTouches;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect bounds = new Rect();
    private Bitmap frame;
    private Bitmap pixels;
    private lgHwEncoder encoder;
    private ExecutorService recorder;
    private final AtomicBoolean busy = new AtomicBoolean();
    private int recordW;
    private int recordH;

    public lgXxhView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onDrawFrame(Bitmap bitmap) {
        frame = bitmap;
        invalidate();
        if (encoder != null && busy.compareAndSet(false, true)) {
            final long stamp = SystemClock.uptimeMillis();
            final int[] argb = new int[recordW * recordH];
            Bitmap.createScaledBitmap(bitmap, recordW, recordH, true).getPixels(argb, 0, recordW, 0, 0, recordW, recordH);
            final lgHwEncoder target = encoder;
            recorder.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        target.encode(argb, stamp);
                    } finally {
                        busy.set(false);
                    }
                }
            });
        }
    }

    /** Shows a frame of RGBA pixels, 4 bytes each, as the lgAVPlayer stand-in hands them out. */
    public void onDrawFrame(byte[] buf, int w, int h) {
        if (pixels == null || pixels.getWidth() != w || pixels.getHeight() != h) {
            pixels = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        pixels.copyPixelsFromBuffer(ByteBuffer.wrap(buf));
        onDrawFrame(pixels);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (frame != null && !frame.isRecycled()) {
            bounds.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(frame, null, bounds, paint);
        }
    }

    /** Encodes each frame shown from now on at w x h. */
    public void startLRecord(int w, int h, lgHwEncoder.lgHwEncoderInterface callback) {
        stopRecord();
        recordW = w;
        recordH = h;
        encoder = new lgHwEncoder(w, h, callback);
        recorder = Executors.newSingleThreadExecutor();
    }

    /** Waits for the frame being encoded, then ends the recording. */
    public void stopRecord() {
        if (encoder == null) {
            return;
        }
        recorder.shutdown();
        try {
            recorder.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        encoder.stop();
        encoder = null;
    }
}
