package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * SKELETON: starts and stops the recording services (to be written).
 */
public class RecorderController
{
    public static RecordedFile currentRecording;
    public static List<Integer> bookmarks = new ArrayList<>();
    public static RecorderStatus recorderStatus = new RecorderStatus();

    public static class RecorderStatus
    {
        public void setState(int state)
        {
        }

        public void setError(int code)
        {
        }
    }

    public static void initialize(Context context)
    {
    }

    public static void startRecording(Context context)
    {
    }

    public static void stopRecording(Context context)
    {
    }

    public static void pauseRecording(Context context)
    {
    }

    public static void resumeRecording(Context context)
    {
    }

    public static void restoreRecording(Context context)
    {
    }

    public static void reset()
    {
    }
}
