package com.telvatix.hs.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class FileManageSys {
    /** Names photos and recordings by the time they were taken. */
    public static final SimpleDateFormat y_sformat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);

    private static String getRootPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "HS" + File.separator;
    }

    public static String get_snapshot_path() {
        return getRootPath() + "Photo" + File.separator;
    }

    public static String get_record_path() {
        return getRootPath() + "Video" + File.separator;
    }

    /**
     * The photo (isPhoto) or recording folder, with the rule for the API level that
     * ControlActivity follows; it ends with a separator.
     */
    public static String get_save_path(Context context, boolean isPhoto) {
        if (Build.VERSION.SDK_INT < 29) {
            return isPhoto ? get_snapshot_path() : get_record_path();
        }
        return context.getExternalFilesDir(isPhoto ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_MOVIES).getAbsolutePath() + File.separator;
    }

    /** Writes bitmap as name.jpg into the photo folder (isPhoto) or beside the recordings. */
    public static void savePicture(Context context, Bitmap bitmap, boolean isPhoto, String name) {
        String dir = get_save_path(context, isPhoto);
        new File(dir).mkdirs();
        String path = dir + name + ".jpg";
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        new MediaScannerNotifier(context, path);
    }
}
