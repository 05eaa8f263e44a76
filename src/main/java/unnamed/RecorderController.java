package unnamed;

import android.content.Context;
import android.content.Intent;

import com.android.misoundrecorder.RecorderPreference;
import com.android.misoundrecorder.RecorderService;
import com.evtevel.voicerecorder.recorder.MainActivity;
import com.evtevel.voicerecorder.recorder.R;
import com.evtevel.voicerecorder.recorder.wav.RecordServiceWAV;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Starts the recording service of the chosen format and passes the recording's state to the main
 * screen.
 */
public class RecorderController
{
    public static RecordedFile currentRecording;
    public static List<Integer> bookmarks = new ArrayList<>();
    public static RecorderStatus recorderStatus = new RecorderStatus();

    public static class RecorderStatus
    {
        // 1: the screen shows the recording; 0: it has stopped, to be saved or named
        public void setState(int state)
        {
            MainActivity.postMessage(state == 1 ? 0 : 2, 0);
        }

        public void setError(int code)
        {
            MainActivity.postMessage(3, code);
        }
    }

    // Shows the free space of the current folder
    public static void initialize(Context context)
    {
        RecorderService.checkStorage(context);
    }

    /**
     * Records into the current folder under the next free numbered name, by the chosen format.
     * A missing SD card was reported by checkStorage; a full storage is an error.
     */
    public static void startRecording(Context context)
    {
        long seconds = RecorderService.checkStorage(context);
        if (seconds <= 0)
        {
            if (seconds == 0)
            {
                recorderStatus.setError(3);
            }
            return;
        }
        boolean wav = RecorderPreference.getExtension(context) == 1;
        String folder = RecorderPreference.getPathCurrent(context);
        int number = RecorderPreference.getCountPrefixFile(context);
        File file;
        while ((file = new File(folder, String.format(Locale.US, context.getString(R.string.record_name), number) + (wav ? ".wav" : ".mp3"))).exists())
        {
            number++;
        }
        RecorderPreference.setCountPrefixFile(context, number + 1);
        currentRecording = new RecordedFile(file);
        bookmarks.clear();
        context.startService(new Intent(context, wav ? RecordServiceWAV.class : RecorderService.class).putExtra(RecorderService.EXTRA_PATH, file.getPath()));
    }

    public static void stopRecording(Context context)
    {
        if (RecorderService.running != null)
        {
            RecorderService.running.end(new Intent(RecorderService.ACTION_STATE).putExtra("is_recording", false));
        }
    }

    public static void pauseRecording(Context context)
    {
        RecorderService.running.pause(true);
    }

    public static void resumeRecording(Context context)
    {
        RecorderService.running.pause(false);
        // The screen leaves its paused look
        recorderStatus.setState(1);
    }

    // A recreated main screen takes up the recording under way
    public static void restoreRecording(Context context)
    {
        recorderStatus.setState(1);
        MainActivity.postMessage(6, 0);
    }

    // Ends a recording still under way without telling the screen, which has already been reset
    public static void reset()
    {
        if (RecorderService.running != null)
        {
            RecorderService.running.end();
        }
    }
}
