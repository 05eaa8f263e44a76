/*
 * Lists the saved recordings and drives a mini player, sorting, search, rename, share, cut and
 * delete for them. loadFileList scans the remembered recording folders and merges those files with
 * the records cached by RecordingRepository. It then filters the result by the search text and
 * sorts it by the stored preference. refreshList hands that result to the PlayerQueue adapter and
 * derives the playing row again from currentPath. Playback runs through static ServiceMediaPlayer
 * calls, and events sent through the static sendUiMessage reach MessageHandler on the main thread.
 * Static state (fileList, PlayerQueue's current index, PlaybackState's list-open flag,
 * PlayMode.mode) links this screen to the player, so each action that reorders or removes rows
 * must realign that index.
 */
package com.evtevel.voicerecorder.recorder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.misoundrecorder.RecorderPreference;
import com.android.misoundrecorder.RecorderService;
import com.android.misoundrecorder.UtilsFun;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.evtevel.voicerecorder.recorder.cutter.RingtoneEditActivity;
import com.evtevel.voicerecorder.recorder.mediaplayer.ServiceMediaPlayer;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;

import unnamed.AdSettings;
import unnamed.AppUtils;
import unnamed.FileDetails;
import unnamed.FileUtils;
import unnamed.PlaybackState;
import unnamed.PlayMode;
import unnamed.PlayerQueue;
import unnamed.RecordedFile;
import unnamed.RecordingRepository;

/**
 * Holds both the recording list and the mini player bar. The accessibility lint warning is
 * suppressed because the search box gets a touch listener that returns false instead of calling
 * performClick.
 */
@SuppressLint("ClickableViewAccessibility")
public class ListFileActivity extends Activity{
    private ListView listView;
    private EditText searchEditText;
    private ProgressDialog progressDialog;
    /**
     * Same object as this, kept so anonymous listeners can pass the activity as a Context, where a
     * bare this would be the listener.
     */
    private ListFileActivity activity;
    /**
     * The most recent warning dialog; its Ok button dismisses it through this field, so a newer
     * warning replaces the reference.
     */
    AlertDialog warningDialog;
    private LinearLayout bottomListLayout, controlLayout, sortMenuLayout, slideLayout, optionMenuLayout, sortMenuOptionLayout, deleteMenuLayout, removeAdsLayout;
    private LinearLayout sortByNameLayout, sortByDateLayout, sortBySizeLayout, sortByDurationLayout, sortAscendingLayout, sortDescendingLayout;
    private ImageView clearSearchIcon,menuButton, backButton, btnSearchList, playPauseIcon,cutIcon ,nextIcon, previousIcon, stopIcon , sortAscendingIcon, sortDescendingIcon;
    private ImageView sortByDateIcon, sortByNameIcon, sortBySizeIcon, sortByDurationIcon,deleteTopIcon, renameTopIcon, searchTopIcon, shareTopIcon;
    private TextView noFileText, cancelButton, okButton, songNameText, elapseTimeText, durationText, totalFilesText, hideSearchText;
    private RelativeLayout searchLayout, playPauseLayout;
    /**
     * Static and replaced on every loadFileList call. playFileAt, playNext, playNextRepeatAll and
     * onResume index it with PlayerQueue positions, so it must be rebuilt together with the
     * adapter contents, as refreshList and refreshAfterDelete do.
     */
    public static ArrayList<RecordedFile> fileList;
    private SeekBar progressSeekBar;
    /**
     * Set in onDestroy. MessageHandler ignores every message once it is true, because the static
     * uiHandler can still be reached after the screen is gone.
     */
    private boolean destroyed;
    /**
     * Order is fixed in onCreate as date, name, duration, size, so sort type n (1 to 4) maps to
     * sortIcons[n - 1].
     */
    private ImageView[] sortIcons= new ImageView[4];
    private Dialog itemDialog;
    /**
     * Path of the row whose item menu is open. The menu actions find the row again by this path,
     * because positions can shift while the menu is showing.
     */
    private String selectedPath;
    /**
     * Static so other code can post to this screen through sendUiMessage. Each onCreate replaces
     * it, and before the first onCreate sends are dropped.
     */
    private static Handler uiHandler;
    public InterstitialAd interstitialAd;
    private AdView bannerAd;
    private static ListFileActivity instance;
    /**
     * True from the first interstitial request until that ad's first onAdLoaded. Only that first
     * load is shown; ads reloaded after a close stay unshown.
     */
    private boolean adPending = false;
    private PlayerQueue adapter;
    /**
     * searchQuery is the live search text that loadFileList passes to filterByName, and is null
     * until the user types. currentPath is the file the mini player is on; after each rebuild the
     * playing index is derived again from it.
     */
    private String searchQuery, currentPath;
    /**
     * Kept so showRenameDialog can refuse to open a second rename dialog while one is showing.
     */
    private Dialog renameDialog = null;

    /**
     * Posts a message with code what and arg1 = arg to the handler of the latest created list
     * screen. Before any onCreate has run, uiHandler is null and the call does nothing.
     */
    public static void sendUiMessage(int what, int arg) {
        if (uiHandler != null) {
            Message msg = Message.obtain(null, what);
            msg.arg1 = arg;
            uiHandler.sendMessage(msg);
        }
    }

    /**
     * Behaves exactly like sendUiMessage: the message carries what and arg1 and is dropped when no
     * handler exists yet.
     */
    public static void sendUiArg(int what, int arg)
    {
        if(uiHandler!=null)
        {
            Message msg = Message.obtain(null, what);
            msg.arg1 = arg;
            uiHandler.sendMessage(msg);
        }
    }

    /**
     * Builds the screen in a fixed order: window feature and theme before setContentView, view
     * lookups and listeners next, then the adapter from a first disk scan, and ads last when
     * enabled.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, or the framework rejects the window feature.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The theme is picked from the stored preference before inflation, so the styled icon
        // attributes used later (IconPlayMini, IconSearch and others) resolve for the right theme.
        int styleTheme = RecorderPreference.getThemeApplication(this) ? R.style.My_Theme_Dark : R.style.My_Theme_Light;
        setTheme(styleTheme);
        setContentView(R.layout.activity_list_file);
        this.activity = this;
        instance = this;
        destroyed = false;
        // -1 marks that no row is current, so the top bar actions return early until something
        // plays.
        PlayerQueue.setCurrentIndex(-1);
        // A fresh handler bound to this instance replaces any earlier one, so later static sends
        // reach only this screen.
        uiHandler = new MessageHandler();
        listView = (ListView) findViewById(R.id.listview_file);
        searchEditText = (EditText) findViewById(R.id.edt_seach);

        // Turns off keyboard suggestions for the search field. Later lines call methods on
        // searchEditText without this check.
        if (searchEditText != null) {
            searchEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }

        clearSearchIcon = (ImageView) findViewById(R.id.image_delete_search);
        hideSearchText = (TextView) findViewById(R.id.tv_hide_box_search);
        hideSearchText.setOnClickListener(btnSearchListener);
        btnSearchList = (ImageView) findViewById(R.id.btn_search_list);
        menuButton = (ImageView) findViewById(R.id.image_menu);
        backButton = (ImageView) findViewById(R.id.btn_back);
        backButton.setOnClickListener(backListener);
        // A spinner dialog that cannot be dismissed by the user; it is only configured here.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(R.string.progress_dialog_saving);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        bottomListLayout = (LinearLayout) findViewById(R.id.layout_bottom_list);
        cancelButton = (TextView) findViewById(R.id.btn_cancel_list);
        okButton = (TextView) findViewById(R.id.btn_ok_list);
        cancelButton.setOnClickListener(cancelListener);
        okButton.setOnClickListener(okListener);
        progressSeekBar = (SeekBar) findViewById(R.id.progress_seekbar);
        progressSeekBar.setOnSeekBarChangeListener(seekBarListener);
        elapseTimeText = (TextView) findViewById(R.id.elapse_time);
        durationText = (TextView) findViewById(R.id.duration_time);
        searchLayout = (RelativeLayout) findViewById(R.id.layout_search);
        noFileText = (TextView) findViewById(R.id.tv_no_file);
        slideLayout = (LinearLayout) findViewById(R.id.layout_slide);
        deleteTopIcon = (ImageView) findViewById(R.id.btn_delete_top_bar);
        shareTopIcon = (ImageView) findViewById(R.id.btn_share_top_bar);
        renameTopIcon = (ImageView) findViewById(R.id.btn_rename_top_bar);
        searchTopIcon = (ImageView) findViewById(R.id.btn_search_top_bar);
        deleteTopIcon.setOnClickListener(deleteTopListener);
        shareTopIcon.setOnClickListener(shareListener);
        renameTopIcon.setOnClickListener(renameListener);
        searchTopIcon.setOnClickListener(btnSearchListener);
        removeAdsLayout = (LinearLayout) findViewById(R.id.tv_remove_ads);
        removeAdsLayout.setOnClickListener(removeAdsListener);

        // The remove-ads entry is shown only when ads are enabled; otherwise it keeps its layout
        // visibility.
        if (AdSettings.adsEnabled) {
            removeAdsLayout.setVisibility(View.VISIBLE);
        }

        optionMenuLayout = (LinearLayout) findViewById(R.id.layout_menu_option);
        sortMenuOptionLayout = (LinearLayout) findViewById(R.id.layout_menu_sort);
        deleteMenuLayout = (LinearLayout) findViewById(R.id.layout_menu_delete);
        sortMenuOptionLayout.setOnClickListener(sortMenuListener);
        deleteMenuLayout.setOnClickListener(deleteMenuListener);
        controlLayout = (LinearLayout) findViewById(R.id.layout_control);
        controlLayout.setOnClickListener(controlListener);
        previousIcon = (ImageView) findViewById(R.id.iv_control_pre);
        previousIcon.setOnClickListener(previousListener);
        nextIcon = (ImageView) findViewById(R.id.iv_control_next);
        nextIcon.setOnClickListener(nextListener);
        playPauseIcon = (ImageView) findViewById(R.id.iv_control_play_pause);
        playPauseIcon.setOnClickListener(playPauseListener);
        playPauseLayout = (RelativeLayout) findViewById(R.id.rl_control_play_pause);
        playPauseLayout.setOnClickListener(playPauseListener);
        songNameText = (TextView) findViewById(R.id.tv_name_song);
        stopIcon = (ImageView) findViewById(R.id.iv_control_stop);
        stopIcon.setOnClickListener(stopListener);
        cutIcon = (ImageView) findViewById(R.id.iv_control_cut);
        cutIcon.setOnClickListener(cutListener);
        sortMenuLayout = (LinearLayout) findViewById(R.id.layout_sort_option);
        sortByDateLayout = (LinearLayout) findViewById(R.id.layout_sort_by_date);
        sortByNameLayout = (LinearLayout) findViewById(R.id.layout_sort_by_name);
        sortByDurationLayout = (LinearLayout) findViewById(R.id.layout_sort_by_duration);
        sortAscendingLayout = (LinearLayout) findViewById(R.id.layout_sort_ascending);
        sortDescendingLayout = (LinearLayout) findViewById(R.id.layout_sort_descending);
        sortBySizeLayout = (LinearLayout) findViewById(R.id.layout_sort_by_size);
        sortByDateIcon = (ImageView) findViewById(R.id.image_sort_by_date);
        sortByNameIcon = (ImageView) findViewById(R.id.image_sort_by_name);
        sortByDurationIcon = (ImageView) findViewById(R.id.image_sort_by_duration);
        sortBySizeIcon = (ImageView) findViewById(R.id.image_sort_by_size);
        sortAscendingIcon = (ImageView) findViewById(R.id.image_sort_ascending);
        sortDescendingIcon = (ImageView) findViewById(R.id.image_sort_descending);
        sortIcons[0] = sortByDateIcon;
        sortIcons[1] = sortByNameIcon;
        sortIcons[2] = sortByDurationIcon;
        sortIcons[3] = sortBySizeIcon;
        totalFilesText = (TextView) findViewById(R.id.total_files);
        // Syncs the ascending/descending icons with the stored direction before the list is first
        // shown.
        updateSortDirectionIcon(RecorderPreference.getSortAscending(activity));
        // The first loadFileList runs with searchQuery still null, so the list starts unfiltered
        // and sorted by the stored type.
        adapter = new PlayerQueue(this, loadFileList());
        listView.setAdapter(adapter);

        // Every keystroke stores the text and runs refreshList, which rescans all recording
        // folders from disk, filters and sorts.
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence cs, int str, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence cs, int str, int i1, int i2) {
                searchQuery = cs.toString();
                // Both branches hide btnSearchList; only the clear icon follows whether the text
                // is empty.
                if (cs.toString().equals("")) {
                    clearSearchIcon.setVisibility(View.GONE);
                    btnSearchList.setVisibility(View.GONE);
                } else {
                    clearSearchIcon.setVisibility(View.VISIBLE);
                    btnSearchList.setVisibility(View.GONE);
                }
                refreshList();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });



        // Any touch on the search box closes the sort menu. Returning false leaves focus and
        // cursor handling to the EditText.
        searchEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                sortMenuLayout.setVisibility(View.GONE);
                return false;
            }
        });

        // Toggles the soft keyboard: it hides the keyboard if the box has focus and focuses the
        // box and shows the keyboard otherwise. clearSearch then empties the text, which refreshes
        // the list through the watcher.
        clearSearchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (searchEditText.isFocused()) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                } else {
                    searchEditText.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
                }
                clearSearch();
            }
        });

        // Closes both menus if either is showing; otherwise sizes the option menu to its longest
        // label and opens it.
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (optionMenuLayout.isShown() || sortMenuLayout.isShown()) {
                    optionMenuLayout.setVisibility(View.GONE);
                    sortMenuLayout.setVisibility(View.GONE);
                } else {
                   optionMenuLayout.getLayoutParams().width = measureOptionMenuWidth();
                    optionMenuLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        // Tapping the active sort type flips the direction; tapping another type switches to it
        // and keeps the direction. Example: type 1 ascending, tap date, and the list becomes
        // descending by date.
        sortByDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (RecorderPreference.getSortType(activity) == 1) {
                    // Both direction preferences receive the negation of the current ascending
                    // value.
                    RecorderPreference.setSortDirection(activity, !RecorderPreference.getSortAscending(activity));
                    RecorderPreference.setSortAscending(activity, !RecorderPreference.getSortAscending(activity));
                } else {
                    RecorderPreference.setSortType(activity, 1);
                }

                refreshList();
                sortMenuLayout.setVisibility(View.GONE);
                updateSortDirectionIcon(RecorderPreference.getSortAscending(activity));
                updateSortIcons(RecorderPreference.getSortType(activity));
                PlayerQueue.setCurrentIndex(adapter.indexOf(currentPath));
            }
        });

        // Same toggle rule as the date entry, for sort type 2 (name).
        sortByNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (RecorderPreference.getSortType(activity) == 2) {
                    RecorderPreference.setSortDirection(activity, !RecorderPreference.getSortAscending(activity));
                    RecorderPreference.setSortAscending(activity, !RecorderPreference.getSortAscending(activity));
                } else {
                    RecorderPreference.setSortType(activity, 2);
                }

                refreshList();
                sortMenuLayout.setVisibility(View.GONE);
                updateSortDirectionIcon(RecorderPreference.getSortAscending(activity));
                updateSortIcons(RecorderPreference.getSortType(activity));
                PlayerQueue.setCurrentIndex(adapter.indexOf(currentPath));
            }
        });

        // Same toggle rule, for sort type 3. sortList leaves that type unsorted, so the rows keep
        // the order built by loadFileList and only the icons change.
        sortByDurationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (RecorderPreference.getSortType(activity) == 3) {
                    RecorderPreference.setSortDirection(activity, !RecorderPreference.getSortAscending(activity));
                    RecorderPreference.setSortAscending(activity, !RecorderPreference.getSortAscending(activity));
                } else {
                    RecorderPreference.setSortType(activity, 3);
                }

                refreshList();
                sortMenuLayout.setVisibility(View.GONE);
                updateSortDirectionIcon(RecorderPreference.getSortAscending(activity));
                updateSortIcons(RecorderPreference.getSortType(activity));
                PlayerQueue.setCurrentIndex(adapter.indexOf(currentPath));
            }
        });

        // Same toggle rule, for sort type 4 (size).
        sortBySizeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (RecorderPreference.getSortType(activity) == 4) {
                    RecorderPreference.setSortDirection(activity, !RecorderPreference.getSortAscending(activity));
                    RecorderPreference.setSortAscending(activity, !RecorderPreference.getSortAscending(activity));
                } else {
                    RecorderPreference.setSortType(activity, 4);
                }

                refreshList();
                sortMenuLayout.setVisibility(View.GONE);
                updateSortDirectionIcon(RecorderPreference.getSortAscending(activity));
                updateSortIcons(RecorderPreference.getSortType(activity));
                PlayerQueue.setCurrentIndex(adapter.indexOf(currentPath));
            }
        });

        // Acts only when the list is currently descending; a tap while already ascending leaves
        // the menu open and changes nothing.
        sortAscendingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!RecorderPreference.getSortAscending(activity)) {
                    RecorderPreference.setSortAscending(activity, !RecorderPreference.getSortAscending(activity));
                    refreshList();
                    sortMenuLayout.setVisibility(View.GONE);
                    updateSortDirectionIcon(RecorderPreference.getSortAscending(activity));
                    updateSortIcons(RecorderPreference.getSortType(activity));
                }
            }
        });

        // Mirror of the ascending entry: acts only when the list is currently ascending.
        sortDescendingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (RecorderPreference.getSortAscending(activity)) {
                    RecorderPreference.setSortAscending(activity, !RecorderPreference.getSortAscending(activity));
                    refreshList();
                    sortMenuLayout.setVisibility(View.GONE);
                    updateSortDirectionIcon(RecorderPreference.getSortAscending(activity));
                    updateSortIcons(RecorderPreference.getSortType(activity));
                }
            }
        });
        // Runs after the adapter exists, since updateFileCount reads adapter.getCount().
        updateFileCount();
        updateSortIcons(RecorderPreference.getSortType(this));

        // Loads a banner and one interstitial. adPending makes the interstitial appear as soon as
        // its first load completes.
        if (AdSettings.adsEnabled) {
            loadBannerAd();
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.full_open_list));
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
            adPending = true;
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Shows the interstitial only on the first load; adPending is cleared on every
                    // load either way.
                    if (adPending && interstitialAd != null && interstitialAd.isLoaded())
                        interstitialAd.show();
                    adPending = false;
                }

                @Override
                public void onAdClosed() {
                    // Requests a new interstitial after each close. With adPending now false, that
                    // ad loads but is not shown.
                    loadInterstitialAd();
                }
            });
        }
    }

    /**
     * Called only from the interstitial listener, so interstitialAd already exists.
     */
    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Creates the banner hidden. It is attached and requested only after AppUtils.setupBannerAd
     * accepts it.
     */
    private void loadBannerAd() {
        LinearLayout ll = (LinearLayout) findViewById(R.id.ll_ads);
        bannerAd = new AdView(activity);
        bannerAd.setVisibility(View.GONE);

        // The banner is added to the layout only when setupBannerAd accepts it, and stays hidden until
        // onAdLoaded.
        if (!AppUtils.setupBannerAd(this, bannerAd)) return;

        bannerAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                bannerAd.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });

        // The view is added to the ads container before the request, and becomes visible in
        // onAdLoaded.
        ll.addView(bannerAd);
        AdRequest adRequest = new AdRequest.Builder().build();
        bannerAd.loadAd(adRequest);
    }

    /**
     * Copies the path of the given adapter row into currentPath. Out-of-range positions, including
     * -1, leave currentPath unchanged; for example, with 3 rows position 3 returns at once.
     */
    private void updatePath(int position) {
        if (position < 0 || adapter.getCount() <= position) return;
        currentPath = adapter.getItemAt(position).getPath();
    }

    /**
     * Syncs the screen with playback that may have changed on another screen: the current path,
     * progress and play button state, and whether the mini player bar shows.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // PlayerQueue's index may have been moved by the player screen, so currentPath is taken
        // from it before anything else uses the path.
        updatePath(PlayerQueue.getCurrentIndex());
        optionMenuLayout.setVisibility(View.GONE);
        sortMenuLayout.setVisibility(View.GONE);
        updateFileCount();
        // Shows the service's current position first; when PlayMode.mode is 0 the progress is then
        // reset to zero.
        updateProgress(ServiceMediaPlayer.getCurrentPosition());
        if (PlayMode.mode == 0) {
            updateProgress(0);
        }

        // The flag is set by MessageHandler case 1 and cleared by the back exit, onDestroy and the
        // multi-delete menu. It decides whether the mini player is restored.
        boolean isListOpen = PlaybackState.isListOpen();
        if (isListOpen) {
            refreshList();
            // Guards the fileList lookup, so a stale index shows no name instead of failing.
            if (PlayerQueue.getCurrentIndex() >= 0 && PlayerQueue.getCurrentIndex() < fileList.size()) {
                String path = fileList.get(PlayerQueue.getCurrentIndex()).getPath();
                showFileName(path);
            }

            // Hides the player bar when no file is current or the current file has been removed
            // from disk.
            if (currentPath == null || !new File(currentPath).exists()) {
                slideLayout.setVisibility(View.GONE);
                controlLayout.setVisibility(View.GONE);
            } else {
                slideLayout.setVisibility(View.VISIBLE);
                controlLayout.setVisibility(View.VISIBLE);
            }

            updatePlayerControls();
            // Each PlayMode.mode value maps to one button state: 2 starts the blinking state, 0
            // shows the play icon, and 1 shows a steady icon.
            if (PlayMode.mode == 2) {
                setPlayButtonState(0);
            } else if (PlayMode.mode == 0) {
                playPauseIcon.setImageResource(obtainStyledAttributes(new int[]{R.attr.IconPlayMini}).getResourceId(0, 0));
            } else if (PlayMode.mode == 1) {
                setPlayButtonState(1);
            }
        } else {
            // When the list was not open, the rows are rebuilt and the player bar stays hidden,
            // and the playing index is left as it is.
            adapter.setItems(loadFileList());
            updateFileCount();
            slideLayout.setVisibility(View.GONE);
            controlLayout.setVisibility(View.GONE);
        }
        // Cleared again in onPause, so the flag tracks whether this list is on screen.
        ServiceMediaPlayer.listVisible = true;

        // The keep-screen-on flag is only added here; this class never clears it.
        if (RecorderPreference.getKeepScreenOn(this)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        if (bannerAd != null) {
            bannerAd.resume();
        }
    }

    /**
     * Opens the rename dialog only when the file still exists on disk; a missing file is ignored
     * without a message.
     */
    private void checkAndRename(RecordedFile item, int adapterPosition) {
        if (!item.getFile().exists()) return;
        showRenameDialog(item, adapterPosition);
    }

    /**
     * Builds a new alert each time; its Ok handler dismisses whichever dialog warningDialog holds
     * at that moment.
     */
    private void showWarning(String message) {
        warningDialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.title_warning))
                .setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        warningDialog.dismiss();
                    }
                })
                .create();
        warningDialog.show();
    }

    /**
     * Lets the user rename a file while keeping its folder and extension. On success it updates
     * currentPath, the playing index, the cached record and the list.
     */
    private void showRenameDialog(final RecordedFile recordedFile, final int selectedAdapterPosition) {
        // Returns when a rename dialog is already showing, so repeated taps do not stack dialogs.
        if (renameDialog != null && renameDialog.isShowing()) return;

        InputMethodManager service = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard up before the dialog appears, so the user can type in the name
        // field at once.
        service.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        final Dialog dialog = new Dialog(this, R.style.Theme_Dialog);
        this.renameDialog = dialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_rename_file);
        TextView okButton = (TextView) dialog.findViewById(R.id.btn_ok);
        TextView cancelButton = (TextView) dialog.findViewById(R.id.btn_cancel);
        final String pathOriginal = recordedFile.getPath();
        final EditText edtTxtNameFile = (EditText) dialog.findViewById(R.id.edt_file_name);

        if (edtTxtNameFile != null) {
            edtTxtNameFile.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }

        final String parentPath = recordedFile.getFile().getParent();
        final String oldName = recordedFile.getFile().getName();
        // Splits the name at its last dot. Example: "memo.v2.mp3" gives name "memo.v2" and
        // extension ".mp3". The file name must contain a dot.
        final String extension = oldName.substring(oldName.lastIndexOf("."));
        final String name = oldName.substring(0, oldName.lastIndexOf("."));
        edtTxtNameFile.setText(name);
        edtTxtNameFile.setSelection(name.length());
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strOriginalName = edtTxtNameFile.getText().toString();
                // The typed base name goes through UtilsFun.cutSpaceCharFirst, and renameFileUtils
                // receives the parent folder, the old name, the new base name and the kept
                // extension.
                String strNewName = UtilsFun.cutSpaceCharFirst(strOriginalName);
                final boolean fileRenamed = UtilsFun.renameFileUtils(activity, null, parentPath, oldName, strNewName, extension);

                if (!fileRenamed) {
                    showWarning(getResources().getString(R.string.error_file_was_not_be_rename));
                } else {
                    // Rebuilds the new path the same way the rename was requested. Example: parent
                    // "/rec", name "talk", extension ".wav" gives "/rec/talk.wav". Media scan
                    // broadcasts go out for both the new and the old path.
                    String pathNew = parentPath + "/" + strNewName + extension;
                    UtilsFun.sendBroadcastFile(activity, pathNew);
                    UtilsFun.sendBroadcastFile(activity, pathOriginal);

                    // If the renamed file is the playing one, currentPath follows it. The adapter
                    // still holds the old rows at this point, and refreshList below derives the
                    // index again after the rebuild.
                    if (pathOriginal.equals(currentPath)) {
                        currentPath = pathNew;
                        PlayerQueue.setCurrentIndex(adapter.indexOf(pathNew));
                    } else {
                        PlayerQueue.setCurrentIndex(adapter.indexOf(currentPath));
                    }
                    showFileName(currentPath);
                    // Looks up the cached record equal to recordedFile and updates its path. The
                    // passed object is then updated and saved through the repository as well.
                    int index = RecordingRepository.getInstance(activity).getRecords().indexOf(recordedFile);

                    if (index >= 0 && RecordingRepository.getInstance(activity).getRecords().size() >= index) {
                        RecordingRepository.getInstance(activity).getRecords().get(index).setPath(pathNew);
                    }
                    recordedFile.setPath(pathNew);
                    RecordingRepository.getInstance(activity).save(recordedFile);
                    refreshList();
                    // Scrolls to the renamed row after the rebuild, whatever the sort order has
                    // made its position.
                    listView.setSelection(adapter.indexOf(pathNew));
                }
                // On success and on failure alike, the keyboard is hidden and the dialog closes; a
                // failed rename leaves only the warning open.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(edtTxtNameFile.getWindowToken(), 0);
                dialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(edtTxtNameFile.getWindowToken(), 0);
                dialog.dismiss();
            }
        });

    dialog.show();
    }

    /**
     * Chooses the delete dialog for an item. A missing file gets a warning. Paths containing the
     * external storage root get showDeleteDialog, which honours the trash setting. Any other path
     * gets showTrashDeleteDialog, which deletes for good. Any exception shows the same warning.
     */
    private void confirmDelete(RecordedFile item, final int adapterPosition) {
        try {
            final File file = item.getFile();
            if (!file.exists()) {
                String title = getResources().getString(R.string.title_warning);
                String msg = getResources().getString(R.string.error_to_delete_file);
                UtilsFun.dialogWarning(activity, title, msg);
                return;
            }
            if (item.getPath().contains(Environment.getExternalStorageDirectory().toString())) {
                showDeleteDialog(item, adapterPosition);
            } else {
                showTrashDeleteDialog(item, adapterPosition);
            }
        } catch (Exception e) {
            String title = getResources().getString(R.string.title_warning);
            String msg = getResources().getString(R.string.error_to_delete_file);
            UtilsFun.dialogWarning(activity, title, msg);
            e.printStackTrace();
        }
    }

    /**
     * Builds the dialog for deleting one file. Its OK button either moves the file to trash or
     * deletes it, depending on the trash preference, then removes the row and fixes the playing
     * index.
     */
    private Dialog showDeleteDialog(final RecordedFile recordedFile, final int adapterPosition) {
        final String pathOriginal = recordedFile.getPath();
        // Shows only the part after the last slash. Example: "/rec/a.mp3" shows "a.mp3".
        int pStart = pathOriginal.lastIndexOf("/");
        String name = pathOriginal.substring(pStart + 1);
        final Dialog dialogDeleteSingle = new Dialog(this, R.style.Theme_Dialog);
        dialogDeleteSingle.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogDeleteSingle.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogDeleteSingle.setContentView(R.layout.dialog_delete_a_file);
        TextView nameFileDelete = (TextView) dialogDeleteSingle.findViewById(R.id.name_file);
        nameFileDelete.setText(name);
        TextView okButton = (TextView) dialogDeleteSingle.findViewById(R.id.btn_ok);
        TextView cancelButton = (TextView) dialogDeleteSingle.findViewById(R.id.btn_cancel);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean deleteSuccess = false;
                // In trash mode the file goes through FileUtils.moveToTrash, and the step counts
                // as a success without checking a result.
                if (RecorderPreference.getToggleTrash(activity)) {
                    FileUtils.moveToTrash(activity, null, recordedFile);
                    deleteSuccess = true;
                } else {
                    // A permanent delete updates the media scan, the stored record and the cached
                    // record list only when File.delete reports success; a failed delete changes
                    // nothing.
                    final boolean deleted = recordedFile.getFile().delete();
                    if (deleted) {
                        deleteSuccess = true;
                        UtilsFun.sendBroadcastFile(activity, pathOriginal);
                        RecordingRepository.getInstance(activity).deleteRecord(recordedFile);
                        try {
                            RecordingRepository.getInstance(activity).getRecords().remove(recordedFile);
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Removes the row by position, then shifts the playing index. Example: playing row
                // 5, deleting row 2 gives index 4. Deleting row 5 itself releases the player,
                // hides the bar and sets -1. refreshList then rebuilds from disk.
                if (deleteSuccess) {
                    adapter.getItems().remove(adapterPosition);
                    if (PlayerQueue.getCurrentIndex() == adapterPosition) {
                        ServiceMediaPlayer.release(activity);
                        controlLayout.setVisibility(View.GONE);
                        slideLayout.setVisibility(View.GONE);
                        PlayerQueue.setCurrentIndex(-1);
                    } else if (PlayerQueue.getCurrentIndex() > adapterPosition) {
                        PlayerQueue.setCurrentIndex(PlayerQueue.getCurrentIndex() - 1);
                    }
                    refreshList();
                }
                dialogDeleteSingle.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogDeleteSingle.dismiss();
            }
        });

        dialogDeleteSingle.show();
        return dialogDeleteSingle;
    }

    /**
     * Each pass hides icon i and then shows the icon for the selected type, so after the loop
     * exactly that icon is visible. Types outside 1 to 4 leave all four hidden.
     */
    private void updateSortIcons(int selectedSortIndex) {
        for (int i = 0; 4 > i; i++) {
            sortIcons[i].setVisibility(View.INVISIBLE);

            if (selectedSortIndex == 1) {
                sortIcons[0].setVisibility(View.VISIBLE);
            } else if (selectedSortIndex == 2) {
                sortIcons[1].setVisibility(View.VISIBLE);
            } else if (selectedSortIndex == 3) {
                sortIcons[2].setVisibility(View.VISIBLE);
            } else if (selectedSortIndex == 4) {
                sortIcons[3].setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Leaves selection mode and closes the sort menu and keyboard. The bottom bar is hidden only
     * when the cancel button itself was tapped.
     */
    View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == cancelButton) {
                bottomListLayout.setVisibility(View.GONE);
            }
            if (searchEditText.isFocused()) {
                searchEditText.clearFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
            }
            adapter.setSelectionMode(false);
            sortMenuLayout.setVisibility(View.GONE);
        }
    };

    View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onBackPressed();
        }
    };

    /**
     * Deletes the checked rows; the dialog counts them first and does nothing but show a notice if
     * none are checked.
     */
    View.OnClickListener okListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showDeleteMultiDialog();
        }
    };


    /**
     * Steps back 10000 ms, clamped at zero, and sends the position with command code 5. Example:
     * at 7000 ms it sends 0; at 25000 ms it sends 15000.
     */
    View.OnClickListener previousListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int currentPosition = ServiceMediaPlayer.getCurrentPosition() - 10000;
            if (currentPosition < 0) {
                currentPosition = 0;
            }
            ServiceMediaPlayer.sendCommand(activity, null, 5, currentPosition);
            updateProgress(currentPosition);
        }
    };

    /**
     * Steps forward 10000 ms, clamped at the duration. Example: duration 60000, position 55000, so
     * 60000 is sent.
     */
    View.OnClickListener nextListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int seekForward = 10000;
            int currentPosition = ServiceMediaPlayer.getCurrentPosition() + seekForward;
            if (currentPosition > ServiceMediaPlayer.getDuration()) {
                currentPosition = ServiceMediaPlayer.getDuration();
            }

            ServiceMediaPlayer.sendCommand(activity, null, 5, currentPosition);
            updateProgress(currentPosition);
        }
    };

    /**
     * While playing, it sends command 2 and switches to the blinking state. Otherwise it sends
     * command 3 with currentPath, shows a steady icon and restarts the progress display through
     * updatePlayerControls.
     */
    View.OnClickListener playPauseListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (ServiceMediaPlayer.isPlaying()) {
                ServiceMediaPlayer.sendCommand(activity, null, 2, -1);
                setPlayButtonState(0);
            } else {
                ServiceMediaPlayer.sendCommand(activity, currentPath, 3, -1);
                setPlayButtonState(1);
                updatePlayerControls();
            }
        }
    };

    /**
     * Stops playback, shows the play icon without blinking, ends the progress loop and resets the
     * bar and elapsed time to zero.
     */
    View.OnClickListener stopListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ServiceMediaPlayer.stop();
            TypedArray playMiniIcon = obtainStyledAttributes(new int[]{R.attr.IconPlayMini});
            playPauseIcon.setImageResource(playMiniIcon.getResourceId(0, 0));
            setPlayButtonState(1);
            stopProgressUpdates();
            updateProgress(0);
        }
    };

    /**
     * Clears the search before leaving, so the list is whole when the user returns, then opens the
     * player for currentPath with the slide-in transition.
     */
    View.OnClickListener controlListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            searchEditText.setText("");
            searchEditText.clearFocus();
            openPlayerWithCurrent();
            overridePendingTransition(R.anim.enter, R.anim.exit);
        }
    };

    /**
     * The position is sent only when a touch starts and when it ends; onProgressChanged is empty,
     * so dragging in between does not move playback.
     */
    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            ServiceMediaPlayer.sendCommand(activity, null, 5, seekBar.getProgress());
            updateProgress(seekBar.getProgress());
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            ServiceMediaPlayer.sendCommand(activity, null, 5, seekBar.getProgress());
            updateProgress(seekBar.getProgress());
        }
    };

    /**
     * Replaces the option menu with the sort menu, sized to fit its longest label.
     */
    View.OnClickListener sortMenuListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            optionMenuLayout.setVisibility(View.GONE);
            sortMenuLayout.getLayoutParams().width = measureSortMenuWidth();
            sortMenuLayout.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Toggles the search bar. The top icon changes with the state, and focus and keyboard follow
     * the bar.
     */
    View.OnClickListener btnSearchListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            optionMenuLayout.setVisibility(View.GONE);
            if (!searchLayout.isShown()) {
                TypedArray searchIcon = obtainStyledAttributes(new int[]{R.attr.IconSearch});
                searchTopIcon.setImageResource(searchIcon.getResourceId(0, 0));
                searchLayout.setVisibility(View.VISIBLE);
                searchEditText.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
            } else {
                TypedArray searchIcon = obtainStyledAttributes(new int[]{R.attr.IconSearchNot});
                searchTopIcon.setImageResource(searchIcon.getResourceId(0, 0));
                searchLayout.setVisibility(View.GONE);
                searchEditText.clearFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
            }
        }
    };

    /**
     * Toggles multi-select delete mode. Both directions clear the list-open flag, currentPath and
     * the playing index. Entering also hides the player bar and releases the player, so no file
     * stays playing while rows are chosen.
     */
    View.OnClickListener deleteMenuListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            PlaybackState.setListOpen(false);
            currentPath = "";
            optionMenuLayout.setVisibility(View.GONE);
            PlayerQueue.setCurrentIndex(-1);
            slideLayout.setVisibility(View.GONE);

            if (sortMenuLayout.getVisibility() == View.VISIBLE) {
                sortMenuLayout.setVisibility(View.GONE);
            }

            if (searchLayout.isShown()) {
                searchEditText.clearFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
            }

            if (bottomListLayout.isShown()) {
                progressSeekBar.setProgress(0);
                bottomListLayout.setVisibility(View.GONE);
                adapter.setSelectionMode(false);
            } else {
                okButton.setText(getResources().getString(R.string.dialog_delete));
                bottomListLayout.setVisibility(View.VISIBLE);
                adapter.setSelectionMode(true);
                controlLayout.setVisibility(View.GONE);
                ServiceMediaPlayer.release(activity);
            }
        }
    };

    /**
     * Clears the search first, which rebuilds the list if text was present, then offers to delete
     * the row at the playing index. Returns when no row is current.
     */
    View.OnClickListener deleteTopListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            clearSearch();

            if (PlayerQueue.getCurrentIndex() < 0 || adapter.getItems().size() < PlayerQueue.getCurrentIndex())
                return;

            RecordedFile item = adapter.getItemAt(PlayerQueue.getCurrentIndex());
            confirmDelete(item, PlayerQueue.getCurrentIndex());
        }
    };

    /**
     * Pauses with command 2 unless PlayMode.mode is 0, then opens RingtoneEditActivity on the
     * current file with request code 1. onActivityResult handles what comes back.
     */
    View.OnClickListener cutListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            setPlayButtonState(1);
            clearSearch();

            if (PlayMode.mode != 0) {
                ServiceMediaPlayer.sendCommand(activity, null, 2, -1);
            }

            if (PlayerQueue.getCurrentIndex() < 0 || adapter.getItems().size() < PlayerQueue.getCurrentIndex())
                return;
            RecordedFile item = adapter.getItemAt(PlayerQueue.getCurrentIndex());
            File cutFile = new File(item.getPath());
            if (!cutFile.exists()) return;

            try {
                // The flag is set before the editor starts; if starting throws, the exception is
                // printed and the flag stays set.
                RecorderService.isStartCut = true;
                Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(cutFile.getPath()));
                intent.setClassName(getPackageName(),RingtoneEditActivity.class.getName());
                startActivityForResult(intent, 1);
            } catch (Exception ce) {
                ce.printStackTrace();
            }
        }
    };

    /**
     * Opens this app's store page through ACTION_VIEW. If no app can handle it, the exception is
     * only printed.
     */
    View.OnClickListener removeAdsListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.evtevel.voicerecorder.recorder"));
                startActivity(intent);
            } catch (Exception ae) {
                ae.printStackTrace();
            }
        }
    };

    /**
     * Shares the current row's file as audio/mpeg through a chooser, with the stream URI from
     * FileUtils.getFileUri. Any exception, including from looking up the current row, is only
     * printed.
     */
    View.OnClickListener shareListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            clearSearch();

            try {
                RecordedFile item = adapter.getItemAt(PlayerQueue.getCurrentIndex());
                File shareFile = new File(item.getPath());
                if (!shareFile.exists()) return;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileUtils.getFileUri(activity, shareFile));
                shareIntent.setType("audio/mpeg");
                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.common_share)));
            } catch (Exception se) {
                se.printStackTrace();
            }
        }
    };

    /**
     * Clears the search, then opens the rename dialog for the row at the playing index; returns
     * when no row is current.
     */
    View.OnClickListener renameListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            clearSearch();

            if (PlayerQueue.getCurrentIndex() < 0 || adapter.getItems().size() < PlayerQueue.getCurrentIndex())
                return;
            RecordedFile item = adapter.getItemAt(PlayerQueue.getCurrentIndex());
            checkAndRename(item, PlayerQueue.getCurrentIndex());
        }
    };

    /**
     * Half-period of the button blink in ms: the icon toggles every 300 ms, one full on-off cycle
     * per 600 ms.
     */
    private int blinkDelay = 300;
    private Handler blinkHandler = new Handler();
    /**
     * Flips the play/pause icon's visibility and posts itself again. The surrounding layout is
     * enabled only while the icon is hidden. The loop runs until setPlayButtonState removes it.
     */
    private Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            if (playPauseIcon.isShown()) {
                playPauseIcon.setVisibility(View.GONE);
                playPauseLayout.setEnabled(true);
                blinkHandler.postDelayed(blinkRunnable, blinkDelay);
            } else {
                playPauseIcon.setVisibility(View.VISIBLE);
                playPauseLayout.setEnabled(false);
                blinkHandler.postDelayed(blinkRunnable, blinkDelay);
            }
        }
    };

    /**
     * Runs on the main thread and dispatches on message.what. Code 0 handles a finished track, 29
     * rebuilds after a delete, and 30 rebuilds the list. Code 1 shows and animates the player bar
     * for currentPath, starts progress and marks the list open.
     */
    @SuppressLint("HandlerLeak")
    class MessageHandler extends Handler {
        public MessageHandler() {
        }

        public void handleMessage(Message message) {
            if (destroyed) return;
            switch (message.what) {
                case 0:
                    onPlaybackCompleted();
                    break;
                case 29:
                    refreshAfterDelete();
                    break;
                case 30:
                    refreshList();
                    break;
                case 1:
                    controlLayout.setVisibility(View.VISIBLE);
                    slideLayout.setVisibility(View.VISIBLE);
                    Animation anim = AnimationUtils.loadAnimation(activity, R.anim.right_to_left_top_list);
                    slideLayout.startAnimation(anim);
                    showFileName(currentPath);
                    updatePlayerControls();
                    setPlayButtonState(1);
                    adapter.notifyDataSetChanged();
                    PlaybackState.setListOpen(true);
                    break;
            }
        }
    }

    /**
     * Shows the row count in brackets, for example 12 rows gives "[12]", then toggles the
     * empty-list text.
     */
    public void updateFileCount() {
        totalFilesText.setText("[" + adapter.getCount() + "]");
        updateEmptyView();
    }

    /**
     * Opens the per-row menu. Any menu already showing is dismissed first, so at most one exists.
     * Each action looks the row up again by selectedPath when tapped.
     */
    public void showItemMenu(final RecordedFile recordedFile, final int adapterPosition) {
        if (itemDialog != null && itemDialog.isShowing()) {
            itemDialog.dismiss();
        }

        this.itemDialog = new Dialog(this, R.style.Theme_Dialog);
        itemDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        itemDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        itemDialog.setContentView(R.layout.dialog_list_item_click);
        TextView mDialogTitle = (TextView) itemDialog.findViewById(R.id.dialog_title);
        LinearLayout mDialogRename = (LinearLayout) itemDialog.findViewById(R.id.dialog_rename);
        LinearLayout mDialogDelete = (LinearLayout) itemDialog.findViewById(R.id.dialog_delete);
        LinearLayout mDialogView = (LinearLayout) itemDialog.findViewById(R.id.dialog_view_remove);
        this.selectedPath = recordedFile.getPath();
        // The title comes from the adapter row at the given position, while the actions use
        // selectedPath taken from the passed item.
        RecordedFile itemSelect = adapter.getItems().get(adapterPosition);
        mDialogTitle.setText(itemSelect.getFile().getName());
        mDialogView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                itemDialog.dismiss();
            }
        });
        mDialogRename.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The row's current position is looked up again when the action runs, so a list
                // rebuilt while the menu was open still targets the same file.
                checkAndRename(recordedFile, adapter.indexOf(selectedPath));
                itemDialog.dismiss();
            }
        });
        mDialogDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                confirmDelete(recordedFile, adapter.indexOf(selectedPath));
                itemDialog.dismiss();
            }
        });
        // Closes the menu and shows a details dialog with name, modified time, location, size and
        // duration. If the file is gone the dialog is never shown.
        itemDialog.findViewById(R.id.dialog_view_detail).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                itemDialog.dismiss();
                Dialog dialog = new Dialog(activity);

                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setContentView(R.layout.dialog_detail);
                File file = new File(selectedPath);
                if (!file.exists()) return;
                TextView textLiveAgain = (TextView) dialog.findViewById(R.id.detail_live_again);
                TextView textLogService = (TextView) dialog.findViewById(R.id.detail_log_service);
                // The two extra detail lines appear only when FileDetails.detailsEnabled is set;
                // otherwise they keep their layout visibility.
                if (FileDetails.detailsEnabled) {
                    textLiveAgain.setVisibility(View.VISIBLE);
                    textLogService.setVisibility(View.VISIBLE);
                    textLiveAgain.setText(FileDetails.getLiveAgainText(activity, selectedPath));
                    textLogService.setText(FileDetails.getLogServiceText(activity, selectedPath));
                }

                ((TextView) dialog.findViewById(R.id.dialog_detail_name)).setText(file.getName());
                TextView idTimeCreat = (TextView) dialog.findViewById(R.id.dialog_detail_time_creat);
                Date timeCreat = new Date(file.lastModified());
                // Formats the last-modified time as year-month-day, two spaces, then 24-hour hours
                // and minutes, in the device locale.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd  HH:mm", Locale.getDefault());
                idTimeCreat.setText(sdf.format(timeCreat));
                String pathInternal = Environment.getExternalStorageDirectory().toString();
                TextView noteStorage = (TextView) dialog.findViewById(R.id.note_location);
                String temStorage  = "";
                // Labels a path as internal storage when it contains the external storage root,
                // and as SD card otherwise; the note text follows the same choice.
                if (selectedPath.contains(pathInternal)) {
                    temStorage = "[" + getResources().getString(R.string.internal_storage) + "] ";
                    noteStorage.setText(UtilsFun.noteStorage(activity,false));
                } else{
                    temStorage ="[" + getResources().getString(R.string.sd_card)  +"] ";
                    noteStorage.setText(UtilsFun.noteStorage(activity,true));
                }
                ((TextView) dialog.findViewById(R.id.dialog_detail_location)).setText(temStorage+file.getPath());
                ((TextView) dialog.findViewById(R.id.dialog_detail_size)).setText(MainActivity.formatFileSize(file.length()));
                TextView textDetailDuration = (TextView) dialog.findViewById(R.id.dialog_detail_duration);
                // A duration that cannot be read leaves the field as getDurationText returned it;
                // any exception is only printed.
                try {
                    textDetailDuration.setText(getDurationText(selectedPath));
                } catch (Exception nfe) {
                    nfe.printStackTrace();
                }

                dialog.show();
            }
        });

        // Opens the full player at this file's row, after checking the file still exists.
        itemDialog.findViewById(R.id.dialog_play).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                itemDialog.dismiss();
                File file = new File(selectedPath);
                if (!file.exists()) return;
                int currentIndex = adapter.indexOf(selectedPath);
                playFileAt(currentIndex);
            }
        });

        // Shares the selected file the same way as the top bar share action. The menu closes
        // whether sharing starts, fails or the file is missing.
        itemDialog.findViewById(R.id.dialog_share).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    File file = new File(selectedPath);
                    if (!file.exists()) {
                        itemDialog.dismiss();
                        return;
                    }
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                    sendIntent.putExtra(Intent.EXTRA_STREAM, FileUtils.getFileUri(activity, file));
                    sendIntent.setType("audio/mpeg");
                    startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.common_share)));
                } catch (Exception ae) {
                    ae.printStackTrace();
                }
                itemDialog.dismiss();
            }
        });

        // Pauses (except when PlayMode.mode is 0), then opens the editor for the selected path
        // with request code 1, like the bar's cut action.
        itemDialog.findViewById(R.id.dialog_cut).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                setPlayButtonState(1);
                if (PlayMode.mode != 0) {
                    ServiceMediaPlayer.sendCommand(activity, null, 2, -1);
                }
                itemDialog.dismiss();
                File cutFile = new File(selectedPath);
                if (!cutFile.exists()) return;
                try {
                    RecorderService.isStartCut = true;
                    Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(selectedPath));
                    intent.setClassName(getPackageName(), RingtoneEditActivity.class.getName());
                    startActivityForResult(intent, 1);
                } catch (Exception ce) {
                    ce.printStackTrace();
                }
            }
        });
        itemDialog.show();
    }

    public void hideMenus() {
        sortMenuLayout.setVisibility(View.GONE);
        optionMenuLayout.setVisibility(View.GONE);
    }

    /**
     * Exactly one of the two direction icons is visible at any time.
     */
    public void updateSortDirectionIcon(boolean ascending) {
        if (ascending) {
            sortAscendingIcon.setVisibility(View.VISIBLE);
            sortDescendingIcon.setVisibility(View.GONE);
        } else {
            sortAscendingIcon.setVisibility(View.GONE);
            sortDescendingIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Picks the label with the most characters (ties keep the first) and measures it at a default
     * TextView's text size. It adds 60 dp of padding. Example: at density 2.0 the padding is 120
     * px, plus the text width.
     */
    public int measureSortMenuWidth() {
        String[] texts = {getString(R.string.descending), getString(R.string.ascending),
                getString(R.string.sort_date), getString(R.string.sort_duration), getString(R.string.sort_name),
                getString(R.string.sort_size)};

        String longest = texts[0];

        for (int i = 0; i < texts.length; i++) {
            if (longest.length() < texts[i].length()) {
                longest = texts[i];
            }
        }

        int padding = 60;
        float scale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                padding, getResources().getDisplayMetrics());

        Paint paint = new Paint();
        TextView tv = new TextView(this);
        float textSize = tv.getTextSize();
        paint.setTextSize(textSize);
        float textWidth = paint.measureText(longest, 0, longest.length());

        return (int) (scale + textWidth);
    }

    /**
     * Same width rule as measureSortMenuWidth, over the three option menu labels.
     */
    public int measureOptionMenuWidth() {
        String[] texts = {getString(R.string.tv_delete_multi_fix), getString(R.string.tv_sort),
                getString(R.string.query_hint)};

        String longest = texts[0];

        for (int i = 0; i < texts.length; i++) {
            if (longest.length() < texts[i].length()) {
                longest = texts[i];
            }
        }

        int padding = 60;
        float scale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                padding, getResources().getDisplayMetrics());

        Paint paint = new Paint();
        TextView tv = new TextView(this);
        float textSize = tv.getTextSize();
        paint.setTextSize(textSize);
        float textWidth = paint.measureText(longest, 0, longest.length());

        return (int) (scale + textWidth);
    }

    /**
     * Reads the duration in ms from the file's metadata and turns it into whole seconds. Example:
     * 3725000 ms gives 3725 s and "01:02:05"; 125000 ms gives "02:05". Returns an empty string
     * below API 10 or when reading or parsing fails.
     */
    @SuppressLint("NewApi")
    private String getDurationText(String path) {
        long duration;
        String text= "";
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                MediaMetadataRetriever metaDataRetriever = new MediaMetadataRetriever();
                metaDataRetriever.setDataSource(path);
                duration = Long.parseLong(metaDataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
                metaDataRetriever.release();
                if (duration >= 3600) {
                    text = String.format(Locale.US, "%02d:%02d:%02d", duration / 3600, duration / 60 % 60, duration % 60);
                } else {
                    text = String.format(Locale.US, "%02d:%02d", duration / 60 % 60, duration % 60);
                }
            }

        } catch (Exception nfe) {
            nfe.printStackTrace();
        }
        return text;
    }

    /**
     * position must be valid in fileList. The player receives both the file path and the start
     * index.
     */
    private void playFileAt(int position) {
        Intent playIntent = new Intent(activity, PlayerActivity.class);
        Bundle mBundle = new Bundle();
        mBundle.putString("EXTRACT_KIND_PLAYER", "");
        // Indexes the static fileList, not the adapter, so the position must be one from the
        // current rebuild.
        mBundle.putString("EXTRACT_PATH_FILE_INFO", fileList.get(position).getPath());
        mBundle.putInt("EXTRACT_START_FILE", position);
        playIntent.putExtras(mBundle);
        startActivity(playIntent);
    }

    /**
     * Opens the player with only the current path, no start index, and stops the button blink.
     */
    private void openPlayerWithCurrent() {
        Intent playIntent = new Intent(activity, PlayerActivity.class);
        Bundle mBundle = new Bundle();
        mBundle.putString("EXTRACT_KIND_PLAYER", "");
        mBundle.putString("EXTRACT_PATH_FILE_INFO", currentPath);
        playIntent.putExtras(mBundle);
        startActivity(playIntent);
        setPlayButtonState(1);
    }

    /**
     * Handles the editor started with request code 1. On RESULT_OK it opens the player with the
     * RecordedFile the editor returned; other results are ignored.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (requestCode == 1 && resultCode == RESULT_OK) {
            RecordedFile recordedFile = (RecordedFile) intent.getSerializableExtra("key_play_from_edit");
            Intent playIntent = new Intent(this, PlayerActivity.class);
            Bundle mBundle = new Bundle();
            mBundle.putSerializable("EXTRACT_FILE_INFO", recordedFile);
            playIntent.putExtras(mBundle);
            startActivity(playIntent);
        }
    }

    /**
     * Setting empty text fires onTextChanged, which refreshes the list without a filter.
     */
    private void clearSearch() {
        searchEditText.setText("");
        searchEditText.clearFocus();
    }

    /**
     * Makes pathSelect current, hides the player bar and sends command 1 with the path. The bar
     * reappears only when a message with code 1 reaches MessageHandler.
     */
    public void playFile(String pathSelect) {
        this.currentPath = pathSelect;
        controlLayout.setVisibility(View.GONE);
        slideLayout.setVisibility(View.GONE);
        ServiceMediaPlayer.sendCommand(activity, this.currentPath, 1, -1);
    }

    /**
     * Back closes things in layers: first the search bar (and any open menu), then the option
     * menu, then the sort menu. Only when nothing is open does it leave for MainActivity.
     * super.onBackPressed is not called.
     */
    @Override
    public void onBackPressed() {
        if (searchLayout.isShown()) {
            if (optionMenuLayout.isShown()) {
                optionMenuLayout.setVisibility(View.GONE);
            }

            if (sortMenuLayout.isShown()) {
                sortMenuLayout.setVisibility(View.GONE);
            }
            searchEditText.clearFocus();
            searchEditText.setText("");
            TypedArray searchIcon = obtainStyledAttributes(new int[]{R.attr.IconSearchNot});
            searchTopIcon.setImageResource(searchIcon.getResourceId(0, 0));
            searchLayout.setVisibility(View.GONE);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        } else if (optionMenuLayout.isShown()) {
            optionMenuLayout.setVisibility(View.GONE);
        } else if (sortMenuLayout.isShown()) {
            sortMenuLayout.setVisibility(View.GONE);
        } else {
            // Before leaving, clears the list-open flag and playing index, stops the progress loop
            // and releases the player, so nothing plays for a list that is gone.
            PlaybackState.setListOpen(false);
            PlayerQueue.setCurrentIndex(-1);
            stopProgressUpdates();
            ServiceMediaPlayer.release(activity);
            Intent mainIntent = new Intent(activity, MainActivity.class);
            // NEW_TASK with CLEAR_TASK finishes the activities in the task, this one included, and
            // starts MainActivity as the new root.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mainIntent);
        }
    }

    /**
     * Marks the screen destroyed so late messages are ignored, then repeats the back-exit cleanup
     * in case the screen ended another way.
     */
    @Override
    public void onDestroy() {
        if (bannerAd != null) {
            bannerAd.destroy();
        }
        this.destroyed = true;

        PlaybackState.setListOpen(false);
        PlayerQueue.setCurrentIndex(-1);
        stopProgressUpdates();
        ServiceMediaPlayer.release(activity);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (bannerAd != null) {
            bannerAd.pause();
        }
        // Cleared here and set again in onResume, so it is true only while this list is in the
        // foreground.
        ServiceMediaPlayer.listVisible = false;
        super.onPause();
    }

    /**
     * Enables both seek buttons, shows the pause icon, sets the bar's range to the track duration
     * and starts the progress loop.
     */
    private void updatePlayerControls() {
        nextIcon.setEnabled(true);
        previousIcon.setEnabled(true);
        TypedArray pauseMiniIcon = obtainStyledAttributes(new int[]{R.attr.IconPauseMini});
        playPauseIcon.setImageResource(pauseMiniIcon.getResourceId(0, 0));
        progressSeekBar.setMax(ServiceMediaPlayer.getDuration());
        durationText.setText(formatTime(ServiceMediaPlayer.getDuration()));
        updateProgressLoop();
    }

    /**
     * Moves the elapsed text and seek bar together; progress is in ms.
     */
    private void updateProgress(int progress) {
        elapseTimeText.setText(formatTime(progress));
        progressSeekBar.setProgress(progress);
    }

    /**
     * Takes milliseconds. Example: 3725000 ms is 3725 s and shows "01:02:05"; 125000 ms shows
     * "02:05". Hours appear from 3600 s on, so exactly one hour shows "01:00:00".
     */
    private String formatTime(long duration) {
        long sec = duration / 1000;
        if (sec >= 3600) {
            return String.format(Locale.US, "%02d:%02d:%02d", sec / 3600, sec / 60 % 60, sec % 60);
        } else {
            return String.format(Locale.US, "%02d:%02d", sec / 60 % 60, sec % 60);
        }
    }

    /**
     * Removes the pending tick, which ends the loop started by updateProgressLoop.
     */
    public void stopProgressUpdates() {
        progressHandler.removeCallbacks(progressRunnable);
    }

    private Handler progressHandler = new Handler();
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgressLoop();
        }
    };

    /**
     * Ticks every 100 ms (1000 / 10) and updates the bar and elapsed text only while playing. It
     * posts the next tick whether playing or not, so the loop keeps running while paused until
     * stopProgressUpdates.
     */
    private void updateProgressLoop() {
        if (ServiceMediaPlayer.isPlaying()) {
            progressSeekBar.setProgress(ServiceMediaPlayer.getCurrentPosition());
            long elapsed = ServiceMediaPlayer.getCurrentPosition() / 1000;
            String text;
            if (elapsed >= 3600) {
                text = String.format(Locale.US, "%02d:%02d:%02d", elapsed / 3600, elapsed / 60 % 60, elapsed % 60);
            } else {
                text = String.format(Locale.US, "%02d:%02d", elapsed / 60 % 60, elapsed % 60);
            }
            elapseTimeText.setText(text);
        }

        long progressUpdateDelay = 1000 / 10;

        progressHandler.postDelayed(progressRunnable, progressUpdateDelay);
    }

    /**
     * Resets the bar to its stopped look, then picks the follow-up from two preferences. Both set:
     * next row, wrapping to the first. Auto-next only: next row, stopping at the end. Repeat only:
     * replay the same file. UtilsFun.isCutFile skips all of these.
     */
    private void onPlaybackCompleted() {
        TypedArray playMiniIcon = obtainStyledAttributes(new int[]{R.attr.IconPlayMini});
        playPauseIcon.setImageResource(playMiniIcon.getResourceId(0, 0));
        updateProgress(0);
        nextIcon.setEnabled(false);

        if(UtilsFun.isCutFile) return;

        if (RecorderPreference.isRepeatAll(activity) && RecorderPreference.isAutoNext(activity)) {
            playNextRepeatAll();
        } else if (RecorderPreference.isAutoNext(activity)) {
            playNext();
        } else if (RecorderPreference.isRepeatAll(activity)) {
            repeatCurrent();
        }
    }

    /**
     * Moves to the next row and plays it with command 1. At the last row nothing happens. Example:
     * 5 rows and index 4, so playback stays stopped. Exceptions are only printed.
     */
    private void playNext() {
        try {
            if (PlayerQueue.getCurrentIndex() != adapter.getCount() - 1) {
                PlayerQueue.setCurrentIndex(PlayerQueue.getCurrentIndex() + 1);
                updatePath(PlayerQueue.getCurrentIndex());
                controlLayout.setVisibility(View.VISIBLE);
                ServiceMediaPlayer.sendCommand(activity, fileList.get(PlayerQueue.getCurrentIndex()).getPath(),
                        1, -1);
            }
        } catch (Exception ie) {
            ie.printStackTrace();
        }
    }

    /**
     * Shows the pause icon and restarts the current file through ServiceMediaPlayer.restart; the
     * index and path stay the same.
     */
    private void repeatCurrent() {
        nextIcon.setEnabled(true);
        TypedArray pauseMiniIcon = obtainStyledAttributes(new int[]{R.attr.IconPauseMini});
        playPauseIcon.setImageResource(pauseMiniIcon.getResourceId(0, 0));
        ServiceMediaPlayer.restart();
    }

    /**
     * Wraps from the last row to the first. Example: 5 rows and index 4 gives 0; index 2 gives 3.
     * With no rows the fileList lookup throws, and the exception is only printed.
     */
    private void playNextRepeatAll() {
        try {
            if (PlayerQueue.getCurrentIndex() == adapter.getCount() - 1) {
                PlayerQueue.setCurrentIndex(0);
            } else {
                PlayerQueue.setCurrentIndex(PlayerQueue.getCurrentIndex() + 1);
            }

            updatePath(PlayerQueue.getCurrentIndex());
            controlLayout.setVisibility(View.VISIBLE);
            ServiceMediaPlayer.sendCommand(activity, fileList.get(PlayerQueue.getCurrentIndex()).getPath(),
                    1, -1);
        } catch (Exception ie) {
            ie.printStackTrace();
        }
    }

    /**
     * Builds the list from up to six folders taken from preferences and the service. Scanned files
     * whose path is not already a cached record are added, then every cached record is appended.
     * The merged list is filtered by searchQuery and sorted by the stored type. fileList is
     * replaced with the result.
     */
    private ArrayList<RecordedFile> loadFileList() {
        fileList = new ArrayList<>();

        String pathCurrent = RecorderPreference.getPathCurrent(getApplicationContext());
        String old1 = RecorderPreference.getPathOld_1(activity);
        String old2 = RecorderPreference.getPathOld_2(activity);
        String old3 = RecorderPreference.getPathOld_3(activity);
        String pathExtSDCard = RecorderService.pathExtSDCard;
        String path = RecorderPreference.getPathDefault(activity);

        ArrayList<String> paths = new ArrayList<>(Arrays.asList(pathCurrent, old1, old2, old3, pathExtSDCard, path));
        // Passing through a HashSet drops repeated folder strings, so a folder listed twice is
        // scanned once; the folder order is not kept.
        paths = new ArrayList<>(new HashSet<>(paths));

        ArrayList<RecordedFile> scanFiles = new ArrayList<>();
        ArrayList<RecordedFile> cloneFiles = RecordingRepository.getInstance(activity).getRecords();
        ArrayList<RecordedFile> filesNeedToInsert = new ArrayList<>();

        for (String path_dir : paths) {
            // Null or empty preference values are skipped, so unset folders cost nothing.
            if (path_dir == null || path_dir.isEmpty()) continue;
            File dir = new File(path_dir);
            scanFiles.addAll(scanDirectory(dir));
        }

        // Compares each scanned file's path with every cached record, so a file already in the
        // repository is added once, through its record.
        for (RecordedFile mfile : scanFiles) {
            boolean exists = false;
            for (RecordedFile cloneFile : new ArrayList<>(cloneFiles)) {
                if (mfile.getPath().equals(cloneFile.getPath())) {
                    exists = true;
                }
            }
            if (!exists) {
                filesNeedToInsert.add(mfile);
            }
        }

        // Every cached record is added whether or not its file turned up in the scan.
        filesNeedToInsert.addAll(cloneFiles);
        ArrayList<RecordedFile> mFilterFile = filterByName(filesNeedToInsert, searchQuery);
        mFilterFile = sortList(mFilterFile, RecorderPreference.getSortType(this));
        fileList.addAll(mFilterFile);
        return fileList;
    }

    /**
     * Returns the .mp3 and .wav files directly in dir, walking the listFiles array from its end.
     * Directories, names ending in .temp and the file being recorded are left out. The suffix
     * check is case-sensitive, so "a.MP3" is skipped. A null listing gives an empty list.
     */
    public ArrayList<RecordedFile> scanDirectory(File dir) {
        File[] files = dir.listFiles();
        ArrayList<RecordedFile> fileList = new ArrayList<>();

        if (files == null) {
            return fileList;
        }

        for (int i = files.length - 1; i >= 0; i--) {
            File file = files[i];
            if (!file.isDirectory() && !file.getName().endsWith(".temp") && !(RecorderService.isRecording() && file.getPath().equals(RecorderService.getFilePath()))) {
                if (file.getName().endsWith(".mp3") || file.getName().endsWith(".wav")) {
                    fileList.add(new RecordedFile(file));
                }
            }
        }
        return fileList;
    }

    /**
     * Keeps files whose lower-cased name contains the lower-cased search text. A null or empty
     * term returns the same list object, not a copy. Example: "  Memo" becomes "memo" and matches
     * "team_memo.mp3". A term of only spaces becomes empty and matches every file.
     */
    public ArrayList<RecordedFile> filterByName(ArrayList<RecordedFile> list, String searchTerm) {
        if (searchTerm == null || searchTerm.isEmpty()) {
            return list;
        }

        ArrayList<RecordedFile> result = new ArrayList<>();
        String keySearch = "";
        boolean hasChar = false;
        int idx = 0;

        // drop leading spaces from the search term
        while (idx < searchTerm.length()) {
            if (Character.isSpaceChar(searchTerm.charAt(idx))) {
                if (hasChar) keySearch = keySearch + searchTerm.charAt(idx);
            } else {
                keySearch = keySearch + searchTerm.charAt(idx);
                hasChar = true;
            }
            idx++;
        }

        keySearch = keySearch.toLowerCase(Locale.getDefault());
        if (searchTerm.length() != 0) {
            for (RecordedFile fileItem : list) {
                // Records without a File are dropped from filtered results.
                if (fileItem.getFile() != null) {
                    String trimedFileName = fileItem.getFile().getName().toLowerCase(Locale.getDefault());
                    if (trimedFileName.contains(keySearch)) {
                        result.add(fileItem);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Sorts in place and returns the same list. Type 1 sorts by date, 2 by name and 4 by size,
     * each in the stored direction. Type 3 and unknown values return the list unchanged.
     */
    public ArrayList<RecordedFile> sortList(ArrayList<RecordedFile> array, int sortByInt) {
        if (sortByInt == 1) {
            return sortByDate(array, RecorderPreference.getSortAscending(activity));
        } else if (sortByInt == 2) {
            return sortByName(array, RecorderPreference.getSortAscending(activity));
        } else if (sortByInt == 3) {
            // sorting by duration leaves the list order unchanged
        } else if (sortByInt == 4) {
            return sortBySize(array, RecorderPreference.getSortAscending(activity));
        }
        return array;
    }

    /**
     * Orders by File.length in bytes. A missing file has length 0, so it sorts as the smallest.
     */
    public ArrayList<RecordedFile> sortBySize(ArrayList<RecordedFile> list, final boolean ascending) {
        Collections.sort(list, new Comparator<RecordedFile>() {
            @Override
            public int compare(RecordedFile lhs, RecordedFile rhs) {
                return compareBySize(lhs, rhs);
            }

            public int compareBySize(RecordedFile lhs, RecordedFile rhs) {
                if (ascending) {
                    return Long.valueOf(lhs.getFile().length()).compareTo(Long.valueOf(rhs.getFile().length()));
                } else {
                    return Long.valueOf(rhs.getFile().length()).compareTo(Long.valueOf(lhs.getFile().length()));
                }
            }
        });
        return list;
    }

    /**
     * Orders by File.lastModified in ms; a missing file reports 0 and sorts as the oldest.
     */
    private ArrayList<RecordedFile> sortByDate(ArrayList<RecordedFile> list, final boolean ascending) {
        Collections.sort(list, new Comparator<RecordedFile>() {
            @Override
            public int compare(RecordedFile lhs, RecordedFile rhs) {
                return compareByDate(lhs, rhs);
            }

            public int compareByDate(RecordedFile lhs, RecordedFile rhs) {
                Long lhsModified = lhs.getFile().lastModified();
                Long rhsModified = rhs.getFile().lastModified();

                if (ascending) {
                    return lhsModified.compareTo(rhsModified);
                } else {
                    return rhsModified.compareTo(lhsModified);
                }
            }
        });
        return list;
    }

    /**
     * String.compareTo is case-sensitive, so ascending puts "Zoo.mp3" before "apple.mp3", because
     * upper-case letters have lower code points.
     */
    public ArrayList<RecordedFile> sortByName(ArrayList<RecordedFile> list, final boolean ascending) {
        Collections.sort(list, new Comparator<RecordedFile>() {
            @Override
            public int compare(RecordedFile lhs, RecordedFile rhs) {
                return compareByName(lhs, rhs);
            }

            public int compareByName(RecordedFile lhs, RecordedFile rhs) {
                if (ascending) {
                    return lhs.getFile().getName().compareTo(rhs.getFile().getName());
                } else {
                    return rhs.getFile().getName().compareTo(lhs.getFile().getName());
                }
            }
        });
        return list;
    }

    /**
     * The empty-list text shows when the adapter is missing or has no rows, and is brought above
     * the list so it is not covered.
     */
    private void updateEmptyView() {
        if (adapter != null && adapter.getCount() > 0) {
            noFileText.setVisibility(View.GONE);
        } else {
            noFileText.setVisibility(View.VISIBLE);
            noFileText.bringToFront();
        }
    }

    /**
     * Rebuilds the rows from disk and sets the playing index from currentPath, since a rebuild can
     * move or remove that row. The bottom bar hides when the list is empty, and reappears only in
     * selection mode.
     */
    private void refreshList() {
        adapter.setItems(loadFileList());
        PlayerQueue.setCurrentIndex(adapter.indexOf(currentPath));
        updateFileCount();

        if (adapter.getCount() == 0) {
            bottomListLayout.setVisibility(View.GONE);
        } else if (adapter.isSelectionMode()) {
            bottomListLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds after a multi-delete without realigning the playing index from currentPath; that
     * path was already cleared on entering delete mode.
     */
    private void refreshAfterDelete() {
        adapter.setItems(loadFileList());
        updateFileCount();
        if (adapter.getCount() == 0) {
            bottomListLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Cancels any pending blink first, so at most one blink loop runs. Type 1 shows the icon
     * steadily. Any other value shows the pause icon and starts blinking after 300 ms. Type 1
     * leaves the layout's enabled state as the last blink left it.
     */
    private void setPlayButtonState(int type) {
        blinkHandler.removeCallbacks(blinkRunnable);
        if (type == 1) {
            playPauseIcon.setVisibility(View.VISIBLE);
        } else {
            TypedArray pauseMiniIcon = obtainStyledAttributes(new int[]{R.attr.IconPauseMini});
            playPauseIcon.setImageResource(pauseMiniIcon.getResourceId(0, 0));
            blinkHandler.postDelayed(blinkRunnable, blinkDelay);
        }
    }

    /**
     * Keeps the previous name when the path is null or the file no longer exists.
     */
    private void showFileName(String path) {
        if (path == null) return;
        File file = new File(path);
        if (file.exists()) {
            songNameText.setText(file.getName());
        }
    }

    /**
     * Confirms and performs a permanent delete for files outside the external storage root; the
     * trash preference is not consulted here. List and index updates follow the same rules as
     * showDeleteDialog.
     */
    private void showTrashDeleteDialog(final RecordedFile file, final int adapterPosition) {
        if (file == null || file.getFile() == null) return;
        final Dialog dialogDeleteSingle = new Dialog(this, R.style.Theme_Dialog);
        dialogDeleteSingle.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogDeleteSingle.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogDeleteSingle.setContentView(R.layout.dialog_delete_trash_file);
        TextView nameFileDelete = (TextView) dialogDeleteSingle.findViewById(R.id.name_file);
        nameFileDelete.setText(file.getFile().getName());
        TextView okButton = (TextView) dialogDeleteSingle.findViewById(R.id.btn_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean deleteSuccess = false;
                // Record cleanup happens only when File.delete reports success; otherwise the
                // dialog closes and the row stays.
                final boolean deleted = file.getFile().delete();
                if (deleted) {
                    deleteSuccess = true;
                    UtilsFun.sendBroadcastFile(activity, file.getPath());
                    RecordingRepository.getInstance(activity).deleteRecord(file);
                    try {
                        RecordingRepository.getInstance(activity).getRecords().remove(file);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }

                if (deleteSuccess) {
                    adapter.getItems().remove(adapterPosition);

                    if (PlayerQueue.getCurrentIndex() == adapterPosition) {
                        ServiceMediaPlayer.release(activity);
                        controlLayout.setVisibility(View.GONE);
                        slideLayout.setVisibility(View.GONE);
                        PlayerQueue.setCurrentIndex(-1);
                    } else if (PlayerQueue.getCurrentIndex() > adapterPosition) {
                        PlayerQueue.setCurrentIndex(PlayerQueue.getCurrentIndex() - 1);
                    }
                    refreshList();
                }
                dialogDeleteSingle.dismiss();

            }
        });
        TextView cancelButton = (TextView) dialogDeleteSingle.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogDeleteSingle.dismiss();
            }
        });
        dialogDeleteSingle.show();
    }


    /**
     * Counts the checked rows by matching paths between the selection and the current rows, so a
     * checked file no longer in the list is not counted. With no matches, a notice appears and no
     * dialog opens.
     */
    private void showDeleteMultiDialog() {
        final Dialog dialog = new Dialog(this, R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_delete_multi_file);
        TextView mCancelBut = (TextView) dialog.findViewById(R.id.tv_cancel);
        TextView mOKBut = (TextView) dialog.findViewById(R.id.tv_ok);
        TextView message = (TextView) dialog.findViewById(R.id.dialog_msg);
        TextView titleDialog = (TextView) dialog.findViewById(R.id.dialog_multi_title);
        TextView numberFileDelete = (TextView) dialog.findViewById(R.id.tv_number_file);
        int count = 0;

        for (int i = 0; i < adapter.getCount(); i++) {
            for (RecordedFile fetchSelected : new ArrayList<>(adapter.getSelected())) {
                RecordedFile item = adapter.getItems().get(i);
                if (fetchSelected.getPath().equals(item.getPath())) {
                    count = count + 1;
                }
            }
        }

        if (count <= 0) {
            FileUtils.showNothingSelected(activity);
            return;
        }

        titleDialog.setText(getString(R.string.confirm_delete_multi_file_title_fix) + ":");
        numberFileDelete.setText( " " + count);
        message.setText(getString(R.string.confirm_delete_multi_file_fix));
        mCancelBut.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Walks all rows and handles each one whose path is checked. The adapter's rows stay
        // unchanged during the loop; refreshAfterDelete rebuilds them from disk afterwards.
        mOKBut.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final ArrayList<RecordedFile> trashFiles = new ArrayList<>();
                for (int i = 0; i < adapter.getCount(); i++) {
                    for (RecordedFile fetchSelected : new ArrayList<>(adapter.getSelected())) {
                        final RecordedFile item = adapter.getItemAt(i);
                        if (fetchSelected.getPath().equals(item.getPath())) {
                            // With the trash toggle on, all matches are collected and moved in one
                            // call after the loop. With it off, each match is deleted and its
                            // record dropped from the table and the cached records at once.
                            if (RecorderPreference.getToggleTrash(activity)) {
                                trashFiles.add(item);
                            } else {
                                item.getFile().delete();
                                UtilsFun.sendBroadcastFile(activity, item.getPath());
                                RecordingRepository.getInstance(activity).deleteRecord(item);
                                if(RecordingRepository.getInstance(activity).getRecords().contains(item))
                                {
                                    RecordingRepository.getInstance(activity).getRecords().remove(item);
                                }
                            }
                        }
                    }
                }
                // The trash preference is read again here, and the collected files are moved in
                // one call; the list is empty when nothing matched.
                if (RecorderPreference.getToggleTrash(activity)) {
                    FileUtils.moveToTrash(activity, trashFiles, null);
                }
                refreshAfterDelete();
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
