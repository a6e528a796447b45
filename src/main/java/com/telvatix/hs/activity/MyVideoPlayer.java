/*
 * Plays a video file, whose path comes from the launching intent, through lgAVPlayer. Each decoded
 * frame is drawn into an lgXxhView, and a minutes:seconds clock and a percentage seek bar are kept
 * in step with the player's current and total time. The player calls back into this activity: the
 * state callback fills in the duration once playback starts and closes the screen on stop, and the
 * stream callback draws frames and moves the progress. Taps on the video toggle the bottom control
 * bar with a slide animation and a two-second auto-hide posted on one shared Handler. The share
 * button finds the file in the media store, or registers it there, and offers it through a
 * chooser.
 */
package com.telvatix.hs.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telvatix.hs.R;
import com.telvatix.hs.utils.ScreenDesUtil;
import com.lgGlView.lgXxhView;
import com.lgProLib.lgAVPlayer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class MyVideoPlayer extends Activity implements lgAVPlayer.AVPlayerInterface, View.OnClickListener {
    /**
     * Intent extra key whose string value is the path of the file to play and share; onCreate
     * reads it before playback starts.
     */
    public static String VIDEO_URL = "VIDEO_URL";
    private static final int UPDATE_PROGRESS_TIME = 0x20;
    private TextView mPlayTime, mDurationTime;
    private ImageView mPlay, share, backPre;
    private SeekBar mSeekBar;
    private View mBottomView;
    private FrameLayout videolayout;
    private lgXxhView aView;
    private String path = null;
    private lgAVPlayer avPlayer;
    private boolean isPause = false;
    private int width = 0;
    private int height = 0;


    /**
     * Delay in milliseconds before hideRunnable fires; showOrHide posts it after showing the bar,
     * and so does the end of a seek-bar drag.
     */
    private static final int HIDE_TIME = 2000;
    /**
     * Runs showOrHide, which toggles the bar rather than only hiding it, so it must fire only
     * while the bar is visible; the hide branch of showOrHide removes it for that reason.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {

            showOrHide();
        }
    };
    /**
     * Acts only on message 2, which toggles the control bar; any other message, such as
     * UPDATE_PROGRESS_TIME, falls through the switch with no effect.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 2:
                    showOrHide();
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.avitivity_videoplayer);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mPlayTime = findViewById(R.id.reviewplay_time);
        mDurationTime = findViewById(R.id.reviewtotal_time);
        mPlay = findViewById(R.id.reviewplay_btn);
        mSeekBar = findViewById(R.id.reviewseekbar);
        mBottomView = findViewById(R.id.reviewvideo_bottom_layout);
        videolayout = findViewById(R.id.reviewvideolayout);
        aView = findViewById(R.id.avView);
        share = findViewById(R.id.videoShare);
        backPre = findViewById(R.id.backPre);
        // Screen width and height are read once here and used to size and place the back and share
        // buttons as fractions of the screen.
        width = ScreenDesUtil.getW(this);
        height = ScreenDesUtil.getH(this);
        path = getIntent().getStringExtra(VIDEO_URL);
        avPlayer = new lgAVPlayer(this);
        avPlayer.Interface = this;
        // Playback starts at once from the intent path; the return code is only logged, and frames
        // and state then arrive through the two callbacks below.
        int ret = avPlayer.StartPlay(0, path);
        Log.e("path", "path " + path + " ret " + ret + " " + "avPlayer.GetDurTimeMs() " + avPlayer.GetDurTimeMs());
        // Back button sits at 2% of the width and 1% of the height, as a square whose side is 12%
        // of the screen height.
        ScreenDesUtil.setFLayout(width * 0.02, height * 0.01, height * 0.12, height * 0.12, backPre);
        // On a 1920-pixel-tall screen: 1920 × 0.12 = 230.4, × 0.5946 ≈ 137.0, × 1.5 ≈ 205.5 wide,
        // and 205.5 × 0.604 ≈ 124.1 tall.
        double shareW = height * 0.12 * 0.5945945945945946 * 1.5;
        double shareH = shareW * 0.6040268456375839;
        ScreenDesUtil.setFLayout(width * 0.9, height * 0.05, shareW, shareH, share);
        backPre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        share.setOnClickListener(new ShareClick());
        mPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isPause mirrors the player's state, so each tap alternates PausePlay and
                // ContinuePlay and swaps the button icon to match.
                if (!isPause) {
                    isPause = true;
                    avPlayer.PausePlay();
                    Log.e("reviewplay_btn1", "reviewplay_btn " + isPause);
                    mPlay.setImageResource(R.mipmap.video_btn_down);
                } else {
                    isPause = false;
                    Log.e("reviewplay_btn2", "reviewplay_btn " + isPause);
                    avPlayer.ContinuePlay();
                    mPlay.setImageResource(R.mipmap.video_btn_on);
                }
            }
        });
        mSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);
        videolayout.setOnTouchListener(mTouchListener);
    }

    @Override
    public void lgAVPlayerStreamCallback(lgAVPlayer Obj, long pts, byte[] FrameBuf, int w, int h, int PixFmt) {
        Log.e("AVPlayerStreamCallback", "FrameBuf " + (FrameBuf != null ? FrameBuf.length : 0) + " w " + w + " h " + h + "CurTimeMs()" + avPlayer.GetCurTimeMs() + " dua " + avPlayer.GetDurTimeMs());
        // Frames with no buffer or a non-positive size are skipped, which leaves the clock and
        // seek bar unchanged.
        if (FrameBuf != null && w > 0 && h > 0) {
            aView.onDrawFrame(FrameBuf, w, h);
            if (avPlayer.GetCurTimeMs() > 0) {
                String ctime = formatTime(avPlayer.GetCurTimeMs());
                mPlayTime.setText(ctime);
                // Progress is a percentage of the duration: at 45,000 ms of 180,000 ms it is
                // 45,000 × 100 / 180,000 = 25.
                int progress = (int) (avPlayer.GetCurTimeMs() * 100.0f / avPlayer.GetDurTimeMs());
                mSeekBar.setProgress(progress);
                Log.e("mSeekBarChangeListener0", "CurTimeMs() " + avPlayer.GetCurTimeMs() + "progress " + progress + " seekpro " + mSeekBar.getProgress() + "  DurTimeMs " + avPlayer.GetDurTimeMs());
                // A current time past the duration resets the clock to 00:00 and the bar to 0.
                if (avPlayer.GetCurTimeMs() > avPlayer.GetDurTimeMs()) {
                    mPlayTime.setText("00:00");
                    mSeekBar.setProgress(0);
                }
            } else {
                mPlayTime.setText("00:00");
                mSeekBar.setProgress(0);
            }
        }
    }

    @Override
    public void lgAVPlayerSateCallback(lgAVPlayer Obj, lgAVPlayer.Ste state) {
        Log.e("lgAVPlayerSateCallback", "state " + state);
        // The duration is shown only once, on Start; the text is set through runOnUiThread and
        // carries a leading space.
        if (state == lgAVPlayer.Ste.Start) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDurationTime.setText(String.format(" %s", formatTime(avPlayer.GetDurTimeMs())));
                }
            });
        } else if (state == lgAVPlayer.Ste.Stop) {
            // A Stop state releases the player and closes the screen; onDestroy calls lgAvRelease
            // as well when the activity is destroyed.
            avPlayer.lgAvRelease();
            finish();
        }
    }

    /**
     * Seek-bar positions are treated as percentages of the duration in both directions of the
     * conversion.
     */
    private static final int PERCENT = 100;
    private boolean isSeekbar = false;
    private int progress = 0;
    private SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Lifting the finger schedules the auto-hide again, because a drag counts as activity
            // on the bar.
            mHandler.postDelayed(hideRunnable, HIDE_TIME);
            isSeekbar = true;
            // The seek is skipped when the duration is still 0, that is before Start reports a
            // length, so no jump to time 0 is made.
            if (avPlayer.GetDurTimeMs() != 0) {
                // Position 25 of a 180,000 ms video gives 25 × 180,000 / 100 = 45,000 ms, which is
                // passed to SeekTimeMs.
                int time = (int) (seekBar.getProgress() * avPlayer.GetDurTimeMs() / PERCENT);
                avPlayer.SeekTimeMs(time);
                mPlayTime.setText(formatTime(time));
                mSeekBar.setProgress(seekBar.getProgress());
                progress = seekBar.getProgress();
                mHandler.sendEmptyMessage(MyVideoPlayer.UPDATE_PROGRESS_TIME);
                Log.w("SeekBarChangeListener**", "onStopTrackingTouch  seekBar " + seekBar.getProgress() + "  time " + time);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            isSeekbar = false;

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags update the clock, as a preview of the target time; the player itself
            // seeks only once, on release in onStopTrackingTouch.
            if (fromUser) {
                if (avPlayer.GetDurTimeMs() != 0) {
                    int times = (int) (seekBar.getProgress() * avPlayer.GetDurTimeMs() / PERCENT);
                    mPlayTime.setText(formatTime(times));
                    mSeekBar.setProgress(seekBar.getProgress());
                    progress = seekBar.getProgress();
                    mHandler.sendEmptyMessage(MyVideoPlayer.UPDATE_PROGRESS_TIME);
                    Log.w("SeekBarChangeListener**", "onStopTrackingTouch 11 " + seekBar.getProgress() + "  time " + times);
                }
            }
        }
    };


    /**
     * Listener with empty bodies, so that anonymous subclasses such as the one in showOrHide
     * override only the callback they need.
     */
    private class AnimationImp implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {

        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }

    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only ACTION_UP toggles the bar, so a whole tap gives one toggle.
            switch (event.getAction()) {

                case MotionEvent.ACTION_UP:
                    showOrHide();
                    break;
            }
            // Returning true consumes every event of the gesture, so the layout keeps receiving it
            // up to the ACTION_UP that toggles.
            return true;

        }
    };

    private class ShareClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The chooser title is the text after the last '/', for example "clip.mp4" from
            // "/sdcard/Movies/clip.mp4"; a path with no slash gives lastIndexOf −1 + 1 = 0, so the
            // whole path is used.
            String name = path.substring(path.lastIndexOf("/") + 1);
            ShareVideos(MyVideoPlayer.this, path, name);
        }
    }

    /**
     * Returns without any feedback when the context or path is null or when no content URI can be
     * found or made for the file.
     */
    public static void ShareVideos(Context context, String filePath, String title) {
        if (context == null || filePath == null) {
            return;
        }
        Uri uri = getVideoContentUri(context, filePath, MediaStore.Video.Media.INTERNAL_CONTENT_URI);          //优先获取内存中生成的视频的uri
        if (uri == null) {
            uri = getVideoContentUri(context, filePath, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);              //再获取扩展内存中生成的视频的uri
        }
        if (uri == null) {
            return;
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // The read and write grants let the receiving app open the content URI without storage
        // permission of its own.
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        shareIntent.setType("video/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        context.startActivity(Intent.createChooser(shareIntent, title));
    }

    /**
     * Looks the file up by matching the DATA column against its absolute path and builds a content
     * URI from the row id. The external collection, and only that one, may also create a URI when
     * no row matches.
     */
    private static Uri getVideoContentUri(Context context, String filePath, Uri uri) {
        if (context == null || filePath == null || filePath.equals("")) {
            return null;
        }
        if (uri == null) {
            return null;
        }
        File videoFile = new File(filePath);
        if (!videoFile.exists()) {
            return null;
        }
        // The absolute form is used because the media store keeps absolute paths in DATA, so a
        // relative path would not match any row.
        filePath = videoFile.getAbsolutePath();
        Log.e("filePath", "filePath " + filePath);
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.Video.Media._ID},
                MediaStore.Video.Media.DATA + "=?",
                new String[]{filePath},
                null);
        Log.e("filePath", "cursor " + (cursor == null));
        if (cursor != null && cursor.moveToFirst()) {
            // A row with id 42 gives the collection URI with "/42" appended.
            int id = cursor.getInt((cursor.getColumnIndex(MediaStore.MediaColumns._ID)));
            cursor.close();
            return Uri.withAppendedPath(uri, "" + id);
        } else {
            if (cursor != null) {
                cursor.close();
            }
            // Not found in the internal collection: null lets the caller try the external one.
            if (!uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)) {
                return null;
            }
            // The file is not indexed yet, so below Android Q a new media row is inserted with its
            // path. From Q on the media store takes no path, so the file is shared through the
            // app's FileProvider.
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DATA, filePath);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                return context.getContentResolver().insert(uri, values);
            } else {
                return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", videoFile);
            }
        }
    }

    private String formatTime(long time) {
        // Only minutes and seconds are shown, so times of an hour or more wrap: 3,725,000 ms shows
        // as "02:05".
        // time is a span, not a moment, so it is formatted in UTC and no zone offset is added.
        SimpleDateFormat format = new SimpleDateFormat("mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    private void showOrHide() {
        // Hiding plays the leave animation and sets the view to GONE only when it ends, so the
        // slide-out stays visible, and it cancels any pending auto-hide.
        if (mBottomView.getVisibility() == View.VISIBLE) {
            mBottomView.clearAnimation();
            Animation leaveAnimation = AnimationUtils.loadAnimation(this,
                    R.anim.option_leave_from_bottom);
            leaveAnimation.setAnimationListener(new AnimationImp() {
                public void onAnimationEnd(Animation animation) {
                    super.onAnimationEnd(animation);
                    mBottomView.setVisibility(View.GONE);
                }

            });
            mBottomView.startAnimation(leaveAnimation);
            mHandler.removeCallbacks(hideRunnable);
        } else {
            // Showing makes the view VISIBLE before the entry animation so the animation can be
            // seen; the auto-hide timer is removed and reposted, so each reveal gets the full two
            // seconds.
            mBottomView.setVisibility(View.VISIBLE);
            mBottomView.clearAnimation();
            Animation entryAnimation = AnimationUtils.loadAnimation(this,
                    R.anim.option_entry_from_bottom);
            mBottomView.startAnimation(entryAnimation);
            mHandler.removeCallbacks(hideRunnable);
            mHandler.postDelayed(hideRunnable, HIDE_TIME);
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        // All pending callbacks and messages are removed, so hideRunnable cannot touch the views
        // after the activity is gone; then the player is released if it was created.
        mHandler.removeMessages(0);
        mHandler.removeCallbacksAndMessages(null);
        if (avPlayer != null) {
            avPlayer.lgAvRelease();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

}
