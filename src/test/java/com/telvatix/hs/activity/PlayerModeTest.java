/*
 * Starts ControlActivity with isLogic 0 and checks that it shows ijkVideoView in place of
 * lgVideoView with outputVideo set. In the starting mode, flyRecord is expected to save one 640 x
 * 480 snapshot and show the take-photo toast. After flyPhoto, flyRecord should start a recording
 * whose time shows and counts, and a second press should stop it and hide the time.
 */
package com.telvatix.hs.activity;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.telvatix.hs.R;
import com.telvatix.hs.utils.FileManageSys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static com.telvatix.hs.activity.ControlActivityTest.idle;
import static com.telvatix.hs.activity.ControlActivityTest.image;
import static com.telvatix.hs.activity.ControlActivityTest.size;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** ControlActivity started with isLogic 0 plays through the Ijk player. */
@RunWith(RobolectricTestRunner.class)
public class PlayerModeTest {

    @Test
    public void playerModeShowsTheStreamTakesPhotosAndRecords() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ControlActivity.class).putExtra("isLogic", 0);
        ActivityController<ControlActivity> controller = Robolectric.buildActivity(ControlActivity.class, intent).setup();
        ControlActivity activity = controller.get();
        idle(600);
        View player = activity.findViewById(R.id.ijkVideoView);
        assertEquals(View.VISIBLE, player.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.lgVideoView).getVisibility());
        // outputVideo is read by reflection, so renaming that field in the player view breaks this
        // check at run time.
        assertTrue((boolean) ReflectionHelpers.getField(player, "outputVideo"));

        activity.findViewById(R.id.flyRecord).performClick();
        idle(10);
        assertEquals(activity.getString(R.string.takephotoEnglish), ShadowToast.getTextOfLatestToast());
        // listFiles gives null when the folder does not exist, and the count of 1 fails if
        // snapshots are left over from before.
        File[] photos = new File(FileManageSys.get_snapshot_path()).listFiles();
        assertEquals(1, photos.length);
        assertArrayEquals(new int[]{640, 480}, size(photos[0]));

        TextView time = activity.findViewById(R.id.recordTime);
        // flyPhoto switches the mode, so the next flyRecord starts a recording instead of taking a
        // photo.
        activity.findViewById(R.id.flyPhoto).performClick();
        activity.findViewById(R.id.flyRecord).performClick();
        idle(10);
        assertEquals(View.VISIBLE, time.getVisibility());
        // Thread.sleep lets real time pass, not just looper time. After 1.5 s the record time is
        // expected to read 00:01, since it counts whole seconds.
        Thread.sleep(1500);
        idle(10);
        assertEquals("00:01", time.getText().toString());
        activity.findViewById(R.id.flyRecord).performClick();
        idle(10);
        assertEquals(View.GONE, time.getVisibility());
        assertEquals(R.mipmap.takephotoorvideo, image(activity.findViewById(R.id.flyRecord)));
        // The lifecycle is ended in order so the activity is released once the checks are done.
        controller.pause().stop().destroy();
    }
}
