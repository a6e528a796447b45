/*
 * Tests MyVideoPlayer on a clip recorded by video(), about 3 s long, whose frame n is filled with
 * grey 8n. start() builds the activity for a path and sets controller and activity, which every
 * test and close() rely on, so each test calls start() first. Playback is judged by the play and
 * total time texts, the seek bar's progress and the grey drawn at the middle of avView. close()
 * ends the activity and resets the default time zone after each test.
 */
package com.telvatix.hs.activity;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lgGlView.lgHwEncoder;
import com.lgProLib.LogicLib;
import com.lgProLib.lgPro;
import com.telvatix.hs.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.util.Arrays;
import java.util.TimeZone;

import static com.telvatix.hs.activity.ControlActivityTest.idle;
import static com.telvatix.hs.activity.ControlActivityTest.image;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MyVideoPlayer on a 3 s recording whose frame n is grey level 8n. */
@RunWith(RobolectricTestRunner.class)
public class MyVideoPlayerTest {
    ActivityController<MyVideoPlayer> controller;
    MyVideoPlayer activity;

    /** Records 30 frames, 100 ms apart, through the encoder and the camera SDK's recorder. */
    static String video() {
        final lgPro pro = LogicLib.getLogicInstance();
        final String path = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_MOVIES), "clip.mp4").getPath();
        // The encoder's callbacks drive the recorder in order: the parameter sets open the file at
        // the size the encoder reports and are then handed to RecSpsPps, each H.264 frame goes to
        // RecH264 with its stamp and key-frame flag, and stop ends the recording through RecStop.
        lgHwEncoder encoder = new lgHwEncoder(160, 120, new lgHwEncoder.lgHwEncoderInterface() {
            @Override
            public void lgHwEncoderSpsPps(byte[] SPS, byte[] PPS, int W, int H) {
                pro.SlRecStart(W, H, false, path, 0);
                pro.RecSpsPps(SPS, PPS);
            }

            @Override
            public void lgHwEncoderH264(byte[] frame, long stamp, int Param) {
                pro.RecH264(frame, stamp, Param);
            }

            @Override
            public void lgHwEncoderStop() {
                pro.RecStop();
            }
        });
        int[] pixels = new int[160 * 120];
        // Frame n is grey 8n at 100n ms. With n from 0 to 29, greys run from 0 to 232, staying
        // under 255, and stamps run from 0 to 2900 ms. At 1000 ms the frame shown is n = 10, grey
        // 80, and at 1500 ms it is n = 15, grey 120.
        for (int n = 0; n < 30; n++) {
            Arrays.fill(pixels, Color.rgb(8 * n, 8 * n, 8 * n));
            encoder.encode(pixels, 100 * n);
        }
        // stop() reaches RecStop through the callback before the path is handed back, so recording
        // has ended when a test plays the file.
        encoder.stop();
        return path;
    }

    void start(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyVideoPlayer.class).putExtra(MyVideoPlayer.VIDEO_URL, path);
        // setup() takes the activity through create, start and resume and makes it visible before
        // any check runs.
        controller = Robolectric.buildActivity(MyVideoPlayer.class, intent).setup();
        activity = controller.get();
        idle(10);
    }

    @After
    public void close() {
        // Runs after every test. TimeZone.setDefault(null) puts back the JVM's own default zone,
        // which playsTheFileAndClosesAtItsEnd changes.
        controller.pause().stop().destroy();
        TimeZone.setDefault(null);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    int progress() {
        return ((SeekBar) activity.findViewById(R.id.reviewseekbar)).getProgress();
    }

    /** The grey level shown in the middle of avView, or -1 when nothing is drawn. */
    int grey() {
        View view = activity.findViewById(R.id.avView);
        // Bitmap.createBitmap refuses a zero width or height, so avView must already be laid out.
        // A transparent centre pixel means nothing was drawn. Otherwise the green channel is
        // taken, because the clip's frames have equal red, green and blue.
        Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        int pixel = shown.getPixel(view.getWidth() / 2, view.getHeight() / 2);
        return Color.alpha(pixel) == 0 ? -1 : Color.green(pixel);
    }

    void touchVideo() {
        View video = activity.findViewById(R.id.reviewvideolayout);
        long now = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same point and time make a single tap on the video area.
        video.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 100, 0));
        idle(500);
    }

    @Test
    public void playsTheFileAndClosesAtItsEnd() {
        // Asia/Kolkata is UTC+5:30, a half-hour offset. The time texts checked below pass only if
        // the default zone does not shift them.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        start(video());
        // The total of 3000 ms is shown as minutes and seconds with a leading space.
        assertEquals(" 00:03", text(R.id.reviewtotal_time));
        idle(1000);
        assertEquals("00:01", text(R.id.reviewplay_time));
        // If the bar runs from 0 to 100 over the clip's 3000 ms, then 1000 ms gives 33, and the
        // check leaves a little room below that.
        assertTrue(progress() >= 30);
        // At 1000 ms the frame shown is n = 10, grey 80. The margin of 6 is under one grey step of
        // 8, so it allows for coding loss but not for a neighbouring frame.
        assertEquals(80, grey(), 6);
        assertFalse(activity.isFinishing());
        // 1000 + 2100 = 3100 ms, past the clip's end near 3000 ms, and by then the activity is
        // expected to have closed itself.
        idle(2100);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aMissingFileShowsNothing() {
        start("/nowhere/clip.mp4");
        // The player's stream callback is called by hand with no buffer and a width and height of
        // zero. The checks expect it to draw nothing, leave the time at 00:00 and keep the
        // activity open.
        activity.lgAVPlayerStreamCallback(null, 0, null, 0, 0, 0);
        idle(1000);
        assertEquals(-1, grey());
        assertEquals("00:00", text(R.id.reviewplay_time));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pauseContinuesAndSeekLandsOnItsTime() {
        start(video());
        ImageView play = activity.findViewById(R.id.reviewplay_btn);
        idle(500);
        // Playback is paused after 500 ms of play. The button image is expected to change, and the
        // progress must hold still through the next 1000 ms.
        play.performClick();
        assertEquals(R.mipmap.video_btn_down, image(play));
        int paused = progress();
        idle(1000);
        assertEquals(paused, progress());
        play.performClick();
        assertEquals(R.mipmap.video_btn_on, image(play));
        idle(500);
        assertNotEquals(paused, progress());

        SeekBar bar = activity.findViewById(R.id.reviewseekbar);
        bar.setProgress(50);
        // setProgress alone is not expected to seek, so calling onStopTrackingTouch does what the
        // end of a drag would. With 50 of 100 standing for 1500 of 3000 ms, frame 15 (grey 120)
        // shows at once and the time reads 00:01. After 100 ms more, 1600 / 3000 x 100 = 53.3,
        // which gives 53.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals("00:01", text(R.id.reviewplay_time));
        assertEquals(120, grey(), 6);
        idle(100);
        assertEquals(53, progress());
    }

    @Test
    public void tappingTheVideoHidesAndShowsTheBar() {
        start(video());
        View bar = activity.findViewById(R.id.reviewvideo_bottom_layout);
        SeekBar seekBar = activity.findViewById(R.id.reviewseekbar);
        // This is a finished drag that leaves the bar where it is. The check after 2500 ms expects
        // the bottom bar to have hidden by itself, and after that each tap on the video toggles
        // it.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        idle(2500);
        assertEquals(View.GONE, bar.getVisibility());
        touchVideo();
        assertEquals(View.VISIBLE, bar.getVisibility());
        touchVideo();
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void shareOffersTheFileAndBackCloses() {
        start(video());
        // With no media provider registered, the shared stream is still expected to be a content
        // Uri rather than a file path.
        activity.findViewById(R.id.videoShare).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());

        // A file that only the external collection holds, as row 42, is shared by that row.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public boolean onCreate() {
                return true;
            }

            // MatrixCursor.addRow throws when a row's length differs from the column count, so
            // this one-value row needs the query to ask for exactly one column.
            public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
                MatrixCursor rows = new MatrixCursor(columns);
                // Any other collection, such as the internal one, gets an empty cursor.
                if (uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)) {
                    rows.addRow(new Object[]{42});
                }
                return rows;
            }

            public String getType(Uri uri) {
                return null;
            }

            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
        activity.findViewById(R.id.videoShare).performClick();
        // The chooser wraps the share intent in EXTRA_INTENT.
        share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "42"), share.getParcelableExtra(Intent.EXTRA_STREAM));
        activity.findViewById(R.id.backPre).performClick();
        assertTrue(activity.isFinishing());
    }
}
