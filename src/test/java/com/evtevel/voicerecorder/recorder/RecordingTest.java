/*
 * Robolectric tests that drive MainActivity's record, pause and bookmark controls and check what
 * the recorder services leave behind: the file path, the saved repository entry, the WAV bytes,
 * the notification and the screen's time, size and waveform. Each test builds the activity, taps
 * record and runs the started service by hand through TestSupport.runNextService, then moves the
 * clock with TestSupport.idle so timers fire. setUp resets shared state and registers a fixed
 * amount of free space for external storage, and tearDown removes any audio source a test put on
 * ShadowAudioRecord. RecorderPreference.setExtension(app, 1) selects WAV, after which record has
 * to find RecordServiceWAV started instead of RecorderService.
 */
package com.evtevel.voicerecorder.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioRecord;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.misoundrecorder.RecorderPreference;
import com.android.misoundrecorder.RecorderService;
import com.android.misoundrecorder.UtilsFun;
import com.evtevel.voicerecorder.recorder.soundvisualizer.RecorderVisualizerView;
import com.evtevel.voicerecorder.recorder.wav.RecordServiceWAV;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import unnamed.RecordedFile;
import unnamed.RecordingRepository;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest
{
    private final Context app = TestSupport.app();
    private final File phone = Environment.getExternalStorageDirectory();
    /**
     * The recordings folder as the path preference names it when the test instance is built; tests
     * that move the path compare against it or set it back to it.
     */
    private final File folder = new File(RecorderPreference.getPathCurrent(app));
    /**
     * Set by start() or from an ActivityController, and replaced after recreate() so that view
     * lookups reach the live screen.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception
    {
        TestSupport.reset();
        TestSupport.grantAll();
        // 64,000,000 bytes free: 4000 s of mp3
        ShadowStatFs.registerStats(phone, 20000, 15625, 15625);
    }

    @After
    public void tearDown()
    {
        ShadowAudioRecord.clearSource();
    }

    private void start()
    {
        // setup() takes the activity through create, start and resume, so its views and listeners
        // exist before the first tap.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private View view(int id)
    {
        return main.findViewById(id);
    }

    private String text(int id)
    {
        return ((TextView) view(id)).getText().toString();
    }

    // A tap, then past the 500 ms lock of the record button
    private static void tap(View view)
    {
        view.performClick();
        TestSupport.idle(600);
    }

    private void tap(int id)
    {
        tap(view(id));
    }

    // Taps record and runs the service it starts
    private void record(Class<? extends RecorderService> cls)
    {
        // A plain click, not tap, so the started service is run before any time passes;
        // assertNotNull fails the test when runNextService returns no service of the expected
        // class.
        view(R.id.btn_record_start).performClick();
        assertNotNull(TestSupport.runNextService(cls));
        // The 600 ms wait clears the record button's 500 ms lock, so the test's next tap on it
        // counts.
        TestSupport.idle(600);
    }

    private static int icon(View view)
    {
        // Compares the resource id the drawable was made from, which is how the tests tell the
        // start icon from the stop icon.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    private RecordedFile saved()
    {
        List<RecordedFile> records = RecordingRepository.getInstance(app).getRecords();
        // The last entry is taken as the newest save; with no records get(-1) throws
        // IndexOutOfBoundsException.
        return records.get(records.size() - 1);
    }

    private String alert()
    {
        // Reads the message of the most recent AlertDialog, which the tests compare with the error
        // strings the recorder shows.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private NotificationManager notifications()
    {
        return app.getSystemService(NotificationManager.class);
    }

    // Every second gives one sample ramp of 44100 values, peak 30000
    private static void ramp()
    {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
        {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking)
            {
                for (int i = 0; i < size; i++)
                {
                    // i runs from 0 to size - 1, so each read starts at 0 and ends at exactly
                    // 30000; for 44100 values the largest product, 44099 * 30000 = 1,322,970,000,
                    // still fits in an int.
                    data[offset + i] = (short) (i * 30000 / (size - 1));
                }
                // Returning size reports the whole buffer as filled.
                return size;
            }
        });
    }

    // The waveform's amplitudes
    private Object bars() throws Exception
    {
        // The field is private, so it is read by reflection; the tests compare it with lists of
        // floats, one entry per recorded second.
        Field field = RecorderVisualizerView.class.getDeclaredField("amplitudes");
        field.setAccessible(true);
        return field.get(view(R.id.visualizer));
    }

    @Test
    public void recordsMp3UnderTheNextFreeNumber() throws Exception
    {
        // Voice 001.mp3 already exists, so the new recording has to take number 002.
        TestSupport.audioFile(folder, "Voice 001.mp3", 1000);
        start();
        record(RecorderService.class);
        String path = new File(folder, "Voice 002.mp3").getPath();
        assertEquals(path, RecorderService.getFilePath());
        assertTrue(RecorderService.isRecording());
        assertEquals(R.drawable.ic_record_stop_light, icon(view(R.id.btn_record_start)));
        assertNotNull(shadowOf(notifications()).getNotification(RecorderService.NOTIFICATION_ID));
        // 600 ms from record plus 1400 ms makes 2 s, hence "00:02".
        TestSupport.idle(1400);
        assertEquals("00:02", text(R.id.tv_elapse_time));
        // 2 s at 16,000 bytes per second, the rate behind 4000 s for 64,000,000 bytes, is 32,000
        // bytes or 31.25 KB, shown as "31.3 KB".
        assertEquals("31.3 KB", text(R.id.tv_record_file_size));
        // No audio source is set in this test, and both per-second amplitudes are 0.
        assertEquals(Arrays.asList(0f, 0f), bars());

        tap(R.id.btn_record_start);
        assertFalse(RecorderService.isRecording());
        assertEquals("File " + path + " was saved", ShadowToast.getTextOfLatestToast());
        assertEquals(path, saved().getPath());
        assertTrue(view(R.id.btn_play_current_record).isEnabled());
        assertNull(shadowOf(notifications()).getNotification(RecorderService.NOTIFICATION_ID));
        // The counter stands one past the number just used: 002 leaves it at 3.
        assertEquals(3, RecorderPreference.getCountPrefixFile(app));
    }

    @Test
    public void recordsWavThroughATempFile() throws Exception
    {
        RecorderPreference.setExtension(app, 1);
        ramp();
        start();
        record(RecordServiceWAV.class);
        File wav = new File(folder, "Voice 001.wav");
        File temp = new File(folder, "Voice 001.temp");
        assertEquals(wav.getPath(), RecordServiceWAV.getFilePath());
        // While recording, samples go to Voice 001.temp, and the .wav name exists only as the
        // target path.
        assertTrue(temp.exists());
        assertFalse(wav.exists());
        TestSupport.idle(1400);
        tap(R.id.btn_record_start);

        // Stopping turns the temp file into the .wav and removes the temp.
        assertFalse(temp.exists());
        assertEquals(wav.getPath(), RecorderService.getFilePath());
        assertEquals(wav.getPath(), saved().getPath());
        ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // A 44-byte header plus 2 s of mono 16-bit samples at 44100 Hz: 2 * 44100 * 2 = 176,400
        // bytes, written as 2 * 88200.
        assertEquals(44 + 2 * 88200, data.limit());
        assertEquals("RIFF", new String(data.array(), 0, 4));
        // The RIFF size counts everything after its own 8 bytes: the remaining 36 header bytes
        // plus the data.
        assertEquals(36 + 2 * 88200, data.getInt(4));
        assertEquals("WAVEfmt ", new String(data.array(), 8, 8));
        // Offsets 20, 22, 24 and 34 of the standard WAV header hold format 1 (PCM), one channel,
        // the sample rate and 16 bits per sample; offset 40 holds the data size.
        assertEquals(1, data.getShort(20));
        assertEquals(1, data.getShort(22));
        assertEquals(44100, data.getInt(24));
        assertEquals(16, data.getShort(34));
        assertEquals(2 * 88200, data.getInt(40));
        // The first ramp's first sample is 0, and its last one, 2 bytes before the 88200-byte
        // mark, is 30000.
        assertEquals(0, data.getShort(44));
        assertEquals(30000, data.getShort(44 + 88200 - 2));
        // Each second's ramp peaks at 30000, so both amplitudes are 30000.
        assertEquals(Arrays.asList(30000f, 30000f), bars());
    }

    @Test
    public void pausesAndResumesInTheSameFile()
    {
        RecorderPreference.setExtension(app, 1);
        start();
        record(RecordServiceWAV.class);
        TestSupport.idle(1400);
        tap(R.id.btn_pause_record);
        File temp = new File(folder, "Voice 001.temp");
        // Size of the temp file at the pause; it must not grow while paused.
        long length = temp.length();
        boolean shown = false;
        boolean hidden = false;
        // Sampled every 300 ms for 3 s, the pause button has to be seen both visible and gone,
        // that is, blinking while paused.
        for (int i = 0; i < 10; i++)
        {
            TestSupport.idle(300);
            shown |= view(R.id.btn_pause_record).getVisibility() == View.VISIBLE;
            hidden |= view(R.id.btn_pause_record).getVisibility() == View.GONE;
        }
        assertTrue(shown && hidden);
        assertEquals("00:02", text(R.id.tv_elapse_time));
        assertEquals(length, temp.length());

        tap(R.id.btn_pause_record);
        // The tap's 600 ms plus 400 ms add one recorded second: "00:03" and 88200 more bytes,
        // which is 44100 two-byte samples.
        TestSupport.idle(400);
        assertEquals("00:03", text(R.id.tv_elapse_time));
        assertEquals(length + 88200, temp.length());
        assertEquals(View.VISIBLE, view(R.id.tv_add_bookmark).getVisibility());
        TestSupport.idle(500);
        assertEquals(View.VISIBLE, view(R.id.btn_pause_record).getVisibility());
        // Pause and resume start no new service; the same one keeps writing.
        assertNull(shadowOf(TestSupport.app()).getNextStartedService());
    }

    @Test
    public void bookmarksTheCurrentSecond()
    {
        start();
        record(RecorderService.class);
        // Recording time is now 600 ms plus 2400 ms, which is 3 s.
        TestSupport.idle(2400);
        view(R.id.tv_add_bookmark).performClick();
        // Two clicks within the same second add only one bookmark, 3.
        view(R.id.tv_add_bookmark).performClick();
        TestSupport.idle(7000);
        // At 10 s the tap adds 10, and the pause tap then stops the recording clock at 10.6 s.
        tap(R.id.tv_add_bookmark);
        tap(R.id.btn_pause_record);
        // A click while paused adds nothing; no 11 shows up in the saved list.
        view(R.id.tv_add_bookmark).performClick();
        tap(R.id.btn_pause_record);
        // Resume plus its 600 ms brings recording time to 11.2 s, and 14400 ms more bring it to
        // 25.6 s, though 26.2 s of clock have passed.
        TestSupport.idle(14400);
        LinearLayout strip = (LinearLayout) view(R.id.ln_bookmark);
        // Each pass takes 1 s (600 ms tap plus 400 ms) and bookmarks one of the seconds 25 to 29;
        // the right arrow stays invisible throughout.
        for (int second = 25; second < 30; second++)
        {
            assertEquals(View.INVISIBLE, view(R.id.iv_swipe_right).getVisibility());
            tap(R.id.tv_add_bookmark);
            TestSupport.idle(400);
        }
        // The strip keeps bookmarks in order, so child 0 is 3 s and child 2, the third, is 25 s;
        // the left arrow is visible after these taps.
        assertEquals(View.VISIBLE, view(R.id.iv_swipe_left).getVisibility());
        assertEquals("00:03", ((TextView) strip.getChildAt(0)).getText());
        assertEquals("00:25", ((TextView) strip.getChildAt(2)).getText());
        tap(R.id.btn_record_start);
        // Saved as whole seconds, each followed by a comma, without the duplicate 3 or the click
        // made while paused.
        assertEquals("3,10,25,26,27,28,29,", saved().getBookmarks());
    }

    @Test
    public void asksForANameAfterRecording() throws Exception
    {
        RecorderPreference.setAskForNewName(app, true);
        RecorderPreference.setExtension(app, 1);
        // Meeting.wav exists so that renaming to "Meeting" collides with it.
        TestSupport.audioFile(folder, "Meeting.wav", 1000);
        start();
        record(RecordServiceWAV.class);
        tap(R.id.btn_record_start);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.edt_file_name);
        // The dialog offers the recorded name without its extension.
        assertEquals("Voice 001", name.getText().toString());
        name.setText("a:b");
        // A name containing ':' is refused with a toast.
        tap(dialog.findViewById(R.id.btn_ok));
        assertEquals(app.getString(R.string.can_not_rename), ShadowToast.getTextOfLatestToast());
        name.setText("Meeting");
        tap(dialog.findViewById(R.id.btn_ok));
        // An existing name brings a warning, and the dialog stays open.
        assertEquals(app.getString(R.string.title_warning_file_exist), alert());
        assertTrue(dialog.isShowing());
        name.setText("Talk");
        tap(dialog.findViewById(R.id.btn_ok));
        String talk = new File(folder, "Talk.wav").getPath();
        // "Talk" is free, so the dialog closes and the newest repository entry is Talk.wav.
        assertFalse(dialog.isShowing());
        assertTrue(new File(talk).exists());
        assertEquals(talk, saved().getPath());

        record(RecordServiceWAV.class);
        tap(R.id.btn_record_start);
        dialog = ShadowDialog.getLatestDialog();
        // Clicking the ask box in the dialog turns the preference off at once, before either
        // button is pressed.
        dialog.findViewById(R.id.check_box_ask).performClick();
        assertFalse(RecorderPreference.getAskForNewName(app));
        tap(dialog.findViewById(R.id.btn_cancel));
        // Cancel keeps the recorded name, while the first entry is still Talk.wav.
        assertEquals(new File(folder, "Voice 001.wav").getPath(), saved().getPath());
        assertEquals(talk, RecordingRepository.getInstance(app).getRecords().get(0).getPath());
    }

    @Test
    public void playsTheNewestRecording() throws Exception
    {
        start();
        record(RecorderService.class);
        tap(R.id.btn_record_start);
        // Voice 001.mp3 is written again through TestSupport before the play button hands it to
        // the player.
        File file = TestSupport.audioFile(folder, "Voice 001.mp3", 3000);
        // The play button starts PlayerActivity, and the test builds the player from that same
        // intent.
        view(R.id.btn_play_current_record).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        assertEquals(file.getPath(), PlayerActivity.currentPath);
        // Opened this way, the player has UtilsFun.isCutFile set and keeps running instead of
        // finishing.
        assertTrue(UtilsFun.isCutFile);
        assertFalse(player.isFinishing());
    }

    @Test
    public void showsFreeSpaceAndStopsForACall()
    {
        // With no stats registered, the free-space line stays invisible.
        ShadowStatFs.reset();
        start();
        assertEquals(View.INVISIBLE, view(R.id.recoder_remain).getVisibility());
        ShadowStatFs.registerStats(phone, 20000, 15625, 15625);
        record(RecorderService.class);
        TestSupport.idle(400);
        // 64,000,000 bytes / 1,048,576 is 61.0 MB, and 4000 s is 1 h 6 min 40 s.
        assertEquals("Free: 61.0 MB, 01:06:40 of recording left", text(R.id.recoder_remain));
        assertTrue(view(R.id.recoder_remain).isShown());

        // A ringing call stops the recording; the time stays at the 1 s reached before it (600 +
        // 400 ms), the icon goes back to start and the notification is removed.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        TestSupport.idle(2000);
        assertFalse(RecorderService.isRecording());
        assertEquals("00:01", text(R.id.tv_elapse_time));
        assertEquals(R.drawable.ic_record_start_light, icon(view(R.id.btn_record_start)));
        assertNull(shadowOf(notifications()).getNotification(RecorderService.NOTIFICATION_ID));
    }

    @Test
    public void aPhoneRingingAtTheStartEndsTheRecording()
    {
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        // The phone is already ringing when recording starts, and the service ends within 2 s.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        start();
        record(RecorderService.class);
        TestSupport.idle(2000);
        assertFalse(RecorderService.isRecording());
        assertEquals(R.drawable.ic_record_start_light, icon(view(R.id.btn_record_start)));
        assertNull(shadowOf(notifications()).getNotification(RecorderService.NOTIFICATION_ID));

        // Once the call state is idle, a new recording keeps running.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        record(RecorderService.class);
        assertTrue(RecorderService.isRecording());
    }

    @Test
    public void theFormatCantChangeDuringARecording()
    {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        main = screen.get();
        record(RecorderService.class);
        // While recording, the WAV switch in settings is disabled.
        assertFalse(SettingsTest.open(main, R.id.tab_setting, SettingActivity.class).findViewById(R.id.cb_wav).isEnabled());
        // The recreated screen takes up the running recording's time and stop icon.
        main = screen.recreate().get();
        TestSupport.idle(1400);
        assertEquals("00:02", text(R.id.tv_elapse_time));
        assertEquals(R.drawable.ic_record_stop_light, icon(view(R.id.btn_record_start)));
    }

    @Test
    public void endsOnAConflictOrAnError() throws Exception
    {
        RecorderPreference.setExtension(app, 1);
        // Every read fails with ERROR_INVALID_OPERATION, so the recording stops with the conflict
        // alert and leaves neither .wav nor .temp.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
        {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking)
            {
                return AudioRecord.ERROR_INVALID_OPERATION;
            }
        });
        start();
        record(RecordServiceWAV.class);
        TestSupport.idle(1000);
        assertFalse(RecorderService.isRecording());
        assertEquals(app.getString(R.string.noti_conflict_recorder), alert());
        assertFalse(new File(folder, "Voice 001.wav").exists());
        assertFalse(new File(folder, "Voice 001.temp").exists());

        ShadowAudioRecord.clearSource();
        // A directory stands where the next temp file would go, and the start fails with the
        // card-check alert.
        new File(folder, "Voice 002.temp").mkdirs();
        record(RecordServiceWAV.class);
        assertEquals(app.getString(R.string.check_your_ad_card), alert());
        // A plain file as the folder's parent keeps the folder from being created, which brings
        // the insert-card alert.
        File blocker = new File(phone, "blocker");
        blocker.createNewFile();
        RecorderPreference.setPathCurrent(app, blocker + "/VoiceRecorder");
        record(RecordServiceWAV.class);
        assertEquals(app.getString(R.string.insert_sd_card), alert());

        RecorderPreference.setPathCurrent(app, folder.getPath());
        record(RecordServiceWAV.class);
        // Free space falling to 0 during recording shows storage full and stops the recording.
        ShadowStatFs.registerStats(phone, 20000, 0, 0);
        TestSupport.idle(1000);
        assertEquals(app.getString(R.string.storage_is_full), alert());
        assertFalse(RecorderService.isRecording());
        assertEquals(R.drawable.ic_record_start_light, icon(view(R.id.btn_record_start)));
    }

    @Test
    public void movesAFolderOnAMissingCardToThePhone()
    {
        // A folder on a volume that does not exist beside the phone storage.
        RecorderPreference.setPathCurrent(app, phone.getParent() + "/0000-0000/VoiceRecorder");
        start();
        // The dialog that opens on start offers to move the folder to phone storage.
        Dialog dialog = ShadowDialog.getLatestDialog();
        view(R.id.btn_record_start).performClick();
        // Until the folder is moved, record starts no service.
        assertNull(shadowOf(TestSupport.app()).getNextStartedService());
        dialog.findViewById(R.id.btn_phone_storage).performClick();
        // Choosing phone storage sets the path back to the default folder.
        assertEquals(folder.getPath(), RecorderPreference.getPathCurrent(app));
        TestSupport.idle(600);
        record(RecorderService.class);
        assertEquals(new File(folder, "Voice 001.mp3").getPath(), RecorderService.getFilePath());
    }

    @Test
    public void aRecreatedScreenTakesUpTheRecording()
    {
        RecorderPreference.setExtension(app, 1);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        main = screen.get();
        record(RecordServiceWAV.class);
        TestSupport.idle(1400);
        // Recreated while recording, the screen shows 00:02, the bookmark button and the stop
        // icon.
        main = screen.recreate().get();
        TestSupport.idle(100);
        assertEquals("00:02", text(R.id.tv_elapse_time));
        assertEquals(View.VISIBLE, view(R.id.tv_add_bookmark).getVisibility());
        assertEquals(R.drawable.ic_record_stop_light, icon(view(R.id.btn_record_start)));

        tap(R.id.btn_pause_record);
        // Recreated while paused at about 2.1 s, the time stays 00:02 and the bookmark button is
        // hidden.
        main = screen.recreate().get();
        TestSupport.idle(100);
        assertEquals("00:02", text(R.id.tv_elapse_time));
        assertEquals(View.INVISIBLE, view(R.id.tv_add_bookmark).getVisibility());
        tap(R.id.btn_pause_record);
        // Resuming and stopping still save Voice 001.wav.
        tap(R.id.btn_record_start);
        assertEquals(new File(folder, "Voice 001.wav").getPath(), saved().getPath());
    }
}
