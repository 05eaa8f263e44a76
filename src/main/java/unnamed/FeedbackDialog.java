package unnamed;

import android.content.Context;

/**
 * SKELETON: asks once for feedback (to be written).
 */
public class FeedbackDialog
{
    public static boolean showIfNeeded(Context context, int times, String address, String title)
    {
        return false;
    }
}
