package com.evtevel.voicerecorder.recorder.cutter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.misoundrecorder.RecorderPreference;
import com.evtevel.voicerecorder.recorder.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import unnamed.AppUtils;
import unnamed.RecordedFile;
import unnamed.RecordingRepository;

/**
 * The editor, opened with ACTION_EDIT and a recording's path: the user picks a start and an end
 * and saves that part as a new file beside the original. A WAV is cut on sample frames, the
 * recorder's ".mp3" (an AAC ADTS stream) on its frames.
 */
public class RingtoneEditActivity extends Activity
{
    // ADTS sampling frequency index -> rate
    private static final int[] ADTS_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    private File file;
    private boolean wav;
    // WAV format fields and where its samples lie
    private int format, channels, rate, blockAlign, bits;
    private long dataOffset, dataSize;

    // One buffer for all copies: an ADTS cut copies many small frames
    private final byte[] buffer = new byte[65536];
    private SeekBar startBar, endBar;
    private TextView startText, endText;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(RecorderPreference.getThemeApplication(this) ? R.style.My_Theme_Dark : R.style.My_Theme_Light);
        setContentView(R.layout.activity_edit);
        // The callers pass the bare path to Uri.parse; toString gives it back unchanged.
        file = new File(getIntent().getData().toString());
        wav = file.getName().endsWith(".wav");
        ((TextView) findViewById(R.id.tv_edit_name)).setText(file.getName());
        startText = (TextView) findViewById(R.id.tv_edit_start);
        endText = (TextView) findViewById(R.id.tv_edit_end);
        startBar = (SeekBar) findViewById(R.id.sb_edit_start);
        endBar = (SeekBar) findViewById(R.id.sb_edit_end);

        // MediaMetadataRetriever can't be relied on for the length, so it comes from the file.
        int durationMs = 0;
        try
        {
            durationMs = (int) (wav ? readWavHeader() : adts(null, 0, 0));
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        SeekBar.OnSeekBarChangeListener timeListener = new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                showTimes();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        };
        startBar.setMax(durationMs);
        endBar.setMax(durationMs);
        endBar.setProgress(durationMs);
        startBar.setOnSeekBarChangeListener(timeListener);
        endBar.setOnSeekBarChangeListener(timeListener);
        showTimes();

        findViewById(R.id.btn_edit_save).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                save();
            }
        });
    }

    private void showTimes()
    {
        startText.setText(AppUtils.formatTime(startBar.getProgress() / 1000));
        endText.setText(AppUtils.formatTime(endBar.getProgress() / 1000));
    }

    private void save()
    {
        long fromMs = startBar.getProgress();
        long toMs = endBar.getProgress();
        if (toMs <= fromMs)
        {
            Toast.makeText(this, R.string.edit_end_before_start, Toast.LENGTH_SHORT).show();
            return;
        }
        // A free name beside the original: "Voice 001_1.wav", "Voice 001_2.wav", ...
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        File cut;
        int n = 1;
        do
        {
            cut = new File(file.getParent(), name.substring(0, dot) + "_" + n++ + name.substring(dot));
        } while (cut.exists());

        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(cut)))
        {
            if (wav)
            {
                cutWav(out, fromMs, toMs);
            } else
            {
                adts(out, fromMs, toMs);
            }
        } catch (IOException e)
        {
            e.printStackTrace();
            cut.delete();
            return;
        }
        RecordedFile recordedFile = new RecordedFile(cut);
        RecordingRepository.getInstance(this).save(recordedFile);
        Toast.makeText(this, getString(R.string.edit_saved, cut.getName()), Toast.LENGTH_SHORT).show();
        setResult(RESULT_OK, new Intent().putExtra("key_play_from_edit", recordedFile));
        finish();
    }

    @Override
    public void onBackPressed()
    {
        setResult(RESULT_CANCELED);
        finish();
    }

    // Reads the "fmt " and "data" chunks; returns the length in ms.
    private long readWavHeader() throws IOException
    {
        try (RandomAccessFile in = new RandomAccessFile(file, "r"))
        {
            byte[] head = new byte[24];
            long pos = 12;
            while (pos + 8 <= in.length())
            {
                in.seek(pos);
                in.readFully(head, 0, 8);
                ByteBuffer chunk = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
                long size = chunk.getInt(4) & 0xFFFFFFFFL;
                String id = new String(head, 0, 4, StandardCharsets.US_ASCII);
                if (id.equals("fmt "))
                {
                    in.readFully(head, 8, 16);
                    format = chunk.getShort(8);
                    channels = chunk.getShort(10);
                    rate = chunk.getInt(12);
                    blockAlign = chunk.getShort(20);
                    bits = chunk.getShort(22);
                } else if (id.equals("data"))
                {
                    dataOffset = pos + 8;
                    // A header left unfinished may claim more than the file holds.
                    dataSize = Math.min(size, in.length() - dataOffset);
                    break;
                }
                // Chunks are padded to an even size.
                pos += 8 + size + (size & 1);
            }
        }
        return dataSize / blockAlign * 1000 / rate;
    }

    // Whole sample frames from fromMs to toMs, under a new 44-byte header sized for them
    private void cutWav(OutputStream out, long fromMs, long toMs) throws IOException
    {
        long from = fromMs * rate / 1000 * blockAlign;
        int length = (int) (toMs * rate / 1000 * blockAlign - from);
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + length)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) format).putShort((short) channels).putInt(rate).putInt(rate * blockAlign)
                .putShort((short) blockAlign).putShort((short) bits)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(length);
        out.write(header.array());
        try (RandomAccessFile in = new RandomAccessFile(file, "r"))
        {
            copy(in, dataOffset + from, length, out);
        }
    }

    /**
     * Walks the ADTS frames (12-bit sync 0xFFF, 13-bit frame length, 1024 samples each) and returns
     * the stream's length in ms. With out set, copies the frames that start in [fromMs, toMs).
     */
    private long adts(OutputStream out, long fromMs, long toMs) throws IOException
    {
        long pos = 0, samples = 0, ms = 0;
        byte[] h = new byte[7];
        try (RandomAccessFile in = new RandomAccessFile(file, "r"))
        {
            while (pos + 7 <= in.length())
            {
                in.seek(pos);
                in.readFully(h);
                int index = (h[2] >> 2) & 0xF;
                int length = (h[3] & 3) << 11 | (h[4] & 0xFF) << 3 | (h[5] & 0xFF) >> 5;
                // Anything that is not a whole frame ends the stream.
                if ((h[0] & 0xFF) != 0xFF || (h[1] & 0xF0) != 0xF0 || index >= ADTS_RATES.length || length < 7
                        || pos + length > in.length())
                {
                    break;
                }
                int frameRate = ADTS_RATES[index];
                if (out != null && samples * 1000 >= fromMs * frameRate && samples * 1000 < toMs * frameRate)
                {
                    copy(in, pos, length, out);
                }
                samples += 1024;
                ms = samples * 1000 / frameRate;
                pos += length;
            }
        }
        return ms;
    }

    private void copy(RandomAccessFile in, long pos, long length, OutputStream out) throws IOException
    {
        in.seek(pos);
        while (length > 0)
        {
            int n = (int) Math.min(buffer.length, length);
            in.readFully(buffer, 0, n);
            out.write(buffer, 0, n);
            length -= n;
        }
    }
}
