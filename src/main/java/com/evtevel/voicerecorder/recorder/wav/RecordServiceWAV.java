/*
 * Captures microphone PCM for RecorderService's steps. open starts the capture into a temp file
 * behind a 44-byte placeholder, and each amplitude call appends up to one second of samples and
 * returns their peak. hold stops or restarts the capture. close fills in the header from the
 * file's final length and renames the temp file to the path open was given. open must come first,
 * since it creates the Recorder the other steps use; close nulls it, so a second close does
 * nothing.
 */
package com.evtevel.voicerecorder.recorder.wav;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.android.misoundrecorder.RecorderService;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records 16-bit mono PCM at 44.1 kHz into <name>.temp, then writes the WAV header and renames it
 * to <name>.wav. The state, messages and steps are RecorderService's.
 */
public class RecordServiceWAV extends RecorderService
{
    private static final int RATE = 44100;
    private static final int HEADER = 44;
    private static RecordServiceWAV instance;
    private static String filePath;
    private Recorder recorder;

    // The PCM recording; getState() is 3 while paused, as MainActivity reads it
    public static class Recorder
    {
        // Two seconds of buffer: each tick takes one
        private final AudioRecord audio = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, RATE * 4);
        /**
         * One second of samples, the most a single read takes.
         */
        private final short[] samples = new short[RATE];
        private File temp;
        private RandomAccessFile out;
        private boolean paused;

        public int getState()
        {
            return paused ? 3 : 1;
        }
    }

    public static RecordServiceWAV getInstance()
    {
        return instance;
    }

    public Recorder getRecorder()
    {
        return recorder;
    }

    public static String getFilePath()
    {
        return filePath;
    }

    public static void setFilePath(String path)
    {
        filePath = path;
    }

    @Override
    protected void open(String path) throws IOException
    {
        instance = this;
        setFilePath(path);
        recorder = new Recorder();
        // For example, "Memo.wav" becomes "Memo.temp".
        recorder.temp = new File(path.replace(".wav", ".temp"));
        recorder.out = new RandomAccessFile(recorder.temp, "rw");
        // Truncates a temp file left from an earlier recording of the same name.
        recorder.out.setLength(0);
        // The header's place, written when the length is known
        recorder.out.write(new byte[HEADER]);
        recorder.audio.startRecording();
        if (recorder.audio.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
        {
            throw new IllegalStateException("microphone in use");
        }
    }

    @Override
    protected void hold(boolean pause)
    {
        // getState reads this flag, so it reports 3 between hold(true) and hold(false).
        recorder.paused = pause;
        if (pause)
        {
            recorder.audio.stop();
        } else
        {
            recorder.audio.startRecording();
        }
    }

    // Appends the last second's samples; returns their peak
    @Override
    protected int amplitude() throws IOException
    {
        // Blocks until up to 44100 samples are read; a negative n is AudioRecord's error code,
        // passed back without writing anything.
        int n = recorder.audio.read(recorder.samples, 0, RATE);
        if (n < 0)
        {
            return n;
        }
        // WAV samples are little-endian, two bytes each, so n samples take 2n bytes.
        ByteBuffer bytes = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN);
        int peak = 0;
        for (int i = 0; i < n; i++)
        {
            bytes.putShort(recorder.samples[i]);
            peak = Math.max(peak, Math.abs(recorder.samples[i]));
        }
        recorder.out.write(bytes.array());
        return peak;
    }

    @Override
    protected void close()
    {
        if (recorder == null)
        {
            return;
        }
        recorder.audio.release();
        if (recorder.out != null)
        {
            try
            {
                // Ten seconds of audio gives 882000 data bytes and a RIFF size of 882036.
                int length = (int) recorder.out.length() - HEADER;
                ByteBuffer header = ByteBuffer.allocate(HEADER).order(ByteOrder.LITTLE_ENDIAN);
                // Fields in order: PCM format 1, one channel, 44100 Hz, byte rate 88200, block
                // align 2, 16 bits per sample.
                header.put("RIFF".getBytes()).putInt(36 + length).put("WAVEfmt ".getBytes()).putInt(16)
                        .putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2)
                        .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(length);
                recorder.out.seek(0);
                recorder.out.write(header.array());
                recorder.out.close();
            } catch (IOException e)
            {
                // The samples stay; only the header is missing
            }
            recorder.temp.renameTo(new File(filePath));
        }
        recorder = null;
    }
}
