/*
 * Drives the cut editor from the list row's cut button, the player's split button, the row menu's
 * cut entry, and a direct ACTION_EDIT for an AAC file. writeWav lays out a test file, openList
 * reaches the list through the main screen's tab, edit follows the editor the caller started for a
 * result and saves a range, and result hands that result back to the caller and returns the saved
 * cut. Each test checks the cut's bytes or size against frame arithmetic.
 */
package com.evtevel.voicerecorder.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.SeekBar;

import com.android.misoundrecorder.RecorderPreference;
import com.android.misoundrecorder.UtilsFun;
import com.evtevel.voicerecorder.recorder.cutter.RingtoneEditActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import unnamed.RecordedFile;
import unnamed.RecordingRepository;

@RunWith(RobolectricTestRunner.class)
public class EditorTest
{
    private static final int RATE = 11025;

    private File dir;

    @Before
    public void setUp()
    {
        TestSupport.reset();
        dir = new File(RecorderPreference.getPathCurrent(TestSupport.app()));
        dir.mkdirs();
    }

    // 3 s of 16-bit PCM under a 44-byte header
    private byte[] writeWav(String name, int channels) throws Exception
    {
        // Bytes per frame: two per 16-bit sample times the channels, so 4 for stereo and 2 for
        // mono.
        int align = 2 * channels;
        // Stereo gives 44 + 3 × 11025 × 4 = 132344 bytes.
        byte[] wav = new byte[44 + 3 * RATE * align];
        // Seed 1 gives the same sample bytes each run; the next statement overwrites the first 44
        // with the header.
        new Random(1).nextBytes(wav);
        // Little-endian header: RIFF size is the file length less 8, a 16-byte fmt chunk of format
        // 1, then channels, rate, byte rate (rate × align), block align, 16 bits per sample and
        // the data size, the file length less 44.
        ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".getBytes()).putInt(wav.length - 8)
                .put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels).putInt(RATE)
                .putInt(RATE * align).putShort((short) align).putShort((short) 16).put("data".getBytes()).putInt(wav.length - 44);
        Files.write(new File(dir, name).toPath(), wav);
        return wav;
    }

    private ListFileActivity openList()
    {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_file_list).performClick();
        // The tab click only records the started intent; the list is built from that intent so it
        // receives what the main screen put in it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(ListFileActivity.class, intent).setup().get();
    }

    // Follows the editor that the caller opened for a result, sets start and end (ms) and saves.
    private RingtoneEditActivity edit(Activity caller, int startMs, int endMs)
    {
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        RingtoneEditActivity editor = Robolectric.buildActivity(RingtoneEditActivity.class, started.intent).setup().get();
        ((SeekBar) editor.findViewById(R.id.sb_edit_start)).setProgress(startMs);
        ((SeekBar) editor.findViewById(R.id.sb_edit_end)).setProgress(endMs);
        editor.findViewById(R.id.btn_edit_save).performClick();
        return editor;
    }

    private RecordedFile result(Activity caller, RingtoneEditActivity editor)
    {
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Intent data = shadowOf(editor).getResultIntent();
        // Delivers the editor's result to the caller's onActivityResult, as returning from the
        // editor would.
        shadowOf(caller).receiveResult(editor.getIntent(), Activity.RESULT_OK, data);
        return (RecordedFile) data.getSerializableExtra("key_play_from_edit");
    }

    private void clickRow(ListFileActivity list)
    {
        ListView listView = (ListView) list.findViewById(R.id.listview_file);
        // Row 0 is built fresh and clicked, running whatever click listener the adapter gave it;
        // each caller has written a single file.
        listView.getAdapter().getView(0, null, listView).performClick();
    }

    @Test
    public void listCutSavesTheWavPartAndOpensItInThePlayer() throws Exception
    {
        byte[] wav = writeWav("Voice 001.wav", 2);
        ListFileActivity list = openList();
        clickRow(list);
        list.findViewById(R.id.iv_control_cut).performClick();
        // 1010 ms is 11135.25 frames: the cut starts on the whole frame 11135 and ends before 22380.
        RingtoneEditActivity editor = edit(list, 1010, 2030);
        RecordedFile cut = result(list, editor);

        assertEquals(new File(dir, "Voice 001_1.wav").getPath(), cut.getPath());
        byte[] bytes = Files.readAllBytes(cut.getFile().toPath());
        ByteBuffer header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // 11245 frames of 4 bytes: 44980 bytes of samples.
        int length = (22380 - 11135) * 4;
        assertEquals(44 + length, bytes.length);
        // RIFF size is the file length less 8: 36 + length.
        assertEquals(36 + length, header.getInt(4));
        assertEquals(length, header.getInt(40));
        // Bytes 8 to 40, from WAVE through the data tag, must be copied unchanged.
        assertArrayEquals(Arrays.copyOfRange(wav, 8, 40), Arrays.copyOfRange(bytes, 8, 40));
        // Samples from frame 11135 up to, not including, frame 22380 (2030 ms is 22380.75 frames).
        assertArrayEquals(Arrays.copyOfRange(wav, 44 + 11135 * 4, 44 + 22380 * 4), Arrays.copyOfRange(bytes, 44, bytes.length));
        assertTrue(RecordingRepository.getInstance(list).getRecords().stream().anyMatch(r -> r.getPath().equals(cut.getPath())));

        // After the result the list starts the player on the cut.
        Intent player = shadowOf(list).getNextStartedActivity();
        assertEquals(cut.getPath(), ((RecordedFile) player.getSerializableExtra("EXTRACT_FILE_INFO")).getPath());
    }

    @Test
    public void playerSplitPlaysTheCutInSingleFileMode() throws Exception
    {
        writeWav("Voice 002.wav", 1);
        ListFileActivity list = openList();
        clickRow(list);
        list.findViewById(R.id.layout_control).performClick();
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        player.findViewById(R.id.image_split).performClick();
        RecordedFile cut = result(player, edit(player, 0, 1000));
        // Mono, 0 to 1000 ms: 11025 frames of 2 bytes, 22050 bytes after the header.
        assertEquals(44 + RATE * 2, cut.getFile().length());
        assertTrue(UtilsFun.isCutFile);
        assertEquals(cut.getPath(), PlayerActivity.currentPath);
    }

    @Test
    public void endNotAfterStartSavesNothingAndBackCancels() throws Exception
    {
        writeWav("Voice 003.wav", 1);
        ListFileActivity list = openList();
        ListView listView = (ListView) list.findViewById(R.id.listview_file);
        listView.getAdapter().getView(0, null, listView).findViewById(R.id.iv_item_menu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cut).performClick();
        RingtoneEditActivity editor = edit(list, 2000, 2000);
        ((SeekBar) editor.findViewById(R.id.sb_edit_end)).setProgress(1000);
        // Equal start and end in the first save, and here an end of 1000 ms before a start of 2000
        // ms, both count as the end not after the start.
        editor.findViewById(R.id.btn_edit_save).performClick();
        assertEquals(editor.getString(R.string.edit_end_before_start), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        // Only the source file is in the folder: neither save wrote a cut.
        assertEquals(1, dir.list().length);

        editor.onBackPressed();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
    }

    // The recorder's ".mp3" is AAC ADTS: frames of 1024 samples, here at 8000 Hz (128 ms each).
    @Test
    public void mp3IsCutOnWholeAdtsFrames() throws Exception
    {
        // 20 frames of 300 to 2200 bytes total 25000, plus a 7-byte header; 30000 leaves room.
        ByteBuffer stream = ByteBuffer.allocate(30000);
        for (int i = 0; i < 20; i++)
        {
            // Lengths past 2047 use the 13-bit field's top bits.
            int length = 300 + i * 100;
            byte[] frame = new byte[length];
            Arrays.fill(frame, (byte) i);
            // Seven-byte header. The 13-bit frame length, header included, is split into its top 2
            // bits in byte 3, the next 8 in byte 4 and the low 3 at the top of byte 5; for
            // example, 2200 gives 1, 19 and 0.
            stream.put(new byte[]{(byte) 0xFF, (byte) 0xF1, 0x6C, (byte) (0x40 | length >> 11), (byte) (length >> 3), (byte) ((length & 7) << 5 | 0x1F), (byte) 0xFC});
            // Bytes from 7 onward of the frame array fill the body, so each frame is length bytes
            // long in the stream, its body filled with its index.
            stream.put(frame, 7, length - 7);
        }
        // A frame cut short by the end of the file is not part of the stream.
        stream.put(new byte[]{(byte) 0xFF, (byte) 0xF1, 0x6C, 0x40, 0x40, 0x1F, (byte) 0xFC});
        // That last header claims 512 bytes, but the file ends right after it.
        byte[] mp3 = Arrays.copyOf(stream.array(), stream.position());
        File file = new File(dir, "Voice 004.mp3");
        Files.write(file.toPath(), mp3);
        Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(file.getPath())).setClass(TestSupport.app(), RingtoneEditActivity.class);
        RingtoneEditActivity editor = Robolectric.buildActivity(RingtoneEditActivity.class, intent).setup().get();
        // 20 whole frames of 128 ms each give 2560 ms; the cut-short frame adds nothing.
        assertEquals(2560, ((SeekBar) editor.findViewById(R.id.sb_edit_end)).getMax());

        ((SeekBar) editor.findViewById(R.id.sb_edit_start)).setProgress(1000);
        ((SeekBar) editor.findViewById(R.id.sb_edit_end)).setProgress(2000);
        editor.findViewById(R.id.btn_edit_save).performClick();
        // Frames 8 to 15 start within [1000, 2000) ms.
        int from = 8 * 300 + 100 * 28, to = 16 * 300 + 100 * 120;
        RecordedFile cut = (RecordedFile) shadowOf(editor).getResultIntent().getSerializableExtra("key_play_from_edit");
        assertArrayEquals(Arrays.copyOfRange(mp3, from, to), Files.readAllBytes(cut.getFile().toPath()));
    }
}
