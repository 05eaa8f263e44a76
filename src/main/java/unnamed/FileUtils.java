package unnamed;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.android.misoundrecorder.RecorderPreference;
import com.android.misoundrecorder.UtilsFun;
import com.evtevel.voicerecorder.recorder.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Recycle bin, sharing and selection helpers of the list and the player.
 */
public class FileUtils
{
    // The recycle bin: a hidden folder inside the phone's recordings folder
    public static File getTrashFolder(Context context)
    {
        return new File(RecorderPreference.getPathDefault(context), ".trash");
    }

    /**
     * Moves the files of list, or the one file, into the recycle bin and drops their records; a
     * name already in the bin gets a number, e.g. "Memo (1).wav".
     */
    public static void moveToTrash(Context context, List<RecordedFile> list, RecordedFile one)
    {
        List<RecordedFile> files = new ArrayList<>();
        if (list != null)
        {
            files.addAll(list);
        }
        if (one != null)
        {
            files.add(one);
        }
        File trash = getTrashFolder(context);
        trash.mkdirs();
        RecordingRepository repository = RecordingRepository.getInstance(context);
        for (RecordedFile file : files)
        {
            // A file of the same name already in the bin stays: this one takes the next free name
            String name = file.getFile().getName();
            int dot = name.lastIndexOf('.');
            File target = new File(trash, name);
            for (int n = 1; target.exists(); n++)
            {
                target = new File(trash, name.substring(0, dot) + " (" + n + ")" + name.substring(dot));
            }
            if (file.getFile().renameTo(target))
            {
                UtilsFun.sendBroadcastFile(context, file.getPath());
                repository.deleteRecord(file);
                repository.getRecords().remove(file);
            }
        }
    }

    // A content Uri that other apps can read the file through
    public static Uri getFileUri(Context context, File file)
    {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    public static void showNothingSelected(Context context)
    {
        Toast.makeText(context, R.string.nothing_selected, Toast.LENGTH_SHORT).show();
    }
}
