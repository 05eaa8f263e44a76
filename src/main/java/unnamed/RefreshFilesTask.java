package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import com.evtevel.voicerecorder.recorder.ListFileActivity;

import java.util.ArrayList;

/**
 * Drops the records whose files are gone, then asks the list to reload.
 */
public class RefreshFilesTask extends AsyncTask<Void, Void, ArrayList<RecordedFile>>
{
    private final RecordingRepository repository;

    public RefreshFilesTask(Context context)
    {
        repository = RecordingRepository.getInstance(context);
    }

    @Override
    protected ArrayList<RecordedFile> doInBackground(Void... params)
    {
        ArrayList<RecordedFile> gone = new ArrayList<>();
        for (RecordedFile record : new ArrayList<>(repository.getRecords()))
        {
            if (!record.getFile().exists())
            {
                repository.deleteRecord(record);
                gone.add(record);
            }
        }
        return gone;
    }

    // The cached list is changed on the main thread, where the screens read it.
    @Override
    protected void onPostExecute(ArrayList<RecordedFile> gone)
    {
        repository.getRecords().removeAll(gone);
        ListFileActivity.sendUiMessage(30, 0);
    }
}
