package unnamed;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.evtevel.voicerecorder.recorder.R;

/**
 * Asks the user for feedback a limited number of times; yes opens a mail to the given address.
 */
public class FeedbackDialog
{
    private static final String PREFS_NAME = "feedback_dialog";
    private static final String KEY_TIMES_ASKED = "times_asked";

    // Asks while it has asked fewer than times; true when it asked. context must be an activity.
    public static boolean showIfNeeded(final Context context, int times, final String address, final String title)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int asked = prefs.getInt(KEY_TIMES_ASKED, 0);
        if (asked >= times)
        {
            return false;
        }
        prefs.edit().putInt(KEY_TIMES_ASKED, asked + 1).apply();
        new AlertDialog.Builder(context).setTitle(R.string.feedback_title).setMessage(R.string.feedback_message)
                .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
                        mail.putExtra(Intent.EXTRA_SUBJECT, title);
                        try
                        {
                            context.startActivity(mail);
                        } catch (ActivityNotFoundException e)
                        {
                            // No mail app: nothing to send with
                        }
                    }
                })
                .setNegativeButton(R.string.btn_no, null)
                .show();
        return true;
    }
}
