/*
 * Drives ControlActivity through Robolectric, with main-looper tasks running as the tests advance
 * its clock through idle, frames or ShadowSystemClock. Each test builds a fresh activity and lets
 * its start-up tasks run. It then taps views by id or calls onStreamCbk and onSrlDataCbk directly,
 * and checks the lgPro states, the views, the sound played and the JPEG and MP4 files under
 * getExternalFilesDir. File checks count exact files, so tests delete what they have checked
 * before making more.
 */
package com.telvatix.hs.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lgGlView.lgXxhView;
import com.lgProLib.LogicLib;
import com.lgProLib.lgPro;
import com.telvatix.hs.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ControlActivity with the camera stand-in, and the rules its buttons rest on. */
@RunWith(RobolectricTestRunner.class)
public class ControlActivityTest {
    /**
     * Config set here with SetCfg is what the activity later reads, as the led, setting and wifi
     * tests show.
     */
    final lgPro pro = LogicLib.getLogicInstance();
    ActivityController<ControlActivity> controller;
    ControlActivity activity;

    @Before
    public void start() {
        // setup takes the activity through create to resume, and idle(50) then runs what start-up
        // posted.
        controller = Robolectric.buildActivity(ControlActivity.class).setup();
        activity = controller.get();
        idle(50);
    }

    @After
    public void finish() {
        controller.pause().stop().destroy();
    }

    static void idle(long ms) {
        // Moves the looper clock on by ms and runs every task due by then, so idle(0) runs only
        // what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void tap(int id) {
        // performClick runs the listener at once, and idle(10) runs what it posted.
        activity.findViewById(id).performClick();
        idle(10);
    }

    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static int image(ImageView view) {
        // The drawable's source resource id, so images compare by R id.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** Taps a row of a list and says which row is marked afterwards. */
    static int tapRow(RecyclerView list, int row) {
        // A negative row only reads the mark. Scrolling first lays the row out, because
        // findViewHolderForAdapterPosition finds only laid-out rows.
        if (row >= 0) {
            list.scrollToPosition(row);
            idle(10);
            list.findViewHolderForAdapterPosition(row).itemView.performClick();
            idle(10);
        }
        int marked = -1;
        // Only attached rows are checked, through the selected state that onBindViewHolder sets;
        // with none marked the answer stays -1.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).isSelected()) {
                marked = list.getChildAdapterPosition(list.getChildAt(i));
            }
        }
        return marked;
    }

    /** Lets frames come one by one and gives the encoder time for each. */
    static void frames(int count) throws InterruptedException {
        // For example, frames(15) moves the looper 1.5 s and takes at least 4.5 s of real time.
        for (int i = 0; i < count; i++) {
            idle(100);
            Thread.sleep(300);
        }
    }

    static int[] size(File jpeg) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are decoded: decodeByteArray returns no bitmap but fills outWidth and
        // outHeight.
        options.inJustDecodeBounds = true;
        byte[] data = Files.readAllBytes(jpeg.toPath());
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        return new int[]{options.outWidth, options.outHeight};
    }

    static DemuxerTrackMeta videoMeta(File mp4) throws Exception {
        return MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(mp4)).getVideoTrack().getMeta();
    }

    /** The files of a folder with that suffix, by name; there must be count of them. */
    File[] files(String folder, String suffix, int count) {
        // Sorted by path, since listFiles gives no set order.
        File[] files = activity.getExternalFilesDir(folder).listFiles((dir, name) -> name.endsWith(suffix));
        assertEquals(count, files.length);
        Arrays.sort(files);
        return files;
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startConnectsAndShowsTheLiveViewAtEachResolution() {
        // Right after start-up, the connection state is expected at 5 and the stream state at 2.
        assertEquals(5, pro.CntState());
        assertEquals(2, pro.StState());
        lgXxhView view = activity.findViewById(R.id.lgVideoView);
        Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        int pixel = shown.getPixel(5, 5);
        // The top byte is alpha, and 0xff means the view drew an opaque picture at (5, 5).
        assertEquals(0xff, pixel >>> 24);
        tap(R.id.pixSet);
        assertEquals(0, tapRow((RecyclerView) activity.findViewById(R.id.pixSetRecyclerView), 0));
        idle(100);
        view.draw(new Canvas(shown));
        // Picking resolution row 0 must change what is drawn there.
        assertNotEquals(pixel, shown.getPixel(5, 5));

        // A camera that streams 640x480 frames is shown at 640x480 too.
        Bitmap small = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        small.eraseColor(Color.BLUE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        small.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        lgPro.lgFrameInFo frame = new lgPro.lgFrameInFo();
        frame.FrameType = 1;
        frame.FrameBuf = jpeg.toByteArray();
        // The frame, with FrameType 1 and the JPEG bytes, goes straight to onStreamCbk.
        activity.onStreamCbk(pro, frame);
        view.draw(new Canvas(shown));
        // The delta of 8 allows for JPEG loss in the blue channel.
        assertEquals(255, Color.blue(shown.getPixel(5, 5)), 8);
    }

    @Test
    public void flyRecordAndTheCameraPhotoButtonTakePhotosAtTheChosenResolution() throws IOException {
        ImageView flash = activity.findViewById(R.id.alphaImage);
        tap(R.id.flyRecord);
        float peak = 0;
        // runOneTask runs a single task and moves the clock to it, so every step of the flash is
        // seen within 500 ms of looper time.
        for (long end = SystemClock.uptimeMillis() + 500; SystemClock.uptimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            peak = Math.max(peak, flash.getAlpha());
        }
        // The flash is expected to peak at 0.8 alpha and be back at 0 by then.
        assertEquals(0.8f, peak, 0.01f);
        assertEquals(0f, flash.getAlpha(), 0.01f);
        File[] photos = files(Environment.DIRECTORY_PICTURES, ".jpg", 2);
        File saved = photos[0];
        File captured = photos[1];
        assertEquals("Picture" + saved.getName(), captured.getName());
        assertArrayEquals(new int[]{640, 480}, size(captured));
        assertTrue(shadowOf(MyAppliction.soundPool).wasResourcePlayed(R.raw.shutter));
        assertArrayEquals(new int[]{1280, 720}, size(saved));
        // Both files are deleted so that the next file count starts from zero.
        assertTrue(captured.delete() && saved.delete());

        tap(R.id.pixSet);
        tapRow((RecyclerView) activity.findViewById(R.id.pixSetRecyclerView), 3);
        // Clearing the played sounds leaves only the camera button's shutter to be found.
        shadowOf(MyAppliction.soundPool).clearPlayed();
        // Other serial data comes first, and exactly one photo is expected afterwards, at row 3's
        // 1920x1080.
        activity.onSrlDataCbk(pro, "ok".getBytes());
        activity.onSrlDataCbk(pro, "photo".getBytes());
        idle(100);
        assertArrayEquals(new int[]{1920, 1080}, size(files(Environment.DIRECTORY_PICTURES, ".jpg", 1)[0]));
        assertTrue(shadowOf(MyAppliction.soundPool).wasResourcePlayed(R.raw.shutter));
    }

    @Test
    public void recordWritesAnMp4UntilTappedAgainOrTheDurationEnds() throws Exception {
        // flyPhoto switches to record mode, so flyRecord starts a recording and shows its timer.
        tap(R.id.flyPhoto);
        tap(R.id.flyRecord);
        assertTrue(shown(R.id.recordTime));
        frames(15);
        Thread.sleep(300);
        idle(0);
        // lgformatTime writes two-digit fields, so text order matches time order, and 00:01 or
        // later means at least one second.
        assertTrue(text(R.id.recordTime).compareTo("00:01") >= 0);
        tap(R.id.flyRecord);
        assertFalse(shown(R.id.recordTime));
        File mp4 = files(Environment.DIRECTORY_MOVIES, ".mp4", 1)[0];
        DemuxerTrackMeta meta = videoMeta(mp4);
        assertTrue(meta.getTotalFrames() > 3);
        assertEquals(1280, meta.getVideoCodecMeta().getSize().getWidth());
        // A JPEG with the recording's name is written beside it.
        assertTrue(new File(mp4.getPath().replace(".mp4", ".jpg")).exists());
        assertTrue(mp4.delete());

        tap(R.id.recordTimeSet);
        // Row 1 is a 3-minute limit, since the duration rows map to 0, 3, 5, 10, 15 and 20
        // minutes.
        tapRow((RecyclerView) activity.findViewById(R.id.durationSetRecyclerView), 1);
        // The camera's video button starts this recording.
        activity.onSrlDataCbk(pro, "video".getBytes());
        frames(2);
        // Jumping the clock 3 minutes should end the recording by itself, and the loop below waits
        // up to 3 s of real time for that.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(3));
        frames(1);
        for (int i = 0; i < 30 && shown(R.id.recordTime); i++) {
            Thread.sleep(100);
            idle(0);
        }
        assertFalse(shown(R.id.recordTime));
        assertEquals(0, pro.RecState());
        // getTotalDuration is in seconds, so 180 is the full 3 minutes.
        assertTrue(videoMeta(files(Environment.DIRECTORY_MOVIES, ".mp4", 1)[0]).getTotalDuration() >= 180);
    }

    @Test
    public void ledSetCyclesTheLight() {
        // StExpISO starts at 0, and each ledSet tap is expected to step it by one.
        pro.SetCfg(lgPro.lgStrSet.getKId(), "{\"StExpISO\":0}");
        tap(R.id.setting);
        for (String expected : new String[]{"1", "2"}) {
            tap(R.id.ledSet);
            // exp is cleared so that the value checked is the one read when the panel reopens;
            // closing and opening setting rereads the light.
            activity.exp = null;
            tap(R.id.setting);
            tap(R.id.setting);
            assertEquals(expected, activity.exp);
        }
    }

    @Test
    public void rebootDropsTheConnectionAndTheRecordingAndComesBack() throws Exception {
        tap(R.id.flyPhoto);
        tap(R.id.flyRecord);
        frames(2);
        // Reboot is expected to drop the connection, the stream and the recording at once and to
        // show its button in black.
        tap(R.id.rebootSet);
        assertEquals(0, pro.CntState());
        assertEquals(0, pro.StState());
        assertEquals(0, pro.RecState());
        assertFalse(shown(R.id.recordTime));
        assertEquals(activity.getResources().getColor(R.color.black), ((TextView) activity.findViewById(R.id.rebootSet)).getCurrentTextColor());
        // After a second, the button is white again and the states are back to 5 and 2.
        idle(1000);
        assertEquals(activity.getResources().getColor(R.color.white), ((TextView) activity.findViewById(R.id.rebootSet)).getCurrentTextColor());
        assertEquals(5, pro.CntState());
        assertEquals(2, pro.StState());
    }

    @Test
    public void flyPhotoSwitchesPhotoAndRecordMode() {
        ImageView mode = activity.findViewById(R.id.flyPhoto);
        tap(R.id.flyPhoto);
        assertEquals(R.mipmap.photo_video_sel, image(mode));
        tap(R.id.flyPhoto);
        assertEquals(R.mipmap.photo_video, image(mode));
    }

    @Test
    public void settingOpensAndClosesThePanelAndReadsTheLight() {
        // Opening the panel reads StExpISO into exp as a string.
        pro.SetCfg(lgPro.lgStrSet.getKId(), "{\"StExpISO\":2}");
        tap(R.id.setting);
        assertTrue(shown(R.id.settingLL));
        assertEquals("2", activity.exp);
        tap(R.id.setting);
        assertFalse(shown(R.id.settingLL));
    }

    @Test
    public void wifiSetSendsTheNameAndPasswordOrAsksForEightCharacters() {
        pro.SetCfg(lgPro.lgWiFi.getKId(), "{\"WiFiApSsidFull\":\"CAM-1\",\"WiFiApPwd\":\"12345678\"}");
        EditText name = activity.findViewById(R.id.wifiNameEt);
        EditText password = activity.findViewById(R.id.wifiPwdEt);
        tap(R.id.wifiSet);
        // The panel opens with the name and password from the WiFi config.
        assertTrue(shown(R.id.setLayoutFl) && shown(R.id.wifiPwdEt));
        assertEquals("CAM-1", name.getText().toString());
        assertEquals("12345678", password.getText().toString());

        name.setText("CAM-2");
        password.setText("abcdefgh");
        // An eight-character password is accepted: the tip prompt shows, OK closes the panel, and
        // reopening shows the new values.
        tap(R.id.confirmTv);
        assertEquals(activity.getString(R.string.tip), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        assertFalse(shown(R.id.setLayoutFl));
        tap(R.id.wifiSet);
        assertEquals("CAM-2", name.getText().toString());
        assertEquals("abcdefgh", password.getText().toString());

        password.setText("abcde");
        // Five characters give passwordTip, and the panel stays open.
        tap(R.id.confirmTv);
        assertEquals(activity.getString(R.string.passwordTip), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(shown(R.id.setLayoutFl));
        tap(R.id.wifiSet);
        // After the refused password, the field is expected to hold a single space.
        assertEquals(" ", password.getText().toString());

        tap(R.id.cleanTv);
        // After cleanTv, confirm is accepted, and reopening shows "0" as the password.
        tap(R.id.confirmTv);
        assertEquals(activity.getString(R.string.tip), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        tap(R.id.wifiSet);
        assertEquals("0", password.getText().toString());
        password.setText("abcde");
        tap(R.id.confirmTv);
        assertEquals(activity.getString(R.string.passwordTip), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void listsMarkTheChosenRowAndSetResolutionAndDuration() {
        RecyclerView pix = activity.findViewById(R.id.pixSetRecyclerView);
        tap(R.id.pixSet);
        assertTrue(shown(R.id.pixSetRecyclerView));
        assertFalse(shown(R.id.durationSetRecyclerView));
        assertEquals(activity.getString(R.string.resolution), text(R.id.titleTv));
        // Resolution row 1 is marked before any tap, and tapping row 3 sets pixFrame to 3.
        assertEquals(1, tapRow(pix, -1));
        assertEquals(3, tapRow(pix, 3));
        assertEquals(3, (int) ReflectionHelpers.getField(activity, "pixFrame"));

        RecyclerView duration = activity.findViewById(R.id.durationSetRecyclerView);
        tap(R.id.recordTimeSet);
        assertTrue(shown(R.id.durationSetRecyclerView));
        assertFalse(shown(R.id.pixSetRecyclerView));
        assertEquals(0, tapRow(duration, -1));
        int[] minutes = new int[6];
        for (int row = 0; row < 6; row++) {
            assertEquals(row, tapRow(duration, row));
            minutes[row] = ReflectionHelpers.getField(activity, "recordDuration");
        }
        assertArrayEquals(new int[]{0, 3, 5, 10, 15, 20}, minutes);
        tap(R.id.pixSet);
        // Switching lists keeps the resolution mark on row 3.
        assertEquals(3, tapRow(pix, -1));
    }

    @Test
    public void closeHidesThePanelAndFlyFileOpensTheFileList() {
        tap(R.id.pixSet);
        tap(R.id.close);
        assertFalse(shown(R.id.setLayoutFl));
        assertFalse(shown(R.id.pixSetRecyclerView));
        tap(R.id.flyFile);
        // The file list opens as its own activity, not as a panel.
        assertEquals(FileActivity.class.getName(),
                shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rules() {
        // Milliseconds are cut to whole seconds: 999 gives 0 s, 125000 gives 125 s (2 min 5 s),
        // and 3725000 gives 3725 s (62 min 5 s), with no hours part.
        assertEquals("00:00", activity.lgformatTime(999));
        assertEquals("02:05", activity.lgformatTime(125000));
        assertEquals("62:05", activity.lgformatTime(3725000));

        // Start asks for the missing permissions; the answers are recorded, the location ones first.
        assertArrayEquals(activity.blePermissions, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        int granted = PackageManager.PERMISSION_GRANTED;
        int denied = PackageManager.PERMISSION_DENIED;
        // The answers go by position: the first two leave bleEnable true, the third (denied)
        // clears WRiteExternalEnable, and the fourth sets readExternalEnable.
        activity.onRequestPermissionsResult(104, activity.blePermissions, new int[]{granted, granted, denied, granted});
        assertTrue(ControlActivity.bleEnable);
        assertFalse(ControlActivity.WRiteExternalEnable);
        assertTrue(ControlActivity.readExternalEnable);
        // A permission outside the known ones ends the scan.
        activity.onRequestPermissionsResult(104, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{granted, denied});
        // readExternalEnable stays true although its answer here is denied.
        assertTrue(ControlActivity.readExternalEnable);
    }
}
