package unnamed;

import android.content.Context;

import com.android.misoundrecorder.RecorderPreference;

import java.io.File;

/**
 * Prepares the app's storage at start: the recordings folder.
 */
public class AppInitializer
{
    public static void init(Context context)
    {
        File folder = new File(RecorderPreference.getPathCurrent(context));
        if (!folder.isDirectory())
        {
            folder.mkdirs();
        }
    }
}
