package com.evtevel.voicerecorder.recorder.wav;

import android.app.Service;
import android.content.Intent;
import android.media.AudioRecord;
import android.os.IBinder;

/**
 * SKELETON: records WAV with AudioRecord (to be written).
 */
public class RecordServiceWAV extends Service
{
    private static RecordServiceWAV instance;
    private static String filePath;
    private AudioRecord recorder;

    public static RecordServiceWAV getInstance()
    {
        return instance;
    }

    public AudioRecord getRecorder()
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
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
