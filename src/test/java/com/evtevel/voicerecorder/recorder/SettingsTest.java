/*
 * Robolectric tests for the settings screen and the screens reached from MainActivity's tabs: the
 * theme, keep-screen, ask-name and WAV switches, the SD card folder choice, the trash switch with
 * the recycle bin, and the info screen. open taps a tab, checks that it started the expected
 * activity and builds that activity from the same intent, so each screen runs as the app launched
 * it. listed scans the static ListFileActivity.fileList, which the tests check after opening the
 * file list. setUp resets shared state and takes the default phone folder from RecorderPreference.
 */
package com.evtevel.voicerecorder.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.misoundrecorder.RecorderPreference;
import com.android.misoundrecorder.RecorderService;
import com.evtevel.voicerecorder.recorder.wav.RecordServiceWAV;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import unnamed.FileUtils;
import unnamed.RecordedFile;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
    private File phone;

    @Before
    public void setUp()
    {
        TestSupport.reset();
        // The default folder, where the phone-storage switch and restored files point.
        phone = new File(RecorderPreference.getPathDefault(TestSupport.app()));
    }

    /** Taps the view and starts the activity that it opened. */
    static <T extends Activity> T open(Activity from, int viewId, Class<T> cls)
    {
        from.findViewById(viewId).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails unless the tap started an activity of cls; setup() then runs it through create,
        // start and resume.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static boolean listed(File file)
    {
        for (RecordedFile item : ListFileActivity.fileList)
        {
            // Matches on the path string, so a file is found only under the same path spelling.
            if (item.getPath().equals(file.getPath()))
            {
                return true;
            }
        }
        return false;
    }

    @Test
    public void switchesChangeThemeScreenNameAndFormat() throws Exception
    {
        TestSupport.grantAll();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        SettingActivity settings = open(main, R.id.tab_setting, SettingActivity.class);
        // Each click toggles one switch: dark theme, keep screen on, ask for a name and WAV
        // format.
        for (int id : new int[]{R.id.cb_dark_theme, R.id.cb_keep_screen, R.id.cb_ask_name, R.id.cb_wav})
        {
            settings.findViewById(id).performClick();
        }

        TypedValue icon = new TypedValue();
        // The dark theme shows in a newly opened screen, whose IconControl attribute resolves to
        // the dark icon.
        open(main, R.id.tab_info_app, InfoActivity.class).getTheme().resolveAttribute(R.attr.IconControl, icon, true);
        assertEquals(R.drawable.ic_control_dark, icon.resourceId);

        // Keep-screen is not applied to the live window at once; the flag is set only after main
        // is paused and resumed.
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        controller.pause().resume();
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // A finished recording asks for its name instead of being saved at once
        RecorderService.setFilePath(TestSupport.audioFile(phone, "Voice 001.mp3", 1000).getPath());
        MainActivity.postMessage(2, 0);
        // idle(0) runs the posted message, which opens the name dialog holding the file name
        // without its extension.
        TestSupport.idle(0);
        assertEquals("Voice 001", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.edt_file_name)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        // With WAV on, record starts RecordServiceWAV.
        main.findViewById(R.id.btn_record_start).performClick();
        assertEquals(RecordServiceWAV.class.getName(), shadowOf(TestSupport.app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void sdCardFolderIsOfferedWhenFoundAndEarlierFolderKeepsListing() throws Exception
    {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecorderService.pathExtSDCard = null;
        // With no card found, the SD card switch is gone.
        assertEquals(View.GONE, open(main, R.id.tab_setting, SettingActivity.class).findViewById(R.id.cb_sd_card).getVisibility());

        // A card folder under the app's files directory, ending with the app's file_path string.
        File card = new File(TestSupport.app().getFilesDir(), "card" + main.getString(R.string.file_path));
        RecorderService.pathExtSDCard = card.getPath();
        SettingActivity settings = open(main, R.id.tab_setting, SettingActivity.class);
        settings.findViewById(R.id.cb_sd_card).performClick();
        // Switching to the card sets both the path preference and
        // RecorderService.pathLocationTemp, and the folder label ends with the card path.
        assertEquals(card.getPath(), RecorderPreference.getPathCurrent(main));
        assertEquals(card.getPath(), RecorderService.pathLocationTemp);
        assertTrue(((TextView) settings.findViewById(R.id.tv_folder)).getText().toString().endsWith(card.getPath()));
        File onCard = TestSupport.audioFile(card, "Voice 001.mp3", 1000);

        settings.findViewById(R.id.cb_sd_card).performClick();
        // Clicking again sets both back to the phone folder.
        assertEquals(phone.getPath(), RecorderPreference.getPathCurrent(main));
        assertEquals(phone.getPath(), RecorderService.pathLocationTemp);
        File onPhone = TestSupport.audioFile(phone, "Voice 002.mp3", 1000);

        // Though the card is no longer found, the list still scans its folder as an earlier one
        RecorderService.pathExtSDCard = null;
        open(main, R.id.tab_file_list, ListFileActivity.class);
        assertTrue(listed(onCard));
        assertTrue(listed(onPhone));
    }

    @Test
    public void trashSwitchBinsListDeleteAndBinRestoresIntoCurrentFolder() throws Exception
    {
        File file = TestSupport.audioFile(phone, "Voice 001.mp3", 1000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With trash on, deleting from the list moves the file into the trash folder under its own
        // name.
        open(main, R.id.tab_setting, SettingActivity.class).findViewById(R.id.cb_trash).performClick();

        ViewGroup listView = open(main, R.id.tab_file_list, ListFileActivity.class).findViewById(R.id.listview_file);
        // Opens the first row's menu, picks delete and confirms.
        listView.getChildAt(0).findViewById(R.id.iv_item_menu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        File binned = new File(FileUtils.getTrashFolder(main), file.getName());
        assertFalse(file.exists());
        assertTrue(binned.exists());

        RecycleBinActivity bin = open(main, R.id.tab_list_trash, RecycleBinActivity.class);
        ViewGroup rows = bin.findViewById(R.id.ll_trash_files);
        assertEquals(file.getName(), ((TextView) rows.getChildAt(0).findViewById(R.id.tv_trash_name)).getText().toString());
        // Restore moves the file back to the phone folder and removes its row; with no rows left
        // the empty notice shows.
        rows.getChildAt(0).findViewById(R.id.btn_restore).performClick();
        assertTrue(file.exists());
        assertEquals(0, rows.getChildCount());
        assertEquals(View.VISIBLE, bin.findViewById(R.id.tv_no_file).getVisibility());
        open(main, R.id.tab_file_list, ListFileActivity.class);
        // The restored file shows up again in a reopened list.
        assertTrue(listed(file));
    }

    @Test
    public void binDeletesForGoodAndKeepsAFileOfTheSameName() throws Exception
    {
        File trash = FileUtils.getTrashFolder(TestSupport.app());
        File gone = TestSupport.audioFile(trash, "Voice 001.mp3", 1000);
        File clash = TestSupport.audioFile(trash, "Voice 002.mp3", 1000);
        // Voice 002 now exists in both the trash and the phone folder.
        TestSupport.audioFile(phone, "Voice 002.mp3", 1000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecycleBinActivity bin = open(main, R.id.tab_list_trash, RecycleBinActivity.class);
        ViewGroup rows = bin.findViewById(R.id.ll_trash_files);

        // Row 1 holds Voice 002, whose restore is refused with a warning toast and leaves the file
        // in the trash.
        rows.getChildAt(1).findViewById(R.id.btn_restore).performClick();
        assertTrue(clash.exists());
        assertEquals(bin.getString(R.string.title_warning_file_exist), ShadowToast.getTextOfLatestToast());

        // Delete removes Voice 001 for good, without putting it in the phone folder, and one row
        // remains.
        rows.getChildAt(0).findViewById(R.id.btn_delete).performClick();
        assertFalse(gone.exists());
        assertFalse(new File(phone, gone.getName()).exists());
        assertEquals(1, rows.getChildCount());
    }

    @Test
    public void infoShowsNameAndVersion()
    {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        InfoActivity info = open(main, R.id.tab_info_app, InfoActivity.class);
        assertEquals("Voice Recorder", ((TextView) info.findViewById(R.id.tv_app_name)).getText().toString());
        assertEquals("Version 1.0", ((TextView) info.findViewById(R.id.tv_version)).getText().toString());
    }
}
