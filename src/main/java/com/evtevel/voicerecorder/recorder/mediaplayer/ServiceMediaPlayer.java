package com.evtevel.voicerecorder.recorder.mediaplayer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.evtevel.voicerecorder.recorder.ListFileActivity;
import com.evtevel.voicerecorder.recorder.PlayerActivity;

import unnamed.PlayMode;

/**
 * The app's one MediaPlayer. The screens drive it through the static methods on the main thread
 * and read its position right after; the service runs while a file is loaded, so the process
 * stays alive while playback goes on behind the screens.
 */
public class ServiceMediaPlayer extends Service
{
    // Set by the list while it is in front: the end of a track then goes to it, else to the player.
    public static boolean listVisible = false;
    private static MediaPlayer player;

    // Commands: 1 plays path from the start, 2 pauses, 3 resumes (with nothing loaded, plays path
    // from the start), 5 seeks to ms.
    public static void sendCommand(Context context, String path, int command, int ms)
    {
        if (command == 1 || command == 3 && player == null && path != null)
        {
            play(context, path);
        } else if (player == null)
        {
            return;
        } else if (command == 2)
        {
            if (player.isPlaying())
            {
                player.pause();
                PlayMode.mode = 2;
            }
        } else if (command == 3)
        {
            player.start();
            PlayMode.mode = 1;
        } else if (command == 5)
        {
            player.seekTo(ms);
        }
    }

    private static void play(Context context, String path)
    {
        releasePlayer();
        try
        {
            player = new MediaPlayer();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer mp)
                {
                    PlayMode.mode = 0;
                    // Only the screen in front goes on, so the next file is started once.
                    if (listVisible)
                    {
                        ListFileActivity.sendUiMessage(0, 0);
                    } else
                    {
                        PlayerActivity.sendPlayerMessage(0, 0);
                    }
                }
            });
            player.setDataSource(path);
            PlayerActivity.sendPlayerMessage(2, 0);
            player.prepare();
            player.start();
        } catch (Exception e)
        {
            // A file that can't be played leaves nothing loaded.
            e.printStackTrace();
            release(context);
            return;
        }
        PlayMode.mode = 1;
        context.startService(new Intent(context, ServiceMediaPlayer.class));
        PlayerActivity.sendPlayerMessage(1, 0);
        ListFileActivity.sendUiMessage(1, 0);
    }

    public static int getDuration()
    {
        return player == null ? 0 : player.getDuration();
    }

    public static int getCurrentPosition()
    {
        return player == null ? 0 : player.getCurrentPosition();
    }

    public static boolean isPlaying()
    {
        return player != null && player.isPlaying();
    }

    // Keeps the file loaded at its start, so resuming plays it again.
    public static void stop()
    {
        if (player != null)
        {
            if (player.isPlaying())
            {
                player.pause();
            }
            player.seekTo(0);
        }
        PlayMode.mode = 0;
    }

    public static void restart()
    {
        if (player != null)
        {
            player.seekTo(0);
            player.start();
            PlayMode.mode = 1;
        }
    }

    public static void release(Context context)
    {
        releasePlayer();
        context.stopService(new Intent(context, ServiceMediaPlayer.class));
    }

    private static void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
        PlayMode.mode = 0;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
