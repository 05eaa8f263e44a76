package unnamed;

import android.content.Context;

/**
 * Two extra rows of the details dialog, switched off in this app.
 */
public class FileDetails
{
    public static final boolean detailsEnabled = false;

    public static String getLiveAgainText(Context context, String path)
    {
        return "";
    }

    public static String getLogServiceText(Context context, String path)
    {
        return "";
    }
}
