package com.android.misoundrecorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaScannerConnection;

import com.evtevel.voicerecorder.recorder.R;

import java.io.File;

/**
 * File and storage helpers shared by the screens and the recording services.
 */
public class UtilsFun
{
    // Set while the player works on a single file (from the main screen or the editor) rather than the list.
    public static boolean isCutFile = false;

    // Characters that a file name can't hold
    private static final String FORBIDDEN_CHARS = "/\\:*?\"<>|";

    // Bytes that one second of recording takes: AAC at 128 kbit/s, or 16-bit mono PCM at 44.1 kHz
    public static final int BYTES_PER_SECOND_MP3 = 128000 / 8;
    public static final int BYTES_PER_SECOND_WAV = 44100 * 2;

    // Tells the media scanner that the file at path was added, changed or removed.
    public static void sendBroadcastFile(Context context, String path)
    {
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path}, null, null);
    }

    public static String cutSpaceCharFirst(String text)
    {
        int start = 0;
        while (start < text.length() && Character.isSpaceChar(text.charAt(start)))
        {
            start++;
        }
        return text.substring(start);
    }

    // true when the name can't be a file name: empty, or holding one of / \ : * ? " < > |
    public static boolean isInvalidFileName(String name)
    {
        if (name == null || name.isEmpty())
        {
            return true;
        }
        for (char c : name.toCharArray())
        {
            if (FORBIDDEN_CHARS.indexOf(c) >= 0)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Renames parent/oldName to parent/newName + extension. False on a name that can't be a file
     * name, an existing target or a failed rename.
     */
    public static boolean renameFileUtils(Activity activity, File unused, String parent, String oldName, String newName, String extension)
    {
        if (isInvalidFileName(newName))
        {
            return false;
        }
        File target = new File(parent, newName + extension);
        if (target.exists())
        {
            return false;
        }
        return new File(parent, oldName).renameTo(target);
    }

    public static void dialogWarning(Activity activity, String title, String message)
    {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                }).show();
    }

    // A note on where the file lives
    public static String noteStorage(Context context, boolean sdCard)
    {
        return context.getString(sdCard ? R.string.note_sd_card : R.string.note_internal);
    }

    /**
     * Looks for a removable volume beside externalPath and makes its recordings folder there.
     * RecorderService.pathExtSDCard names that folder, or stays null when there is none.
     */
    public static void creatFolderExtSDCard(Context context, String externalPath)
    {
        RecorderService.pathExtSDCard = null;
        File[] dirs = context.getExternalFilesDirs(null);
        // The first entry is the primary storage's folder; the others lie on removable volumes.
        for (int i = 1; i < dirs.length; i++)
        {
            File dir = dirs[i];
            if (dir == null || dir.getPath().startsWith(externalPath))
            {
                continue;
            }
            String path = dir.getPath();
            int androidDir = path.indexOf("/Android/");
            String root = androidDir > 0 ? path.substring(0, androidDir) : path;
            File folder = new File(root + context.getString(R.string.file_path));
            if ((folder.isDirectory() || folder.mkdirs()) && folder.canWrite())
            {
                RecorderService.pathExtSDCard = folder.getPath();
                return;
            }
        }
    }

    // Bytes that a recording of count seconds takes in the chosen format
    public static long getFileSize(Context context, int count)
    {
        int bytesPerSecond = RecorderPreference.getExtension(context) == 1 ? BYTES_PER_SECOND_WAV : BYTES_PER_SECOND_MP3;
        return (long) count * bytesPerSecond;
    }
}
