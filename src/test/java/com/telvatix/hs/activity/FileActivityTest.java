/*
 * Creates two .mp4 files and one .jpg in the app's external Movies folder, opens FileActivity, and
 * checks that its list holds only the two videos and that tapping the second row starts
 * MyVideoPlayer with that file's absolute path in VIDEO_URL.
 */
package com.telvatix.hs.activity;

import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;

import com.telvatix.hs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static com.telvatix.hs.activity.ControlActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** FileActivity lists the recordings and plays the tapped one. */
@RunWith(RobolectricTestRunner.class)
public class FileActivityTest {

    @Test
    public void listsTheRecordingsAndPlaysTheTappedOne() throws Exception {
        File movies = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        File second = new File(movies, "20261217_101500.mp4");
        // createNewFile gives false for a file that already exists, so files left from an earlier
        // run stop the test here; with && the second file is created only if the first one was.
        assertTrue(new File(movies, "20261217_100000.mp4").createNewFile() && second.createNewFile());
        // This picture shares the first video's base name, and the count of 2 below expects it to
        // be left out of the list.
        assertTrue(new File(movies, "20261217_100000.jpg").createNewFile());
        FileActivity activity = Robolectric.buildActivity(FileActivity.class).setup().get();
        idle(10);
        RecyclerView list = activity.findViewById(R.id.fileRecyclerView);
        assertEquals(2, list.getChildCount());
        // The path check below expects the second row to hold the file in second, the later of the
        // two names.
        list.getChildAt(1).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyVideoPlayer.class.getName(), started.getComponent().getClassName());
        assertEquals(second.getAbsolutePath(), started.getStringExtra(MyVideoPlayer.VIDEO_URL));
    }
}
