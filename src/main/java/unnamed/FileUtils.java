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
     * Moves the files of list, or the one file, into the recycle bin and drops their records.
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
            if (file.getFile().renameTo(new File(trash, file.getFile().getName())))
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
