/*
 * Drives the recorder's main screen. Its buttons start, stop and pause recording through
 * RecorderController. Recording status flows back in two ways: as Messages posted through the
 * static postMessage into MessageHandler, or as broadcasts caught by three receivers registered in
 * onCreate. Recording state is shared through static fields of RecorderService, RecordServiceWAV
 * and RecorderController, which this activity reads to rebuild its views and writes on conflicts
 * and renames. onCreate must run first, since it installs the handler, registers the receivers and
 * binds the views the other methods touch; onDestroy unregisters the receivers and stops the blink
 * loop. Around that core it handles runtime permissions, a rename dialog after a recording stops,
 * a bookmark strip, banner ads and a confirm-to-exit flow.
 */
package com.evtevel.voicerecorder.recorder;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.misoundrecorder.RecorderPreference;
import com.android.misoundrecorder.RecorderService;
import com.android.misoundrecorder.UtilsFun;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.evtevel.voicerecorder.recorder.soundvisualizer.RecorderVisualizerView;
import com.evtevel.voicerecorder.recorder.wav.RecordServiceWAV;

import java.io.File;
import java.util.Locale;

import unnamed.AdSettings;
import unnamed.AppInitializer;
import unnamed.AppUtils;
import unnamed.FeedbackDialog;
import unnamed.RecorderController;
import unnamed.RecordingRepository;
import unnamed.RefreshFilesTask;
import unnamed.ViewAnimationListener;

public class MainActivity extends Activity
{
    /**
     * Set in onCreate to the most recently created instance and returned by getInstance.
     */
    private static MainActivity instance;
    private Context appContext;
    private Activity activity;
    private TextView remainText;
    private TextView elapsedTimeText;
    private TextView fileSizeText;
    private RecorderVisualizerView visualizer;
    private ImageView swipeLeftButton;
    private ImageView swipeRightButton;
    private ImageView trashButton;
    private ImageView playCurrentButton;
    private ImageView pauseButton;
    private RelativeLayout pauseLayout;
    private TextView addBookmarkText;
    private LinearLayout bookmarkLayout;
    private HorizontalScrollView bookmarkScroll;
    private ImageView animationImage;
    private ImageView settingTab;
    private ImageView fileListTab;
    private ImageView appInfoTab;
    private ImageView recordStartButton;
    private String currentFileName;
    private String externalStoragePath;

    // Storage info label prefix and permission shared preferences
    private String storageInfoPrefix = "";
    /**
     * Names the preferences file that holds deniedFlagKey. onRequestPermissionsResult writes
     * PERMISSION_DENIED there when a denial comes without a rationale. showPermissionDialog reads
     * it to choose between the system settings page and a fresh permission request.
     */
    private String sharingPrefsName = "MAIN_RECORDER_SHAERING";
    private String deniedFlagKey = "EXTRACT_SHARING_IS_DENIED_NOT_ASK";

    // Screen locations of the record button and the file list tab
    private int[] startButtonLocation = new int[2];
    private int[] fileListLocation = new int[2];


    /**
     * Static so postMessage can reach it without a reference to the activity. Each onCreate
     * replaces it; before the first onCreate it is null and postMessage drops every message.
     */
    private static Handler messageHandler;
    private AdView bannerAd;
    private AlertDialog exitDialog;
    /**
     * Static medium-rectangle ad, created once by loadExitAd and moved into each new exit dialog
     * by attachAd.
     */
    private static AdView exitAdView;

    /**
     * One empty request, built when the class loads and reused by createBannerAd for the exit ad.
     */
    private static final AdRequest adRequest;
    static {
        adRequest = new AdRequest.Builder()
                .build();
    }

    /* Codes of request runtime permision android M */
    private static final int REQUEST_CODE = 2368;
    /**
     * Request code for the prompt raised by the record button. onRequestPermissionsResult reacts
     * only to this code, so answers to REQUEST_CODE go no further than the superclass call.
     */
    private static final int REQUEST_PERMISSION_FROM_BUTTON_RECORD = 2369;

    /* Request Code for another Activity call back */
    int settingsRequestCode = 3242;

    // Set when a prompt was shown on back press; the activity is closed on the next resume
    boolean exitPending = false;
    /**
     * When true, MessageHandler returns before the switch, so every incoming message is dropped.
     */
    private boolean messagesPaused;

    // Click event of the record start/stop button
    View.OnClickListener recordClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The button is disabled for 500 ms so a double tap cannot issue a start and a stop
            // back to back. The re-enable is posted on the view's own queue, so it runs on the UI
            // thread.
            recordStartButton.setEnabled(false);
            recordStartButton.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    recordStartButton.setEnabled(true);
                }
            }, 500);
            // When idle, recording starts only if ensurePermissions reports everything granted. If
            // it returns false a prompt is already up, and recording starts later from
            // onRequestPermissionsResult. When recording, a tap stops it.
            if (!RecorderService.isRecording())
            {
                /* Call ensurePermission android M */
                boolean isExternalStorage = ensurePermissions(activity, REQUEST_PERMISSION_FROM_BUTTON_RECORD);
                if (isExternalStorage)
                {
                    boolean isRecordAudio = ensurePermissions(activity, REQUEST_PERMISSION_FROM_BUTTON_RECORD);
                    if (isRecordAudio)
                    {
                        // The previous waveform and bookmarks are cleared first so the new
                        // recording does not inherit them.
                        visualizer.clear();
                        resetBookmarks();
                        RecorderController.startRecording(getApplicationContext());

                    }
                }
            } else
            {
                RecorderController.stopRecording(appContext);
            }
        }
    };

    // Click event of open file list recordings activity
    View.OnClickListener openFileListListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Intent openFileListIntent = new Intent(appContext, ListFileActivity.class);
            startActivity(openFileListIntent);
        }
    };

    // Click event of open setting activity
    View.OnClickListener openSettingsListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Intent openSettingIntent = new Intent(appContext, SettingActivity.class);
            startActivity(openSettingIntent);
        }
    };

    // Click event of pause/resume recording button
    View.OnClickListener pauseClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Both pause views are disabled for 700 ms to debounce taps. This runs before the
            // recording check, so taps while idle are debounced too but otherwise do nothing.
            pauseLayout.setEnabled(false);
            pauseButton.setEnabled(false);
            pauseButton.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    pauseButton.setEnabled(true);
                    pauseLayout.setEnabled(true);
                }
            }, 700);
            if (RecorderService.isRecording())
            {
                // Any state other than STATE_PAUSE counts as running. Pausing hides the bookmark
                // button, which matches addBookmarkListener accepting bookmarks only in
                // STATE_START, and starts the blink loop. Resuming makes the pause icon visible
                // again.
                if (RecorderService.recordingState != RecorderService.STATE_PAUSE)
                {
                    RecorderController.pauseRecording(appContext);
                    addBookmarkText.setVisibility(View.INVISIBLE);
                    setBlinking(0);
                } else
                {
                    RecorderController.resumeRecording(appContext);
                    pauseButton.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    // Click event of Play newest recording
    View.OnClickListener playClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Playback is offered only when the current recording has a non-empty path. The
            // recording object travels to PlayerActivity as a Serializable extra, and any failure
            // to start the player is swallowed.
            if (RecorderController.currentRecording != null && RecorderController.currentRecording.getPath() != null && !RecorderController.currentRecording.getPath().isEmpty())
            {
                try
                {
                    Intent intentPlayer = new Intent(appContext, PlayerActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("EXTRACT_FILE_INFO", RecorderController.currentRecording);
                    intentPlayer.putExtras(bundle);
                    startActivity(intentPlayer);
                } catch (Exception ex)
                {
                }
            }
        }
    };

    // Click event open information activity
    View.OnClickListener openInfoListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Intent openInfo = new Intent(appContext, InfoActivity.class);
            startActivity(openInfo);
        }
    };

    public MainActivity()
    {
        super();
    }

    /**
     * exitPrefsName and exitSelectionKey store the exit dialog's never-show-again choice. When it
     * is true, back exits without asking.
     */
    private final String exitPrefsName = "EXIT_APP_PREF_call_recorder";
    private final String exitSelectionKey = "EXIT_APP_SEL_call_recorder";
    /**
     * Set by the exit dialog's Yes button. The next onBackPressed sees it, clears it and really
     * exits.
     */
    private boolean exitConfirmed = false;

    // Send message data of media recorder to UI stream
    public static void postMessage(int msgId, int param)
    {
        // Messages are delivered on the looper messageHandler was created on, which is the UI
        // thread because onCreate builds it there. Callers may therefore post from any thread.
        // arg1 carries the single int payload, for example an amplitude sample or a storage
        // selector.
        if (messageHandler != null)
        {
            Message m = Message.obtain(null, msgId);
            m.arg1 = param;
            messageHandler.sendMessage(m);
        }
    }

    // Handle message event of recording include all actions of pause stop etc.
    @SuppressLint("HandlerLeak")
    class MessageHandler extends Handler
    {
        /**
         * Each case reacts to one message id sent through postMessage. Id 1 and any id not listed
         * change nothing.
         */
        @Override
        public void handleMessage(Message msg)
        {
            if (messagesPaused)
            {
                return;
            }
            switch (msg.what)
            {
                // Case 99 wipes the bookmark strip and the waveform without touching the buttons.
                case 99:
                    resetBookmarks();
                    visualizer.clear();
                    break;

                // Case 0 switches the screen to recording mode. Bookmarks become available,
                // playback is disabled and dimmed to half alpha, pause is enabled, blinking stops
                // and the record icon becomes the theme's stop icon.
                case 0:
                    addBookmarkText.setVisibility(View.VISIBLE);
                    playCurrentButton.setEnabled(false);
                    playCurrentButton.setAlpha(0.5f);
                    pauseButton.setEnabled(true);
                    pauseLayout.setEnabled(true);
                    setBlinking(1);
                    // obtainStyledAttributes resolves the attribute against the current theme, so
                    // the dark and light themes can supply different icons. getResourceId yields 0
                    // when the theme lacks the attribute.
                    recordStartButton.setImageResource(obtainStyledAttributes(new int[]{R.attr.IconStopRecordMain}).getResourceId(0, 0));
                    break;
                case 2:
                {
                    // Case 2 ends a recording. With the ask-for-name preference off, the path is
                    // saved at once, then the file-list animation and toast follow. With it on,
                    // saving and the animation wait for the rename dialog's dismiss listener, so
                    // the stored path is the renamed one.
                    addBookmarkText.setVisibility(View.INVISIBLE);
                    onRecordingStopped();
                    if (!RecorderPreference.getAskForNewName(appContext))
                    {
                        if (RecorderController.currentRecording != null)
                        {
                            RecorderController.currentRecording.setPath(RecorderService.getFilePath());
                            RecordingRepository.getInstance(appContext).save(RecorderController.currentRecording);
                        }
                        animateToFileList(animationImage);
                        Toast.makeText(appContext, getString(R.string.file) + " " + RecorderService.getFilePath() + " " + getString(R.string.file_was_saved), Toast.LENGTH_SHORT).show();
                    } else
                    {
                        if (RecorderService.getFilePath() != null)
                        {
                            showRenameDialog(RecorderService.getFilePath());
                        }
                    }
                }
                break;
                case 31:
                    if (msg != null)
                    {
                        updateVisualizerAmplitude(msg.arg1);
                    }
                    break;
                // Case 6 is the periodic tick that refreshes elapsed time and file size from
                // RecorderService.count.
                case 6:
                    updateRecordingTime();
                    break;

                case 1:
                    break;
                // Case 30 restores the stopped look and starts a fresh waveform with the arg1
                // amplitude as its first sample.
                case 30:
                    resetBookmarks();
                    onRecordingStopped();
                    visualizer.clear();
                    if (msg != null)
                    {
                        updateVisualizerAmplitude(msg.arg1);
                    }
                    break;
                // Case 3 shows a warning chosen by arg1. A value of 1 uses check_your_ad_card, 2
                // uses insert_sd_card, and anything else uses storage_is_full. The waveform is
                // cleared in every branch.
                case 3:
                    if (msg != null)
                    {
                        String msgAlert, titleAlert;
                        if (msg.arg1 == 1)
                        {
                            msgAlert = MainActivity.this.appContext.getResources().getString(R.string.check_your_ad_card);
                            titleAlert = MainActivity.this.appContext.getString(R.string.title_warning);
                        } else if (msg.arg1 == 2)
                        {
                            msgAlert = MainActivity.this.appContext.getResources().getString(R.string.insert_sd_card);
                            titleAlert = MainActivity.this.appContext.getString(R.string.title_warning);
                        } else
                        {
                            msgAlert = MainActivity.this.appContext.getResources().getString(R.string.storage_is_full);
                            titleAlert = MainActivity.this.appContext.getString(R.string.title_warning);
                        }
                        MainActivity.this.showMessageDialog(titleAlert, msgAlert);
                    }
                    visualizer.clear();
                    break;
                // Case 5 shows the remaining-space label, where arg1 of 1 selects the SD card
                // figures. Case 4 hides the label and flags free space as not computable.
                case 5:
                    if (msg != null)
                    {
                        updateStorageRemaining(msg.arg1);
                    }
                    break;
                case 4:
                    hideRemainingSpace();
                    break;

                // Case 28 offers a fallback to phone storage. Case 29 only warns that saving to
                // the SD card failed.
                case 28:
                    showSdCardDialog();
                    break;
                case 29:
                    showMessageDialog(getResources().getString(R.string.title_warning), getResources().getString(R.string.error_cant_save_file_sd_card));
                    break;
            }
        }
    }

    /**
     * Half-period of the pause icon blink in milliseconds: hidden for 300 ms, shown for 300 ms,
     * and so on.
     */
    private int blinkInterval = 300;

    private Handler blinkHandler = new Handler();
    private Runnable blinkRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Each run toggles the icon and reposts itself, so once started the loop runs until
            // setBlinking(1) or onDestroy removes it. pauseLayout is enabled while the icon is
            // hidden and disabled while it shows, so taps on the layout register only in the
            // hidden half of each cycle.
            if (pauseButton.isShown())
            {
                pauseButton.setVisibility(View.GONE);
                pauseLayout.setEnabled(true);
                blinkHandler.postDelayed(blinkRunnable, blinkInterval);
            } else
            {
                pauseButton.setVisibility(View.VISIBLE);
                pauseLayout.setEnabled(false);
                blinkHandler.postDelayed(blinkRunnable, blinkInterval);
            }
        }
    };

    // Initialize All interactive elements views
    private void initViews()
    {
        // These lookups need the content view that onCreate sets just before calling this method.
        // The listener fields assigned here already exist, because field initializers run before
        // onCreate.
        playCurrentButton = (ImageView) findViewById(R.id.btn_play_current_record);
        pauseLayout = (RelativeLayout) findViewById(R.id.layout_pause_record);
        bookmarkLayout = (LinearLayout) findViewById(R.id.ln_bookmark);
        addBookmarkText = (TextView) findViewById(R.id.tv_add_bookmark);
        bookmarkScroll = (HorizontalScrollView) findViewById(R.id.horiz_bookmark);
        pauseButton = (ImageView) findViewById(R.id.btn_pause_record);
        animationImage = (ImageView) findViewById(R.id.image_animation);
        settingTab = (ImageView) findViewById(R.id.tab_setting);
        appInfoTab = (ImageView) findViewById(R.id.tab_info_app);
        recordStartButton = (ImageView) findViewById(R.id.btn_record_start);
        fileSizeText = (TextView) findViewById(R.id.tv_record_file_size);
        fileSizeText.setClickable(false);
        visualizer = (RecorderVisualizerView) findViewById(R.id.visualizer);
        fileListTab = (ImageView) findViewById(R.id.tab_file_list);
        elapsedTimeText = (TextView) findViewById(R.id.tv_elapse_time);
        remainText = (TextView) findViewById(R.id.recoder_remain);
        swipeLeftButton = (ImageView) findViewById(R.id.iv_swipe_left);
        swipeRightButton = (ImageView) findViewById(R.id.iv_swipe_right);
        trashButton = (ImageView) findViewById(R.id.tab_list_trash);
        trashButton.setOnClickListener(trashListener);

        swipeLeftButton.setOnClickListener(scrollLeftListener);
        swipeRightButton.setOnClickListener(scrollRightListener);
        addBookmarkText.setOnClickListener(addBookmarkListener);
        pauseLayout.setOnClickListener(pauseClickListener);
        pauseButton.setOnClickListener(pauseClickListener);
        pauseButton.setSoundEffectsEnabled(false);
        pauseLayout.setSoundEffectsEnabled(false);
        appInfoTab.setOnClickListener(openInfoListener);
        playCurrentButton.setOnClickListener(playClickListener);
        recordStartButton.setOnClickListener(recordClickListener);
        fileListTab.setOnClickListener(openFileListListener);
        settingTab.setOnClickListener(openSettingsListener);
        // Screen positions are valid only after the first layout pass, so each is read once by a
        // global layout listener that removes itself. animateToFileList uses these two saved
        // positions and would get zeros if it ran before layout.
        recordStartButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                recordStartButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                recordStartButton.getLocationOnScreen(startButtonLocation);
            }
        });
        fileListTab.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                fileListTab.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                fileListTab.getLocationOnScreen(fileListLocation);
            }
        });
        // When the activity is recreated during a recording, the button starts out showing the
        // stop icon.
        if (RecorderService.isRecording())
        {
            recordStartButton.setImageResource(obtainStyledAttributes(new int[]{R.attr.IconStopRecordMain}).getResourceId(0, 0));
        }
        ImageView test = (ImageView) findViewById(R.id.tab_test);
        test.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The loop runs on a thread of its own, so the screen stays responsive
                new Thread()
                {
                    @Override
                    public void run()
                    {
                        for (int i = 1; i > 0; i++)
                        {
                            if (RecorderService.count > 5)
                            {
                                if (i % 100 == 0)
                                {
                                    Log.d("Util", "Temp: " + i);
                                }
                            }
                        }
                    }
                }.start();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // requestWindowFeature and setTheme must both come before setContentView. A window feature
        // cannot be requested once content exists, and inflated views resolve theme attributes
        // when they are inflated.
        super.onCreate(savedInstanceState);
        // hide the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Setup theme here.
        setTheme(RecorderPreference.getThemeApplication(this) ? R.style.My_Theme_Dark : R.style.My_Theme_Light);
        setContentView(R.layout.activity_main);
        appContext = this;
        activity = this;
        instance = this;
        // The handler is created before the receivers and views so that messages posted from here
        // on reach this instance.
        messageHandler = new MessageHandler();
        new RefreshFilesTask(appContext).execute();
        // Each of these three registrations is matched by an unregisterReceiver in onDestroy. The
        // third listens on an action with a different prefix from the first two.
        registerAppReceiver(endReceiver, new IntentFilter("com.evtevel.voicerecorder.recorder.broadcast"));
        registerAppReceiver(conflictReceiver, new IntentFilter("com.evtevel.voicerecorder.recorder.broadcast.conflict"));
        registerAppReceiver(stateReceiver, new IntentFilter("com.media.voicerecorder.recorder.broadcast"));
        // Create Normal View
        initViews();
        externalStoragePath = Environment.getExternalStorageDirectory().toString();
        UtilsFun.creatFolderExtSDCard(appContext, externalStoragePath);
        // pathLocationTemp is seeded from the saved location. onResume compares it with
        // pathExtSDCard to choose which storage figures to show.
        RecorderService.pathLocationTemp = RecorderPreference.getPathCurrent(appContext);
        storageInfoPrefix = getString(R.string.storage_infomation);
        try
        {
            // If initialization throws on API 23 or later, the app's settings page opens. On older
            // versions the failure is ignored.
            RecorderController.initialize(appContext);
        } catch (Exception ex)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                openAppSettings();
            }
        }

        // Show ADs or not
        if (AdSettings.showAds)
        {
            setupAds();
            loadExitAd();
        }

        // Check recording state here
        if (RecorderPreference.getExtension(appContext) == 1)
        {
            if (RecorderService.isRecording())
            {
                if (RecordServiceWAV.getInstance().getRecorder().getState() != 3)
                {
                    RecorderController.restoreRecording(appContext);
                    addBookmarkText.setVisibility(View.VISIBLE);
                } else
                {
                    elapsedTimeText.setText(AppUtils.formatTime(RecorderService.count));
                    fileSizeText.setText(formatFileSize(UtilsFun.getFileSize(appContext, 0)));
                    setBlinking(0);
                }
                playCurrentButton.setEnabled(false);
            } else
            {
                pauseButton.setEnabled(false);
            }
        } else
        {
            if (RecorderService.isRecording())
            {
                if (RecorderService.recordingState != RecorderService.STATE_PAUSE)
                {
                    RecorderController.restoreRecording(appContext);
                    addBookmarkText.setVisibility(View.VISIBLE);
                } else
                {
                    elapsedTimeText.setText(AppUtils.formatTime(RecorderService.count));
                    fileSizeText.setText(formatFileSize(UtilsFun.getFileSize(appContext, 0)));
                    setBlinking(0);
                }
                playCurrentButton.setEnabled(false);
            } else
            {
                pauseButton.setEnabled(false);
            }
        }
        try
        {
            // Any exception raised by this path check also leaves playback disabled.
            if (RecorderService.getFilePath().isEmpty() || RecorderService.getFilePath() == null)
            {
                playCurrentButton.setEnabled(false);
            }
        } catch (Exception ex)
        {
            playCurrentButton.setEnabled(false);
        }
        // Asks for missing permissions at launch under REQUEST_CODE. onRequestPermissionsResult
        // ignores that code, so a denial here does not lead to the explanation dialog.
        ensurePermissions(this, REQUEST_CODE);
        try
        {
            // Initialization failures are swallowed so that startup continues.
            AppInitializer.init(appContext);
        } catch (Exception ex)
        {

        }
        // RecorderController.bookmarks outlives the activity, so rebuilding the labels here brings
        // back the bookmarks of an ongoing recording after recreation.
        refreshBookmarks();
        // Offers the remove-ads dialog when the exit counter has reached 3.
        if (!AdSettings.adsRemoved)
        {
            maybeShowRemoveAdsDialog();
        }
    }

    // Register a receiver that only accepts broadcasts from this application
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        // From API 33 the export flag can be passed. RECEIVER_NOT_EXPORTED limits these receivers
        // to broadcasts sent by this app. Older versions ask the sender for the app's own
        // signature permission instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else
        {
            registerReceiver(receiver, filter, getPackageName() + ".permission.APP_BROADCAST", null);
        }
    }

    /**
     * The banner is created hidden and made visible only when an ad loads, so no empty gap
     * appears. If AppUtils.setupBannerAd returns false, the view is never added to the layout.
     */
    private void setupAds()
    {
        LinearLayout adsLayout = (LinearLayout) findViewById(R.id.ll_ads);
        bannerAd = new AdView(appContext);
        bannerAd.setVisibility(View.GONE);

        // Display ad.
        boolean showAdSuccess = AppUtils.setupBannerAd(this, bannerAd);
        if (!showAdSuccess)
        {
            return;
        }

        bannerAd.setAdListener(new AdListener()
        {
            @Override
            public void onAdLoaded()
            {
                bannerAd.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });

        adsLayout.addView(bannerAd);
        AdRequest request = new AdRequest.Builder()
                .build();
        bannerAd.loadAd(request);
    }

    // On Click Listener of button add bookmark
    View.OnClickListener addBookmarkListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (RecorderService.isRecording())
            {
                // A bookmark is added only while actively recording (STATE_START) and only when
                // that count value is not already in the list. Two taps at the same count
                // therefore add a single entry.
                if (RecorderController.bookmarks != null && !RecorderController.bookmarks.contains(RecorderService.count) && RecorderService.recordingState == RecorderService.STATE_START)
                {
                    RecorderController.bookmarks.add(RecorderService.count);
                    String bookMark = "";
                    // The whole list is serialized again on every add as comma-terminated values.
                    // Bookmarks 5 and 12 give 5,12, with a trailing comma.
                    for (int book : RecorderController.bookmarks)
                    {
                        bookMark += book + ",";
                    }
                    RecorderController.currentRecording.setBookmarks(bookMark);
                    refreshBookmarks();
                }
            }
        }
    };

    /*
     * Check android runtimePermission
     * following android M
     */
    private static boolean ensurePermissions(Activity activity, int code)
    {
        // Below API 23 permissions are granted at install, so it returns true. Otherwise it
        // returns true only when storage write, audio recording and phone state are all granted.
        // If any is missing, it requests them together with storage read and returns false at
        // once; the user's answer arrives later in onRequestPermissionsResult under the given
        // code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            int writeExternalStoragePermss = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int recordPermiss = ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO);
            int readPhoneStatePermiss = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE);
            if (writeExternalStoragePermss != PackageManager.PERMISSION_GRANTED
                    || recordPermiss != PackageManager.PERMISSION_GRANTED
                    || readPhoneStatePermiss != PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
                        , Manifest.permission.RECORD_AUDIO
                        , Manifest.permission.READ_PHONE_STATE
                }, code);

                return false;
            }
        }
        return true;
    }

    // Check all permissions has granted or not
    private boolean hasPermissions()
    {
        // android M Checking permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Runs the same three checks as ensurePermissions but never prompts, so onBackPressed
            // and onRequestPermissionsResult can test without opening a permission dialog.
            int writeExternalStoragePermss = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int recordPermiss = ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO);
            int readPhoneStatePermiss = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE);
            if (writeExternalStoragePermss != PackageManager.PERMISSION_GRANTED
                    || recordPermiss != PackageManager.PERMISSION_GRANTED
                    || readPhoneStatePermiss != PackageManager.PERMISSION_GRANTED)
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onPause()
    {
        // Leaving the screen while idle removes the recording notification; during a recording it
        // stays.
        if (!RecorderService.isRecording())
        {
            cancelNotification();
        }

        if (bannerAd != null)
        {
            bannerAd.pause();
        }
        super.onPause();
    }
    @Override
    public void onDestroy()
    {
        // Undoes the three registrations made in onCreate. It also removes pending blink
        // callbacks, which would otherwise keep reposting against this activity's views.
        unregisterReceiver(stateReceiver);
        unregisterReceiver(endReceiver);
        unregisterReceiver(conflictReceiver);
        blinkHandler.removeCallbacks(blinkRunnable);
        if (bannerAd != null)
        {
            bannerAd.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        boolean isSendMail = false;
        // Back press works in stages. When exitConfirmed was set by the exit dialog, it clears the
        // flag, bumps the exit counter and exits. Otherwise a feedback dialog may appear first,
        // and only when permissions are granted. If it does, exitPending lets the next onResume
        // finish the exit. If not, the exit dialog appears, unless the user chose never to see it;
        // in that case the counter is bumped and the activity exits directly.
        if (exitConfirmed)
        {
            exitConfirmed = false;
            // The counter stops at 3. Starting from 1, two exits reach 3, and the next onCreate
            // shows the remove-ads dialog and sets it back to 1.
            if (RecorderPreference.getCountShowAdsListView(appContext) < 3)
            {
                RecorderPreference.setCountShowAdsListView(appContext, RecorderPreference.getCountShowAdsListView(appContext) + 1);
            }
            super.onBackPressed();
            return;
        } else
        {
            try
            {
                if (hasPermissions())
                {
                    String title = getResources().getString(R.string.title_mail);
                    // showIfNeeded decides whether to show the feedback dialog and returns whether
                    // it did.
                    isSendMail = FeedbackDialog.showIfNeeded(appContext, 1, "feedback@mail.example", title);
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            if (!isSendMail)
            {
                if (!getSharedPreferences(exitPrefsName, Context.MODE_PRIVATE).getBoolean(exitSelectionKey, false))
                {
                    showExitDialog();
                } else
                {
                    if (RecorderPreference.getCountShowAdsListView(appContext) < 3)
                    {
                        RecorderPreference.setCountShowAdsListView(appContext, RecorderPreference.getCountShowAdsListView(appContext) + 1);
                    }
                    super.onBackPressed();
                }
            } else
            {
                exitPending = true;
            }
            return;
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every denied permission whose rationale flag is false is treated as a never-ask-again
        // denial and persisted, so the explanation dialog later routes to system settings instead
        // of prompting again. Recording starts only when nothing was permanently denied and
        // hasPermissions now passes.
        if (requestCode == REQUEST_PERMISSION_FROM_BUTTON_RECORD)
        {
            boolean isNeverAskAgain = false;
            for (int i = 0, len = permissions.length; i < len; i++)
            {
                String permission = permissions[i];
                if (grantResults[i] == PackageManager.PERMISSION_DENIED)
                {
                    // user rejected the permission
                    boolean showRationale = shouldShowRequestPermissionRationale(permission);
                    if (!showRationale)
                    {
                        isNeverAskAgain = true;
                        getSharedPreferences(sharingPrefsName, MODE_PRIVATE).edit().putInt(deniedFlagKey, PackageManager.PERMISSION_DENIED).commit();
                    }
                }
            }
            if (isNeverAskAgain || !hasPermissions())
            {
                showPermissionDialog();
            } else
            {
                RecorderController.startRecording(getApplicationContext());
            }
        }
    }

    @Override
    protected void onResume()
    {
        // The file to check comes from the WAV service when the extension preference is 1,
        // otherwise from RecorderService. During a recording the .wav suffix is swapped for .temp,
        // so /x/rec.wav is checked as /x/rec.temp. If the file no longer exists, the waveform,
        // bookmarks, time and size are reset to empty.
        String pathName =RecorderService.getFilePath();
        if ( RecorderPreference.getExtension(appContext)==1)
        {
            pathName = RecordServiceWAV.getFilePath();
        }
        if (pathName != null)
        {
            if(RecorderService.isRecording())
            {
                pathName =pathName.replace(".wav",".temp");
            }
            File f = new File(pathName);
            if (!f.exists())
            {
                visualizer.clear();
                visualizer.invalidate();
                resetBookmarks();
                playCurrentButton.setEnabled(false);
                elapsedTimeText.setText("00:00");
                fileSizeText.setText("0 Kb");
            }
        }
        // The remaining-space label comes back unless hideRemainingSpace has flagged free space as
        // not computable.
        if (!RecorderService.isCantCalFreeSpace)
        {
            remainText.setVisibility(View.VISIBLE);
        }
        String f = getResources().getString(R.string.file_path);
        String sdPath = "";
        if (RecorderService.pathExtSDCard != null)
        {
            // sdPath is pathExtSDCard with as many trailing characters removed as the file_path
            // string has; a 4-character file_path drops the last 4. This requires pathExtSDCard to
            // be at least that long, or substring throws.
            sdPath = RecorderService.pathExtSDCard.substring(0, RecorderService.pathExtSDCard.length() - f.length());
        }

        String info = "";
        // The SD card figures are used when the current location equals the SD path or contains
        // its root. Otherwise the phone storage figures are shown.
        if (RecorderService.pathExtSDCard != null && (RecorderService.pathLocationTemp.equals(RecorderService.pathExtSDCard) || RecorderService.pathLocationTemp.contains(sdPath)))
        {
            info = RecorderService.storageMemorySDCard + RecorderService.storageTimeSDCard;
        } else
        {
            info = RecorderService.storageMemory + RecorderService.storageTime;
        }
        remainText.setText(storageInfoPrefix + " " + info);
        if (RecorderPreference.getKeepScreenOn(this))
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        super.onResume();
        // Checked after super.onResume so that an exit deferred by the feedback dialog completes
        // when the user returns. It calls the superclass directly, which skips the confirmation
        // flow.
        if (exitPending)
        {
            super.onBackPressed();
        }

        if (bannerAd != null)
        {
            bannerAd.resume();
        }
    }

    /**
     * Builds, shows and returns a one-button alert. OK dismisses it, so callers need not keep the
     * result.
     */
    private AlertDialog showMessageDialog(String msgTitle, String msg)
    {
        AlertDialog dialog;
        dialog = new AlertDialog.Builder(this).setTitle(msgTitle).setMessage(msg).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                dialog.dismiss();
            }
        }).create();
        dialog.show();
        return dialog;
    }

    private void showRenameDialog(final String filePath)
    {
        // The dialog ignores outside touches. However it closes, its dismiss listener runs the
        // file-list animation and saves the recording with RecorderService's current path, which
        // after a successful rename is already the new one.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                animateToFileList(animationImage);
                if (RecorderController.currentRecording != null)
                {
                    RecorderController.currentRecording.setPath(RecorderService.getFilePath());
                    RecordingRepository.getInstance(appContext).save(RecorderController.currentRecording);
                }
            }
        });

        dialog.setContentView(R.layout.dialog_rename_file_main);
        final TextView btnOK = (TextView) dialog.findViewById(R.id.btn_ok);
        final TextView btnCancel = (TextView) dialog.findViewById(R.id.btn_cancel);
        final EditText nameEdit = (EditText) dialog.findViewById(R.id.edt_file_name);

        if (nameEdit != null)
        {
            nameEdit.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }

        // filePath must contain a slash and the file name a dot, or substring throws. For example,
        // /a/b/rec.wav splits into folder /a/b, name rec.wav, extension .wav and the editable base
        // rec.
        final String filePathWithoutName = filePath.substring(0, filePath.lastIndexOf("/"));
        currentFileName = filePath.substring(filePath.lastIndexOf("/") + 1);
        final String extension = currentFileName.substring(currentFileName.lastIndexOf("."));
        String baseFileName = currentFileName.substring(0, currentFileName.lastIndexOf("."));
        nameEdit.setText(baseFileName);
        nameEdit.setSelection(baseFileName.length());

        final TextView checkBoxAsk = (TextView) dialog.findViewById(R.id.check_box_ask);
        // The ask-again toggle is hidden when the preference is off. Each tap flips the stored
        // value and picks the icon from the value before the flip, so a stored true draws
        // ic_check_box and becomes false.
        if (!RecorderPreference.getAskForNewName(appContext))
        {
            checkBoxAsk.setVisibility(View.GONE);
        }
        checkBoxAsk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                boolean isAskNewName = RecorderPreference.getAskForNewName(appContext);
                if (isAskNewName)
                {
                    checkBoxAsk.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_box, 0, 0, 0);
                } else
                {
                    checkBoxAsk.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_uncheck_box, 0, 0, 0);
                }
                RecorderPreference.setAskForNewName(appContext, !isAskNewName);
            }
        });

        // Ok rename
        btnOK.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);

                String oldName = currentFileName;
                // Leading spaces are cut, and an invalid name is rejected with a toast while the
                // dialog stays open for another try.
                String newName = UtilsFun.cutSpaceCharFirst(nameEdit.getText().toString());

                if (UtilsFun.isInvalidFileName(newName))
                {
                    Toast.makeText(appContext, getResources().getString(R.string.can_not_rename), Toast.LENGTH_SHORT).show();
                    return;
                }

                String renameString = newName + extension;
                // Keeping the same name skips the rename; the file is only announced with
                // sendBroadcastFile before the dialog closes.
                if (renameString.equals(oldName))
                {
                    UtilsFun.sendBroadcastFile(appContext, filePath);
                    Toast.makeText(appContext, getString(R.string.file) + " " + oldName + " " + getString(R.string.file_was_saved), Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                    return;
                }
                renameString = "/" + renameString;
                File f = new File(filePathWithoutName + renameString);
                // When the target already exists, the dialog stays open behind the warning so
                // another name can be typed.
                if (f.exists())
                {
                    String title = getString(R.string.title_warning);
                    String msg = getString(R.string.title_warning_file_exist);
                    showMessageDialog(title, msg);
                    return;
                } else
                {
                    if (AppUtils.renameFile(filePathWithoutName, oldName, renameString))
                    {
                        // Both services receive the new path before dismiss runs, so the dismiss
                        // listener saves the renamed path. Both the old path and the new path are
                        // broadcast.
                        String newFilePath = filePathWithoutName + renameString;
                        UtilsFun.sendBroadcastFile(appContext, filePath);
                        RecorderService.setFilePath(newFilePath);
                        RecordServiceWAV.setFilePath(newFilePath);
                        UtilsFun.sendBroadcastFile(appContext, newFilePath);
                        Toast.makeText(MainActivity.this, getString(R.string.file) + " " + newFilePath + " " + getString(R.string.file_was_saved), Toast.LENGTH_SHORT).show();

                        // The file-prefix counter drops by one and stops at zero: 3 becomes 2, and
                        // 0 stays 0.
                        int countPre = RecorderPreference.getCountPrefixFile(appContext) - 1 >= 0 ? RecorderPreference.getCountPrefixFile(appContext) - 1 : 0;
                        RecorderPreference.setCountPrefixFile(appContext, countPre);
                    } else
                    {
                        String title = appContext.getString(R.string.title_warning);
                        String msg = appContext.getString(R.string.cannot_rename);
                        showMessageDialog(title, msg);
                    }
                }
                // Reached after both a successful and a failed rename; only the invalid-name,
                // same-name and name-exists cases return before this line.
                dialog.dismiss();
            }
        });
        // Cancle dialog rename
        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Cancel still broadcasts the unrenamed file before closing, as an unchanged name
                // does.
                UtilsFun.sendBroadcastFile(appContext, filePath);
                InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
                dialog.dismiss();
            }
        });
        dialog.show();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED raises the keyboard at once for the name field; the OK and Cancel handlers
        // hide it again.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    private void showPermissionDialog()
    {
        // When a never-ask-again denial is stored, OK opens the app's system details page through
        // startActivityForResult, because the system no longer shows the prompt. Otherwise OK asks
        // again under REQUEST_CODE. The negative button finishes the activity.
        new AlertDialog.Builder(appContext).setTitle(getString(R.string.allow_recorder_title)).setMessage(getString(R.string.allow_recorder))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Check permission never ask again or not
                        if (getSharedPreferences(sharingPrefsName, MODE_PRIVATE)
                                .getInt(deniedFlagKey, 0) == PackageManager.PERMISSION_DENIED)
                        {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivityForResult(intent, settingsRequestCode);
                        } else
                        {
                            ensurePermissions(activity, REQUEST_CODE);
                        }
                    }

                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                finish();
            }
        })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    public static String formatFileSize(long size)
    {
        // Sizes below 1024, including any negative size, return as plain bytes.
        if (size < 1024)
        {
            return size + " B";
        }
        // The index of the highest set bit divided by 10 gives the power of 1024. 1536 has its top
        // bit at index 10, giving group 1; 1536/1024 = 1.5, so the result is 1.5 KB. 1048576 has
        // its top bit at 20 and gives 1.0 MB. Index 0 of the unit string is never reached because
        // of the early return.
        int group = (63 - Long.numberOfLeadingZeros(size)) / 10;
        return String.format(Locale.US, "%.1f %sB", (double) size / (1L << (group * 10)), " KMGTPE".charAt(group));
    }

    public static MainActivity getInstance()
    {
        return instance;
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    public void hideRemainingSpace()
    {
        // The shared flag keeps onResume from showing the label until updateStorageRemaining
        // clears it.
        RecorderService.isCantCalFreeSpace = true;
        remainText.setVisibility(View.INVISIBLE);
    }

    // Open permission for apps managerment by settings
    public void openAppSettings()
    {
        // Falls back to the general application settings list when no activity handles the app
        // details screen.
        String packageName = getApplicationContext().getPackageName();
        try
        {
            // open settings for current application
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + packageName));
            startActivity(intent);
        } catch (ActivityNotFoundException e)
        {
            // In case of error
            startActivity(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
        }
    }

    // processing animation view
    private void animateToFileList(ImageView imageCopy)
    {
        // Places the copy image at the record button, then slides it onto the file list tab. With
        // the button at (500, 1200), the tab at (100, 50) and a tab size of 80×60, the shift is
        // -(500-100+40) = -440 on x and -(1200-50+60) = -1210 on y.
        RelativeLayout.LayoutParams lpView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lpView.setMargins(startButtonLocation[0] + imageCopy.getWidth() / 2, startButtonLocation[1], 0, 0);
        imageCopy.setLayoutParams(lpView);
        animateView(imageCopy, -(startButtonLocation[0] - fileListLocation[0] + fileListTab.getWidth() / 2), -(startButtonLocation[1] - fileListLocation[1] + fileListTab.getHeight()));
    }

    private void animateView(ImageView imageCopy, int x, int y)
    {
        // The image is shown for a one-second slide. Because fillAfter is false it does not stay
        // at the end position. ViewAnimationListener receives the animation events.
        imageCopy.setVisibility(View.VISIBLE);
        TranslateAnimation anim = new TranslateAnimation(0, x, 0, y);
        anim.setDuration(1000);
        anim.setFillAfter(false);
        anim.setAnimationListener(new ViewAnimationListener(appContext, imageCopy));
        imageCopy.startAnimation(anim);
    }

    public void onRecordingConflict()
    {
        // Handles the conflict broadcast. The UI and RecorderController are reset, the shared
        // counter is zeroed and the partial file at the current path is deleted before the user is
        // warned. With extension 1 the WAV service path is used, and the recording flag, time,
        // size and notification are also reset here.
        resetBookmarks();
        pauseButton.setEnabled(false);
        playCurrentButton.setEnabled(false);
        recordStartButton.setImageResource(obtainStyledAttributes(new int[]{R.attr.IconStarRecordtMain}).getResourceId(0, 0));
        RecorderService.recordingState = RecorderService.STATE_START;
        RecorderController.reset();
        RecorderService.count = 0;
        visualizer.clear();
        String filePath = "";
        if (RecorderPreference.getExtension(appContext) == 1)
        {
            filePath = RecordServiceWAV.getFilePath();
            RecorderService.recordingState = RecorderService.STATE_START;
            RecorderService.setRecording(false);
            playCurrentButton.setEnabled(false);
            elapsedTimeText.setText("00:00");
            fileSizeText.setText("0 Kb");
            cancelNotification();
        } else
        {
            filePath = RecorderService.getFilePath();
        }
        File f = new File(filePath);
        if (f.exists())
        {
            f.delete();
        }
        String msg = getResources().getString(R.string.noti_conflict_recorder);
        showMessageDialog(appContext.getString(R.string.title_warning), msg);
    }

    // Show dialog re-select miss SDcard
    private Dialog showSdCardDialog()
    {
        // Shown when the SD card is missing. The phone storage button switches the saved location
        // back to the default path; Close leaves it unchanged.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_check_sdcard);
        TextView btnPhoneStorage = (TextView) dialog.findViewById(R.id.btn_phone_storage);
        btnPhoneStorage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                RecorderPreference.setPathCurrent(appContext, RecorderPreference.getPathDefault(appContext));
                dialog.dismiss();
            }
        });

        TextView btnClose = (TextView) dialog.findViewById(R.id.btn_close);
        btnClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
        dialog.show();
        return dialog;
    }

    private void cancelNotification()
    {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(RecorderService.NOTIFICATION_ID);
    }

    private void setBlinking(int setting)
    {
        // A setting of 1 stops the blink loop and leaves the pause icon shown. Any other value
        // schedules the loop's first run after blinkInterval.
        if (setting == 1)
        {
            blinkHandler.removeCallbacks(blinkRunnable);
            pauseButton.setVisibility(View.VISIBLE);
        } else
        {
            blinkHandler.postDelayed(blinkRunnable, blinkInterval);
        }
    }

    private AdView createBanner(Context context, AdListener listener)
    {
        // Uses the exit-dialog ad unit and the application context, which outlives this activity,
        // for the static exitAdView.
        return createBannerAd(context.getApplicationContext(), context.getString(R.string.banner_med_dialog_exit), listener);
    }

    private AdView createBannerAd(Context context, String unitId, AdListener listener)
    {
        // Loading starts immediately, and the view stays GONE until a listener makes it visible.
        AdView adView = new AdView(context);
        adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        adView.setAdUnitId(unitId);
        adView.loadAd(adRequest);
        if (listener != null)
        {
            adView.setAdListener(listener);
        }
        adView.setVisibility(View.GONE);
        return adView;
    }

    private void loadExitAd()
    {
        // Loaded during onCreate, before any exit dialog exists. The listener shows the ad when
        // loading succeeds and hides it on failure.
        exitAdView = createBanner(this, new AdListener()
        {
            @Override
            public void onAdFailedToLoad(int errorCode)
            {
                super.onAdFailedToLoad(errorCode);
                if (exitAdView != null)
                {
                    exitAdView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAdLoaded()
            {
                super.onAdLoaded();
                if (exitAdView != null)
                {
                    exitAdView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void showExitDialog()
    {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder = alertBuilder.setTitle(R.string.msg_exit_app);
        View titleView = getLayoutInflater().inflate(R.layout.dialog_exit_app_3, null);
        LinearLayout exitAdLayout = (LinearLayout) titleView.findViewById(R.id.ll_ads_container_exit);
        attachAd(exitAdLayout, exitAdView);
        // The checkbox writes exitSelectionKey on every change, so a checked box persists even if
        // the user then answers No.
        final CheckBox neverShowAgainBox = (CheckBox) titleView.findViewById(R.id.cb_never_show_again);
        alertBuilder.setView(titleView);
        neverShowAgainBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                SharedPreferences.Editor editor = getSharedPreferences(exitPrefsName, MODE_PRIVATE).edit();
                editor.putBoolean(exitSelectionKey, isChecked);
                editor.apply();
            }
        });

        alertBuilder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The flag is set before the delayed call so that the re-entered onBackPressed
                // takes the exit branch.
                exitConfirmed = true;
                exitDialog.dismiss();
                exitAfterDelay();
            }
        });
        alertBuilder.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        });
        exitDialog = alertBuilder.create();
        exitDialog.show();
    }

    private void attachAd(ViewGroup layout, AdView ads)
    {
        try
        {
            if (ads != null)
            {
                // A view can have only one parent, so the shared exitAdView is detached from the
                // previous dialog's container before being added here. removeAllViews on that
                // parent also clears anything else it held. Exceptions are swallowed, leaving the
                // dialog without the ad.
                if (ads.getParent() != null)
                {
                    ((ViewGroup) ads.getParent()).removeAllViews();
                }
                layout.setVisibility(View.VISIBLE);
                layout.removeAllViews();
                layout.addView(ads);
            }
        } catch (Exception ignored)
        {
        }

    }

    private void exitAfterDelay()
    {
        // Waits 150 ms so the dialog's dismissal is processed before onBackPressed runs again with
        // exitConfirmed set.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                onBackPressed();
            }
        }, 150);
    }


    public BroadcastReceiver endReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The screen takes on the stopped look and RecorderController is reset.
            onRecordingStopped();
            RecorderController.reset();
        }
    };

    public BroadcastReceiver conflictReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            onRecordingConflict();
        }
    };
    // Receive message from audio recorder service
    private BroadcastReceiver stateReceiver = new BroadcastReceiver()
    {
        @Override
        public synchronized void onReceive(Context context, Intent intent)
        {
            // Handles only one extra per intent, checked in this order. is_recording becomes state
            // 1 or 0 in recorderStatus. error_code is passed on as an error. is_imcoming_call
            // stops and resets as endReceiver does.
            if (intent == null)
            {
                return;
            }
            if (intent.hasExtra("is_recording"))
            {
                boolean isRecording = intent.getBooleanExtra("is_recording", false);
                int state = isRecording ? 1 : 0;
                RecorderController.recorderStatus.setState(state);
            } else if (intent.hasExtra("error_code"))
            {
                int errorCode = intent.getIntExtra("error_code", 0);
                RecorderController.recorderStatus.setError(errorCode);
            } else if (intent.hasExtra("is_imcoming_call"))
            {
                onRecordingStopped();
                RecorderController.reset();
            }
        }
    };

    View.OnClickListener scrollLeftListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Scrolls by one label: the first label's width plus the 15 px left margin that
            // refreshBookmarks gives each label. bookmarkLayout must hold at least one label.
            // scrollRightListener uses the same step in the other direction.
            bookmarkScroll.scrollTo(bookmarkScroll.getScrollX() - (bookmarkLayout.getChildAt(0).getWidth() + 15), bookmarkScroll.getScrollY());
        }
    };

    View.OnClickListener scrollRightListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            bookmarkScroll.scrollTo(bookmarkScroll.getScrollX() + (bookmarkLayout.getChildAt(0).getWidth() + 15), bookmarkScroll.getScrollY());
        }
    };

    public void updateVisualizerAmplitude(float amplitude)
    {
        // Appends one sample, then invalidates so the view redraws on the next frame.
        visualizer.addAmplitude(amplitude);
        visualizer.invalidate();
    }

    // Rebuild the bookmark labels from the current bookmark list
    private void refreshBookmarks()
    {
        // Rebuilds every label from scratch, so the strip matches the list after both adds and
        // clears. Each label shows its bookmark as formatted time, in white or black text
        // depending on the theme. After layout the strip scrolls to its right end so the newest
        // bookmark is visible.
        if (RecorderController.bookmarks == null)
        {
            return;
        }
        bookmarkLayout.removeAllViews();
        LinearLayout.LayoutParams lpBookmark = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpBookmark.setMargins(15, 0, 0, 0);
        int backgroundRes = obtainStyledAttributes(new int[]{R.attr.BgColorBookmark}).getResourceId(0, 0);
        for (int i = 0; i < RecorderController.bookmarks.size(); i++)
        {
            TextView bookmarkText = new TextView(appContext);
            bookmarkText.setText(AppUtils.formatTime(RecorderController.bookmarks.get(i)));
            bookmarkText.setLayoutParams(lpBookmark);
            int colorRes;
            if (RecorderPreference.getThemeApplication(appContext))
            {
                colorRes = R.color.white;
            } else
            {
                colorRes = R.color.black;
            }
            bookmarkText.setTextColor(getResources().getColor(colorRes));
            bookmarkText.setBackgroundResource(backgroundRes);
            bookmarkLayout.addView(bookmarkText);
        }
        bookmarkScroll.post(new Runnable()
        {
            @Override
            public void run()
            {
                bookmarkScroll.fullScroll(View.FOCUS_RIGHT);
            }
        });
        // The arrows appear once there are more than 6 bookmarks; only resetBookmarks hides them
        // again.
        if (RecorderController.bookmarks.size() > 6)
        {
            swipeLeftButton.setVisibility(View.VISIBLE);
            swipeRightButton.setVisibility(View.VISIBLE);
        }
    }

    // Clear the bookmark list and hide the scroll arrows
    private void resetBookmarks()
    {
        // Empties the shared bookmark list itself, not just the labels, so a later
        // refreshBookmarks shows none either.
        swipeLeftButton.setVisibility(View.INVISIBLE);
        swipeRightButton.setVisibility(View.INVISIBLE);
        if (RecorderController.bookmarks != null)
        {
            RecorderController.bookmarks.clear();
        }
        bookmarkLayout.removeAllViews();
    }

    // Update information time elapsed and file size when user re-record
    private void updateRecordingTime()
    {
        if (elapsedTimeText != null)
        {
            // Both labels are derived from RecorderService.count: the time through
            // AppUtils.formatTime and the size through UtilsFun.getFileSize, then formatFileSize.
            elapsedTimeText.setText(AppUtils.formatTime(RecorderService.count));
        }
        if (fileSizeText != null)
        {
            fileSizeText.setText(formatFileSize(UtilsFun.getFileSize(appContext, RecorderService.count)));
        }
    }

    private void onRecordingStopped()
    {
        // Common stop path: playback is re-enabled at full alpha, blinking stops with the pause
        // icon shown, and the theme's start icon is restored.
        playCurrentButton.setEnabled(true);
        playCurrentButton.setAlpha(1f);
        setBlinking(1);
        recordStartButton.setImageResource(obtainStyledAttributes(new int[]{R.attr.IconStarRecordtMain}).getResourceId(0, 0));
    }

    public void updateStorageRemaining(int storage)
    {
        // Clears the not-computable flag and shows the label. A storage value of 1 selects the SD
        // card memory and time; any other value selects phone storage.
        RecorderService.isCantCalFreeSpace = false;
        if (!remainText.isShown())
        {
            remainText.setVisibility(View.VISIBLE);
        }
        if (storage == 1)
        {
            remainText.setText(storageInfoPrefix + " " + RecorderService.storageMemorySDCard + RecorderService.storageTimeSDCard);
        } else
        {
            remainText.setText(storageInfoPrefix + " " + RecorderService.storageMemory + RecorderService.storageTime);
        }
    }

    View.OnClickListener trashListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            startActivity(new Intent(appContext, RecycleBinActivity.class));
        }
    };

    private void maybeShowRemoveAdsDialog()
    {
        // Shows the dialog only when the exit counter is exactly 3, then sets it to 1, so it
        // returns after two more counted exits.
        if (RecorderPreference.getCountShowAdsListView(appContext) == 3)
        {
            showRemoveAdsDialog();
            RecorderPreference.setCountShowAdsListView(appContext, 1);
        }
    }

    private void showRemoveAdsDialog()
    {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_remove_ads);
        TextView btnOK = (TextView) dialog.findViewById(R.id.btn_ok);
        TextView btnCancel = (TextView) dialog.findViewById(R.id.btn_cancel);

        // Open the store page
        btnOK.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens the app's store page. If no activity can handle it, the failure is logged
                // and the dialog still closes.
                try
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.evtevel.voicerecorder.recorder"));
                    startActivity(intent);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });
        // Close the dialog
        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
