/*
 * Plays one recording at a time through ServiceMediaPlayer by sending it numbered commands, and
 * updates the screen when numbered messages arrive through the static messageHandler, which
 * PlayerHandler serves on the main thread. onCreate picks one of two modes from the launching
 * intent. In list mode, fileIndex points into ListFileActivity.fileList and the file-stepping,
 * repeat and auto-next controls work. In single-file mode, a RecordedFile comes in the intent,
 * UtilsFun.isCutFile is true and those controls are greyed out. progressRunnable polls the
 * playback position every 100 ms, and blinkRunnable toggles the play/pause icon every 300 ms to
 * show a paused state.
 */
package com.evtevel.voicerecorder.recorder;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.misoundrecorder.RecorderPreference;
import com.android.misoundrecorder.UtilsFun;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.evtevel.voicerecorder.recorder.cutter.RingtoneEditActivity;
import com.evtevel.voicerecorder.recorder.mediaplayer.ServiceMediaPlayer;
import com.evtevel.voicerecorder.recorder.utils.ViewPagerPlayer;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

import unnamed.AdSettings;
import unnamed.AppUtils;
import unnamed.FileUtils;
import unnamed.PlayMode;
import unnamed.PlayerPagerAdapter;
import unnamed.PlayerQueue;
import unnamed.PlaybackState;
import unnamed.RecordedFile;
import unnamed.RecordingRepository;
import unnamed.RefreshFilesTask;

/**
 * The click listeners, the dialogs and the handler all share currentFile, currentFileName,
 * currentPath and fileIndex, so every file change sets all of them before playFile is called.
 */
public class PlayerActivity extends FragmentActivity{
    /**
     * Stays null until the first onCreate, and each onCreate replaces it, so messages reach the
     * newest instance; the two static send methods drop a message while it is null.
     */
    private static Handler messageHandler;
    /**
     * Static, so it outlives the instance that made it; onDestroy destroys it and sets it back to
     * null.
     */
    public static AdView bannerAd;
    /**
     * Built once when the class loads and reused by every createBannerAd call.
     */
    private static final AdRequest adRequest = new AdRequest.Builder().build();
    private ImageView playPauseIcon;
    private ImageButton nextFileButton, previousFileButton, prevButton,nextButton;
    private SeekBar progressSeekBar;
    private TextView elapseTimeView, durationView, titleView;
    private ImageView backView, uploadView, splitView, detailView, deleteView, renameView;
    /**
     * Index of the current file in ListFileActivity.fileList in list mode; case 29 of
     * PlayerHandler can overwrite it from outside.
     */
    private int fileIndex ;
    /**
     * Public and static, so it stays readable after the activity is gone; each file change, rename
     * or edit result reassigns it.
     */
    public static String currentPath;
    private String currentFileName, storageDir;
    private ImageView autoNextView, repeatView, stopView,dotFirstView,dotSecondView;
    private PlayerActivity activity;
    private RelativeLayout playPauseLayout;
    private ViewPagerPlayer pager;
    private PlayerPagerAdapter pagerAdapter;
    /**
     * destroyed makes PlayerHandler ignore messages once onDestroy has begun; pausedByStop makes
     * the next play tap restart the file with playFile instead of resuming it.
     */
    private boolean destroyed, pausedByStop;
    private LinearLayout timerLayout;
    private Dialog renameDialog;
    private EditText fileNameEdit;
    private LinearLayout bookmarkLayout;
    private RecordedFile currentFile;
    /**
     * Comma-separated bookmark entries in seconds; the integer tag on each bookmark view is an
     * index into this array.
     */
    private String[] bookmarkTimes;
    private ImageView swipeLeftView, swipeRightView;
    private HorizontalScrollView bookmarkScroll;
    private AlertDialog warningDialog;


    /**
     * Posts on the main thread; stopPlayback and cancelProgressUpdates remove pending
     * progressRunnable posts from it.
     */
    private Handler progressHandler = new Handler();
    /**
     * startProgressUpdates posts this runnable again after 100 ms, so one call starts a loop that
     * runs until its callbacks are removed.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            startProgressUpdates();
        }
    };
    View.OnClickListener renameClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The check keeps a second rename dialog from opening over one that is still showing.
            if(renameDialog==null ||  !renameDialog.isShowing()) {
                showRenameDialog(currentPath);
            }
        }
    };

    View.OnClickListener deleteClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Paths under the external storage root go to showDeleteDialog, which honours the
            // trash preference; any other path, or a null currentFile, goes to showTrashDialog,
            // which returns at once when currentFile is null.
            if(currentFile!=null && currentFile.getPath().contains(Environment.getExternalStorageDirectory().toString())){
                showDeleteDialog();
            }else{
                showTrashDialog();
            }
        }
    };

    View.OnClickListener stopClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The flag is set first so that the next play tap calls playFile and starts over, not
            // command 3.
            pausedByStop = true;
            PlaybackState.setActive(false);
            // stopPlayback stops the blinking, releases the player and cancels the progress loop;
            // the lines after it only reset what is shown.
            stopPlayback();
            TypedArray a = obtainStyledAttributes(new int[]{R.attr.IconPlayPlayer});
            playPauseIcon.setImageResource(a.getResourceId(0, 0));
            progressSeekBar.setProgress(0);
            elapseTimeView.setText("00:00");
            // Sets the queue index to -1 before rebuilding the pager, so the pages no longer mark
            // a current item.
            resetPagerToStart();
        }
    };

    View.OnClickListener repeatClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TypedArray a ;
            // Only the repeat-all preference is read and flipped here; the new value decides both
            // the icon and the toast.
            if (RecorderPreference.isRepeatAll(activity) ) {
                RecorderPreference.setRepeatAll(activity, false);
                a = obtainStyledAttributes(new int[]{R.attr.IconRepeat});
                repeatView.setImageResource(a.getResourceId(0, 0));
                Toast.makeText(activity, getResources().getString(R.string.repeat_off), Toast.LENGTH_SHORT).show();
            } else {
                RecorderPreference.setRepeatAll(activity, true);
                a = obtainStyledAttributes(new int[]{R.attr.IconRepeatSelected});
                repeatView.setImageResource(a.getResourceId(0, 0));
                Toast.makeText(activity, getResources().getString(R.string.repeat_on), Toast.LENGTH_SHORT).show();
            }
        }
    };
    View.OnClickListener autoNextClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TypedArray a;
            // Flips the auto-next preference; onPlaybackCompleted reads it to decide whether to
            // move on to another file.
            if (RecorderPreference.isAutoNext(activity)) {
                RecorderPreference.setAutoNext(activity, false);
                a = obtainStyledAttributes(new int[]{R.attr.IconAuto});
                autoNextView.setImageResource(a.getResourceId(0, 0));
                Toast.makeText(activity, getResources().getString(R.string.auto_next_off), Toast.LENGTH_SHORT).show();
                

            } else {
                RecorderPreference.setAutoNext(activity, true);
                a = obtainStyledAttributes(new int[]{R.attr.IconAutoSelected});
                autoNextView.setImageResource(a.getResourceId(0, 0));
                Toast.makeText(activity, getResources().getString(R.string.auto_next_on), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Time in milliseconds between two visibility toggles, so one full hide-and-show cycle takes
     * 600 ms.
     */
    private int blinkDelayMs = 300;
    private Handler blinkHandler = new Handler();
    // Toggles the play/pause icon to make it blink while paused
    private Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            // Both branches post the runnable again, so blinking only stops when
            // setPlayPauseState(1) removes the pending posts. The layout is enabled only while the
            // icon is hidden, so a tap still has a target at that moment.
            if(playPauseIcon.isShown()) {
                playPauseIcon.setVisibility(View.GONE);
                playPauseLayout.setEnabled(true);
                blinkHandler.postDelayed( blinkRunnable, blinkDelayMs );
            } else {
                playPauseIcon.setVisibility(View.VISIBLE);
                playPauseLayout.setEnabled(false);
                blinkHandler.postDelayed( blinkRunnable, blinkDelayMs );
            }
        }
    };

    View.OnClickListener playPauseClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Takes one of three paths: playing leads to a pause plus blinking; after the stop
            // button it restarts the file with playFile; otherwise it resumes with command 3. Any
            // exception is only printed.
            try{
                // command 2 pauses, command 3 resumes playback
                if (ServiceMediaPlayer.isPlaying()) {
                    ServiceMediaPlayer.sendCommand(activity, null, 2, -1);
                    setPlayPauseState(0);
                } else {
                    if (pausedByStop) {
                        pausedByStop = false;
                        playFile(currentPath);
                    } else {
                        ServiceMediaPlayer.sendCommand(activity, null, 3, -1);
                        // Puts back the queue index that resetPagerToStart set to -1 on completion
                        // or stop, then rebuilds the pager so the pages see it.
                        PlayerQueue.setCurrentIndex(fileIndex);
                        resetPager();
                    }
                    TypedArray   a = obtainStyledAttributes(new int[]{R.attr.IconPausePlayer});
                    playPauseIcon.setImageResource(a.getResourceId(0, 0));
                    // onPlaybackCompleted disables this button, so it is turned back on whenever
                    // playback resumes.
                    nextButton.setEnabled(true);
                    setPlayPauseState(1);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    /**
     * The page last chosen in the pager; resetPager and resetPagerToStart put it back after
     * setting the adapter again, so the page that was shown stays shown.
     */
    private int currentPage = 0;

    View.OnClickListener prevClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Goes back 10000 ms and clamps at zero; at a position of 4000 ms the target is 0.
            int time = ServiceMediaPlayer.getCurrentPosition() - 10000;
            if(time < 0){
                time = 0;
            }
            ServiceMediaPlayer.sendCommand(activity, null, 5, time);
            updateProgress(time);
            // Re-enables the forward button that onPlaybackCompleted turned off, since the
            // position is no longer at the end.
            nextButton.setEnabled(true);
        }
    };

    View.OnClickListener nextClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Goes forward 10000 ms and clamps at the duration; with a duration of 60000 and a
            // position of 55000, the sum 65000 becomes 60000.
            int time = ServiceMediaPlayer.getCurrentPosition() + 10000;
            if(time > ServiceMediaPlayer.getDuration()){
                time = ServiceMediaPlayer.getDuration();
            }
            ServiceMediaPlayer.sendCommand(activity, null, 5, time);
            updateProgress(time);
        }
    };
    View.OnLongClickListener seekLongClick =new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Hides the ad layout on a long press of either seek button; onPlaybackCompleted shows
            // it again.
            setAdsVisible(false);
            // Returning false leaves the long press unconsumed, so the normal click can still
            // follow.
            return false;
        }
    };

    View.OnClickListener bookmarkClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the array index set in showBookmarks; negative tags are ignored.
            int id = (Integer) v.getTag();
            if(id < 0) return;
            // Entries are seconds, so "75" gives a target of 75000 ms; a non-numeric entry has no
            // view with that tag, so it never gets here.
            int time = Integer.parseInt(bookmarkTimes[id]) *1000;
            ServiceMediaPlayer.sendCommand(activity, null, 5, time);
            updateProgress(time);
        }
    };
    View.OnClickListener scrollLeftClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Scrolls one bookmark to the left: the width of the first chip plus the 15 px left
            // margin set in showBookmarks.
            bookmarkScroll.scrollTo(bookmarkScroll.getScrollX() - (bookmarkLayout.getChildAt(0).getWidth() + 15), bookmarkScroll.getScrollY());
        }
    };
    View.OnClickListener scrollRightClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same step as the left arrow, in the other direction.
            bookmarkScroll.scrollTo(bookmarkScroll.getScrollX() + (bookmarkLayout.getChildAt(0).getWidth() + 15), bookmarkScroll.getScrollY());
        }
    };

    /**
     * Puts the path under "key_path_play", the key that PlayerHandler case 30 reads; the message
     * is handled later on the handler's thread.
     */
    public static void sendPathMessage(int action, String path) {
        if(messageHandler != null){
            Message msg = Message.obtain(null, action);
            Bundle map = new Bundle();
            map.putString("key_path_play", path);
            msg.setData(map);
            messageHandler.sendMessage(msg);
        }
    }
    /**
     * The index travels in arg1; PlayerHandler case 29 stores it in fileIndex without changing
     * currentFile.
     */
    public static void sendPlayerMessage(int action,int index){
        if (messageHandler!=null){
            Message msg = Message.obtain(null,action);
            msg.arg1= index;
            messageHandler.sendMessage(msg);
        }
    }

    private void resetPager() {
        // Setting the same adapter again makes the pager build its pages anew, so they pick up the
        // current queue index; setCurrentItem then puts back the page that was shown.
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(currentPage);
    }

    private void resetPagerToStart() {
        // Must come before setAdapter so the rebuilt pages see an index of -1.
        PlayerQueue.setCurrentIndex(-1);
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(currentPage);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is added, and the theme must be set
        // before setContentView inflates the layout, so this order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(RecorderPreference.getThemeApplication(PlayerActivity.this) ?
        R.style.My_Theme_Dark : R.style.My_Theme_Light);
        setContentView(R.layout.activity_player);
        activity = this;
        destroyed = false;
        // Created on the main thread, so messages sent from anywhere are handled there, after the
        // views below have been bound.
        messageHandler = new PlayerHandler();
        bindViews();
        storageDir= Environment.getExternalStorageDirectory().toString();
        // List mode: the intent gives a path, and the file is looked up in
        // ListFileActivity.fileList.
        if (getIntent().hasExtra("EXTRACT_KIND_PLAYER")) {
            try{
                setupPager(2);
                // indexOfFile returns -1 for an unknown path; fileList.get(-1) then throws, the
                // catch prints it, and the screen stays bound with no file loaded.
                fileIndex=indexOfFile( getIntent().getExtras().getString("EXTRACT_PATH_FILE_INFO"));
                currentFile=ListFileActivity.fileList.get(fileIndex);
                currentFileName = ListFileActivity.fileList.get(fileIndex).getFile().getName();
                currentPath=currentFile.getFile().getAbsolutePath();
                UtilsFun.isCutFile=false;

                if(getIntent().hasExtra("EXTRACT_START_FILE")){
                    // Starts the file with command 1; bookmarks, title and progress are filled in
                    // later, when PlayerHandler gets message 1.
                    ServiceMediaPlayer.sendCommand(activity, currentPath, 1, -1);
                    
                }else{
                    // No start flag: the service is already playing or paused, so the screen is
                    // built straight from its current position and duration.
                    showBookmarks(currentFile);
                    refreshPlayerUi();
                    setupProgress();
                    updateProgress(ServiceMediaPlayer.getCurrentPosition());
                    // PlayMode.mode picks the icon state: 2 starts blinking, 0 shows the play
                    // icon, and 1 shows a steady icon.
                    if(PlayMode.mode==2) {
                        setPlayPauseState(0);
                    }else if(PlayMode.mode==0){
                        TypedArray   a = obtainStyledAttributes(new int[]{R.attr.IconPlayPlayer});
                        playPauseIcon.setImageResource(a.getResourceId(0, 0));
                    }else if(PlayMode.mode==1){
                        setPlayPauseState(1);
                    }


                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }else if (getIntent().hasExtra("EXTRACT_FILE_INFO")) {
            // Single-file mode: the page dots are hidden, the pager gets page mode 1, and file
            // stepping, repeat and auto-next are greyed out at half alpha.
            try{
                dotFirstView.setVisibility(View.GONE);
                dotSecondView.setVisibility(View.GONE);
                setupPager(1);
                nextFileButton.setEnabled(false);
                previousFileButton.setEnabled(false);
                nextFileButton.setAlpha(0.5f);
                previousFileButton.setAlpha(0.5f);

                currentFile = (RecordedFile) getIntent().getExtras().getSerializable("EXTRACT_FILE_INFO");
                currentPath = currentFile.getPath();
                File tempFile=new File(currentPath);
                if (tempFile.exists()) {
                    currentFileName =tempFile.getName();
                    repeatView.setEnabled(false);
                    autoNextView.setEnabled(false);
                    repeatView.setAlpha(0.5f);
                    autoNextView.setAlpha(0.5f);
                    TypedArray a = obtainStyledAttributes(new int[]{R.attr.IconRepeat});
                    repeatView.setImageResource(a.getResourceId(0, 0));
                    a = obtainStyledAttributes(new int[]{R.attr.IconAuto});
                    autoNextView.setImageResource(a.getResourceId(0, 0));
                    // Marks single-file mode, which onPlaybackCompleted, onBackPressed, onDestroy
                    // and PlayerHandler all check.
                    UtilsFun.isCutFile=true;
                    ServiceMediaPlayer.sendCommand(activity, currentPath, 1, -1);

                } else {
                    // A missing file closes the player before anything is played.
                    finish();
                }
            }catch (Exception e){

                e.printStackTrace();
            }
        }

        // A banner is requested only when ads are enabled and the screen is at least 500 dp tall.
        if(AdSettings.adsEnabled){
            if(isTallScreen()){
                loadBannerAd();
            }
        }
    }

    /**
     * Must run after setContentView because it looks up every view. The repeat and auto-next icons
     * start from the saved preferences; repeat-one uses the same selected repeat icon as
     * repeat-all.
     */
    private void bindViews() {
        timerLayout = (LinearLayout) findViewById(R.id.ln_change_timer);
        dotFirstView=(ImageView)findViewById(R.id.ic_dot_first);
        dotSecondView=(ImageView)findViewById(R.id.ic_dot_second);
        autoNextView = (ImageView) findViewById(R.id.btn_auto_next);
        autoNextView.setOnClickListener(autoNextClick);
        repeatView = (ImageView) findViewById(R.id.btn_repeat);
        repeatView.setOnClickListener(repeatClick);
        stopView = (ImageView) findViewById(R.id.btn_stop);
        stopView.setOnClickListener(stopClick);
        swipeLeftView=(ImageView) findViewById(R.id.iv_swipe_left);
        swipeRightView=(ImageView) findViewById(R.id.iv_swipe_right);
        bookmarkScroll = (HorizontalScrollView) findViewById(R.id.horiz_bookmark);
        swipeLeftView.setOnClickListener(scrollLeftClick);
        swipeRightView.setOnClickListener(scrollRightClick);

        TypedArray a;
        if(RecorderPreference.isAutoNext(activity)){
            a = obtainStyledAttributes(new int[]{R.attr.IconAutoSelected});
            autoNextView.setImageResource(a.getResourceId(0, 0));
        }
        if(RecorderPreference.isRepeatAll(activity)){
            a = obtainStyledAttributes(new int[]{R.attr.IconRepeatSelected});
            repeatView.setImageResource(a.getResourceId(0, 0));
        }else if(RecorderPreference.isRepeatOne(activity)){
            a = obtainStyledAttributes(new int[]{R.attr.IconRepeatSelected});
            repeatView.setImageResource(a.getResourceId(0, 0));
        }

        playPauseIcon =(ImageView)findViewById(R.id.btn_play_pause);
        playPauseLayout =(RelativeLayout) findViewById(R.id.ln_play_pause);
        playPauseLayout.setOnClickListener(playPauseClick);
        playPauseIcon.setOnClickListener(playPauseClick);
        nextFileButton =(ImageButton)findViewById(R.id.btn_last);
        previousFileButton =(ImageButton)findViewById(R.id.btn_first);
        prevButton = (ImageButton) findViewById(R.id.btn_prev);
        nextButton = (ImageButton) findViewById(R.id.btn_next);
        prevButton.setOnClickListener(prevClick);
        nextButton.setOnClickListener(nextClick);
        prevButton.setOnLongClickListener(seekLongClick);
        nextButton.setOnLongClickListener(seekLongClick);
        bindSkipButtons();
        progressSeekBar = (SeekBar) findViewById(R.id.progress_seekbar);
        elapseTimeView = (TextView) findViewById(R.id.elapse_time);
        durationView = (TextView) findViewById(R.id.duration_time);
        titleView = (TextView) findViewById(R.id.tv_title);
        backView = (ImageView) findViewById(R.id.image_back);
        splitView = (ImageView) findViewById(R.id.image_split);
        detailView = (ImageView) findViewById(R.id.image_detail);
        deleteView = (ImageView) findViewById(R.id.image_delete);
        renameView = (ImageView) findViewById(R.id.image_rename);
        uploadView = (ImageView) findViewById(R.id.image_upload);
        // startProgressUpdates and formatTime use this string for times of an hour or more, so
        // until this line runs, such times format with the empty default.
        remainFormat = getString(R.string.timer_format_remain);
        
        previousFileButton .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Stops the current file before loading the previous one, then plays it; the new
                // file's screen is filled in when message 1 arrives.
                try {
                    // Steps to the previous file in the list; nothing happens at index 0.
                    if (fileIndex != 0) {
                        fileIndex--;
                        stopPlayback();
                        currentFile = ListFileActivity.fileList.get(fileIndex);
                        currentFileName = currentFile.getFile().getName();
                        currentPath = currentFile.getPath();
                        playFile(currentPath);
                        // Both file-stepping buttons are disabled for 100 ms, so a quick second
                        // tap cannot step again while the new file starts. Then they follow the
                        // position again, as code 1 may have come before.
                        nextFileButton.setEnabled(false);
                        v.setEnabled(false);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                updateNavButtons();
                            }
                        }, 100);

                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        });
        nextFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Mirrors the previous-file listener; at the last index of fileList it does
                // nothing.
                try{
                    // Steps to the next file; nothing happens at the last index.
                    if (fileIndex != ListFileActivity.fileList.size() - 1) {
                        fileIndex++;
                        stopPlayback();
                        currentFile  = ListFileActivity.fileList.get(fileIndex);
                        currentFileName = currentFile.getFile().getName();
                        currentPath = currentFile.getPath();
                        playFile(currentPath);
                        // The opposite button and this one are disabled for 100 ms;
                        // updateNavButtons then sets both from the new fileIndex.
                        previousFileButton.setEnabled(false);
                        v.setEnabled(false);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                updateNavButtons();
                            }
                        }, 100);

                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar){
                // Sends command 5 with the bar's value, which is in milliseconds because
                // setupProgress sets the bar's max to the duration.
                ServiceMediaPlayer.sendCommand(activity, null, 5, seekBar.getProgress());
                updateProgress(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar){
                ServiceMediaPlayer.sendCommand(activity, null, 5, seekBar.getProgress());
                updateProgress(seekBar.getProgress());
            }
        });
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        uploadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shares only when the file at currentPath still exists.
                if(new File(currentPath).exists()){
                    shareFile(currentPath);
                }
            }
        });
        splitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The file is paused before the editor opens; request code 1 is the one
                // onActivityResult checks.
                if(!new File(currentPath).exists()) return;
                if(ServiceMediaPlayer.isPlaying()){
                    ServiceMediaPlayer.sendCommand(activity, null, 2, -1);
                    setPlayPauseState(0);
                }
                try {
                    // The path goes in as the Uri of an ACTION_EDIT intent aimed at
                    // RingtoneEditActivity inside this package.
                    Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(currentPath));
                    intent.setClassName(getPackageName(), RingtoneEditActivity.class.getName());
                    startActivityForResult(intent, 1);
                } catch(Exception e) {
                    e.printStackTrace();
                }

            }
        });
        detailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(new File(currentPath).exists()){
                    showDetailDialog();
                }
            }
        });
        deleteView.setOnClickListener(deleteClick);
        renameView.setOnClickListener(renameClick);
        bookmarkLayout = (LinearLayout) findViewById(R.id.ln_bookmark);
    }

    private void showRenameDialog(final String path) {
        File file = new File(path);
        // A file that no longer exists opens no dialog; otherwise the soft keyboard is forced open
        // before the dialog is shown.
        if (!file.exists()) return;
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        renameDialog =new Dialog(this,R.style.Theme_Dialog);
        renameDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        renameDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        renameDialog.setCanceledOnTouchOutside(false);
        renameDialog.setContentView(R.layout.dialog_rename_file);
        TextView okButton = (TextView) renameDialog.findViewById(R.id.btn_ok);
        TextView cancelButton = (TextView) renameDialog.findViewById(R.id.btn_cancel);
        fileNameEdit = (EditText) renameDialog.findViewById(R.id.edt_file_name);
        if (fileNameEdit != null) {
            fileNameEdit.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }
        final String parentPath = file.getParent();
        final String fileName = file.getName();
        // The extension keeps its dot: for "talk.mp3" it is ".mp3" and the edit box starts with
        // "talk". The name must contain a dot, since lastIndexOf returning -1 makes substring
        // throw.
        final String extension = fileName.substring(fileName.lastIndexOf("."));
        String nameOfFile = fileName.substring(0, fileName.lastIndexOf("."));
        fileNameEdit.setText(nameOfFile);
        fileNameEdit.setSelection(nameOfFile.length());
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The typed name goes through UtilsFun.cutSpaceCharFirst, then
                // UtilsFun.renameFileUtils receives the folder, the old name, the new name and the
                // extension separately.
                String newNameFile = UtilsFun.cutSpaceCharFirst(fileNameEdit.getText().toString());
                if (!UtilsFun.renameFileUtils(activity, null, parentPath, fileName, newNameFile, extension)) {
                    showErrorDialog(getResources().getString(R.string.error_file_was_not_be_rename));
                } else {
                    // Rebuilds the full path; parent /sdcard/Rec, name "memo" and extension ".mp3"
                    // give /sdcard/Rec/memo.mp3. Both the old and the new path are broadcast.
                    String newPath = parentPath + "/" + newNameFile + extension;
                    UtilsFun.sendBroadcastFile(activity, path);
                    UtilsFun.sendBroadcastFile(activity, newPath);
                    currentPath = newPath;
                    currentFile.setPath(newPath);

                // List mode updates the fileList entry, the matching repository record and the
                // saved record; single-file mode runs RefreshFilesTask instead.
                if(!UtilsFun.isCutFile){
                    if(ListFileActivity.fileList!=null&&ListFileActivity.fileList.size()>fileIndex){
                        ListFileActivity.fileList.get(fileIndex).setPath(currentPath);
                    }
                    // indexOf finds the record equal to currentFile, which already holds the new
                    // path at this point.
                    int index= RecordingRepository.getInstance(activity).getRecords().indexOf(currentFile);
                    if(index>=0&&RecordingRepository.getInstance(activity).getRecords().size()>=index){
                        RecordingRepository.getInstance(activity).getRecords().get(index).setPath(newPath);
                    }
                    RecordingRepository.getInstance(activity).save(currentFile);
                    // The queue index is restored only when PlayMode.mode is not 0.
                    if (PlayMode.mode!=0){
                        PlayerQueue.setCurrentIndex(fileIndex);
                    }
                }else{
                    new RefreshFilesTask(activity).execute();
                 }
                    currentFileName = newNameFile + extension;
                    titleView.setText(currentFileName);
                    resetPager();
                }
                // The keyboard is hidden and the dialog dismissed whether the rename worked or
                // not; a failure also leaves the error dialog showing.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(fileNameEdit.getWindowToken(), 0);
                renameDialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(fileNameEdit.getWindowToken(), 0);
                renameDialog.dismiss();
            }
        });
        renameDialog.show();
    }

    private void showErrorDialog(String message) {
        // Kept in a field so that the button's listener can dismiss it.
        warningDialog =new AlertDialog.Builder(PlayerActivity.this)
                 .setTitle(getString(R.string.title_warning))
                 .setMessage(message)
                 .setIcon(android.R.drawable.ic_dialog_alert)
                 .setPositiveButton("Ok",new DialogInterface.OnClickListener(){
                     @Override
                     public void onClick(  DialogInterface dialog,int which){
                             warningDialog.dismiss();
                     }
                 }).create();
        warningDialog.show();
    }

    /**
     * Reads size and last-modified time from the file, and the duration from the player; the note
     * text depends on whether currentPath lies under storageDir.
     */
    public void showDetailDialog() {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_detail);
        File file = new File(currentPath);

        TextView name = (TextView) dialog.findViewById(R.id.dialog_detail_name);
        name.setText(getResources().getString(R.string.detail_name) + ": " + currentFileName);
        TextView time = (TextView) dialog.findViewById(R.id.dialog_detail_time_creat);
        Date date = new Date(file.lastModified());
        // For example, a file last modified at 14:05 on 3 March 2021 shows as "2021-03-03  14:05",
        // with two spaces.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd  HH:mm", Locale.getDefault());
        String dateTime = sdf.format(date);
        time.setText(getResources().getString(R.string.create_time) + " " + dateTime);
        TextView location = (TextView) dialog.findViewById(R.id.dialog_detail_location);
        location.setText(getResources().getString(R.string.detail_location) + ": " + currentPath);
        TextView size = (TextView) dialog.findViewById(R.id.dialog_detail_size);
        size.setText(getResources().getString(R.string.detail_size) + ": "+MainActivity.formatFileSize(file.length()));
        TextView duration = (TextView) dialog.findViewById(R.id.dialog_detail_duration);
        duration.setText(getResources().getString(R.string.duration) + " "
                + formatTime(ServiceMediaPlayer.getDuration()));
        TextView note=(TextView) dialog.findViewById(R.id.note_location);
        if(currentPath.contains( storageDir)){
        note.setText( UtilsFun.noteStorage(this,false));
        } else {
            note.setText( UtilsFun.noteStorage(this,true));
        }

        dialog.show();
    }

    public void playFile(String path) {
        // Command 1 carries the path; the screen updates only when PlayerHandler later gets
        // message 1.
        ServiceMediaPlayer.sendCommand(activity, path, 1, -1);
    }

    private void refreshPlayerUi() {
        titleView.setText(currentFileName);
        
        // Marks fileIndex as the current queue entry before the pager is rebuilt, so the new pages
        // can show it.
        PlayerQueue.setCurrentIndex(fileIndex);
        resetPager();
        updateNavButtons();
       
        // Re-enables the forward button that onPlaybackCompleted may have disabled.
        nextButton.setEnabled(true);

        if (ServiceMediaPlayer.isPlaying()) {
            TypedArray a = obtainStyledAttributes(new int[]{R.attr.IconPausePlayer});
            playPauseIcon.setImageResource(a.getResourceId(0, 0));
        }
    }
    private void setupProgress() {
       
        // The bar's max is the duration in milliseconds, so its progress values are milliseconds
        // too.
        progressSeekBar.setMax(ServiceMediaPlayer.getDuration());
        durationView.setText(formatTime(ServiceMediaPlayer.getDuration()));
        // Starts the 100 ms polling loop; it is called from onCreate, onResume and message 1.
        startProgressUpdates();
    }

    private void onPlaybackCompleted() {
        // Disables the forward button, since the position is at the end, and resets icon, ads,
        // progress and queue index before deciding what to play next.
        nextButton.setEnabled(false);
        TypedArray a = obtainStyledAttributes(new int[]{R.attr.IconPlayPlayer});
        playPauseIcon.setImageResource(a.getResourceId(0, 0));
        setAdsVisible(true);
        updateProgress(0);
        resetPagerToStart();

        // Only list mode moves on. Repeat-all with auto-next wraps through the list; auto-next
        // alone stops after the last file; repeat-all alone replays the same file; with neither,
        // playback stays stopped.
        if(!UtilsFun.isCutFile){
            // An open rename dialog is closed so the file cannot be renamed while another file
            // starts.
            if (renameDialog != null && renameDialog.isShowing()) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(fileNameEdit.getWindowToken(), 0);
                renameDialog.dismiss();
            }
            if (RecorderPreference.isRepeatAll(activity)&& RecorderPreference.isAutoNext(activity)) {
                playNextLoop();
            } else if (RecorderPreference.isAutoNext(activity)) {
                playNextFile();
            } else if(RecorderPreference.isRepeatAll(activity)){
                replayFile();
            }
        }
    }

    private void playNextFile() {
        try{
            // At the last index nothing is played, so auto-next ends at the end of the list.
            if (fileIndex != ListFileActivity.fileList.size() - 1) {
                fileIndex++;
                stopPlayback();
                currentFile =  ListFileActivity.fileList.get(fileIndex);
                currentFileName = currentFile.getFile().getName();
                currentPath = currentFile.getPath();
                playFile(currentPath);
            }
        }catch (Exception e){

            e.printStackTrace();
        }
    }
    private void replayFile(){
        // Replays currentPath through command 1, which starts the file from the beginning.
        playFile(currentPath);
    }

    private void playNextLoop() {
        try{
            // Wraps from the last index to 0; with three files, index 2 goes to 0 and index 1 goes
            // to 2.
            if (fileIndex == ListFileActivity.fileList.size() - 1) {
                fileIndex = 0;
                stopPlayback();
                currentFile =  ListFileActivity.fileList.get(fileIndex);
                currentFileName = currentFile.getFile().getName();
                currentPath = currentFile.getPath();
                playFile(currentPath);
            } else {
                fileIndex++;
                stopPlayback();
                currentFile =  ListFileActivity.fileList.get(fileIndex);
                currentFileName = currentFile.getFile().getName();
                currentPath = currentFile.getPath();
                playFile(currentPath);
            }
        }catch (Exception e){

            e.printStackTrace();
        }
    }

    private void startProgressUpdates() {
        // The bar and time are updated only while playing, but the post below always runs, so
        // polling keeps going while paused. For example, 754000 ms is 754 s and shows as 12:34.
        if (ServiceMediaPlayer.isPlaying()) {
            progressSeekBar.setProgress(ServiceMediaPlayer.getCurrentPosition());
            // Whole seconds, formatted the same way as in formatTime.
            long seconds = ServiceMediaPlayer.getCurrentPosition()/ 1000;
            String progress;
            if(seconds >= 3600){
                progress =  String.format(Locale.US, remainFormat, seconds / 3600, (seconds / 60) % 60, seconds % 60);
            }else {
                progress=String.format(Locale.US, "%02d:%02d", (seconds / 60) % 60, seconds % 60);
            }
            elapseTimeView.setText( progress);

        }
        // Reposts progressRunnable, which calls this method again, keeping the loop alive.
        progressHandler.postDelayed(progressRunnable, 100);
    }

    /**
     * Holds the hour-or-more format read from resources in bindViews; its three integer arguments
     * are hours, minutes and seconds.
     */
    private String remainFormat = "";
    /**
     * Converts milliseconds to text. From 3600 whole seconds on, remainFormat gets hours, minutes
     * and seconds; e.g. 3725000 ms is 3725 s, passed as 1, 2 and 5. Otherwise minutes wrap at 60;
     * e.g. 125000 ms becomes 02:05.
     */
    private String formatTime(long millisecond) {
        String progress;
        millisecond = millisecond / 1000;
        if(millisecond >= 3600){
            progress =  String.format(Locale.US, remainFormat, millisecond / 3600, (millisecond / 60) % 60, millisecond % 60);
        }else {
            progress=String.format(Locale.US, "%02d:%02d", (millisecond / 60) % 60, millisecond % 60);
        }
        return progress;
    }

    private void stopPlayback() {
        try{
            // Stops the blinking and makes the icon visible before the player is released.
            setPlayPauseState(1);
            ServiceMediaPlayer.release(activity);
            progressHandler.removeCallbacks(progressRunnable);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Same as stopPlayback except that the player is not released.
     */
    private void cancelProgressUpdates() {
        try{
            setPlayPauseState(1);
            progressHandler.removeCallbacks(progressRunnable);

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Set first so that any message already queued for PlayerHandler is ignored.
        destroyed = true;
        cancelProgressUpdates();
        // Only single-file mode releases the player here; in list mode it is not released when the
        // activity goes away.
        if(UtilsFun.isCutFile){
            ServiceMediaPlayer.release(activity);

        }
      
        // The static banner is destroyed and set to null so that no ad view is held after the
        // activity ends.
        if (bannerAd != null) {
            bannerAd.destroy();
            bannerAd = null;
        }
        super.onDestroy();

    }

    /**
     * Shares through a chooser with the stream Uri from FileUtils.getFileUri; the MIME type is
     * always audio/mpeg.
     */
    private void shareFile(String path) {
        try{
            if(path != null) {
                try{
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {""});
                    shareIntent.putExtra(Intent.EXTRA_STREAM, FileUtils.getFileUri(activity, new File(path)));
                    shareIntent.setType("audio/mpeg");
                    startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.common_share)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else{
                // A null path gives a warning dialog instead of a share.
                showWarningDialog(getResources().getString(R.string.title_warning),
                                getResources().getString(R.string.delete_file_no_file));
            }
        }catch (Exception e){
            // Reached only if something outside the inner try fails, such as building the warning
            // strings.
            showWarningDialog(getResources().getString(R.string.title_warning),
                    getResources().getString(R.string.error_to_send_file));
            e.printStackTrace();
        }
    }

    private AlertDialog showWarningDialog(String title, String message) {
        // Shows the dialog at once and also returns it; the OK button only dismisses it.
        AlertDialog mDialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        mDialog.show();
        return mDialog;
    }

    @Override
    protected void onResume() {
       
        // Runs before super.onResume, so the bar's max and the polling loop are set up again on
        // every return to the screen.
        setupProgress();
        // With PlayMode.mode 0, the pager loses its current item and the progress goes back to
        // zero.
        if(PlayMode.mode ==0) {
            resetPagerToStart();
            updateProgress(0);
        }
        // Adds the keep-screen-on flag when the preference is set; nothing here ever clears it.
        if( RecorderPreference.getKeepScreenOn(this)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
       
    }

    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
  
        // A file saved by the editor switches the player into single-file mode; data must not be
        // null, since the RecordedFile is read from it under "key_play_from_edit".
        if (requestCode==1 && resultCode == RESULT_OK ) {
            dotFirstView.setVisibility(View.GONE);
            dotSecondView.setVisibility(View.GONE);
            // Stops the blinking before the new file plays through playFile.
            setPlayPauseState(1);
            currentFile= (RecordedFile) data.getSerializableExtra("key_play_from_edit");
            currentPath=currentFile.getPath();
            currentFileName=currentFile.getFile().getName();
            UtilsFun.isCutFile=true;
            playFile(currentPath);
        }
    }

    @Override
    public void onBackPressed() {
        // Single-file mode releases the player, clears the queue index and leaves that mode; list
        // mode with active playback puts fileIndex back as the current queue entry.
        if(UtilsFun.isCutFile){
            ServiceMediaPlayer.release(activity);
            PlayerQueue.setCurrentIndex(-1);
            UtilsFun.isCutFile=false;
        }  else if(PlaybackState.isActive()){
            PlayerQueue.setCurrentIndex(fileIndex);
        }
        finish();
    }

    // 1 stops the blinking and shows the icon; any other value shows the pause icon and starts blinking
    private void setPlayPauseState(int isPlaying) {
        if (isPlaying == 1) {
            // removeCallbacks clears every pending copy of blinkRunnable. The icon is then forced
            // visible in case it was stopped mid-blink.
            blinkHandler.removeCallbacks(blinkRunnable);
            playPauseIcon.setVisibility(View.VISIBLE);
        } else {
            TypedArray a = obtainStyledAttributes(new int[]{R.attr.IconPausePlayer});
            playPauseIcon.setImageResource(a.getResourceId(0, 0));
            // The array is recycled once its resource id has been read.
            a.recycle();
            blinkHandler.postDelayed(blinkRunnable, blinkDelayMs);
        }
    }

    private void setupPager(int pageMode){
        // Page mode 2 is used in list mode, and 1 in single-file mode and after message 1 in
        // single-file mode.
        pagerAdapter = new PlayerPagerAdapter(getSupportFragmentManager());
        pagerAdapter.setPageMode(pageMode);
        pager = (ViewPagerPlayer) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }
            @Override
            public void onPageSelected(int i) {
                // Every selection is stored in currentPage, but only pages 0 and 1 change the two
                // dot icons.
                currentPage = i;
                if(currentPage == 0){
                    TypedArray a = obtainStyledAttributes(new int[]{R.attr.IconPage});
                    dotFirstView.setImageResource(a.getResourceId(0, 0));
                    a = obtainStyledAttributes(new int[]{R.attr.IconPageUnselect});
                    dotSecondView.setImageResource(a.getResourceId(0, 0));
                }else if(currentPage == 1){
                    TypedArray a = obtainStyledAttributes(new int[]{R.attr.IconPage});
                    dotSecondView.setImageResource(a.getResourceId(0, 0));
                    a = obtainStyledAttributes(new int[]{R.attr.IconPageUnselect});
                    dotFirstView.setImageResource(a.getResourceId(0, 0));
                }
            }
            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
    }

    private void updateNavButtons(){
        
        // Returns early when no list exists; a list with one file disables both buttons, because
        // index 0 is both the first and the last.
        if(ListFileActivity.fileList==null)return;
        if(fileIndex == ListFileActivity.fileList.size()-1){
            nextFileButton.setEnabled(false);
            nextFileButton.setAlpha(0.5f);
        }else {
            nextFileButton.setEnabled(true);
            nextFileButton.setAlpha(1.0f);
        }
        if(fileIndex == 0){
            previousFileButton.setEnabled(false);
            previousFileButton.setAlpha(0.5f);
        }else {
            previousFileButton.setEnabled(true);
            previousFileButton.setAlpha(1.0f);
        }
    }

    private void updateProgress(int time) {
        // Sets the time text and the bar position together from the same value in milliseconds.
        elapseTimeView.setText(formatTime(time));
        progressSeekBar.setProgress(time);
    }

    private void setAdsVisible(boolean visible) {
        // Looked up each time and null-checked, so a layout without layout_ads is left alone.
        LinearLayout adsLayout = (LinearLayout) findViewById(R.id.layout_ads);
        if (visible) {
            if (adsLayout != null) {
                adsLayout.setVisibility(ViewGroup.VISIBLE);
            }
        } else {
            if (adsLayout != null) {
                adsLayout.setVisibility(ViewGroup.GONE);
            }
        }
    
    }
    /**
     * Binds six buttons that each call seekBy with 5000, 30000 or 60000 ms, forward or backward.
     */
    private void bindSkipButtons() {
        final LinearLayout forward5Layout = (LinearLayout) findViewById(R.id.ln_forw_5);
        final LinearLayout forward30Layout = (LinearLayout) findViewById(R.id.ln_forw_30);
        final LinearLayout forward60Layout = (LinearLayout) findViewById(R.id.ln_forw_60);

        final LinearLayout backward5Layout = (LinearLayout) findViewById(R.id.ln_backw_5);
        final LinearLayout backward30Layout = (LinearLayout) findViewById(R.id.ln_backw_30);
        final LinearLayout backward60Layout = (LinearLayout) findViewById(R.id.ln_backw_60);

        forward5Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekBy(5000, true); 
            }
        });

        forward30Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekBy(30000, true); 
            }
        });

        forward60Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekBy(60000, true); 
            }
        });

        backward5Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekBy(5000, false);
            }
        });

        backward30Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekBy(30000, false);
            }
        });

        backward60Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekBy(60000, false);
            }
        });
    }

    /**
     * Moves from the current position by deltaMs, clamped to the range from 0 to the duration. A
     * forward step past the end also shows a steady play icon.
     */
    private void seekBy(int deltaMs, boolean forward) {
        try {
            if (forward) {
                int duration = ServiceMediaPlayer.getDuration(); 
                int target = ServiceMediaPlayer.getCurrentPosition() + deltaMs;

               
                // For example, at position 50000 with duration 60000, a step of 30000 gives 80000,
                // so the target becomes 60000.
                if (target > duration) {
                    ServiceMediaPlayer.sendCommand(activity, null, 5, duration);
                    updateProgress(duration);

                   
                    TypedArray a = obtainStyledAttributes(new int[]{R.attr.IconPlayPlayer});
                    playPauseIcon.setImageResource(a.getResourceId(0, 0));
                    setPlayPauseState(1); 

                } else {
                    ServiceMediaPlayer.sendCommand(activity, null, 5, target);
                    updateProgress(target);
                }

            } else {
                
                int target = ServiceMediaPlayer.getCurrentPosition() - deltaMs;

                // At position 20000 a backward step of 30000 gives -10000, which is sent as 0.
                if (target < 0) {
                  
                    ServiceMediaPlayer.sendCommand(activity, null, 5, 0);
                    updateProgress(0);
                } else {
                    ServiceMediaPlayer.sendCommand(activity, null, 5, target);
                    updateProgress(target);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void showBookmarks(RecordedFile file) {
        // Clears the old chips and hides both arrows first, so a file without bookmarks shows
        // none.
        bookmarkLayout.removeAllViews();
        swipeLeftView.setVisibility(View.INVISIBLE);
        swipeRightView.setVisibility(View.INVISIBLE);

        if(file == null || file.getBookmarks() == null) return;
        // Bookmarks are comma-separated seconds: "5,75" makes two chips, tagged 0 and 1.
        bookmarkTimes =file.getBookmarks().split(",");
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(15,0,0,0);
        TypedArray a = obtainStyledAttributes(new int[]{R.attr.BgColorBookmark});
        int attributeResourceId = a.getResourceId(0, 0);
        a.recycle();

        for(int i =0; i< bookmarkTimes.length; i++) {
            final TextView bookmarkText = new TextView(activity);
            try {
                bookmarkText.setText(AppUtils.formatTime(Integer.parseInt(bookmarkTimes[i])));
                bookmarkText.setLayoutParams(params);
                bookmarkText.setTextColor(RecorderPreference.getThemeApplication(activity) ?
                        getResources().getColor(R.color.white): getResources().getColor(R.color.black));
                bookmarkText.setBackgroundResource(attributeResourceId);
                // The tag is the array index, not the chip's position, so skipping an entry that
                // fails to parse still leaves each tag matching its entry.
                bookmarkText.setTag(i);
                bookmarkText.setOnClickListener(bookmarkClick);
                bookmarkLayout.addView(bookmarkText);
            }catch (NumberFormatException e){}

        }
        // The arrows count raw entries, so they show for seven or more entries even if some failed
        // to parse.
        if(bookmarkTimes.length > 6){
            swipeLeftView.setVisibility(View.VISIBLE);
            swipeRightView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the first exact string match in fileList, or -1 when none matches.
     */
    private int indexOfFile(String path){
        for(int i = 0; i < ListFileActivity.fileList.size();i++){
            if(ListFileActivity.fileList.get(i).getPath().equals(path)) return i;
        }
        return -1;
    }
    private void showDeleteDialog() {
        // Does nothing when there is no current file or it has no File.
        if ((currentFile == null) || (currentFile.getFile()== null)) return;
        final Dialog dialog = new Dialog(activity, R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_delete_a_file);
        TextView name = (TextView) dialog.findViewById(R.id.name_file);
        name.setText(currentFile.getFile().getName());
        TextView okBtn = (TextView) dialog.findViewById(R.id.btn_ok);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isTrash = RecorderPreference.getToggleTrash(activity);
                boolean deleted = true;
                // With the trash preference on, the file is passed to FileUtils.moveToTrash and
                // counted as deleted; otherwise it is deleted outright, and the record is removed
                // only if that works.
                if (isTrash) {
                    FileUtils.moveToTrash(activity, null, currentFile);
                } else {
                    if (currentFile.getFile().delete()) {
                        UtilsFun.sendBroadcastFile(activity, currentFile.getPath());
                        RecordingRepository.getInstance(activity).deleteRecord(currentFile);
                        try {
                            RecordingRepository.getInstance(activity).getRecords().remove(currentFile);
                        } catch (NullPointerException e) {
                            e.printStackTrace();

                        }
                    } else {
                        deleted = false;
                    }
                }
                // After a deletion, the paths are broadcast, the queue is cleared,
                // ListFileActivity gets code 29 with -1, the player is released and the activity
                // closes. A failed delete only dismisses the dialog.
                if (deleted) {
                    UtilsFun.sendBroadcastFile(activity, currentPath);
                    PlayerQueue.setCurrentIndex(-1);
                    ListFileActivity.sendUiArg(29, -1);
                    PlaybackState.setActive(false);
                    ServiceMediaPlayer.release(activity);
                    UtilsFun.isCutFile=false;
                    PlayerActivity.this.finish();
                }
                dialog.dismiss();
            }
        });
        TextView cancelBtn = (TextView) dialog.findViewById(R.id.btn_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    private void showTrashDialog() {
        // Deletes the file outright without checking the trash preference.
        if ((currentFile == null) || (currentFile.getFile() == null)) return;
        final Dialog dialog = new Dialog(this, R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_delete_trash_file);
        TextView name = (TextView) dialog.findViewById(R.id.name_file);
        name.setText(currentFile.getFile().getName());
        TextView okBtn = (TextView) dialog.findViewById(R.id.btn_ok);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentFile.getFile().delete()) {
                    UtilsFun.sendBroadcastFile(activity, currentFile.getPath());
                    RecordingRepository.getInstance(activity).deleteRecord(currentFile);
                    try {
                        RecordingRepository.getInstance(activity).getRecords().remove(currentFile);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    UtilsFun.sendBroadcastFile(activity, currentPath);
                    PlayerQueue.setCurrentIndex(-1);
                    ListFileActivity.sendUiArg(29, -1);
                    PlaybackState.setActive(false);
                    ServiceMediaPlayer.release(activity);
                    // onBackPressed finishes the activity; in single-file mode it also releases
                    // the player a second time and leaves that mode.
                    onBackPressed();
                }
                dialog.dismiss();
            }
        });
        TextView cancelBtn = (TextView) dialog.findViewById(R.id.btn_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @SuppressLint("HandlerLeak")
    class PlayerHandler extends Handler {

        public PlayerHandler() {
            super();
        }

        @Override
        public void handleMessage(Message msg) {
            if(!destroyed){
                switch (msg.what) {
                    case 0:
                        // Code 0 runs the end-of-file handling, including any auto-next or repeat.
                        onPlaybackCompleted();
                        break;
                    case 1:
                        // Code 1 comes after a file has started: it enables the file actions
                        // again, rebuilds title, pager, bookmarks and progress, then either locks
                        // the controls for single-file mode or marks playback active.
                        showBookmarks(currentFile);
                        detailView.setEnabled(true);
                        uploadView.setEnabled(true);
                        splitView.setEnabled(true);
                        deleteView.setEnabled(true);
                        renameView.setEnabled(true);
                        refreshPlayerUi();
                        setupProgress();
                        TypedArray a = obtainStyledAttributes(new int[]{R.attr.IconPausePlayer});
                        playPauseIcon.setImageResource(a.getResourceId(0, 0));
                        if(UtilsFun.isCutFile) {
                            PlaybackState.setActive(false);
                            PlayerQueue.setCurrentIndex(-1);
                            setupPager(1);
                            resetPager();
                            nextFileButton.setEnabled(false);
                            previousFileButton.setEnabled(false);
                            nextFileButton.setAlpha(0.5f);
                            previousFileButton.setAlpha(0.5f);
                            repeatView.setEnabled(false);
                            autoNextView.setEnabled(false);
                            TypedArray  b = obtainStyledAttributes(new int[]{R.attr.IconRepeat});
                            repeatView.setImageResource(b.getResourceId(0, 0));
                            b = obtainStyledAttributes(new int[]{R.attr.IconAuto});
                            autoNextView.setImageResource(b.getResourceId(0, 0));
                        }else{
                            PlaybackState.setActive(true);
                        }

                        break;
                    case 2:
                        // Code 2 disables detail, share, split, delete and rename until a later
                        // code 1 enables them again.
                        detailView.setEnabled(false);
                        uploadView.setEnabled(false);
                        splitView.setEnabled(false);
                        deleteView.setEnabled(false);
                        renameView.setEnabled(false);

                        break;
                    case 3:
                        // Code 3 plays currentPath again from the start.
                        playFile(currentPath);
                        break;

                    case 29:
                        // Code 29 only changes the index; currentFile and currentPath stay as they
                        // are until something reads the list again.
                        PlayerActivity.this.fileIndex= msg.arg1;
                        break;

                    case 30:
                        Bundle bundle = msg.getData();
                        // Code 30 takes currentFile from fileIndex but the path from the bundle,
                        // so the two match only if code 29 set the index for that path first.
                        PlayerActivity.this.currentFile = ListFileActivity.fileList.get(fileIndex);
                        currentPath = bundle.getString("key_path_play");
                        PlayerActivity.this.currentFileName = new File(currentPath).getName();
                        // Stops the blinking and clears the queue index before the new path is
                        // played.
                        setPlayPauseState(1);
                        resetPagerToStart();
                        playFile(currentPath);
                        break;
                }
            }
        }
    }



    private boolean isTallScreen() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Height in dp is pixels divided by density; 1920 px at density 3.0 gives 640, which
        // passes the 500 check.
        return (metrics.heightPixels / metrics.density) >= 500;
    }

    private void loadBannerAd() {

        // The banner is kept in the static bannerAd and built on the application context. It
        // starts hidden in layout_ads; the listener shows it once an ad loads and hides it on failure.
        bannerAd = createBannerAdForContext(this, new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                if(bannerAd != null) bannerAd.setVisibility(View.GONE);
            }
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                   
                if(bannerAd != null) bannerAd.setVisibility(View.VISIBLE);
            }
        });
        ((LinearLayout) findViewById(R.id.layout_ads)).addView(bannerAd);
    }

    private AdView createBannerAdForContext(Context context, AdListener listener) {
        // Builds on the application context, using the ad unit id from a string resource.
        return createBannerAd(context.getApplicationContext(), context.getString(R.string.banner_med_dialog_exit), listener);
    }


    public static AdView createBannerAd(Context context, String adUnitId, AdListener listener) {
        // Each banner is a medium rectangle that starts loading at once with the shared request
        // and stays hidden until the listener makes it visible.
        AdView adView = new AdView(context);
        adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        adView.setAdUnitId(adUnitId);
        adView.loadAd(adRequest);
        if (listener != null) adView.setAdListener(listener);
        adView.setVisibility(View.GONE);

        return adView;
    }


}
