package com.android.misoundrecorder;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * SKELETON: records .mp3 with MediaRecorder into the current folder (to be written).
 */
public class RecorderService extends Service
{
    public static final int STATE_START = 0;
    public static final int STATE_PAUSE = 1;
    public static int STATE_RECORDING = STATE_START;
    public static int count = 0;
    public static boolean isStartCut = false;
    public static String pathExtSDCard = null;
    public static String pathLocationTemp = null;
    public static boolean isCantCalFreeSpace = false;
    public static String storageMemory = "";
    public static String storageTime = "";
    public static String storageMemorySDCard = "";
    public static String storageTimeSDCard = "";
    private static boolean recording = false;
    private static String filePath = null;

    public static boolean isRecording()
    {
        return recording;
    }

    public static void setRecording(boolean value)
    {
        recording = value;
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
