package com.evtevel.voicerecorder.recorder.mediaplayer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * SKELETON: the app's one MediaPlayer (to be written).
 */
public class ServiceMediaPlayer extends Service
{
    public static boolean listVisible = false;

    public static void sendCommand(Context context, String path, int command, int ms)
    {
    }

    public static int getDuration()
    {
        return 0;
    }

    public static int getCurrentPosition()
    {
        return 0;
    }

    public static boolean isPlaying()
    {
        return false;
    }

    public static void stop()
    {
    }

    public static void restart()
    {
    }

    public static void release(Context context)
    {
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
