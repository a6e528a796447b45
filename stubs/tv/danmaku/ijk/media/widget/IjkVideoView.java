/*
 * Stand-in for the customised native player view tv.danmaku.ijk.media.widget.IjkVideoView (not
 * served). It opens no connection and shows no stream: a plain view that reports itself prepared
 * when started, writes a plain picture when asked for a photo, and reports recordings starting
 * and stopping. Every listener is called on the main looper.
 */
package tv.danmaku.ijk.media.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class IjkVideoView extends View {

    public interface IVideoView {
        interface OnPreparedListener {
            void onPrepared(IjkVideoView mp);
        }

        interface OnErrorListener {
            boolean onError(IjkVideoView mp, int framework_err, int impl_err);
        }

        interface OnReceivedRtcpSrDataListener {
            void onReceivedRtcpSrData(IjkVideoView mp, byte[] rtcpSrData);
        }

        interface OnReceivedDataListener {
            void onReceivedData(IjkVideoView mp, byte[] data);
        }

        interface OnTookPictureListener {
            void onTookPicture(IjkVideoView mp, int resultCode, String filename);
        }

        interface OnRecordVideoListener {
            void onRecordVideo(IjkVideoView mp, int resultCode, String filename);
        }

        interface OnReceivedFrameListener {
            void onReceivedFrame(IjkVideoView mp, byte[] frame, int width, int height, int frame_type);
        }

        interface OnCompletionListener {
            void onCompletion(IjkVideoView mp);
        }
    }

    private IVideoView.OnPreparedListener preparedListener;
    private IVideoView.OnErrorListener errorListener;
    private IVideoView.OnReceivedRtcpSrDataListener rtcpSrDataListener;
    private IVideoView.OnReceivedDataListener dataListener;
    private IVideoView.OnTookPictureListener tookPictureListener;
    private IVideoView.OnRecordVideoListener recordVideoListener;
    private IVideoView.OnReceivedFrameListener frameListener;
    private IVideoView.OnCompletionListener completionListener;
    private IjkMpOptions options;
    private String path;
    private String recordName;
    private int render;
    private int aspectRatio;
    private boolean outputVideo;

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.DKGRAY);
    }

    public void setOnPreparedListener(IVideoView.OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnErrorListener(IVideoView.OnErrorListener listener) {
        errorListener = listener;
    }

    public void setOnReceivedRtcpSrDataListener(IVideoView.OnReceivedRtcpSrDataListener listener) {
        rtcpSrDataListener = listener;
    }

    public void setOnReceivedDataListener(IVideoView.OnReceivedDataListener listener) {
        dataListener = listener;
    }

    public void setOnTookPictureListener(IVideoView.OnTookPictureListener listener) {
        tookPictureListener = listener;
    }

    public void setOnRecordVideoListener(IVideoView.OnRecordVideoListener listener) {
        recordVideoListener = listener;
    }

    public void setOnReceivedFrameListener(IVideoView.OnReceivedFrameListener listener) {
        frameListener = listener;
    }

    public void setOnCompletionListener(IVideoView.OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOptions(IjkMpOptions options) {
        this.options = options;
    }

    public void setRender(int render) {
        this.render = render;
    }

    public void setAspectRatio(int aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public void setVideoPath(String path) {
        this.path = path;
    }

    public void setOutputVideo(boolean outputVideo) {
        this.outputVideo = outputVideo;
    }

    /** Reports the view prepared once a path is set. */
    public void start() {
        if (path == null) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (preparedListener != null) {
                    preparedListener.onPrepared(IjkVideoView.this);
                }
            }
        });
    }

    public boolean isBackgroundPlayEnabled() {
        return false;
    }

    /**
     * The body is empty in this stub, while stopPlayback in ijkplayer's IjkVideoView stops and
     * releases its media player, as Android's VideoView.stopPlayback does, so nothing is stopped
     * or freed here.
     */
    public void stopPlayback() {
    }

    public void release(boolean clearTargetState) {
    }

    public void stopBackgroundPlay() {
    }

    public void enterBackground() {
    }

    /** Writes a plain w x h JPEG name.jpg into dir and reports it (1 written, -1 not). */
    public void takePicture(String dir, String name, int w, int h, int number) {
        final File file = new File(dir, name + ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.DKGRAY);
        int result = 1;
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            result = -1;
        }
        final int resultCode = result;
        post(new Runnable() {
            @Override
            public void run() {
                if (tookPictureListener != null) {
                    tookPictureListener.onTookPicture(IjkVideoView.this, resultCode, file.getPath());
                }
            }
        });
    }

    public void startRecordVideo(String dir, String name, int w, int h) {
        recordName = name;
        reportRecord(0);
    }

    public void stopRecordVideo() {
        reportRecord(1);
    }

    private void reportRecord(final int resultCode) {
        final String name = recordName;
        post(new Runnable() {
            @Override
            public void run() {
                if (recordVideoListener != null) {
                    recordVideoListener.onRecordVideo(IjkVideoView.this, resultCode, name);
                }
            }
        });
    }
}
