/*
 * Drives the recordings list screen under Robolectric the way a user reaches it: the main screen
 * is built, its list tab is tapped, and ListFileActivity is built from the intent that tap
 * started. Helpers create audio files with a set byte length and modification time, and save
 * RecordedFile rows through RecordingRepository. They also read back the list's PlayerQueue
 * adapter, its row views, labels and the raw paths in the records table. setUp resets shared state
 * through TestSupport and makes AsyncTask work run inline, so an assertion made right after an
 * action already sees the reloaded list.
 */
package com.evtevel.voicerecorder.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.misoundrecorder.RecorderPreference;
import com.android.misoundrecorder.RecorderService;
import com.evtevel.voicerecorder.recorder.cutter.RingtoneEditActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unnamed.FileUtils;
import unnamed.PlayerQueue;
import unnamed.RecordedFile;
import unnamed.RecordingRepository;

@RunWith(RobolectricTestRunner.class)
public class ListFileTest
{
    private Application app;
    /**
     * The current recording folder read from preferences in setUp; most tests put their files
     * here.
     */
    private File dir;

    /**
     * Shared state is reset and permissions granted before app and the folder path are read, so
     * both come from the reset state.
     */
    @Before
    public void setUp() throws Exception
    {
        TestSupport.reset();
        TestSupport.grantAll();
        app = TestSupport.app();
        dir = new File(RecorderPreference.getPathCurrent(app));
        // RefreshFilesTask runs at once, so its result is known when the list opens.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Gets an audio file from TestSupport, then truncates it and writes size zero bytes, so its
     * length is exactly size for the size sort and the detail dialog. Example: file(dir, "b.wav",
     * 300, 3000) leaves a 300-byte b.wav whose last-modified time is 3000 ms.
     */
    private File file(File folder, String name, int size, long modified) throws IOException
    {
        File f = TestSupport.audioFile(folder, name, 1000);
        try (FileOutputStream out = new FileOutputStream(f))
        {
            out.write(new byte[size]);
        }
        // The time is stamped after the write, because writing would otherwise move it; the date
        // sort reads this value.
        f.setLastModified(modified);
        return f;
    }

    /**
     * Saves a record for f so the list can carry its bookmarks and the records table gets a row;
     * the file need not exist, as gone.mp3 shows.
     */
    private RecordedFile record(File f)
    {
        RecordedFile r = new RecordedFile(f);
        RecordingRepository.getInstance(app).save(r);
        return r;
    }

    // The app's start, then its list tab
    private Intent tapListTab()
    {
        // setup() takes the main screen to resumed; the tab click only records the started intent,
        // which is taken back here for the next builder.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_file_list).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    private ListFileActivity open()
    {
        return Robolectric.buildActivity(ListFileActivity.class, tapListTab()).setup().get();
    }

    private static PlayerQueue adapter(ListFileActivity a)
    {
        // The list view's adapter is the PlayerQueue whose getItems() holds the rows in shown
        // order, after search and sort.
        return (PlayerQueue) ((ListView) a.findViewById(R.id.listview_file)).getAdapter();
    }

    private static View row(ListFileActivity a, int i)
    {
        // Builds a fresh row view without recycling; performClick on it reaches listeners set on
        // the view itself, not the ListView's item click.
        return adapter(a).getView(i, null, (ListView) a.findViewById(R.id.listview_file));
    }

    private static String names(ListFileActivity a)
    {
        // Joins the shown names with single spaces in adapter order, so one string checks both
        // which files show and their order.
        StringBuilder b = new StringBuilder();
        for (RecordedFile f : adapter(a).getItems())
        {
            b.append(f.getFile().getName()).append(' ');
        }
        return b.toString().trim();
    }

    private static String text(ListFileActivity a, int id)
    {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private File bin(String name)
    {
        // Where a file deleted with the bin on is expected: the trash folder, under its plain name
        // unless that name is taken.
        return new File(FileUtils.getTrashFolder(app), name);
    }

    private static void search(ListFileActivity a, String text)
    {
        ((EditText) a.findViewById(R.id.edt_seach)).setText(text);
    }

    private static View menuItem(ListFileActivity a, int row, int id)
    {
        // Opens the row's menu dialog through its menu icon, then finds id in the newest dialog,
        // which is that menu.
        row(a, row).findViewById(R.id.iv_item_menu).performClick();
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private static void click(ListFileActivity a, int... ids)
    {
        for (int id : ids)
        {
            a.findViewById(id).performClick();
        }
    }

    private List<String> savedPaths()
    {
        List<String> paths = new ArrayList<>();
        // Reads the path column straight from the records table rather than through getRecords, so
        // the test sees what was stored.
        try (Cursor c = RecordingRepository.getInstance(app).getReadableDatabase().rawQuery("SELECT path FROM records", null))
        {
            while (c.moveToNext())
            {
                paths.add(c.getString(0));
            }
        }
        return paths;
    }

    @Test
    public void listsTheRecordingsOfEveryFolderOnce() throws Exception
    {
        // Six files should list across four folders; four should not: a .temp, a .txt, the file
        // being recorded and a record whose file was never written.
        File ext = Environment.getExternalStorageDirectory();
        File old = new File(ext, "Old");
        File cur = new File(ext, "New");
        File sd = new File(app.getFilesDir(), "card");
        // The default folder, then Old, then New: the earlier folders keep listing.
        RecorderPreference.setPathCurrent(app, old.getPath());
        RecorderPreference.setPathCurrent(app, cur.getPath());
        file(dir, "def.wav", 10, 1000);
        file(old, "old.mp3", 10, 2000);
        // one.mp3 is both in a listed folder and saved as a record, yet shows in one row.
        record(file(cur, "one.mp3", 10, 3000));
        file(cur, "two.wav", 10, 4000);
        file(cur, "part.temp", 10, 5000);
        file(cur, "note.txt", 10, 5000);
        File recording = file(cur, "rec.mp3", 10, 5000);
        file(sd, "card.mp3", 10, 6000);
        // kept.mp3 lies in a folder never set as current; its saved record alone brings it into
        // the list.
        record(file(new File(ext, "elsewhere"), "kept.mp3", 10, 7000));
        // gone.mp3 is saved as a record but never written to disk.
        RecordedFile gone = record(new File(cur, "gone.mp3"));

        Intent intent = tapListTab();
        // By now only the main screen has run, and gone's record is already out of both the
        // repository and the table.
        assertFalse(RecordingRepository.getInstance(app).getRecords().contains(gone));
        assertFalse(savedPaths().contains(gone.getPath()));
        // Set between the tab tap and the list build, so the list sees sd as the card folder and
        // rec.mp3 as the recording in progress.
        RecorderService.pathExtSDCard = sd.getPath();
        RecorderService.setRecording(true);
        RecorderService.setFilePath(recording.getPath());
        ListFileActivity a = Robolectric.buildActivity(ListFileActivity.class, intent).setup().get();

        // Newest first by modification time, 7000 down to 1000; rec.mp3, part.temp and note.txt
        // are left out.
        assertEquals("kept.mp3 card.mp3 two.wav one.mp3 old.mp3 def.wav", names(a));
        assertEquals("[6]", text(a, R.id.total_files));
        assertEquals(View.GONE, a.findViewById(R.id.tv_no_file).getVisibility());
    }

    @Test
    public void searchFiltersByNameAndTheClearIconClearsIt() throws Exception
    {
        // Times 3000, 2000, 1000 fix the date order the filtered rows keep.
        file(dir, "Voice Memo 1.mp3", 10, 3000);
        file(dir, "memo2.wav", 10, 2000);
        file(dir, "talk.mp3", 10, 1000);
        ListFileActivity a = open();
        click(a, R.id.btn_search_top_bar);
        assertTrue(a.findViewById(R.id.layout_search).isShown());

        // Leading spaces are dropped and case is ignored: "  MEMO" keeps "Voice Memo 1.mp3" and
        // "memo2.wav" but not talk.mp3.
        search(a, "  MEMO");
        assertEquals("Voice Memo 1.mp3 memo2.wav", names(a));
        assertEquals("[2]", text(a, R.id.total_files));
        // The clear icon brings back all three rows and then hides itself.
        click(a, R.id.image_delete_search);
        assertEquals("[3]", text(a, R.id.total_files));
        assertEquals(View.GONE, a.findViewById(R.id.image_delete_search).getVisibility());
    }

    @Test
    public void sortsByEachTypeAndKeepsTheChoice() throws Exception
    {
        // Sizes 300, 10, 64 and times 3000, 2000, 1000 give a different order for date, name and
        // size.
        file(dir, "b.wav", 300, 3000);
        file(dir, "c.mp3", 10, 2000);
        file(dir, "a.mp3", 64, 1000);
        ListFileActivity a = open();
        // Default order is date, newest first.
        assertEquals("b.wav c.mp3 a.mp3", names(a));
        click(a, R.id.image_menu, R.id.layout_menu_sort);
        assertTrue(a.findViewById(R.id.layout_sort_option).isShown());

        // Tapping the active type (date) flips the direction.
        click(a, R.id.layout_sort_by_date);
        // The sort panel closes after a choice, and only the ascending arrow shows.
        assertEquals("a.mp3 c.mp3 b.wav", names(a));
        assertFalse(a.findViewById(R.id.layout_sort_option).isShown());
        assertEquals(View.VISIBLE, a.findViewById(R.id.image_sort_ascending).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.image_sort_descending).getVisibility());
        // Switching type keeps the ascending direction chosen just before: a, b, c.
        click(a, R.id.layout_sort_by_name);
        assertEquals("a.mp3 b.wav c.mp3", names(a));
        // By size ascending: 10, 64, 300 bytes.
        click(a, R.id.layout_sort_by_size);
        assertEquals("c.mp3 a.mp3 b.wav", names(a));
        // Descending reverses it: 300, 64, 10.
        click(a, R.id.layout_sort_descending);
        assertEquals("b.wav a.mp3 c.mp3", names(a));
        // Duration is chosen last; only the saved choice is checked afterwards, not the order.
        click(a, R.id.layout_sort_by_duration);

        // A second list screen reads the saved type 3 and descending direction back; of the four
        // type icons only index 2, duration, is visible.
        ListFileActivity again = open();
        assertEquals(3, RecorderPreference.getSortType(app));
        assertFalse(RecorderPreference.getSortAscending(app));
        int[] icons = {R.id.image_sort_by_date, R.id.image_sort_by_name, R.id.image_sort_by_duration, R.id.image_sort_by_size};
        for (int i = 0; i < 4; i++)
        {
            assertEquals(i == 2 ? View.VISIBLE : View.INVISIBLE, again.findViewById(icons[i]).getVisibility());
        }
        assertEquals(View.VISIBLE, again.findViewById(R.id.image_sort_descending).getVisibility());
    }

    @Test
    public void itemMenuShowsDetailsAndOpensPlayerShareAndEditor() throws Exception
    {
        // talk gets 125400 ms, shown as 02:05; card gets 3600000 ms, shown with hours as 01:00:00.
        File talk = file(dir, "talk.mp3", 2048, 2000);
        File card = file(new File(app.getFilesDir(), "card"), "card.wav", 10, 1000);
        ShadowMediaMetadataRetriever.addMetadata(talk.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "125400");
        ShadowMediaMetadataRetriever.addMetadata(card.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3600000");
        Intent intent = tapListTab();
        // card's folder is set as the card path, so its detail reads [SD card] with the SD note,
        // while talk in dir reads [Internal storage].
        RecorderService.pathExtSDCard = card.getParent();
        ListFileActivity a = Robolectric.buildActivity(ListFileActivity.class, intent).setup().get();
        // talk is row 0 as the newer file, and the menu dialog's title is its name.
        assertEquals("talk.mp3", ((TextView) menuItem(a, 0, R.id.dialog_title)).getText().toString());

        String[][] expected = {
                {"talk.mp3", "[Internal storage] " + talk.getPath(), app.getString(R.string.note_internal), MainActivity.formatFileSize(2048), "02:05"},
                {"card.wav", "[SD card] " + card.getPath(), app.getString(R.string.note_sd_card), MainActivity.formatFileSize(10), "01:00:00"}};
        int[] ids = {R.id.dialog_detail_name, R.id.dialog_detail_location, R.id.note_location, R.id.dialog_detail_size, R.id.dialog_detail_duration};
        // For each row, Details from its menu opens a dialog whose five fields are compared in the
        // order of ids.
        for (int r = 0; r < 2; r++)
        {
            menuItem(a, r, R.id.dialog_view_detail).performClick();
            Dialog detail = ShadowDialog.getLatestDialog();
            assertTrue(detail.isShowing());
            for (int i = 0; i < ids.length; i++)
            {
                assertEquals(expected[r][i], ((TextView) detail.findViewById(ids[i])).getText().toString());
            }
        }

        // Play starts PlayerActivity with the file's path and its list index 0 as extras.
        menuItem(a, 0, R.id.dialog_play).performClick();
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(talk.getPath(), play.getStringExtra("EXTRACT_PATH_FILE_INFO"));
        assertEquals(0, play.getIntExtra("EXTRACT_START_FILE", -1));

        // Share goes through a chooser whose inner intent streams a content URI under the app's
        // fileprovider authority, ending with the file name.
        menuItem(a, 0, R.id.dialog_share).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(stream.toString().startsWith("content://" + app.getPackageName() + ".fileprovider/"));
        assertTrue(stream.toString().endsWith("/talk.mp3"));

        // Cut starts the editor for result with request code 1, ACTION_EDIT and the plain path as
        // data.
        menuItem(a, 0, R.id.dialog_cut).performClick();
        ShadowActivity.IntentForResult cut = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(1, cut.requestCode);
        assertEquals(Intent.ACTION_EDIT, cut.intent.getAction());
        assertEquals(RingtoneEditActivity.class.getName(), cut.intent.getComponent().getClassName());
        assertEquals(talk.getPath(), cut.intent.getData().toString());
    }

    @Test
    public void renameGivesFileAndRecordTheNewNameOrWarns() throws Exception
    {
        // memo gets bookmarks "3,10," saved, so the rename can be checked to carry them over.
        RecordedFile memo = record(file(dir, "memo.mp3", 10, 2000));
        memo.setBookmarks("3,10,");
        RecordingRepository.getInstance(app).save(memo);
        File talk = file(dir, "talk.mp3", 10, 1000);
        ListFileActivity a = open();

        menuItem(a, 0, R.id.dialog_rename).performClick();
        // The field shows the name without its extension; the leading spaces of "  new" are
        // dropped and .mp3 is kept.
        rename("memo", "  new");
        File renamed = new File(dir, "new.mp3");
        assertTrue(renamed.exists());
        assertFalse(new File(dir, "memo.mp3").exists());
        assertEquals("new.mp3 talk.mp3", names(a));
        // The renamed row keeps its bookmarks and is the same object the repository holds.
        assertEquals("3,10,", adapter(a).getItemAt(0).getBookmarks());
        assertTrue(RecordingRepository.getInstance(app).getRecords().contains(adapter(a).getItemAt(0)));
        // The table holds one row, the new path, so the record was updated in place and not added
        // twice.
        assertEquals("[" + renamed.getPath() + "]", savedPaths().toString());

        // From the top bar, on the current row: a name that is taken
        row(a, 1).performClick();
        click(a, R.id.btn_rename_top_bar);
        // new.mp3 already exists: an alert shows the error text and talk.mp3 stays as it was.
        rename("talk", "new");
        assertEquals(app.getString(R.string.error_file_was_not_be_rename), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(talk.exists());
        assertEquals("new.mp3 talk.mp3", names(a));
    }

    /**
     * Checks what the newest dialog's name field showed, replaces it, then confirms with OK.
     */
    private static void rename(String shown, String name)
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText edit = (EditText) dialog.findViewById(R.id.edt_file_name);
        assertEquals(shown, edit.getText().toString());
        edit.setText(name);
        dialog.findViewById(R.id.btn_ok).performClick();
    }

    @Test
    public void deleteOneBinsOrDeletesAndMovesTheCurrentRow() throws Exception
    {
        File x0 = file(dir, "x0.mp3", 10, 3000);
        file(dir, "x1.mp3", 10, 2000);
        File x2 = file(dir, "x2.mp3", 10, 1000);
        record(x2);
        RecorderPreference.setToggleTrash(app, true);
        ListFileActivity a = open();
        // x2, row 2, becomes the current row so the test can follow the index through deletes.
        row(a, 2).performClick();
        assertEquals(2, PlayerQueue.getCurrentIndex());

        // With the bin on, deleting row 0 moves x0 into the bin; x2 moves up one, so the current
        // index goes from 2 to 1.
        menuItem(a, 0, R.id.dialog_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertFalse(x0.exists());
        assertTrue(bin("x0.mp3").exists());
        assertEquals("x1.mp3 x2.mp3", names(a));
        assertEquals("[2]", text(a, R.id.total_files));
        assertEquals(1, PlayerQueue.getCurrentIndex());

        // The bin is off: the playing row goes for good, with its record.
        RecorderPreference.setToggleTrash(app, false);
        menuItem(a, 1, R.id.dialog_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertFalse(x2.exists());
        assertFalse(bin("x2.mp3").exists());
        assertEquals("x1.mp3", names(a));
        // With the current row gone the index is -1 and the mini player is hidden.
        assertEquals(-1, PlayerQueue.getCurrentIndex());
        assertEquals(View.GONE, a.findViewById(R.id.layout_control).getVisibility());
        assertTrue(RecordingRepository.getInstance(app).getRecords().isEmpty());
        assertTrue(savedPaths().isEmpty());
    }

    @Test
    public void deleteManyDeletesOrBinsTheTickedFilesShown() throws Exception
    {
        File alpha = file(dir, "alpha.mp3", 10, 4000);
        record(alpha);
        File beta = file(dir, "beta.mp3", 10, 3000);
        file(dir, "gamma.mp3", 10, 2000);
        ListFileActivity a = open();
        // Delete mode shows the bottom bar and a checkbox per row; OK with nothing ticked only
        // shows a toast.
        click(a, R.id.image_menu, R.id.layout_menu_delete);
        assertTrue(a.findViewById(R.id.layout_bottom_list).isShown());
        assertEquals(View.VISIBLE, row(a, 0).findViewById(R.id.cb_item_select).getVisibility());
        click(a, R.id.btn_ok_list);
        assertEquals(app.getString(R.string.nothing_selected), ShadowToast.getTextOfLatestToast());

        // beta is ticked but hidden by the search: neither counted nor deleted
        row(a, 0).performClick();
        row(a, 1).performClick();
        search(a, "alp");
        click(a, R.id.btn_ok_list);
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The confirm dialog counts " 1": only alpha is both ticked and shown.
        assertEquals(" 1", ((TextView) confirm.findViewById(R.id.tv_number_file)).getText().toString());
        confirm.findViewById(R.id.tv_ok).performClick();
        // The bin is off, so alpha and its record go for good while the hidden beta stays.
        assertFalse(alpha.exists());
        assertTrue(savedPaths().isEmpty());
        assertTrue(beta.exists());

        // Clearing the search shows beta, still ticked, and gamma at row 1; ticking gamma makes
        // two, and both go to the bin.
        RecorderPreference.setToggleTrash(app, true);
        search(a, "");
        row(a, 1).performClick();
        click(a, R.id.btn_ok_list);
        confirm = ShadowDialog.getLatestDialog();
        assertEquals(" 2", ((TextView) confirm.findViewById(R.id.tv_number_file)).getText().toString());
        confirm.findViewById(R.id.tv_ok).performClick();
        assertTrue(bin("beta.mp3").exists());
        assertTrue(bin("gamma.mp3").exists());
        // Nothing is left: the count reads [0], the empty note shows and delete mode closes.
        assertEquals("[0]", text(a, R.id.total_files));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_no_file).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.layout_bottom_list).getVisibility());
    }

    @Test
    public void theBinKeepsTwoFilesOfTheSameName() throws Exception
    {
        RecorderPreference.setToggleTrash(app, true);
        File memo = file(dir, "Memo.wav", 10, 1000);
        ListFileActivity a = open();
        // Each pass writes a new Memo.wav of the given size, reloads through an empty search and
        // deletes row 0 into the bin.
        for (int size : new int[]{10, 20})
        {
            file(dir, "Memo.wav", size, 1000);
            search(a, "");
            menuItem(a, 0, R.id.dialog_delete).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        }
        assertFalse(memo.exists());
        // The first keeps its name; the second gets " (1)" before the extension, and sizes 10 and
        // 20 tell which is which.
        assertEquals(10, bin("Memo.wav").length());
        assertEquals(20, bin("Memo (1).wav").length());
    }

    @Test
    public void sharesAFileOfTheCardFolder() throws Exception
    {
        // The card lies beside external storage, as removable volumes do
        File card = file(new File(Environment.getExternalStorageDirectory().getParentFile(), "card"), "card.wav", 10, 1000);
        Intent intent = tapListTab();
        // Set after the tab tap and before the list build, as in the other card tests.
        RecorderService.pathExtSDCard = card.getParent();
        ListFileActivity a = Robolectric.buildActivity(ListFileActivity.class, intent).setup().get();
        menuItem(a, 0, R.id.dialog_share).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(stream.toString().startsWith("content://" + app.getPackageName() + ".fileprovider/"));
        assertTrue(stream.toString().endsWith("/card.wav"));
    }

    @Test
    public void backClosesSearchThenMenusThenReturnsToTheStart() throws Exception
    {
        file(dir, "a.mp3", 10, 1000);
        ListFileActivity a = open();
        row(a, 0).performClick();
        // Search and the options menu are both open; one back closes both.
        click(a, R.id.btn_search_top_bar, R.id.image_menu);
        a.onBackPressed();
        assertFalse(a.findViewById(R.id.layout_search).isShown());
        assertFalse(a.findViewById(R.id.layout_menu_option).isShown());
        click(a, R.id.image_menu);
        a.onBackPressed();
        assertFalse(a.findViewById(R.id.layout_menu_option).isShown());
        // The sort panel's own back button hides it as well.
        click(a, R.id.image_menu, R.id.layout_menu_sort);
        click(a, R.id.btn_back);
        assertFalse(a.findViewById(R.id.layout_sort_option).isShown());
        // Closing panels keeps the current row 0 and starts no screen.
        assertEquals(0, PlayerQueue.getCurrentIndex());
        assertEquals(null, shadowOf(a).getNextStartedActivity());

        // With nothing open, back starts MainActivity as a new, cleared task and drops the current
        // index to -1.
        a.onBackPressed();
        Intent main = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
        assertEquals(-1, PlayerQueue.getCurrentIndex());
    }

    @Test
    public void aTickFollowsItsFileAcrossAReload() throws Exception
    {
        file(dir, "alpha.mp3", 10, 2000);
        file(dir, "beta.mp3", 10, 1000);
        ListFileActivity a = open();
        click(a, R.id.image_menu, R.id.layout_menu_delete);
        // alpha is ticked, then the search "a" reloads the list; both names contain "a", so rows
        // stay alpha, beta.
        row(a, 0).performClick();
        search(a, "a");
        // The tick is on alpha's row after the reload, and beta's stays clear.
        CheckBox tick = (CheckBox) row(a, 0).findViewById(R.id.cb_item_select);
        assertTrue(tick.isChecked());
        assertFalse(((CheckBox) row(a, 1).findViewById(R.id.cb_item_select)).isChecked());

        // Untick after the reload: nothing is left to delete
        row(a, 0).performClick();
        click(a, R.id.btn_ok_list);
        assertEquals(app.getString(R.string.nothing_selected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void renameRefusesNamesThatCantBeFileNames() throws Exception
    {
        File memo = file(dir, "memo.mp3", 10, 1000);
        ListFileActivity a = open();
        row(a, 0).performClick();
        // Empty, blank, and names holding any of / \ : * ? " < > | are each refused.
        for (String name : new String[]{"", "   ", "a/b", "a\\b", "a:b", "a*b", "a?b", "a\"b", "a<b", "a>b", "a|b"})
        {
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            click(a, R.id.btn_rename_top_bar);
            rename("memo", name);
            // The input is the message; a different AlertDialog instance must now be the latest,
            // and memo.mp3 is left where it was.
            assertNotSame(name, before, ShadowAlertDialog.getLatestAlertDialog());
            assertTrue(memo.exists());
        }
        click(a, R.id.btn_rename_top_bar);
        // The leading space is trimmed, inner spaces and dots are kept, and .mp3 still goes after
        // .v2.
        rename("memo", " my memo.v2");
        assertTrue(new File(dir, "my memo.v2.mp3").exists());
        assertEquals("[1]", text(a, R.id.total_files));
    }
}
