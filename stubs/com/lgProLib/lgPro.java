/*
 * Stand-in for the camera maker's SDK class com.lgProLib.lgPro (not served) and for the Wi-Fi
 * camera it talks to. The camera is in-process and opens no connection: it connects at once,
 * streams a picture that it draws itself as JPEG frames, keeps its settings in memory, captures
 * and reboots. The SDK's recorder is real: it writes the H.264 frames it gets into an .mp4 with
 * jcodec. Every callback comes on the main looper.
 */
package com.lgProLib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;

import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class lgPro {

    public interface Callback {
        void onSrlDataCbk(lgPro pro, byte[] Data);

        void onCntStateCbk(lgPro pro, int State);

        void onCfgCbk(lgPro pro, int ErrCode, int iid, String JSonStr);

        void onHwInFoCbk(lgPro pro, lgHwInFo HwInFo);

        void onCaptureCbk(lgPro pro, int errCode, String JsonStr);

        void onDevInFoCbk(lgPro pro, lgDevInFo DevInFo);

        void onBoradCastCbk(lgPro pro, lgBroadCast BoradCast);

        void onFileListCbk(lgPro pro, int ErrCode, int reqcode, lgFileItem[] FileList);

        void onDlStateCbk(lgPro pro, int Id, lgDlState DlState);

        void onStreamCbk(lgPro pro, lgFrameInFo frame_in_fo);
    }

    public static class lgHwInFo {
    }

    public static class lgDevInFo {
    }

    public static class lgBroadCast {
    }

    public static class lgFileItem {
    }

    public static class lgDlState {
    }

    public static class lgFrameInFo {
        public int W;
        public int H;
        /** 1: FrameBuf holds a JPEG picture. */
        public int FrameType;
        public byte[] FrameBuf;
    }

    public static class lgWiFi {
        public static int getKId() {
            return 1;
        }

        public static String keyAPFullSSid() {
            return "WiFiApSsidFull";
        }

        public static String keyApPwd() {
            return "WiFiApPwd";
        }
    }

    public static class lgStrSet {
        public static int getKId() {
            return 2;
        }

        public static String keyStExpISO() {
            return "StExpISO";
        }
    }

    /** Connection state once the camera answers. */
    private static final int CONNECTED = 5;
    private static final int PLAYING = 2;
    private static final int FRAME_W = 1280;
    private static final int FRAME_H = 720;
    private static final int FRAME_INTERVAL = 100;
    private static final int REBOOT_TIME = 1000;
    private static final byte[] START_CODE = {0, 0, 0, 1};

    public volatile Callback Interface;
    public int DecodeType;
    private int mid;
    private int[] uids;
    private boolean aCpt;
    private boolean cptEmpty;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<Integer, JSONObject> config = new HashMap<>();
    private int cntState;
    private int stState;
    private int frameNo;
    private Bitmap picture;

    private SeekableByteChannel recChannel;
    private MP4Muxer muxer;
    private MuxerTrack recTrack;
    private File recFile;
    private int recState;
    private byte[] spsPps;
    private byte[] held;
    private boolean heldKey;
    private long heldStamp;
    private long firstStamp;
    private long lastDuration;
    private int recFrames;

    lgPro() {
        try {
            config.put(lgWiFi.getKId(), new JSONObject()
                    .put(lgWiFi.keyAPFullSSid(), "HS-CAM-5A3F")
                    .put(lgWiFi.keyApPwd(), "12345678"));
            config.put(lgStrSet.getKId(), new JSONObject().put(lgStrSet.keyStExpISO(), 0));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void SetMid(int mid) {
        this.mid = mid;
    }

    public void UidsInit(int[] uids) {
        this.uids = uids;
    }

    public void setACpt(boolean aCpt) {
        this.aCpt = aCpt;
    }

    public void setCptEmpty(boolean cptEmpty) {
        this.cptEmpty = cptEmpty;
    }

    /** The camera answers at once: state 5 follows on the main looper. */
    public void Connect(String ip) {
        main.post(new Runnable() {
            @Override
            public void run() {
                setCntState(CONNECTED);
            }
        });
    }

    private void setCntState(int state) {
        cntState = state;
        Callback callback = Interface;
        if (callback != null) {
            callback.onCntStateCbk(this, state);
        }
    }

    public int CntState() {
        return cntState;
    }

    public int StState() {
        return stState;
    }

    /** Live view: a JPEG frame of the camera's picture every 100 ms. */
    public void StPlay(int channel) {
        main.removeCallbacks(frameTask);
        stState = PLAYING;
        main.post(frameTask);
    }

    public void StStop() {
        main.removeCallbacks(frameTask);
        stState = 0;
    }

    private final Runnable frameTask = new Runnable() {
        @Override
        public void run() {
            frameNo++;
            picture = drawPicture(frameNo);
            lgFrameInFo frame = new lgFrameInFo();
            frame.W = FRAME_W;
            frame.H = FRAME_H;
            frame.FrameType = 1;
            frame.FrameBuf = jpeg(picture);
            Callback callback = Interface;
            if (callback != null) {
                callback.onStreamCbk(lgPro.this, frame);
            }
            main.postDelayed(this, FRAME_INTERVAL);
        }
    };

    /** The camera's picture: a slowly changing colour with a white square moving across it. */
    private static Bitmap drawPicture(int n) {
        Bitmap bitmap = Bitmap.createBitmap(FRAME_W, FRAME_H, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.HSVToColor(new float[]{(n * 2) % 360, 0.6f, 0.6f}));
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        int x = (n * 16) % (FRAME_W - 200);
        canvas.drawRect(x, 260, x + 200, 460, paint);
        return bitmap;
    }

    private static byte[] jpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        return out.toByteArray();
    }

    /** Answers onCfgCbk with the stored settings of iid. */
    public void GetCfg(final int iid) {
        final JSONObject stored = config.get(iid);
        main.post(new Runnable() {
            @Override
            public void run() {
                Callback callback = Interface;
                if (callback != null) {
                    callback.onCfgCbk(lgPro.this, stored == null ? -1 : 0, iid, stored == null ? "{}" : stored.toString());
                }
            }
        });
    }

    /** Stores the keys of json under iid. */
    public void SetCfg(int iid, String json) {
        JSONObject stored = config.get(iid);
        if (stored == null) {
            return;
        }
        try {
            JSONObject values = new JSONObject(json);
            for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                String key = keys.next();
                stored.put(key, values.get(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Writes the current picture at w x h as a JPEG to path, then onCaptureCbk. */
    public void Capture(int w, int h, final String path) {
        Bitmap source = picture != null ? picture : drawPicture(frameNo);
        int err = 0;
        try (FileOutputStream out = new FileOutputStream(path)) {
            Bitmap.createScaledBitmap(source, w, h, true).compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            err = -1;
        }
        final int errCode = err;
        main.post(new Runnable() {
            @Override
            public void run() {
                Callback callback = Interface;
                if (callback != null) {
                    callback.onCaptureCbk(lgPro.this, errCode, JSONObject.quote(path));
                }
            }
        });
    }

    /** The connection drops, live view stops, and the camera comes back a second later. */
    public void DevReboot() {
        main.post(new Runnable() {
            @Override
            public void run() {
                StStop();
                setCntState(0);
                main.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setCntState(CONNECTED);
                    }
                }, REBOOT_TIME);
            }
        });
    }

    /** Opens an .mp4 at name; 0 when it could, -1 otherwise. */
    public synchronized int SlRecStart(int W, int H, boolean b, String name, int mode) {
        if (recState != 0) {
            return -1;
        }
        try {
            recFile = new File(name);
            recChannel = NIOUtils.writableChannel(recFile);
            muxer = MP4Muxer.createMP4MuxerToChannel(recChannel);
            recTrack = muxer.addVideoTrack(Codec.H264, VideoCodecMeta.createSimpleVideoCodecMeta(new Size(W, H), ColorSpace.YUV420J));
        } catch (IOException e) {
            NIOUtils.closeQuietly(recChannel);
            return -1;
        }
        held = null;
        recFrames = 0;
        lastDuration = 0;
        recState = 1;
        return 0;
    }

    public synchronized void RecSpsPps(byte[] sps, byte[] pps) {
        if (recState == 0) {
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(START_CODE, 0, 4);
        out.write(sps, 0, sps.length);
        out.write(START_CODE, 0, 4);
        out.write(pps, 0, pps.length);
        spsPps = out.toByteArray();
        recState = 2;
    }

    public synchronized int RecState() {
        return recState;
    }

    public synchronized int RecMode() {
        return recState == 0 ? 0 : 1;
    }

    /**
     * Adds one Annex B frame taken at stamp ms (Param 1: a key frame). A frame is written when
     * the next one comes, which gives its duration.
     */
    public synchronized void RecH264(byte[] frame, long stamp, int Param) {
        if (recState != 2) {
            return;
        }
        if (held == null) {
            // The muxer takes SPS and PPS from in front of the first frame.
            byte[] first = new byte[spsPps.length + frame.length];
            System.arraycopy(spsPps, 0, first, 0, spsPps.length);
            System.arraycopy(frame, 0, first, spsPps.length, frame.length);
            frame = first;
            firstStamp = stamp;
        } else {
            lastDuration = stamp - heldStamp;
            writeHeld();
        }
        held = frame;
        heldKey = Param == 1;
        heldStamp = stamp;
    }

    private void writeHeld() {
        try {
            recTrack.addFrame(Packet.createPacket(ByteBuffer.wrap(held), heldStamp - firstStamp, 1000, lastDuration,
                    recFrames++, heldKey ? Packet.FrameType.KEY : Packet.FrameType.INTER, null));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The recorded length in ms. */
    public synchronized long RecTimes() {
        return held == null ? 0 : heldStamp - firstStamp;
    }

    /** Finishes the .mp4; one that got no frame is deleted. */
    public synchronized void RecStop() {
        if (recState == 0) {
            return;
        }
        try {
            if (held != null) {
                if (lastDuration <= 0) {
                    lastDuration = FRAME_INTERVAL;
                }
                writeHeld();
                muxer.finish();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            NIOUtils.closeQuietly(recChannel);
            if (held == null) {
                recFile.delete();
            }
            held = null;
            recState = 0;
        }
    }
}
