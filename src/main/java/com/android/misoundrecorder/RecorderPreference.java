/*
 * Keeps every setting of the app as one key in a single private SharedPreferences file. Each
 * getter opens the file through prefs and returns a fixed default when its key is absent. Each
 * setter writes one key with apply. setPathCurrent is the only method that changes several keys in
 * one edit: it shifts a history of the current folder and three earlier ones. Because apply
 * updates the in-memory values at once, a getter called right after a setter in the same process
 * sees the new value.
 */
package com.android.misoundrecorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.evtevel.voicerecorder.recorder.R;

/**
 * The app's settings, kept in one SharedPreferences file. Every getter and setter takes the
 * context first.
 */
public class RecorderPreference
{
    /**
     * The file name under which all settings live; changing it leaves every getter on its default.
     */
    private static final String PREFS_NAME = "recorder_preference";
    /**
     * These key strings are what is stored on the device, so renaming one makes its getter fall
     * back to the default for values saved earlier.
     */
    private static final String KEY_THEME_DARK = "theme_dark";
    private static final String KEY_SORT_TYPE = "sort_type";
    private static final String KEY_SORT_ASCENDING = "sort_ascending";
    private static final String KEY_SORT_DIRECTION = "sort_direction";
    private static final String KEY_PATH_CURRENT = "path_current";
    private static final String KEY_PATH_OLD_1 = "path_old_1";
    private static final String KEY_PATH_OLD_2 = "path_old_2";
    private static final String KEY_PATH_OLD_3 = "path_old_3";
    private static final String KEY_TOGGLE_TRASH = "toggle_trash";
    private static final String KEY_KEEP_SCREEN_ON = "keep_screen_on";
    private static final String KEY_REPEAT_ALL = "repeat_all";
    private static final String KEY_AUTO_NEXT = "auto_next";
    private static final String KEY_REPEAT_ONE = "repeat_one";
    private static final String KEY_ASK_NEW_NAME = "ask_new_name";
    private static final String KEY_COUNT_PREFIX_FILE = "count_prefix_file";
    private static final String KEY_COUNT_SHOW_ADS = "count_show_ads_list_view";
    private static final String KEY_EXTENSION = "extension";

    private static SharedPreferences prefs(Context context)
    {
        // The system keeps one SharedPreferences instance per name, so opening it on every access
        // does not reread the file each time. MODE_PRIVATE limits it to this app.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static void putBoolean(Context context, String key, boolean value)
    {
        // apply writes to disk in the background and reports nothing back, so the caller never
        // blocks and never learns of a failed write.
        prefs(context).edit().putBoolean(key, value).apply();
    }

    private static void putInt(Context context, String key, int value)
    {
        prefs(context).edit().putInt(key, value).apply();
    }

    private static void putString(Context context, String key, String value)
    {
        prefs(context).edit().putString(key, value).apply();
    }

    // true for the dark theme
    public static boolean getThemeApplication(Context context)
    {
        // Default false, so the light theme is used until the user picks dark.
        return prefs(context).getBoolean(KEY_THEME_DARK, false);
    }

    public static void setThemeApplication(Context context, boolean dark)
    {
        putBoolean(context, KEY_THEME_DARK, dark);
    }

    // 1 date, 2 name, 3 duration, 4 size
    public static int getSortType(Context context)
    {
        // Default 1 (date by the comment above); setSortType stores any int without checking it.
        return prefs(context).getInt(KEY_SORT_TYPE, 1);
    }

    public static void setSortType(Context context, int type)
    {
        putInt(context, KEY_SORT_TYPE, type);
    }

    public static boolean getSortAscending(Context context)
    {
        // Default false, meaning descending until the user changes it.
        return prefs(context).getBoolean(KEY_SORT_ASCENDING, false);
    }

    public static void setSortAscending(Context context, boolean ascending)
    {
        putBoolean(context, KEY_SORT_ASCENDING, ascending);
    }

    // The last direction chosen by tapping the active sort type, kept apart from the ascending flag.
    public static void setSortDirection(Context context, boolean ascending)
    {
        putBoolean(context, KEY_SORT_DIRECTION, ascending);
    }

    // The recordings folder on the phone's external storage
    public static String getPathDefault(Context context)
    {
        // The string resource is appended directly to the storage root, so it must begin with a
        // path separator.
        return Environment.getExternalStorageDirectory().toString() + context.getString(R.string.file_path);
    }

    public static String getPathCurrent(Context context)
    {
        // The default is computed on each call, so with no saved path this follows getPathDefault;
        // it never returns null.
        return prefs(context).getString(KEY_PATH_CURRENT, getPathDefault(context));
    }

    /**
     * A new current folder moves the previous one into old 1, old 1 into old 2 and old 2 into
     * old 3, so the list still finds recordings made in earlier folders.
     */
    public static void setPathCurrent(Context context, String path)
    {
        String current = getPathCurrent(context);
        // An equal path returns early, so selecting the same folder again does not push a copy of
        // it into the history. A null path is not equal, goes on, and putString with null removes
        // the key, so getPathCurrent then returns the default.
        if (current.equals(path))
        {
            return;
        }
        // Example: current A, old 1 B, old 2 C, old 3 D; setting E gives current E, old 1 A, old 2
        // B, old 3 C, and D is dropped. The old values are read before any put, and all four go in
        // one apply, so no getter sees a half-shifted chain.
        prefs(context).edit()
                .putString(KEY_PATH_OLD_3, getPathOld_2(context))
                .putString(KEY_PATH_OLD_2, getPathOld_1(context))
                .putString(KEY_PATH_OLD_1, current)
                .putString(KEY_PATH_CURRENT, path)
                .apply();
    }

    public static String getPathOld_1(Context context)
    {
        // Null until a folder change has filled this slot, so callers must check for null; the
        // same holds for old 2 and old 3.
        return prefs(context).getString(KEY_PATH_OLD_1, null);
    }

    public static String getPathOld_2(Context context)
    {
        return prefs(context).getString(KEY_PATH_OLD_2, null);
    }

    public static String getPathOld_3(Context context)
    {
        return prefs(context).getString(KEY_PATH_OLD_3, null);
    }

    // Delete to the recycle bin instead of for good
    public static boolean getToggleTrash(Context context)
    {
        return prefs(context).getBoolean(KEY_TOGGLE_TRASH, false);
    }

    public static void setToggleTrash(Context context, boolean trash)
    {
        putBoolean(context, KEY_TOGGLE_TRASH, trash);
    }

    public static boolean getKeepScreenOn(Context context)
    {
        return prefs(context).getBoolean(KEY_KEEP_SCREEN_ON, false);
    }

    public static void setKeepScreenOn(Context context, boolean keepOn)
    {
        putBoolean(context, KEY_KEEP_SCREEN_ON, keepOn);
    }

    public static boolean isRepeatAll(Context context)
    {
        return prefs(context).getBoolean(KEY_REPEAT_ALL, false);
    }

    public static void setRepeatAll(Context context, boolean repeat)
    {
        putBoolean(context, KEY_REPEAT_ALL, repeat);
    }

    public static boolean isAutoNext(Context context)
    {
        return prefs(context).getBoolean(KEY_AUTO_NEXT, false);
    }

    public static void setAutoNext(Context context, boolean autoNext)
    {
        putBoolean(context, KEY_AUTO_NEXT, autoNext);
    }

    public static boolean isRepeatOne(Context context)
    {
        return prefs(context).getBoolean(KEY_REPEAT_ONE, false);
    }

    // Ask for a new name when a recording stops
    public static boolean getAskForNewName(Context context)
    {
        return prefs(context).getBoolean(KEY_ASK_NEW_NAME, false);
    }

    public static void setAskForNewName(Context context, boolean ask)
    {
        putBoolean(context, KEY_ASK_NEW_NAME, ask);
    }

    // The number that the next recording's file name takes
    public static int getCountPrefixFile(Context context)
    {
        // Default 1, so the first recording takes number 1.
        return prefs(context).getInt(KEY_COUNT_PREFIX_FILE, 1);
    }

    public static void setCountPrefixFile(Context context, int count)
    {
        putInt(context, KEY_COUNT_PREFIX_FILE, count);
    }

    // Exits counted for the remove-ads offer
    public static int getCountShowAdsListView(Context context)
    {
        // Starts at 0 when the app has never counted.
        return prefs(context).getInt(KEY_COUNT_SHOW_ADS, 0);
    }

    public static void setCountShowAdsListView(Context context, int count)
    {
        putInt(context, KEY_COUNT_SHOW_ADS, count);
    }

    // 0 mp3, 1 wav
    public static int getExtension(Context context)
    {
        // Default 0, so new installs record mp3 until the user picks wav.
        return prefs(context).getInt(KEY_EXTENSION, 0);
    }

    public static void setExtension(Context context, int extension)
    {
        putInt(context, KEY_EXTENSION, extension);
    }
}
