package com.android.misoundrecorder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.StatFs;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.evtevel.voicerecorder.recorder.MainActivity;
import com.evtevel.voicerecorder.recorder.R;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Records the file named by EXTRA_PATH, as an AAC ADTS frame stream named .mp3 so that the editor
 * can cut it on frames, and keeps the recording state that the screens read. RecordServiceWAV
 * takes the same steps with PCM.
 */
public class RecorderService extends Service
{
    public static final int STATE_START = 0;
    public static final int STATE_PAUSE = 1;
    public static int recordingState = STATE_START;
    public static int count = 0;
    public static boolean isStartCut = false;
    public static String pathExtSDCard = null;
    public static String pathLocationTemp = null;
    public static boolean isCantCalFreeSpace = false;
    public static String storageMemory = "";
    public static String storageTime = "";
    public static String storageMemorySDCard = "";
    public static String storageTimeSDCard = "";
    public static final String EXTRA_PATH = "path";
    public static final String ACTION_STATE = "com.media.voicerecorder.recorder.broadcast";
    // The recording under way, which RecorderController pauses, resumes and ends
    public static RecorderService running;
    private static final String ACTION_CONFLICT = "com.evtevel.voicerecorder.recorder.broadcast.conflict";
    private static final String ACTION_END = "com.evtevel.voicerecorder.recorder.broadcast";
    public static final int NOTIFICATION_ID = 978250066;
    private static boolean recording = false;
    private static String filePath = null;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaRecorder recorder;
    private TelephonyManager telephony;
    private long nextTick;

    private final PhoneStateListener callListener = new PhoneStateListener()
    {
        @Override
        public void onCallStateChanged(int state, String number)
        {
            if (state == TelephonyManager.CALL_STATE_RINGING)
            {
                end(new Intent(ACTION_STATE).putExtra("is_imcoming_call", true));
            }
        }
    };

    // Each second: the time, the amplitude and the free space, or the end when something fails
    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            // Kept on the clock so that the PCM reads follow the microphone
            nextTick += 1000;
            handler.postAtTime(this, nextTick);
            int amplitude;
            try
            {
                amplitude = amplitude();
            } catch (IOException e)
            {
                end(error(1));
                return;
            }
            if (amplitude < 0)
            {
                // The microphone was taken by another app
                end(new Intent(ACTION_CONFLICT));
                return;
            }
            count++;
            MainActivity.postMessage(6, 0);
            MainActivity.postMessage(31, amplitude);
            if (freeTime(RecorderService.this, cardRoot(RecorderService.this)) == 0)
            {
                end(error(3), new Intent(ACTION_END));
            }
        }
    };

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

    /**
     * Shows the free space of the current folder (message 5, or 4 when the volume gives no
     * figures) and returns the seconds of recording it holds; -1 when the folder lies on an SD
     * card that is missing (28) or can't be written (29).
     */
    public static long checkStorage(Context context)
    {
        String path = RecorderPreference.getPathCurrent(context);
        String root = cardRoot(context);
        if (root == null && !path.startsWith(Environment.getExternalStorageDirectory().getPath()))
        {
            MainActivity.postMessage(28, 0);
            return -1;
        }
        File dir = new File(path);
        if (root != null && !((dir.isDirectory() || dir.mkdirs()) && dir.canWrite()))
        {
            MainActivity.postMessage(29, 0);
            return -1;
        }
        return freeTime(context, root);
    }

    // The SD card's root when the current folder lies on it, else null
    private static String cardRoot(Context context)
    {
        if (pathExtSDCard == null)
        {
            return null;
        }
        String root = pathExtSDCard.substring(0, pathExtSDCard.length() - context.getString(R.string.file_path).length());
        return RecorderPreference.getPathCurrent(context).startsWith(root) ? root : null;
    }

    private static long freeTime(Context context, String root)
    {
        StatFs stat = new StatFs(root != null ? root : Environment.getExternalStorageDirectory().getPath());
        if (stat.getBlockCountLong() == 0)
        {
            MainActivity.postMessage(4, 0);
            return Long.MAX_VALUE;
        }
        long free = stat.getAvailableBytes();
        long seconds = free / (RecorderPreference.getExtension(context) == 1 ? UtilsFun.BYTES_PER_SECOND_WAV : UtilsFun.BYTES_PER_SECOND_MP3);
        String time = context.getString(R.string.storage_time_left, String.format(Locale.US, context.getString(R.string.timer_format_remain), seconds / 3600, seconds / 60 % 60, seconds % 60));
        if (root != null)
        {
            storageMemorySDCard = MainActivity.formatFileSize(free);
            storageTimeSDCard = time;
        } else
        {
            storageMemory = MainActivity.formatFileSize(free);
            storageTime = time;
        }
        MainActivity.postMessage(5, root != null ? 1 : 0);
        return seconds;
    }

    private static Intent error(int code)
    {
        return new Intent(ACTION_STATE).putExtra("error_code", code);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (!recording)
        {
            begin(intent.getStringExtra(EXTRA_PATH));
        }
        return START_NOT_STICKY;
    }

    private void begin(String path)
    {
        count = 0;
        recordingState = STATE_START;
        setFilePath(path);
        File dir = new File(path).getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs())
        {
            end(error(2));
            return;
        }
        try
        {
            open(path);
        } catch (IOException e)
        {
            end(error(1));
            return;
        } catch (RuntimeException e)
        {
            // The microphone is held by another app
            end(new Intent(ACTION_CONFLICT));
            return;
        }
        running = this;
        recording = true;
        telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telephony.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);
        // A phone already ringing is reported at once, and has ended the recording
        if (!recording)
        {
            return;
        }
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("recording", getString(R.string.notification_recording), NotificationManager.IMPORTANCE_LOW));
        PendingIntent screen = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        manager.notify(NOTIFICATION_ID, new Notification.Builder(this, "recording").setSmallIcon(R.drawable.ic_recording)
                .setContentTitle(getString(R.string.recording)).setContentText(new File(path).getName())
                .setContentIntent(screen).setOngoing(true).build());
        sendBroadcast(new Intent(ACTION_STATE).putExtra("is_recording", true).setPackage(getPackageName()));
        MainActivity.postMessage(6, 0);
        schedule();
    }

    private void schedule()
    {
        nextTick = SystemClock.uptimeMillis() + 1000;
        handler.postAtTime(tick, nextTick);
    }

    // Pauses or resumes the recording in the same file; no second is counted while paused
    public void pause(boolean pause)
    {
        hold(pause);
        recordingState = pause ? STATE_PAUSE : STATE_START;
        handler.removeCallbacks(tick);
        if (!pause)
        {
            schedule();
        }
    }

    /** Ends the recording and sends the screens the intents that tell why (none: they know). */
    public void end(Intent... why)
    {
        handler.removeCallbacks(tick);
        if (telephony != null)
        {
            telephony.listen(callListener, PhoneStateListener.LISTEN_NONE);
        }
        close();
        running = null;
        recording = false;
        recordingState = STATE_START;
        getSystemService(NotificationManager.class).cancel(NOTIFICATION_ID);
        for (Intent intent : why)
        {
            sendBroadcast(intent.setPackage(getPackageName()));
        }
        stopSelf();
    }

    // Starts recording into path; a RuntimeException means the microphone can't be had
    protected void open(String path) throws IOException
    {
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setAudioEncodingBitRate(UtilsFun.BYTES_PER_SECOND_MP3 * 8);
        recorder.setAudioSamplingRate(44100);
        recorder.setOutputFile(path);
        recorder.prepare();
        recorder.start();
    }

    protected void hold(boolean pause)
    {
        if (pause)
        {
            recorder.pause();
        } else
        {
            recorder.resume();
        }
    }

    // The loudest level of the last second; negative when the microphone was lost
    protected int amplitude() throws IOException
    {
        return recorder.getMaxAmplitude();
    }

    protected void close()
    {
        if (recorder != null)
        {
            try
            {
                recorder.stop();
            } catch (RuntimeException e)
            {
                // Never started, or stopped before any data: nothing to finish
            }
            recorder.release();
            recorder = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
