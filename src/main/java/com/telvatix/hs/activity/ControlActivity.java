/*
 * Shows a live camera stream and lets the user take photos, record video, open the file screen and
 * change device settings. It runs in one of two modes, chosen by the "isLogic" intent extra. With
 * isLogic 1, an lgPro connection hands frames to onStreamCbk, which decodes JPEG frames, draws
 * them on lgVideoView and saves a still when takePhotoBool or isRecordBool is set. Recording in
 * that mode feeds H.264 from lgVideoView's hardware encoder into lgPro, while a 200 ms timer shows
 * elapsed time and stops at the chosen limit. Any other value plays the stream in IjkVideoView,
 * whose listeners report photo and recording results. Settings panels send one-key JSON through
 * SetCfg and read values back in onCfgCbk, and the timer tasks change views only by posting
 * messages to UI_Handler.
 */
package com.telvatix.hs.activity;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telvatix.hs.R;
import com.telvatix.hs.madpeter.MyDataAdapter;
import com.telvatix.hs.myview.lxDialog;
import com.telvatix.hs.utils.FileManageSys;
import com.telvatix.hs.utils.MediaScannerNotifier;
import com.telvatix.hs.utils.ScreenDesUtil;
import com.telvatix.hs.utils.lxAnimation;
import com.lgGlView.lgHwEncoder;
import com.lgGlView.lgXxhView;
import com.lgProLib.LogicLib;
import com.lgProLib.lgPro;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.widget.IjkMpOptions;
import tv.danmaku.ijk.media.widget.IjkVideoView;

/**
 * Acts as the click listener for the buttons, as the lgPro callback target once assigned to
 * mPro.Interface, and as the item listener for the resolution and duration lists, so each of these
 * paths ends in a method of this class.
 */
public class ControlActivity extends AppCompatActivity implements View.OnClickListener, lgPro.Callback,
        MyDataAdapter.OnItemClickListener {
    /**
     * Filled from lxDialog.getInstance() in onCreate. showDialog uses this one after a Wi-Fi
     * change is sent, and showPasswordDialog uses passwordDialog.
     */
    private lxDialog dialog;
    private lxDialog passwordDialog;
    private int screenW;
    private int screenH;
    private static final String TAG = "MainActivity";
    private ImageView takephoto;
    private ImageView record;
    private ImageView file;
    private TextView record_time;
    /**
     * Used in player mode only. It becomes true when onRecordVideo reports result code 0, and
     * recordVideo clears it when the user stops. onPause checks it before stopping a player
     * recording.
     */
    private boolean recording = false;
    private ImageView setting;
    private TextView wifiSet;
    private TextView pixSet;
    private TextView recordTimeSet;
    private TextView ledSet;
    private TextView rebootSet;
    private RecyclerView pixSetListView;
    private RecyclerView recordDurationListView;
    private MyDataAdapter pixSetAdapter;
    private List<String> pixSetList;
    private MyDataAdapter recordDurationAdapter;
    private List<String> recordDurationList;
    private ImageView close;
    private LinearLayout settingLayout;
    /**
     * Flipped by each press of the settings button. The Wi-Fi, resolution, duration and reboot
     * actions set it back to false, so the next press opens the menu again.
     */
    private boolean isSetting = false;
    private TextView titleTv;
    private FrameLayout setLayoutFl;
    private EditText wifiNameEt;
    private EditText passwordEt;
    private TextView cleanTv;
    private TextView wifiNameTv;
    private TextView pwdTv;
    private TextView confirmTv;
    private ImageView alphaImage;

    /**
     * Message codes for UI_Handler. The values 2 to 7 used there are distinct, so one switch can
     * tell them apart.
     */
    private static final int LOGIC_TIME_UPDATE = 5;
    private static final int LOGIC_STOPRECORD = 6;
    private static final int ANIMATATAG = 7;

    private static final int FRAMECALLBACK = 1;

    /**
     * Delay in milliseconds before the player starts, used both on resume and after a playback
     * error.
     */
    private static final int RECONNECT_INTERVAL = 500;
    /**
     * Passed to setAspectRatio and setRender each time the player is set up or started.
     */
    private static final int VIDEO_VIEW_ASPECT = 1;
    private static final int VIDEO_VIEW_RENDER = 2;

    // 录像
    private static final int TIME_UPDATE = 2;//定时器
    private static final int PHOTOSUCCSS = 3;
    private static final int VIDEOSUCCSS = 4;

    /**
     * Both paths are read once, when the activity object is built. takePhoto cuts the last
     * character off before passing them to the player, while onTookPicture and recordVideo append
     * file names to them directly.
     */
    private String videopath = FileManageSys.get_record_path();
    private String photopath = FileManageSys.get_snapshot_path();

    /**
     * Set by each takePhoto call. onTookPicture reads it later and shows its toast only when it is
     * true, and the ANIMATATAG branch reads it in player mode.
     */
    private boolean isPhoto = false;//录像还是拍照的标志  true拍照  false录像
    /**
     * Set by the photo button or by a "photo" serial packet in mode 1. onStreamCbk clears it right
     * after the next decoded frame is saved, so one request saves at most one picture.
     */
    private boolean takePhotoBool = false;//为 true 时把下一帧保存为照片

    /**
     * Starts false, so the record button takes a photo until the mode button is pressed once. Each
     * press of flyPhoto flips it and swaps the icon to match.
     */
    private boolean isRecordOrPhoto = false;//录像还是拍照的标志  true录像  false拍照

    private String photoFileName;//录像或拍照文件名称
    private String videoFileName;
    /**
     * Text written by the player timer thread and read by UI_Handler for TIME_UPDATE.
     */
    private String recordTimes;

    /**
     * Both stay null until their EditText's text changes. The watchers in initClick then copy
     * every change, including setText calls from onCfgCbk and the Clear button, so confirmTv sends
     * what the fields show.
     */
    private String password = null;
    private String wifi = null;


    /**
     * Written by verifyPermissions from the user's answer to the request, one flag per permission
     * group.
     */
    public static boolean bleEnable = false;
    public static boolean WRiteExternalEnable = false;
    public static boolean readExternalEnable = false;
    public static boolean wirteContentsEnable = false;
    /**
     * Written only by checkBleEnable(), which stores whether every permission in blePermissions
     * was already granted.
     */
    private boolean BleEnable = false;
    /**
     * Request code sent with the permission request and matched in onRequestPermissionsResult.
     */
    private static final int eBle_PermissionId = 104;

    /**
     * Two location and two storage permissions, which are checked and requested together.
     */
    protected String[] blePermissions = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Returns true only when findDeniedPermissions lists nothing. Otherwise, if bRequest is set,
     * it asks only for the listed permissions under the given request code and still returns
     * false, because the user's answer arrives later in onRequestPermissionsResult. The null test
     * never matches, since findDeniedPermissions returns a list in every case.
     */
    private boolean checkBleEnable(String[] blePermissions, int eBle_PermissionId, boolean bRequest) {
        List<String> dangerousPermissions = findDeniedPermissions(blePermissions);
        boolean bEnable = true;
        if (dangerousPermissions != null && dangerousPermissions.size() >= 1) {
            bEnable = false;
        }
        if (!bEnable && bRequest) {
            ActivityCompat.requestPermissions(this, dangerousPermissions.toArray(new String[dangerousPermissions.size()]), eBle_PermissionId);
        }
        return bEnable;
    }

    /**
     * A permission is listed when it is not granted, or when shouldShowRequestPermissionRationale
     * reports true for it. The output keeps the input order and is empty when every permission
     * passes.
     */
    private List<String> findDeniedPermissions(String[] blePermissions) {
        List<String> needRequestPermissonList = new ArrayList<>();
        for (String perm : blePermissions) {
            int result = ContextCompat.checkSelfPermission(this, perm);
            if (result != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, perm)
            ) {
                needRequestPermissonList.add(perm);
            }
        }
        return needRequestPermissonList;
    }

    /**
     * Does nothing once BleEnable is true. Until then, each call checks again and, if anything is
     * missing, shows the system request. onCreate calls it before any view is set up.
     */
    public void checkBleEnable() {
        if (!BleEnable) {
            BleEnable = checkBleEnable(blePermissions, eBle_PermissionId, true);
            Log.d(TAG, "onCreate: BleEnable:" + BleEnable);
        }
    }

    /**
     * Only request code 104 is handled, and the boolean from verifyPermissions is dropped. The
     * lasting effect is the static flags it sets.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case eBle_PermissionId: {
                verifyPermissions(permissions, grantResults);
            }
            break;
        }
    }

    /**
     * Pairs each result with the permission at the same index. Both location permissions write the
     * same bleEnable flag, so the later one in the array decides it: coarse granted followed by
     * fine denied leaves bleEnable false. Null arrays give false before any flag changes.
     */
    private boolean verifyPermissions(String[] sPermissions, int[] sResults) {
        if (sPermissions == null || sResults == null) {
            return false;
        }
        for (int i = 0; i < sResults.length; i++) {
            if (sPermissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                WRiteExternalEnable = (sResults[i] == PackageManager.PERMISSION_GRANTED);
                Log.d(TAG, "WRiteExternalEnable: "+ WRiteExternalEnable);
            } else if (sPermissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)
                    || sPermissions[i].equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                bleEnable = (sResults[i] == PackageManager.PERMISSION_GRANTED);
            } else if (sPermissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                readExternalEnable = (sResults[i] == PackageManager.PERMISSION_GRANTED);
            } else if (sPermissions[i].equals(Manifest.permission.WRITE_CONTACTS)) {
                wirteContentsEnable = (sResults[i] == PackageManager.PERMISSION_GRANTED);
            } else {
                // A permission outside these ends the scan with false. Results after it in the
                // array are not recorded.
                return false;
            }
        }
        // Reached only when every entry was one of the four permissions named above.
        return true;

    }

    /**
     * Draws mode 1 frames and runs its hardware recorder. mVideoView is the player used in the
     * other mode.
     */
    private lgXxhView lgVideoView;
    private IjkVideoView mVideoView;
    /**
     * Defaults to 1 and is replaced in onCreate by the intent extra. onCreate, onResume, onPause
     * and onDestroy branch on it.
     */
    private int isLogic = 1;
    /**
     * Stream address handed to the player on each start and restart.
     */
    private String mVideoPath = "rtsp://192.168.199.1:6060/logic_34";
    private lgPro mPro;
    /**
     * Mode 1 recording timer. It is replaced on each start and nulled by logicStopTimerTask.
     */
    private Timer mTimer;

    /**
     * initView must run before the mode branch, because that branch sets visibility on lgVideoView
     * and setting. Screen size must be read before initLayout. initClick and initData come last
     * because they attach listeners and adapters to views already found.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control);
        //1 使用 lgPro 协议，否则使用 Ijk 播放器
        isLogic = getIntent().getIntExtra("isLogic",1);

        Log.e("isLogic","isLogic "+isLogic);
        checkBleEnable();
        dialog = lxDialog.getInstance();
        passwordDialog = lxDialog.getInstance();
        initView();
        if(isLogic==1){
            lgVideoView.setVisibility(View.VISIBLE);
            lgVideoView.EnableTouches = true;
            setting.setVisibility(View.VISIBLE);
            // In mode 1 the lgPro instance is configured with the arguments shown. Interface is
            // set to this activity before Connect is called, so callbacks from the connection
            // arrive here. DecodeType is assigned after Connect.
            mPro = LogicLib.getLogicInstance();
            mPro.SetMid(0);
            int[] uids = {0};
            mPro.UidsInit(uids);
            mPro.setACpt(true);
            mPro.setCptEmpty(true);
            mPro.Interface = this;
            mPro.Connect("172.16.11.1");
            mPro.DecodeType = 0;
        }else{
            lgVideoView.setVisibility(View.GONE);
            setting.setVisibility(View.GONE);
            // The player libraries load before initVideoView sets listeners and options on the
            // view. Playback itself begins only in onResume.
            IjkMediaPlayer.loadLibrariesOnce(null);
            IjkMediaPlayer.native_profileBegin("libijkplayer.so");
            initVideoView();
        }

        // These pixel sizes feed every position and text size computed in initLayout.
        screenW = ScreenDesUtil.getW(this);
        screenH = ScreenDesUtil.getH(this);
        initLayout();
        initClick();
        initData();

    }

    private MyDataAdapter ledAdapter;
    private List<String> ledList;

    /**
     * List order carries meaning. A resolution row's index becomes pixFrame, which onStreamCbk and
     * record() map to 640x480, 1280x720, 1600x1200 or 1920x1080. A duration row's index is turned
     * into minutes in onItemClick.
     */
    private void initData() {
        pixSetList = new ArrayList<>();
        pixSetList.add("640*480");
        pixSetList.add("1280*720");
        pixSetList.add("1600*1200");
        pixSetList.add("1920*1080");
        pixSetAdapter = new MyDataAdapter(this, pixSetList);
        recordDurationList = new ArrayList<>();
        recordDurationList.add("Without");
        recordDurationList.add("3Min");
        recordDurationList.add("5Min");
        recordDurationList.add("10Min");
        recordDurationList.add("15Min");
        recordDurationList.add("20Min");
        recordDurationAdapter = new MyDataAdapter(this, recordDurationList);

        ledList = new ArrayList<>();
        ledList.add("0");
        ledList.add("1");
        ledList.add("2");
        ledList.add("3");
        ledAdapter = new MyDataAdapter(this, ledList);



        // Each list gets a vertical layout and a divider, and both adapters report taps to
        // onItemClick.
        pixSetListView.setLayoutManager(new LinearLayoutManager(this));
        pixSetListView.addItemDecoration(new DividerItemDecoration(this,DividerItemDecoration.VERTICAL));
        pixSetListView.setAdapter(pixSetAdapter);
        pixSetAdapter.setOnItemClickListener(this);
        recordDurationListView.setLayoutManager(new LinearLayoutManager(this));
        recordDurationListView.addItemDecoration(new DividerItemDecoration(this,DividerItemDecoration.VERTICAL));
        recordDurationListView.setAdapter(recordDurationAdapter);
        recordDurationAdapter.setOnItemClickListener(this);


    }

    /**
     * All twelve views given to setOnClickListener here share onClick, which dispatches on view
     * id. The two watchers keep wifi and password equal to the field text after each change.
     */
    private void initClick() {
        takephoto.setOnClickListener(this);
        record.setOnClickListener(this);
        file.setOnClickListener(this);
        setting.setOnClickListener(this);
        wifiSet.setOnClickListener(this);
        pixSet.setOnClickListener(this);
        recordTimeSet.setOnClickListener(this);
        ledSet.setOnClickListener(this);
        rebootSet.setOnClickListener(this);
        close.setOnClickListener(this);
        cleanTv.setOnClickListener(this);
        confirmTv.setOnClickListener(this);
        wifiNameEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                wifi = s.toString();
            }
        });
        passwordEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                password = s.toString();
            }
        });
    }


    /**
     * In mode 1, Interface is set again on each resume so callbacks come here. Playback starts
     * only when CntState is 5 and StState is not 2; otherwise it waits for onCntStateCbk. In
     * player mode the view starts after RECONNECT_INTERVAL through a Handler created on the main
     * thread. Both output folders are created if they are missing.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // 设置屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if(isLogic==1){
            if(mPro!=null){
                mPro.Interface = this;
                // 已连接且未在播放时开始播放
                if(mPro.CntState() == 5){
                    if(mPro.StState()!=2) {
                        mPro.StPlay(0);
                    }
                }
            }
        }else{
            mVideoView.setVisibility(View.VISIBLE);
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    mVideoView.setRender(VIDEO_VIEW_RENDER);
                    mVideoView.setAspectRatio(VIDEO_VIEW_ASPECT);
                    mVideoView.setVideoPath(mVideoPath);
                    mVideoView.start();
                }
            };
            new Handler().postDelayed(runnable, RECONNECT_INTERVAL);
        }

        File file1 = new File(photopath);
        File file2 = new File(videopath);
        if (!file1.exists()) {
            file1.mkdirs();
        }
        if (!file2.exists()) {
            file2.mkdirs();
        }
    }

    /**
     * super.onBackPressed already finishes the activity. finish() is followed by
     * overridePendingTransition, so the screen slides out to the right.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(android.R.anim.slide_in_left,
                android.R.anim.slide_out_right);
    }


    /**
     * Uses mVideoView in both modes. When background play is off, the player is stopped and
     * released; otherwise it is only moved to the background.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (!mVideoView.isBackgroundPlayEnabled()) {
            mVideoView.stopPlayback();
            mVideoView.release(true);
            mVideoView.stopBackgroundPlay();
        } else {
            mVideoView.enterBackground();
        }
    }

    /**
     * Places each control with ScreenDesUtil.setFLayout from fractions of the screen size. In the
     * right-hand column, the second argument grows by the previous control's side (a screenW
     * fraction) plus a 0.05 screenH gap. On a 1920x1080 screen, setting gets 56.25, takephoto
     * 225.45, record 394.65 and file 640.65.
     */
    private void initLayout() {

        ScreenDesUtil.setFLayout(screenW * 0.85, screenH * 0.05208, screenW * 0.06, screenW * 0.06, setting);
        ScreenDesUtil.setFLayout(screenW * 0.85, screenH * 0.05208 + screenW * 0.06 + screenH * 0.05, screenW * 0.06, screenW * 0.06, takephoto);
        ScreenDesUtil.setFLayout(screenW * 0.85 - screenW * 0.1 / 6, screenH * 0.05208 + screenW * 0.06 + screenH * 0.05 + screenW * 0.06 + screenH * 0.05, screenW * 0.1, screenW * 0.1, record);
        ScreenDesUtil.setFLayout(screenW * 0.85, screenH * 0.05208 + screenW * 0.06 + screenH * 0.05 + screenW * 0.06 + screenH * 0.05 + screenW * 0.1 + screenH * 0.05, screenW * 0.07, screenW * 0.07, file);
        record_time.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenW * 0.02f);
        ScreenDesUtil.setFLayout(screenW * 0.47, screenH * 0.10694, -2, -2, record_time);

        // The settings panel controls sit in rows 0.1 screenH high under a title row. The Wi-Fi
        // field rows are 0.075 screenH high, and Clear and Confirm each take half of the 0.3
        // screenW width.
        ScreenDesUtil.setFLayout(screenW * 0.55, screenH * 0.05208, screenW * 0.25, screenH * 0.6, settingLayout);
        // Text sizes are in pixels scaled by screen width. On a 1920-wide screen the menu text is
        // 44.16 px and the Wi-Fi panel text is 28.8 px.
        wifiSet.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenW * 0.023f);
        pixSet.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenW * 0.023f);
        recordTimeSet.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenW * 0.023f);
        ledSet.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenW * 0.023f);
        rebootSet.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenW * 0.023f);


        ScreenDesUtil.setFLayout(screenW * 0.5 + screenW * 0.3, screenH * 0.05208 + screenH * 0.1 / 2, screenH * 0.1, screenH * 0.1, close);
        ScreenDesUtil.setFLayout(screenW * 0.5, screenH * 0.05208 + screenH * 0.1, screenW * 0.3, screenH * 0.1, titleTv);
        ScreenDesUtil.setFLayout(screenW * 0.5, screenH * 0.05208 + screenH * 0.1 + screenH * 0.1, screenW * 0.3, screenH * 0.1 * 3, pixSetListView);
        ScreenDesUtil.setFLayout(screenW * 0.5, screenH * 0.05208 + screenH * 0.1 + screenH * 0.1, screenW * 0.3, screenH * 0.1 * 3, recordDurationListView);
        ScreenDesUtil.setFLayout(screenW * 0.5 + screenW * 0.3 / 3, screenH * 0.05208 + screenH * 0.1 + screenH * 0.1, screenW * 0.3 - screenW * 0.3 / 3, screenH * 0.1 * 3 / 4, wifiNameEt);
        ScreenDesUtil.setFLayout(screenW * 0.5, screenH * 0.05208 + screenH * 0.1 + screenH * 0.1, screenW * 0.3 / 3, screenH * 0.1, wifiNameTv);

        ScreenDesUtil.setFLayout(screenW * 0.5 + screenW * 0.3 / 3, screenH * 0.05208 + screenH * 0.1 + screenH * 0.1 + screenH * 0.1 * 3 / 4, screenW * 0.3 - screenW * 0.3 / 3, screenH * 0.1 * 3 / 4, passwordEt);
        ScreenDesUtil.setFLayout(screenW * 0.5, screenH * 0.05208 + screenH * 0.1 + screenH * 0.1 + screenH * 0.1 * 3 / 4, screenW * 0.3 / 3, screenH * 0.1, pwdTv);

        ScreenDesUtil.setFLayout(screenW * 0.5, screenH * 0.05208 + screenH * 0.1 + screenH * 0.1 + screenH * 0.1 * 3 / 2, screenW * 0.3 / 2, screenH * 0.1, cleanTv);
        ScreenDesUtil.setFLayout(screenW * 0.5 + screenW * 0.3 / 2, screenH * 0.05208 + screenH * 0.1 + screenH * 0.1 + screenH * 0.1 * 3 / 2, screenW * 0.3 / 2, screenH * 0.1, confirmTv);

        wifiNameTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenW * 0.015f);
        pwdTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenW * 0.015f);
        wifiNameEt.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenW * 0.015f);
        passwordEt.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenW * 0.015f);
        cleanTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenW * 0.015f);
        confirmTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenW * 0.015f);

    }

    /**
     * Must run before the other init steps, because each later method uses these fields.
     */
    private void initView() {
        takephoto = findViewById(R.id.flyPhoto);
        record = findViewById(R.id.flyRecord);
        file = findViewById(R.id.flyFile);
        record_time = findViewById(R.id.recordTime);
        mVideoView = findViewById(R.id.ijkVideoView);
        lgVideoView = findViewById(R.id.lgVideoView);
        setting = findViewById(R.id.setting);
        settingLayout = findViewById(R.id.settingLL);
        wifiSet = findViewById(R.id.wifiSet);
        pixSet = findViewById(R.id.pixSet);
        recordTimeSet = findViewById(R.id.recordTimeSet);
        ledSet = findViewById(R.id.ledSet);
        rebootSet = findViewById(R.id.rebootSet);
        pixSetListView = findViewById(R.id.pixSetRecyclerView);
        recordDurationListView = findViewById(R.id.durationSetRecyclerView);
        close = findViewById(R.id.close);
        titleTv = findViewById(R.id.titleTv);
        setLayoutFl = findViewById(R.id.setLayoutFl);
        wifiNameEt = findViewById(R.id.wifiNameEt);
        passwordEt = findViewById(R.id.wifiPwdEt);
        cleanTv = findViewById(R.id.cleanTv);
        wifiNameTv = findViewById(R.id.wifiNameTv);
        pwdTv = findViewById(R.id.pwdTv);
        confirmTv = findViewById(R.id.confirmTv);
        alphaImage = findViewById(R.id.alphaImage);

    }


    /**
     * Passes number through to takePicture with a fixed 640x480 size. With photo false, the
     * picture goes to the video folder instead; recordVideo uses this to store a frame named like
     * the recording. The flash animation is posted only when takePicture returns without throwing.
     */
    private void takePhoto(int number, boolean photo, String fileName) {
        photoFileName = fileName;
        String savePath = photopath;
        // Drops the final character of the stored path before handing it to the player.
        savePath = savePath.substring(0, savePath.length() - 1);
        isPhoto = photo;
        Log.e("takePhoto", "takePhoto " + photo);
        if (!isPhoto) {
            savePath = videopath;
            savePath = savePath.substring(0, savePath.length() - 1);
        }
        try {
            mVideoView.takePicture(savePath, photoFileName, 640, 480, number);
            //播放拍照闪烁动画
            UI_Handler.sendEmptyMessage(ANIMATATAG);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 视频播放
    private boolean initVideoView() {
        // Registers all player listeners before applyOptionsToVideoView sets the options. It
        // returns false only when the view is missing, and onCreate ignores the result.
        if (mVideoView == null)
            return false;
        // init player
        mVideoView.setRender(VIDEO_VIEW_RENDER);
        mVideoView.setAspectRatio(VIDEO_VIEW_ASPECT);
        mVideoView.setOnPreparedListener(mPlayerPreparedListener);
        mVideoView.setOnErrorListener(mPlayerErrorListener);
        mVideoView.setOnReceivedRtcpSrDataListener(mReceivedRtcpSrDataListener);
        mVideoView.setOnReceivedDataListener(mReceivedDataListener);
        mVideoView.setOnTookPictureListener(mTookPictureListener);
        mVideoView.setOnRecordVideoListener(mRecordVideoListener);

        mVideoView.setOnReceivedFrameListener(mReceivedFrameListener);
        //视频播放完毕
        mVideoView.setOnCompletionListener(mPlayerCompletionListener);
        applyOptionsToVideoView(mVideoView);
        return true;
    }

    /**
     * Turns on video output once the stream is prepared.
     */
    private IjkVideoView.IVideoView.OnPreparedListener mPlayerPreparedListener = new IjkVideoView.IVideoView.OnPreparedListener() {
        @Override
        public void onPrepared(IjkVideoView mp) {
            onStartPlayback();
        }

    };

    /**
     * Reports each error as handled and schedules a stop and a restart, so a dropped stream is
     * retried every RECONNECT_INTERVAL for as long as errors keep arriving.
     */
    private IjkVideoView.IVideoView.OnErrorListener mPlayerErrorListener = new IjkVideoView.IVideoView.OnErrorListener() {

        @Override
        public boolean onError(IjkVideoView mp, int framework_err,
                               int impl_err) {
            stopAndRestartPlayback();
            return true;
        }
    };


    private IjkVideoView.IVideoView.OnReceivedRtcpSrDataListener mReceivedRtcpSrDataListener = new IjkVideoView.IVideoView.OnReceivedRtcpSrDataListener() {
        @Override
        public void onReceivedRtcpSrData(IjkVideoView mp, byte[] rtcpSrData) {

        }
    };

    private IjkVideoView.IVideoView.OnReceivedDataListener mReceivedDataListener = new IjkVideoView.IVideoView.OnReceivedDataListener() {

        @Override
        public void onReceivedData(IjkVideoView mp, byte[] data) {
            String dataStr = new String(data, Charset.forName("utf-8"));
            if (dataStr.equals("TAKE PHOTO")) {
            } else if (dataStr.equals("RECORD VIDEO")) {
            }
        }
    };

    /**
     * Collects the settings in one default options object and applies them with a single
     * setOptions call. The names and values are passed to the player as written.
     */
    private void applyOptionsToVideoView(IjkVideoView videoView) {
        IjkMpOptions options = IjkMpOptions.defaultOptions();
        options.setPlayerOption("mediacodec", 0);
        options.setPlayerOption("rtp-jpeg-parse-packet-method", 1);
        options.setPlayerOption("readtimeout", 5000000);
        // 拍照模式
        options.setPlayerOption("preferred-image-type", 0);
        // 拍照图片质量
        options.setPlayerOption("image-quality-min", 2);
        options.setPlayerOption("image-quality-max", 20);
        // 录像模式
        options.setPlayerOption("preferred-video-type", 0);
        // 录像是否需要转码
        options.setPlayerOption("video-need-transcoding", 1);
        options.setPlayerOption("mjpeg-pix-fmt", 0);
        // h264转码质量
        options.setPlayerOption("video-quality-min", 2);
        options.setPlayerOption("video-quality-max", 20);
        // h264编码选项
        options.setPlayerOption("x264-option-preset", 0);
        options.setPlayerOption("x264-option-tune", 5);
        options.setPlayerOption("x264-option-profile", 1);
        options.setPlayerOption("x264-params", "crf=20");
        videoView.setOptions(options);
    }

    /**
     * Mode 1 calls stopLogicRecord every time, which resets the record button and timer even when
     * nothing was recording. Player mode stops only an active recording.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // 当前页面退出时取消屏幕常亮
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if(isLogic==1){
            stopLogicRecord();
        }else{
            if (recording) {
                mVideoView.stopRecordVideo();
            }
        }

    }

    /**
     * In mode 1 the stream is stopped first, then Interface is cleared and the recording state is
     * reset.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(isLogic==1){
            mPro.StStop();
            mPro.Interface = null;
            stopLogicRecord();
        }else{
            IjkMediaPlayer.native_profileEnd();
        }

    }

    /**
     * Created while the activity object is built, so it runs on that thread's looper. The Timer
     * tasks, onStreamCbk and takePhoto post here to change views.
     */
    private Handler UI_Handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Shows the player-mode elapsed time produced by startTimerTask.
                case TIME_UPDATE:
                    record_time.setText(recordTimes);
                    break;
                case PHOTOSUCCSS:
                    // Skipped for an empty name. photoFileName must already be set, since isEmpty
                    // is called on it directly.
                    if (!photoFileName.isEmpty()) {
                        new MediaScannerNotifier(ControlActivity.this, photoFileName);
                    }
                    break;
                case VIDEOSUCCSS:
                    if (videoFileName != null) {
                        new MediaScannerNotifier(ControlActivity.this, videoFileName);
                    }
                    break;
                // Shows the mode 1 elapsed time produced by logicStartTimerTask.
                case LOGIC_TIME_UPDATE:
                    record_time.setText(recordTime);
                    break;
                // Sent by the mode 1 timer when the chosen limit is reached.
                case LOGIC_STOPRECORD:
                    stopLogicRecord();
                    break;
                case ANIMATATAG:

                    // alphaImage is made visible and its alpha runs 0, 0.8, 0 with the 300 passed
                    // to lxAnimation. The x of each Anim is used as the alpha, so the image ends
                    // fully transparent but still visible.
                    alphaImage.setVisibility(View.VISIBLE);
                    lxAnimation.Animator(300, new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    Object object = animation.getAnimatedValue();
                                    if (object instanceof lxAnimation.Anim) {
                                        lxAnimation.Anim anim = (lxAnimation.Anim) object;
                                        alphaImage.setAlpha(anim.x);
                                    }
                                }
                            }, null
                            , new lxAnimation.Anim(0.0f, 0.0f)
                            , new lxAnimation.Anim(0.8f, 0.8f)
                            , new lxAnimation.Anim(0.0f, 0.0f)
                    );

                    // In player mode only a photo resets the pressed image, as no lgPro recorder
                    // runs there.
                    if(isLogic!=1?isPhoto:mPro.RecState()==0){
                        // In mode 1 the pressed image stays while a recording runs, and
                        // stopLogicRecord resets it later.
                        record.setImageResource(R.mipmap.takephotoorvideo);
                    }

                    break;
            }
        }
    };
    /**
     * Releases the player when the stream ends. Unlike the error path, completion does not
     * schedule a restart.
     */
    private IjkVideoView.IVideoView.OnCompletionListener mPlayerCompletionListener = new IjkVideoView.IVideoView.OnCompletionListener() {
        @Override
        public void onCompletion(IjkVideoView mp) {
            mVideoView.stopPlayback();
            mVideoView.release(true);
            mVideoView.stopBackgroundPlay();
        }
    };
    private IjkVideoView.IVideoView.OnReceivedFrameListener mReceivedFrameListener = new IjkVideoView.IVideoView.OnReceivedFrameListener() {

        @Override
        public void onReceivedFrame(IjkVideoView mp, byte[] frame, int width, int height, int frame_type) {
        }
    };
    /**
     * Acts only on result code 1. The media scan path is built from photopath and the stored
     * photoFileName. The toast text is picked from the system language code, with English for any
     * code not listed. The toast appears only for pictures taken as photos, so the frame grabbed
     * when a recording starts shows none.
     */
    private IjkVideoView.IVideoView.OnTookPictureListener mTookPictureListener = new IjkVideoView.IVideoView.OnTookPictureListener() {
        @Override
        public void onTookPicture(IjkVideoView mp, int resultCode, String filename) {
            String info;
            if (resultCode == 1) {
                if (photoFileName != null) {
                    new MediaScannerNotifier(ControlActivity.this, photopath + photoFileName + ".jpg");
                }
                String systemLanguage = ScreenDesUtil.getSystemLanguage(ControlActivity.this);
                if (systemLanguage.equals("zh")) {
                    info = getString(R.string.takephotoChinese);
                } else if (systemLanguage.equals("ja")) {            //日本
                    info = getString(R.string.takephotoJapanese);
                } else if (systemLanguage.equals("fr")) {            //法语
                    info = getString(R.string.takephotoFrenchLan);
                } else if (systemLanguage.equals("de")) {            //德语
                    info = getString(R.string.takephotoGerman);
                } else if (systemLanguage.equals("it")) {            //意大利
                    info = getString(R.string.takephotoItalian);
                } else if (systemLanguage.equals("nl")) {            //荷兰
                    info = "Maak foto's";
                } else if (systemLanguage.equals("pl")) {            //波兰
                    info = getString(R.string.takephotoPolski);
                } else if (systemLanguage.equals("es")) {            //西班牙
                    info = getString(R.string.takephotoSpanish);
                } else if (systemLanguage.equals("pt")) {            //葡萄牙
                    info = getString(R.string.takephotoPortuguese);
                } else {//默认是英语
                    info = getString(R.string.takephotoEnglish);
                }
                Log.e("mTookPictureListener", "isPhoto " + isPhoto);

                if (isPhoto) {
                    Toast.makeText(ControlActivity.this, info, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * The result is handled on the main looper, so recording and the timer change on the main
     * thread. Code 0 marks the start and starts the timer, any positive code stops the timer, and
     * negative codes change nothing.
     */
    private IjkVideoView.IVideoView.OnRecordVideoListener mRecordVideoListener = new IjkVideoView.IVideoView.OnRecordVideoListener() {
        @Override
        public void onRecordVideo(IjkVideoView mp, final int resultCode, String filename) {
            Handler handler = new Handler(getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Log.e("resultCode", "resultCode " + resultCode);
                    if (resultCode >= 0) {
                        if (resultCode == 0) {
                            // 开始录像
                            recording = true;
                            startTimerTask();
                        } else {
                            // 停止录像
                            stopTimerTask();
                        }
                    }
                }
            });
        }
    };

    /**
     * Called from the prepared listener, so output is enabled once per successful start or
     * restart.
     */
    private void onStartPlayback() {
        mVideoView.setOutputVideo(true);

    }

    /**
     * Both tasks go on the view's message queue. The stop runs first, and the restart with the
     * same render, aspect and path runs RECONNECT_INTERVAL (500 ms) later.
     */
    private void stopAndRestartPlayback() {
        mVideoView.post(new Runnable() {
            @Override
            public void run() {
                mVideoView.stopPlayback();
                mVideoView.release(true);
                mVideoView.stopBackgroundPlay();
            }
        });
        mVideoView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mVideoView.setRender(VIDEO_VIEW_RENDER);
                mVideoView.setAspectRatio(VIDEO_VIEW_ASPECT);
                mVideoView.setVideoPath(mVideoPath);
                mVideoView.start();
            }
        }, RECONNECT_INTERVAL);
    }

    // 手机录像
    private void recordVideo() {
        // Toggles on recording. Stopping resets the button, hides the timer text and asks the
        // media scanner to index the finished file. Starting names the file "REC" plus the
        // formatted time, saves one frame through takePhoto into the video folder, then starts the
        // recorder with -1 for width and height. recording becomes true only once onRecordVideo
        // reports code 0.
        if (recording) {
            recording = false;
            mVideoView.stopRecordVideo();
            record.setImageResource(R.mipmap.takephotoorvideo);
            record_time.setText("00:00");
            record_time.setVisibility(View.GONE);
            if (videoFileName != null) {
                new MediaScannerNotifier(ControlActivity.this, videopath + videoFileName + ".mp4");
            }
        } else {
            Date date = new Date();
            videoFileName = "REC" + FileManageSys.y_sformat.format(date);
            takePhoto(1, false, videoFileName);
            record_time.setVisibility(View.VISIBLE);
            //开启录像,路径、文件名、宽、高
            try {
                mVideoView.startRecordVideo(videopath, videoFileName, -1, -1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hides each child of the settings frame, so each menu entry can show only its own controls.
     */
    private void hideView() {
        confirmTv.setVisibility(View.GONE);
        cleanTv.setVisibility(View.GONE);
        wifiNameEt.setVisibility(View.GONE);
        wifiNameTv.setVisibility(View.GONE);
        pwdTv.setVisibility(View.GONE);
        passwordEt.setVisibility(View.GONE);
        pixSetListView.setVisibility(View.GONE);
        recordDurationListView.setVisibility(View.GONE);
    }

    /**
     * Sends one key per call, so the SSID and the password go out as separate SetCfg messages
     * under the Wi-Fi id. toString gives at least "{}", so the length test passes on each call.
     * The alpha reset ends the 0.8 press effect set by confirmTv.
     */
    private void setJson(String key, String value) {
        JSONObject jobj = new JSONObject();
        int iid = lgPro.lgWiFi.getKId();
        try {
            jobj.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jsonStr = jobj.toString();
        if (jsonStr.length() > 0)
            mPro.SetCfg(iid, jsonStr);
        confirmTv.setAlpha(1.0f);
    }

    /**
     * Only the commit callback acts: it closes the settings frame once the user confirms the
     * notice.
     */
    private void showDialog() {
        String sContent = getString(R.string.tip);
        dialog.showPromptNote(ControlActivity.this, new lxDialog.Callback() {
                    @Override
                    public void onlxDialogTimeOut(int iID) {

                    }

                    @Override
                    public void onlxDialogCancel(int id) {

                    }

                    @Override
                    public void onlxDialogCommit(int id) {
                        setLayoutFl.setVisibility(View.GONE);
                    }

                    @Override
                    public void onlxDialogDismiss(int id) {

                    }

                    @Override
                    public void onlxDialotChose(int id, Map.Entry<String, Integer> index) {

                    }
                },
                1,
                sContent,
                1
        );
    }

    /**
     * Each callback is empty, so the panel stays open for the user to change the password.
     */
    private void showPasswordDialog() {
        String sContent = getString(R.string.passwordTip);
        passwordDialog.showPromptNote(ControlActivity.this, new lxDialog.Callback() {
                    @Override
                    public void onlxDialogTimeOut(int iID) {

                    }

                    @Override
                    public void onlxDialogCancel(int id) {

                    }

                    @Override
                    public void onlxDialogCommit(int id) {

                    }

                    @Override
                    public void onlxDialogDismiss(int id) {

                    }

                    @Override
                    public void onlxDialotChose(int id, Map.Entry<String, Integer> index) {

                    }
                },
                1,
                sContent,
                1
        );
    }


    @Override
    public void onClick(View v) {
        Intent intent;
        int id = v.getId();
        switch (id) {
            // Switches what flyRecord does next and shows the choice through the icon.
            case R.id.flyPhoto:
                isRecordOrPhoto = !isRecordOrPhoto;
                if (isRecordOrPhoto)
                    takephoto.setImageResource(R.mipmap.photo_video_sel);
                else
                    takephoto.setImageResource(R.mipmap.photo_video);
                break;
            case R.id.flyRecord:
                // The pressed image is set at once. ANIMATATAG or stopLogicRecord restores the
                // normal one.
                record.setImageResource(R.mipmap.takephotoorvideo_sel);
                if (isLogic != 1) {
                    // The player mode takes its own photos and recordings.
                    if (!isRecordOrPhoto) {
                        takePhoto(1, true, FileManageSys.y_sformat.format(new Date()));
                    } else {
                        recordVideo();
                    }
                } else if (!isRecordOrPhoto) {
                    // In mode 1, ptime names both the Capture request and the frame that
                    // onStreamCbk saves once it sees takePhotoBool, so both share one timestamp.
                    Date date = new Date();
                    ptime = FileManageSys.y_sformat.format(date);
                    String p = capturePath(ptime, true);
                    mPro.Capture(640, 480, p);
                    takePhotoBool = true;
                    MyAppliction.playSound(this, 1, 0);
                } else {
                    record();
                }
                break;
            case R.id.flyFile:
                intent = new Intent(this, FileActivity.class);
                startActivity(intent);
                break;
            // Opening the menu requests the lgStrSet config. Its answer in onCfgCbk fills exp for
            // the LED button.
            case R.id.setting:
                isSetting = !isSetting;
                if (isSetting) {
                    settingLayout.setVisibility(View.VISIBLE);
                    int iid = lgPro.lgStrSet.getKId();
                    mPro.GetCfg(iid);
                } else {
                    settingLayout.setVisibility(View.GONE);
                }
                break;
            case R.id.wifiSet:
                hideView();

                // The Wi-Fi config request is answered in onCfgCbk, which fills both fields.
                int iid = lgPro.lgWiFi.getKId();
                mPro.GetCfg(iid);
                setLayoutFl.setVisibility(View.VISIBLE);
                titleTv.setText(getString(R.string.wifi_setting));
                confirmTv.setVisibility(View.VISIBLE);
                cleanTv.setVisibility(View.VISIBLE);
                wifiNameEt.setVisibility(View.VISIBLE);
                wifiNameTv.setVisibility(View.VISIBLE);
                pwdTv.setVisibility(View.VISIBLE);
                passwordEt.setVisibility(View.VISIBLE);
                settingLayout.setVisibility(View.GONE);
                isSetting = false;
                break;
            case R.id.pixSet:
                hideView();
                titleTv.setText(getString(R.string.resolution));
                setLayoutFl.setVisibility(View.VISIBLE);
                pixSetListView.setVisibility(View.VISIBLE);
                settingLayout.setVisibility(View.GONE);
                // Highlights the current resolution row before the list is shown.
                pixSetAdapter.setmPosition(pixFrame);
                isSetting = false;
                break;
            case R.id.recordTimeSet:
                hideView();
                titleTv.setText(getString(R.string.record_time));
                setLayoutFl.setVisibility(View.VISIBLE);
                // Highlights the current duration row before the list is shown.
                recordDurationAdapter.setmPosition(durationPos);
                recordDurationListView.setVisibility(View.VISIBLE);
                settingLayout.setVisibility(View.GONE);
                isSetting = false;
                break;
            case R.id.ledSet:
                hideView();
                titleTv.setText(getString(R.string.led_light));
                // This button does not open the settings frame. It only changes the title and
                // sends the next value under the lgStrSet id.
                JSONObject jobj = new JSONObject();
                int iid2 = lgPro.lgStrSet.getKId();
                try {
                    // exp is first filled by onCfgCbk after the lgStrSet GetCfg sent when the
                    // settings panel opens. Until that answer arrives, the button sends nothing.
                    if (exp == null) {
                        return;
                    }
                    // The value cycles 0→1→2→3→0. exp keeps the value sent, so the next tap goes on
                    // from it.
                    int index = Integer.parseInt(exp);
                    int in;
                    if (index < 3) {
                        in = index + 1;
                    } else {
                        in = 0;
                    }
                    exp = String.valueOf(in);
                    jobj.put(lgPro.lgStrSet.keyStExpISO(), in);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String jsonStr = jobj.toString();
                if (jsonStr.length() > 0)
                    mPro.SetCfg(iid2, jsonStr);
                break;
            case R.id.rebootSet:
                // The text turns black while DevReboot is sent and goes back to white 500 ms later
                // as press feedback.
                rebootSet.setTextColor(getResources().getColor(R.color.black));
                mPro.DevReboot();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        rebootSet.setTextColor(getResources().getColor(R.color.white));
                    }
                };
                new Handler().postDelayed(runnable, 500);
                isSetting = false;
                break;
            case R.id.close:
                // Hides the frame and both lists. The Wi-Fi field visibility is left as it was.
                setLayoutFl.setVisibility(View.GONE);
                recordDurationListView.setVisibility(View.GONE);
                pixSetListView.setVisibility(View.GONE);
                break;
            case R.id.cleanTv:
                // Setting empty text also sets password to "" through its watcher. isClean lets
                // the next Confirm send "0" in its place.
                passwordEt.setText("");
                isClean = true;
                break;
            case R.id.confirmTv:
                Log.e("confirmTv", "wifi " + wifi);
                // Examples: after Clear, password is "" (length 0) and isClean is true, so "0" is
                // sent. With "abcdefgh" that value is sent. With six characters the warning dialog
                // shows and " " is sent. The SSID goes first whenever wifi is not null, even when
                // it is empty.
                confirmTv.setAlpha(0.8f);
                if (wifi != null) {
                    setJson(lgPro.lgWiFi.keyAPFullSSid(), wifi);
                }
                if (password != null && password.length() == 8) {
                    setJson(lgPro.lgWiFi.keyApPwd(), password);
                    showDialog();
                } else if (isClean) {
                    setJson(lgPro.lgWiFi.keyApPwd(), "0");
                    showDialog();
                } else {
                    showPasswordDialog();
                    setJson(lgPro.lgWiFi.keyApPwd(), " ");
                }
                // A Clear counts for this confirm only.
                isClean = false;
                break;

            default:
                break;
        }
    }

    private int recordstatus = -1;
    /**
     * Set by Clear, then read and reset by the next Confirm.
     */
    private boolean isClean = false;
    /**
     * Starts at -1000 because the first tick runs at once and adds 1000, so the display starts at
     * "00:00".
     */
    long time = -1000;
    /**
     * Player-mode timer, separate from mTimer.
     */
    private Timer timer;

    // 录像TimerTask
    private void stopTimerTask() {
        // Resets time so the next recording counts from zero. The timer is nulled so a later start
        // makes a new one.
        time = -1000;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    // 录像TimerTask
    private void startTimerTask() {
        // Ticks every 1000 ms starting now. Tick n shows n-1 seconds, so the 61st tick formats
        // 60000 ms as "01:00".
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                time += 1000;
                recordTimes = lgformatTime(time);
                UI_Handler.sendEmptyMessage(TIME_UPDATE);

            }
        }, 0, 1000);
    }

    /**
     * Updated from each stream frame header, whatever the frame type.
     */
    private int frameW = 640;
    private int frameH = 480;
    /**
     * Holds the last keyStExpISO value as text. onCfgCbk fills it and the LED button advances it.
     */
    String exp = null;

    @Override
    public void onHwInFoCbk(lgPro pro, lgPro.lgHwInFo HwInFo) {

    }

    @Override
    public void onCaptureCbk(lgPro pro, int errCode, String JsonStr) {

    }

    @Override
    public void onDevInFoCbk(lgPro pro, lgPro.lgDevInFo DevInFo) {

    }

    @Override
    public void onBoradCastCbk(lgPro pro, lgPro.lgBroadCast BoradCast) {

    }

    @Override
    public void onFileListCbk(lgPro pro, int ErrCode, int reqcode, lgPro.lgFileItem[] FileList) {

    }

    @Override
    public void onDlStateCbk(lgPro pro, int Id, lgPro.lgDlState DlState) {

    }

    /**
     * Only FrameType 1 is decoded; other types only update frameW and frameH. A decoded frame is
     * scaled to the chosen resolution for saving. Display uses the frame itself, or, for pixFrame
     * 0, a scaled and centre-cropped copy. The photo flag is served before the record flag, and
     * each is cleared after one save.
     */
    @Override
    public void onStreamCbk(lgPro pro, lgPro.lgFrameInFo frame_in_fo) {
        if (pro == null || frame_in_fo == null) {
            return;
        }
        frameW = frame_in_fo.W;
        frameH = frame_in_fo.H;
        if (frame_in_fo.FrameType == 1) {
            // JPEG 帧解码后显示
            if (lgVideoView != null) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(frame_in_fo.FrameBuf, 0, frame_in_fo.FrameBuf.length);
                if(bitmap!=null){
                    // pixFrame 0 to 3 selects 640x480, 1280x720, 1600x1200 or 1920x1080. Any other
                    // value keeps 640x480.
                    int w=640;
                    int h=480;
                    if(pixFrame!=0){
                        if (pixFrame ==1){
                            w=1280;
                            h=720;
                        }else if (pixFrame ==2){
                            w=1600;
                            h=1200;
                        }else if (pixFrame ==3){
                            w=1920;
                            h=1080;
                        }
                    }
                    // zoom must be made before scaleBitmap runs, because scaleBitmap recycles its
                    // input when it returns a new bitmap. For pixFrame 0, bitmap cannot be used
                    // after that step.
                    Bitmap zoom = zoomBitmap(bitmap,w,h);
                    if(pixFrame==0){
                        // For pixFrame 0 the frame is enlarged by 5/3 and then centre-cropped to
                        // 1440x1080 for display. For example, a 1920x1080 frame becomes 3200x1800
                        // and is cut down to its middle 1440x1080. A source under 864x648, such as
                        // 640x480, is scaled to less than that and cropped only where it is larger.
                        Bitmap b16_9 = scaleBitmap(bitmap,(float) 5/3);
                        Bitmap crop = cropBitmap(b16_9,1440,1080);
                        if(crop!=null){
                            lgVideoView.onDrawFrame(crop);
                        }
                    }else{
                        lgVideoView.onDrawFrame(bitmap);
                    }
                    if(zoom!=null) {
                        if (takePhotoBool) {
                            // ptime, set by the photo button or a serial "photo" packet, names the
                            // file. The flash then runs on UI_Handler.
                            FileManageSys.savePicture(this, zoom, true, ptime);
                            UI_Handler.sendEmptyMessage(ANIMATATAG);
                            takePhotoBool = false;
                        }

                        if (!isRecordBool) {
                            return;
                        }
                        // A recording start saves one still named by rtime and clears
                        // isRecordBool. Later frames skip this block until record() starts again.
                        if (rtime != null) {
                            FileManageSys.savePicture(this, zoom, false, rtime);
                            isRecordBool = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * Scales both sides by multiple with no filtering. When createBitmap returns the same object,
     * the input is kept. Otherwise the input is recycled and the caller must not use it again. For
     * example, 640x480 by 5/3 becomes about 1067x800.
     */
    private Bitmap scaleBitmap(Bitmap bitmap, float multiple) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Matrix matrix = new Matrix();
        matrix.preScale(multiple, multiple);//长宽的放大倍数
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
        if (resizedBitmap.equals(bitmap)) {
            return resizedBitmap;
        }
        bitmap.recycle();
        return resizedBitmap;
    }

    /**
     * Returns a centred window of at most w by h, or null for null input. The input is not
     * recycled.
     */
    private Bitmap cropBitmap(Bitmap bitmap, int w, int h) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The window is no larger than the input, so the offsets are never negative.
        w = Math.min(w, width);
        h = Math.min(h, height);
        //剪切（从中轴线开始）
        int retX = (width - w) / 2;
        int retY = (height - h) / 2;
        // The offsets centre the window. For a 3200x1800 input and 1440x1080 output, retX is 880
        // and retY is 360.
        return Bitmap.createBitmap(bitmap, retX, retY, w, h);
    }

    // 把图片缩放到指定的宽高
    private Bitmap zoomBitmap(Bitmap bitmap, double w, double h) {
        // Scales width and height separately, so the aspect ratio can change: 640x480 to 1280x720
        // uses 2.0 across and 1.5 down. Filtering is on, and the input bitmap is not recycled.
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        float scalew = (float) (w / width);
        float scaleH = (float) (h / height);
        matrix.postScale(scalew, scaleH);

        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    /**
     * The whole packet is compared after decoding with the platform default charset, so "photo"
     * must be exactly those five bytes. A photo here only sets ptime and takePhotoBool, so unlike
     * the button no Capture request is sent. "video" toggles recording as the button does.
     */
    @Override
    public void onSrlDataCbk(lgPro pro, byte[] Data) {
        // The log line below reads the first five bytes, and a shorter packet is neither "photo"
        // nor "video".
        if (Data == null || Data.length < 5)
            return;
        String str = new String(Data);
        Log.e("lgSrlDataCbk", "str " + str+ " i " +(Data[0] & 0xFF) + "  " + Data[1] + "  " + Data[2] + "  " + Data[3] + "  " +Data[4]);
        if (str.equals("photo")) {
            Date date = new Date();
            ptime = FileManageSys.y_sformat.format(date);
            takePhotoBool = true;
            MyAppliction.playSound(this, 1, 0);
        } else if (str.equals("video")) {
            record();
        }
    }

    /**
     * State 5 starts the stream with StPlay(0). Any other state resets the recording view state
     * and timer through stopLogicRecord.
     */
    @Override
    public void onCntStateCbk(lgPro pro, int State) {
        if (State == 5) {
            mPro.StPlay(0);
        } else {
            stopLogicRecord();
        }
    }

    /**
     * Routes by config id. For Wi-Fi, the SSID is read under a literal key and the password under
     * keyApPwd. A missing key makes getString throw and skips the rest, including the password
     * field. The setText calls also update wifi and password through the watchers. For lgStrSet,
     * only exp is taken.
     */
    @Override
    public void onCfgCbk(lgPro pro, int ErrCode, int iid, String JSonStr) {

        Log.e("onCfgCbk", " iid " + iid);
        int wifiId = lgPro.lgWiFi.getKId();
        int strId = lgPro.lgStrSet.getKId();
        if (iid == wifiId) {
            try {
                JSONObject jsonObject = new JSONObject(JSonStr);
                String wifiName = jsonObject.getString("WiFiApSsidFull");
                String wifiPwd = jsonObject.getString(lgPro.lgWiFi.keyApPwd());
                if (wifiName != null) {
                    wifiNameEt.setText(wifiName);
                }
                passwordEt.setText(wifiPwd);


            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (iid == strId) {
            try {
                JSONObject jsonObject = new JSONObject(JSonStr);
                exp = jsonObject.getString(lgPro.lgStrSet.keyStExpISO());
                Log.e("onCfgCbk", " JSonStr  exp " + exp);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Timestamps set on the main thread by buttons or serial packets. onStreamCbk reads them when
     * it saves the next frame.
     */
    private String ptime = null;
    private String rtime = null;

    /**
     * Below API 29 the directory comes from FileManageSys with no prefix. From 29 the app's
     * Pictures directory is used with a "Picture" or "Video" prefix. For example, mdate "X" with
     * photo true gives ".../Pictures/PictureX.jpg" on API 29+.
     */
    private String capturePath(String mdate, boolean photo) {
        String dir;
        String prefix;
        // Android 10 及以上使用应用专属的图片目录
        File file = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (Build.VERSION.SDK_INT < 29) {
            if (photo) {
                dir = FileManageSys.get_snapshot_path();
            } else {
                dir = FileManageSys.get_record_path();
            }
            prefix = "";
        }else {
            dir = file != null ? file.getAbsolutePath() + "/" : null;
            if (photo) {
                prefix = "Picture";
            } else {
                prefix = "Video";
            }
        }
        // Both the photo and the video flavour of the path end in ".jpg".
        return dir + prefix + mdate + ".jpg";
    }
    /**
     * Output file given to SlRecStart when the encoder reports its SPS and PPS.
     */
    private String name;
    /**
     * Folder for the mode 1 recording: the FileManageSys record path below API 29, and the app's
     * Movies folder from 29.
     */
    String recordPath;
    /**
     * True from a record start until onStreamCbk saves one frame or stopLogicRecord runs.
     */
    private boolean isRecordBool = false;
    /**
     * Starts when RecState is 0 and stops otherwise. Starting returns early, with no UI change,
     * when CntState is 0 or below. lgVideoView's encoder is started with the size picked from
     * pixFrame. Its callbacks start the lgPro recorder when SPS and PPS arrive, pass H.264 frames
     * while recording, and stop the recorder when the encoder stops. The timer and isRecordBool
     * are set right after the encoder start, before the recorder runs.
     */
    public void record() {
        if (mPro.RecState() == 0) {
            Log.e("record","start");
            Date date = new Date();
            rtime = FileManageSys.y_sformat.format(date);
            name = FileManageSys.get_record_path() + time + ".mp4";

            if (mPro.CntState() <= 0) {
                return;
            }

            if(Build.VERSION.SDK_INT < 29){
                recordPath = FileManageSys.get_record_path();
            }else{
                recordPath = getExternalFilesDir(Environment.DIRECTORY_MOVIES).getAbsolutePath()+"/";
            }
            name = recordPath + rtime + ".mp4";
            int w=640;
            int h=480;
            if(pixFrame!=0){
                if (pixFrame ==1){
                    w=1280;
                    h=720;
                }else if (pixFrame ==2){
                    w=1600;
                    h=1200;
                }else if (pixFrame ==3){
                    w=1920;
                    h=1080;
                }
            }
            // The encoder reports its own W and H together with SPS and PPS, and those values, not
            // w and h, go to SlRecStart.
            lgVideoView.startLRecord(w,h, new lgHwEncoder.lgHwEncoderInterface() {
                @Override
                public void lgHwEncoderSpsPps(byte[] SPS, byte[] PPS, int W, int H) {
                    if(SPS==null||PPS==null){
                        return;
                    }
                    if (mPro.RecState()==0){
                        // The start happens only while RecState is 0. SPS and PPS go to the
                        // recorder only when SlRecStart returns 0.
                        if(mPro.SlRecStart(W, H, false, name, 0)==0){
                            mPro.RecSpsPps(SPS, PPS);
                        }
                    }
                }

                @Override
                public void lgHwEncoderH264(byte[] frame, long stamp, int Param) {
                    if (frame==null) {
                        return ;
                    }
                    // Frames are written only in RecState 2 with RecMode 1. Frames that arrive in
                    // other states are dropped.
                    if(mPro.RecState()==2){
                        if(mPro.RecMode()==1){
                            mPro.RecH264(frame, stamp, Param);
                        }
                    }
                }

                @Override
                public void lgHwEncoderStop() {
                    if (mPro.RecState() != 0) {
                        mPro.RecStop();
                    }
                }
            });
            // The elapsed-time text shows at once, and the timer polls RecTimes from this point.
            record_time.setVisibility(View.VISIBLE);
            logicStartTimerTask();
            isRecordBool = true;
        } else {
            // stop
            stopLogicRecord();
        }
    }
    /**
     * Resets the record button and elapsed-time text and cancels the timer, even when nothing was
     * recording. The lgPro recorder is stopped from lgHwEncoderStop, not here.
     */
    private void stopLogicRecord(){
        lgVideoView.stopRecord();
        isRecordBool = false;
        record.setImageResource(R.mipmap.takephotoorvideo);
        record_time.setVisibility(View.GONE);
        record_time.setText("00:00");
        logicStopTimerTask();
    }
    /**
     * 125000 ms gives 2 minutes and 5 seconds, "02:05". Minutes are not wrapped at 60, so 3723000
     * ms gives "62:03".
     */
    public String lgformatTime(long milliseconds){
        long seconds = (milliseconds/1000)%60;
        long minutes = milliseconds/1000/60;
        return (minutes<10?"0"+minutes:""+minutes)+":"+(seconds<10?"0"+seconds:""+seconds);
    }

    /**
     * Written by the mode 1 timer thread and read by UI_Handler.
     */
    private String recordTime;
    private void logicStartTimerTask(){
        // A second start before the recorder leaves state 0 would otherwise leave the first timer
        // polling.
        logicStopTimerTask();
        mTimer = new Timer();
        // This polls every 200 ms, so each whole second of RecTimes is usually seen several times.
        // The exact "mm:ss" match below is therefore reached without checking greater-than. The
        // stop message can be posted more than once, and logicStopTimerTask null-checks mTimer so
        // the repeat stop finds no timer left.
        mTimer.schedule(new TimerTask(){
            @Override
            public void run(){
                // RecTimes is formatted as milliseconds.
                long time = mPro.RecTimes();
                recordTime = lgformatTime(time);
                UI_Handler.sendEmptyMessage(LOGIC_TIME_UPDATE);
                // recordDuration 0 means no limit. With 5, "05:00" holds for RecTimes 300000 to
                // 300999, so several polls in that second each post a stop.
                if(recordDuration!=0){
                    if(recordDuration==3){
                        if(recordTime.equals("03:00")){
                            UI_Handler.sendEmptyMessage(LOGIC_STOPRECORD);
                        }
                    }else if(recordDuration==5){
                        if(recordTime.equals("05:00")){
                            UI_Handler.sendEmptyMessage(LOGIC_STOPRECORD);
                        }
                    }else if(recordDuration==10){
                        if(recordTime.equals("10:00")){
                            UI_Handler.sendEmptyMessage(LOGIC_STOPRECORD);
                        }
                    }else if(recordDuration==15){
                        if(recordTime.equals("15:00")){
                            UI_Handler.sendEmptyMessage(LOGIC_STOPRECORD);
                        }
                    }else if(recordDuration==20){
                        if(recordTime.equals("20:00")){
                            UI_Handler.sendEmptyMessage(LOGIC_STOPRECORD);
                        }
                    }
                }

            }
        },0,200);
    }


    private void logicStopTimerTask() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }
    /**
     * Index into the resolution list. It starts at 1, so frames are handled as 1280x720 until the
     * user chooses another row.
     */
    private int pixFrame = 1;
    /**
     * Recording limit in minutes, set from the duration list; 0 means no limit.
     */
    private int recordDuration = 0;
    /**
     * Row to highlight when the duration list opens.
     */
    private int durationPos = 0;
    /**
     * Picks the branch by adapter. notifyDataSetChanged is skipped while the list scrolls or
     * computes layout, since RecyclerView rejects changes during layout, but the stored selection
     * still updates. Duration rows 0 to 5 map to 0, 3, 5, 10, 15 and 20 minutes. In the LED
     * branch, row p sends p+1, with row 3 wrapping to 0.
     */
    @Override
    public void onItemClick(MyDataAdapter adapter, int position) {
        if(adapter.equals(pixSetAdapter)){
            pixSetAdapter.setmPosition(position);
            if (pixSetListView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE && !pixSetListView.isComputingLayout()) {
                pixSetAdapter.notifyDataSetChanged();
            }
            pixFrame = position;
        }else if (adapter.equals(recordDurationAdapter)){
            recordDurationAdapter.setmPosition(position);
            if (recordDurationListView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE && !recordDurationListView.isComputingLayout()) {
                recordDurationAdapter.notifyDataSetChanged();
            }
            durationPos = position;
            switch(position){
                case 0:
                    recordDuration = 0;
                    break;
                case 1:
                    recordDuration = 3;
                    break;
                case 2:
                    recordDuration = 5;
                    break;
                case 3:
                    recordDuration = 10;
                    break;
                case 4:
                    recordDuration = 15;
                    break;
                case 5:
                    recordDuration = 20;
                    break;

            }
        }else if (adapter.equals(ledAdapter)){
            Log.e("ledAdapter","ledAdapter ");
            JSONObject jobj = new JSONObject();
            int iid2 = lgPro.lgStrSet.getKId();
            int in;
            if (position<3){
                in =position+1;
            }else{
                in = 0;
            }
            try {
                jobj.put(lgPro.lgStrSet.keyStExpISO(), in);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String jsonStr = jobj.toString();
            if (jsonStr.length() > 0)
                mPro.SetCfg(iid2, jsonStr);
        }
    }
}
