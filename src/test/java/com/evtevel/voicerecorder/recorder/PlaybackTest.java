/*
 * Plays recordings through the list's mini player and the player screen under Robolectric,
 * building each screen from the intent the previous one started. setUp writes a.mp3, b.mp3 and
 * c.mp3 of 30 seconds into the default folder and saves a name sort, ascending, so list rows 0 to
 * 2 are a, b, c. Each screen built through start goes into opened and is destroyed in tearDown.
 * Time is moved with TestSupport.idle, and results are read from the static state the screens
 * share: ServiceMediaPlayer's position and playing flag, PlayerQueue's current index and
 * PlayMode.mode.
 */
package com.evtevel.voicerecorder.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Parcel;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.misoundrecorder.RecorderPreference;
import com.android.misoundrecorder.RecorderService;
import com.android.misoundrecorder.UtilsFun;
import com.evtevel.voicerecorder.recorder.mediaplayer.ServiceMediaPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.FileUtils;
import unnamed.PlayMode;
import unnamed.PlayerQueue;
import unnamed.RecordedFile;
import unnamed.RecorderController;
import unnamed.RecordingRepository;

/** Playback from the app's start: the list's mini player, the player screen and its pages. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
    private File dir;
    /**
     * Kept so the list can be paused, stopped and later restarted around the player.
     */
    private ActivityController<ListFileActivity> listCtl;
    private ListFileActivity list;
    /**
     * Every controller start builds, for tearDown to destroy.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception
    {
        TestSupport.reset();
        TestSupport.grantAll();
        // The default path, not the current one, since the list shows that folder after the reset.
        dir = new File(RecorderPreference.getPathDefault(TestSupport.app()));
        // The list's rows by name: a, b, c
        RecorderPreference.setSortType(TestSupport.app(), 2);
        RecorderPreference.setSortAscending(TestSupport.app(), true);
        for (String name : new String[]{"a.mp3", "b.mp3", "c.mp3"})
        {
            TestSupport.audioFile(dir, name, 30000);
        }
    }

    // Screens left open would still take the app's messages in the next test.
    @After
    public void tearDown()
    {
        for (ActivityController<?> controller : opened)
        {
            controller.destroy();
        }
    }

    /**
     * The controller is recorded for tearDown whether or not the test keeps it.
     */
    private <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent)
    {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        opened.add(controller);
        return controller;
    }

    private void openList()
    {
        MainActivity main = start(MainActivity.class, null).get();
        main.findViewById(R.id.tab_file_list).performClick();
        // The list is built from the intent the tab tap started.
        listCtl = start(ListFileActivity.class, shadowOf(main).getNextStartedActivity());
        list = listCtl.get();
    }

    // The host's clock also moves on with the screens' frames, so positions are checked within 300 ms.
    private static void assertAt(int ms)
    {
        assertEquals(ms, ServiceMediaPlayer.getCurrentPosition(), 300);
    }

    private View row(int index)
    {
        ListView view = (ListView) list.findViewById(R.id.listview_file);
        // A fresh row view, so its own click listeners can be driven.
        return view.getAdapter().getView(index, null, view);
    }

    private static boolean bold(View row)
    {
        // Queue rows may be a TextView themselves, while list rows hold the name in tv_item_name;
        // both are read.
        TextView name = (TextView) (row instanceof TextView ? row : row.findViewById(R.id.tv_item_name));
        // Read the style: the host's Typeface.isBold() doesn't follow it.
        return name.getTypeface() != null && (name.getTypeface().getStyle() & Typeface.BOLD) != 0;
    }

    // The list goes behind the player that it started, as on a device.
    private PlayerActivity toPlayer()
    {
        listCtl.pause().stop();
        // Built from the list's last started intent, so this must directly follow the tap that
        // launched the player.
        return start(PlayerActivity.class, shadowOf(list).getNextStartedActivity()).get();
    }

    // The row's menu, then Play: the player starts on that file.
    private PlayerActivity playFromMenu(int index)
    {
        row(index).findViewById(R.id.iv_item_menu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_play).performClick();
        PlayerActivity player = toPlayer();
        // Lets work posted at start run before the test reads the player.
        TestSupport.idle(0);
        return player;
    }

    private static String text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(Activity activity, int id)
    {
        activity.findViewById(id).performClick();
        // Idles after every click, so what the click posted has run before the next assertion.
        TestSupport.idle(0);
    }

    private static void modes(boolean repeat, boolean autoNext)
    {
        // Both end-of-track switches are saved preferences, set straight before the screens read
        // them.
        RecorderPreference.setRepeatAll(TestSupport.app(), repeat);
        RecorderPreference.setAutoNext(TestSupport.app(), autoNext);
    }

    @Test
    public void miniPlayerInTheList()
    {
        openList();
        // The mini player stays hidden until a row is tapped.
        assertEquals(View.GONE, list.findViewById(R.id.layout_control).getVisibility());
        // Row 1 loads b.mp3: its name and the 00:30 duration show.
        row(1).performClick();
        TestSupport.idle(0);
        assertEquals(View.VISIBLE, list.findViewById(R.id.layout_control).getVisibility());
        assertEquals("b.mp3", text(list, R.id.tv_name_song));
        assertEquals("00:30", text(list, R.id.duration_time));
        // The started ServiceMediaPlayer is run for the test and must exist.
        assertNotNull(TestSupport.runNextService(ServiceMediaPlayer.class));
        // 2050 ms of idle shows 00:02 and a bar at 2000 or more.
        TestSupport.idle(2050);
        SeekBar bar = (SeekBar) list.findViewById(R.id.progress_seekbar);
        assertEquals("00:02", text(list, R.id.elapse_time));
        assertTrue(bar.getProgress() >= 2000);

        // After play/pause, mode reads 2 and 350 ms later the icon is hidden; the wrapping
        // rl_control_play_pause still takes the tap and playback resumes.
        click(list, R.id.iv_control_play_pause);
        assertEquals(2, PlayMode.mode);
        TestSupport.idle(350);
        assertEquals(View.GONE, list.findViewById(R.id.iv_control_play_pause).getVisibility());
        click(list, R.id.rl_control_play_pause);
        assertTrue(ServiceMediaPlayer.isPlaying());
        // In the mini player these buttons seek: previous lands at 0, then next moves from 0 to
        // 10000.
        click(list, R.id.iv_control_pre);
        assertAt(0);
        click(list, R.id.iv_control_next);
        assertAt(10000);

        // Stop halts playback and puts both position and label back to 0; play starts again.
        click(list, R.id.iv_control_stop);
        assertFalse(ServiceMediaPlayer.isPlaying());
        assertAt(0);
        assertEquals("00:00", text(list, R.id.elapse_time));
        click(list, R.id.iv_control_play_pause);
        assertTrue(ServiceMediaPlayer.isPlaying());

        // A drag to 25000 is simulated by setting progress and calling onStopTrackingTouch
        // directly.
        bar.setProgress(25000);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        TestSupport.idle(0);
        assertAt(25000);
        // Next from 25000 would pass the 30000 end: the bar reads 30000 at once, before any idle,
        // and after idling mode is 0.
        list.findViewById(R.id.iv_control_next).performClick();
        assertEquals(30000, bar.getProgress());
        TestSupport.idle(0);
        assertEquals(0, PlayMode.mode);

        // Tapping the control bar opens the player on the current file, b.mp3.
        click(list, R.id.layout_control);
        assertEquals(new File(dir, "b.mp3").getPath(), toPlayer().getIntent().getStringExtra("EXTRACT_PATH_FILE_INFO"));
    }

    @Test
    public void fileThatCannotPlayLeavesNothingLoaded() throws Exception
    {
        // An empty file that can't play; by name it sorts between b.mp3 and c.mp3, at row 2.
        new File(dir, "bad.mp3").createNewFile();
        openList();
        row(2).performClick();
        TestSupport.idle(0);
        assertEquals("bad.mp3", ((TextView) row(2).findViewById(R.id.tv_item_name)).getText());
        // Nothing plays, the duration is 0, mode is 0 and the mini player stays hidden.
        assertFalse(ServiceMediaPlayer.isPlaying());
        assertEquals(0, ServiceMediaPlayer.getDuration());
        assertEquals(0, PlayMode.mode);
        assertEquals(View.GONE, list.findViewById(R.id.layout_control).getVisibility());
        // c.mp3, now row 3, still plays afterwards.
        row(3).performClick();
        TestSupport.idle(0);
        assertTrue(ServiceMediaPlayer.isPlaying());
    }

    @Test
    public void endOfTrackInTheList()
    {
        openList();
        // Repeat with auto next: 30001 ms takes c past its end, and playback wraps to row 0,
        // a.mp3.
        modes(true, true);
        row(2).performClick();
        TestSupport.idle(30001);
        assertEquals(0, PlayerQueue.getCurrentIndex());
        assertEquals("a.mp3", text(list, R.id.tv_name_song));
        assertTrue(ServiceMediaPlayer.isPlaying());

        // Auto next without repeat stops at the last row, and the index stays 2.
        modes(false, true);
        row(2).performClick();
        TestSupport.idle(30001);
        assertFalse(ServiceMediaPlayer.isPlaying());
        assertEquals(2, PlayerQueue.getCurrentIndex());

        // Repeat without auto next plays b again, and the index stays 1.
        modes(true, false);
        row(1).performClick();
        TestSupport.idle(30001);
        assertTrue(ServiceMediaPlayer.isPlaying());
        assertEquals(1, PlayerQueue.getCurrentIndex());

        // With both off, the b now playing ends and stops.
        modes(false, false);
        TestSupport.idle(30001);
        assertFalse(ServiceMediaPlayer.isPlaying());
    }

    @Test
    public void endOfTrackInThePlayer()
    {
        // Auto next only, starting the player on b: its end moves on to c, then c's end stops with
        // c still shown.
        modes(false, true);
        openList();
        PlayerActivity player = playFromMenu(1);
        TestSupport.idle(30001);
        assertEquals("c.mp3", text(player, R.id.tv_title));
        assertTrue(ServiceMediaPlayer.isPlaying());
        // Only the screen in front went on: the list behind did not reset its controls.
        assertTrue(list.findViewById(R.id.iv_control_next).isEnabled());
        TestSupport.idle(30001);
        assertFalse(ServiceMediaPlayer.isPlaying());
        assertEquals("c.mp3", text(player, R.id.tv_title));
    }

    @Test
    public void playerFromTheList()
    {
        openList();
        PlayerActivity player = playFromMenu(0);
        assertEquals("a.mp3", text(player, R.id.tv_title));
        assertEquals("00:30", text(player, R.id.duration_time));
        // btn_first is off at row 0.
        assertFalse(player.findViewById(R.id.btn_first).isEnabled());
        // 3050 ms of idle reads 00:03.
        TestSupport.idle(3050);
        assertEquals("00:03", text(player, R.id.elapse_time));

        click(player, R.id.btn_play_pause);
        assertEquals(2, PlayMode.mode);
        click(player, R.id.btn_play_pause);
        assertTrue(ServiceMediaPlayer.isPlaying());
        // next and forw_5 add 10000 and 5000, 15000 in all, to the position read here.
        int at = ServiceMediaPlayer.getCurrentPosition();
        click(player, R.id.btn_next);
        click(player, R.id.ln_forw_5);
        assertAt(at + 15000);
        // backw_30 then prev bring the position to 0.
        click(player, R.id.ln_backw_30);
        click(player, R.id.btn_prev);
        assertAt(0);
        // forw_5 then backw_5 come back to 0.
        click(player, R.id.ln_forw_5);
        click(player, R.id.ln_backw_5);
        assertAt(0);
        // Past the end: the track ends there.
        player.findViewById(R.id.ln_forw_60).performClick();
        // Before idling, elapsed already reads the 00:30 end; after the idle, mode is 0 and
        // elapsed is back at 00:00.
        assertEquals("00:30", text(player, R.id.elapse_time));
        TestSupport.idle(0);
        assertEquals(0, PlayMode.mode);
        assertEquals("00:00", text(player, R.id.elapse_time));
        // Stop then play restarts from 00:00.
        click(player, R.id.btn_stop);
        click(player, R.id.btn_play_pause);
        assertTrue(ServiceMediaPlayer.isPlaying());
        assertEquals("00:00", text(player, R.id.elapse_time));

        // The file buttons rest 100 ms after a step, then are off at the ends.
        for (int i = 0; i < 2; i++)
        {
            // Two steps of btn_last from a reach c, where btn_last turns off; btn_first goes back
            // to b and turns btn_last on again.
            click(player, R.id.btn_last);
            TestSupport.idle(150);
        }
        assertEquals("c.mp3", text(player, R.id.tv_title));
        assertFalse(player.findViewById(R.id.btn_last).isEnabled());
        click(player, R.id.btn_first);
        TestSupport.idle(150);
        assertEquals("b.mp3", text(player, R.id.tv_title));
        assertTrue(player.findViewById(R.id.btn_last).isEnabled());

        // Repeat and auto next each toggle with a toast and are saved in preferences; repeat on
        // shows the selected drawable.
        click(player, R.id.btn_repeat);
        assertEquals("Repeat on", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_selected_light, shadowOf(((ImageView) player.findViewById(R.id.btn_repeat)).getDrawable()).getCreatedFromResId());
        click(player, R.id.btn_auto_next);
        assertEquals("Auto next on", ShadowToast.getTextOfLatestToast());
        click(player, R.id.btn_repeat);
        assertEquals("Repeat off", ShadowToast.getTextOfLatestToast());
        assertFalse(RecorderPreference.isRepeatAll(TestSupport.app()));
        assertTrue(RecorderPreference.isAutoNext(TestSupport.app()));
    }

    @Test
    public void bookmarksSeek()
    {
        // Bookmarks "3,12," on a.mp3 give two bookmark views; the second reads 00:12 and seeks to
        // 12000 ms.
        RecordedFile record = new RecordedFile(new File(dir, "a.mp3"));
        record.setBookmarks("3,12,");
        RecordingRepository.getInstance(TestSupport.app()).save(record);
        openList();
        PlayerActivity player = playFromMenu(0);
        LinearLayout marks = (LinearLayout) player.findViewById(R.id.ln_bookmark);
        assertEquals(2, marks.getChildCount());
        assertEquals("00:12", ((TextView) marks.getChildAt(1)).getText().toString());
        marks.getChildAt(1).performClick();
        TestSupport.idle(0);
        assertAt(12000);
    }

    @Test
    public void pagerListsTheQueue()
    {
        openList();
        PlayerActivity player = playFromMenu(0);
        ViewPager pager = (ViewPager) player.findViewById(R.id.pager);
        // With a queue, the pager has two pages and shows the second dot; page 1 lists all three
        // files with row 0, the current one, in bold.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, player.findViewById(R.id.ic_dot_second).getVisibility());
        pager.setCurrentItem(1);
        TestSupport.idle(0);
        ListView queue = (ListView) player.findViewById(R.id.list_queue);
        assertEquals(3, queue.getAdapter().getCount());
        assertTrue(bold(queue.getAdapter().getView(0, null, queue)));
        assertFalse(bold(queue.getAdapter().getView(2, null, queue)));
        // Clicking queue item 2 plays c.mp3 and makes it the current index.
        queue.performItemClick(null, 2, 2);
        TestSupport.idle(0);
        assertEquals("c.mp3", text(player, R.id.tv_title));
        assertEquals(2, PlayerQueue.getCurrentIndex());
        // The queue view is looked up again before checking that row 2 is now bold.
        queue = (ListView) player.findViewById(R.id.list_queue);
        assertTrue(bold(queue.getAdapter().getView(2, null, queue)));
    }

    @Test
    public void singleFileFromTheMainScreen()
    {
        // The main screen's play button opens the file set as the service path and the
        // controller's current recording.
        File file = new File(dir, "a.mp3");
        RecorderService.setFilePath(file.getPath());
        RecorderController.currentRecording = new RecordedFile(file);
        MainActivity main = start(MainActivity.class, null).get();
        main.findViewById(R.id.btn_play_current_record).performClick();
        PlayerActivity player = start(PlayerActivity.class, shadowOf(main).getNextStartedActivity()).get();
        TestSupport.idle(0);
        assertTrue(ServiceMediaPlayer.isPlaying());
        assertEquals("a.mp3", text(player, R.id.tv_title));
        // Alone, the player has one page, no first dot, and first, last, repeat and auto next are
        // off.
        assertEquals(1, ((ViewPager) player.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals(View.GONE, player.findViewById(R.id.ic_dot_first).getVisibility());
        for (int id : new int[]{R.id.btn_first, R.id.btn_last, R.id.btn_repeat, R.id.btn_auto_next})
        {
            assertFalse(player.findViewById(id).isEnabled());
        }
        // Back finishes the player, stops playback and leaves nothing loaded.
        click(player, R.id.image_back);
        assertTrue(player.isFinishing());
        assertFalse(ServiceMediaPlayer.isPlaying());
        assertEquals(0, ServiceMediaPlayer.getDuration());
    }

    @Test
    public void aCopyDeletedInThePlayerLeavesTheList() throws Exception
    {
        MainActivity main = start(MainActivity.class, null).get();
        // Record start is tapped twice, with the recorder service run and 600 ms idles between;
        // Voice 001.mp3 is then written, making four files listed.
        main.findViewById(R.id.btn_record_start).performClick();
        TestSupport.runNextService(RecorderService.class);
        TestSupport.idle(600);
        main.findViewById(R.id.btn_record_start).performClick();
        TestSupport.idle(600);
        File file = TestSupport.audioFile(dir, "Voice 001.mp3", 3000);
        main.findViewById(R.id.tab_file_list).performClick();
        list = start(ListFileActivity.class, shadowOf(main).getNextStartedActivity()).get();
        assertEquals("[4]", text(list, R.id.total_files));

        // The record reaches the player as a device hands it on: parcelled
        main.findViewById(R.id.btn_play_current_record).performClick();
        // writeToParcel and createFromParcel rebuild the intent, so the player gets a new record
        // object, not the main screen's own.
        Parcel parcel = Parcel.obtain();
        shadowOf(main).getNextStartedActivity().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        PlayerActivity player = start(PlayerActivity.class, Intent.CREATOR.createFromParcel(parcel)).get();
        // Deleting in the player removes the file, and the list behind drops it: the count is [3].
        click(player, R.id.image_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        TestSupport.idle(0);
        assertFalse(file.exists());
        assertEquals("[3]", text(list, R.id.total_files));
        // indexOf of -1 means no adapter row still holds the deleted path.
        assertEquals(-1, ((PlayerQueue) ((ListView) list.findViewById(R.id.listview_file)).getAdapter()).indexOf(file.getPath()));
    }

    @Test
    public void miniPlayerPlaysAgainAfterThePlayersStop()
    {
        openList();
        row(0).performClick();
        TestSupport.idle(0);
        click(list, R.id.layout_control);
        PlayerActivity player = toPlayer();
        // Stop in the player, then back; the list, restarted and resumed, still shows a.mp3, and
        // its play button starts from 0, reaching 00:02 after 2050 ms.
        click(player, R.id.btn_stop);
        click(player, R.id.image_back);
        listCtl.restart().resume();
        assertEquals("a.mp3", text(list, R.id.tv_name_song));
        click(list, R.id.iv_control_play_pause);
        assertTrue(ServiceMediaPlayer.isPlaying());
        TestSupport.idle(2050);
        assertEquals("00:02", text(list, R.id.elapse_time));
    }

    @Test
    public void playerFileActions()
    {
        RecorderPreference.setToggleTrash(TestSupport.app(), true);
        openList();
        PlayerActivity player = playFromMenu(0);
        // Renaming to memo changes the title, ListFileActivity.fileList's first entry and the
        // repository record's path.
        click(player, R.id.image_rename);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_file_name)).setText("memo");
        dialog.findViewById(R.id.btn_ok).performClick();
        TestSupport.idle(0);
        String renamed = new File(dir, "memo.mp3").getPath();
        assertTrue(new File(renamed).exists());
        assertEquals("memo.mp3", text(player, R.id.tv_title));
        assertEquals(renamed, ListFileActivity.fileList.get(0).getPath());
        assertEquals(renamed, RecordingRepository.getInstance(TestSupport.app()).getRecords().get(0).getPath());

        // Details show the new name; share starts a chooser whose inner ACTION_SEND intent carries
        // a stream.
        click(player, R.id.image_detail);
        assertEquals("Name: memo.mp3", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_detail_name)).getText().toString());
        click(player, R.id.image_upload);
        Intent share = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

        // With the bin on, delete moves memo.mp3 to the trash, finishes the player, stops playback
        // and leaves two files in the list.
        click(player, R.id.image_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        TestSupport.idle(0);
        assertTrue(new File(FileUtils.getTrashFolder(TestSupport.app()), "memo.mp3").exists());
        assertTrue(player.isFinishing());
        assertFalse(ServiceMediaPlayer.isPlaying());
        assertEquals("[2]", text(list, R.id.total_files));
    }

    @Test
    public void splitPlaysTheCutAlone() throws Exception
    {
        openList();
        PlayerActivity player = playFromMenu(0);
        // Split sets mode to 2 and starts ACTION_EDIT on a.mp3's path.
        click(player, R.id.image_split);
        assertEquals(2, PlayMode.mode);
        Intent edit = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(new File(dir, "a.mp3").getPath(), edit.getData().getPath());

        File cut = TestSupport.audioFile(dir, "a_cut.mp3", 5000);
        // A RESULT_OK result carrying a RecordedFile under key_play_from_edit plays that file
        // alone: a_cut.mp3 at 00:05, isCutFile set, one pager page and repeat off.
        shadowOf(player).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("key_play_from_edit", new RecordedFile(cut)));
        TestSupport.idle(0);
        assertEquals("a_cut.mp3", text(player, R.id.tv_title));
        assertEquals("00:05", text(player, R.id.duration_time));
        assertTrue(UtilsFun.isCutFile);
        assertEquals(1, ((ViewPager) player.findViewById(R.id.pager)).getAdapter().getCount());
        assertFalse(player.findViewById(R.id.btn_repeat).isEnabled());
    }

    @Test
    public void leavingThePlayerKeepsListPlayback()
    {
        openList();
        row(0).performClick();
        TestSupport.idle(0);
        click(list, R.id.layout_control);
        PlayerActivity player = toPlayer();
        assertEquals("a.mp3", text(player, R.id.tv_title));
        assertTrue(ServiceMediaPlayer.isPlaying());
        // Stepping on to b in the player, then back: the restarted list shows b still playing at
        // index 1, with row 1 bold and row 0 not.
        click(player, R.id.btn_last);
        click(player, R.id.image_back);
        assertTrue(player.isFinishing());
        listCtl.restart().resume();
        TestSupport.idle(0);
        assertTrue(ServiceMediaPlayer.isPlaying());
        assertEquals("b.mp3", text(list, R.id.tv_name_song));
        assertEquals(1, PlayerQueue.getCurrentIndex());
        assertTrue(bold(row(1)));
        assertFalse(bold(row(0)));
    }
}
