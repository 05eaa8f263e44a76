package unnamed;

import android.app.Activity;

import com.evtevel.voicerecorder.recorder.R;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.Locale;

/**
 * Formatting, renaming and banner helpers of the screens.
 */
public class AppUtils
{
    // Seconds as mm:ss, or hh:mm:ss from an hour on
    public static String formatTime(int seconds)
    {
        if (seconds >= 3600)
        {
            return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60 % 60, seconds % 60);
    }

    // newName starts with '/', e.g. "/Voice 002.mp3"
    public static boolean renameFile(String directory, String oldName, String newName)
    {
        return new File(directory, oldName).renameTo(new File(directory + newName));
    }

    // Gives the banner its size and unit; true when the app shows ads.
    public static boolean setupBannerAd(Activity activity, AdView adView)
    {
        if (!AdSettings.showAds)
        {
            return false;
        }
        adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        adView.setAdUnitId(activity.getString(R.string.banner_bottom));
        return true;
    }
}
