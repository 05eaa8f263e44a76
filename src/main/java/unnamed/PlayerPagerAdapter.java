/*
 * Supplies the player screen's pager with one or two fragments, as many as setPageMode asks. One
 * is a record page inflated from a layout. The other is a queue page that lists the files of
 * ListFileActivity's list and bolds the row at PlayerQueue's current index. A tap on a row sends
 * the player two messages, the position and then the path, to play that file.
 */
package unnamed;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evtevel.voicerecorder.recorder.ListFileActivity;
import com.evtevel.voicerecorder.recorder.PlayerActivity;
import com.evtevel.voicerecorder.recorder.R;

import java.util.ArrayList;

/**
 * The player's pages: page 0 shows the recording; page 1, in list mode (2 pages), lists the
 * list's files with the current one marked, and tapping one plays it.
 */
public class PlayerPagerAdapter extends FragmentPagerAdapter
{
    /**
     * The page count: 1 shows only the record page, 2 adds the queue.
     */
    private int pageMode = 1;

    public PlayerPagerAdapter(FragmentManager fm)
    {
        super(fm);
    }

    /**
     * The pager isn't told of the change here; the caller has to notify it or set the adapter
     * again before the new count is used.
     */
    public void setPageMode(int mode)
    {
        pageMode = mode;
    }

    @Override
    public Fragment getItem(int position)
    {
        // Any position past 0 gets the queue page, which exists only in the two-page mode.
        return position == 0 ? new RecordPage() : new QueuePage();
    }

    @Override
    public int getCount()
    {
        return pageMode;
    }

    public static class RecordPage extends Fragment
    {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            return inflater.inflate(R.layout.page_record, container, false);
        }
    }

    public static class QueuePage extends Fragment
    {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            ListView list = (ListView) inflater.inflate(R.layout.page_queue, container, false);
            // The list is taken once here, and a tap looks its path up in this same list, so
            // positions match the names below.
            final ArrayList<RecordedFile> files = ListFileActivity.fileList;
            ArrayList<String> names = new ArrayList<>();
            for (RecordedFile file : files)
            {
                names.add(file.getFile().getName());
            }
            // Read when the page is made: the player rebuilds its pages when the index changes.
            final int current = PlayerQueue.getCurrentIndex();
            list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names)
            {
                @Override
                public View getView(int position, View convertView, ViewGroup parent)
                {
                    TextView row = (TextView) super.getView(position, convertView, parent);
                    // Rows are reused, so each row's typeface is set both ways; otherwise a reused
                    // bold row would stay bold.
                    row.setTypeface(null, position == current ? Typeface.BOLD : Typeface.NORMAL);
                    return row;
                }
            });
            list.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // The index goes first: the player takes its file from it when the path comes.
                    PlayerActivity.sendPlayerMessage(29, position);
                    PlayerActivity.sendPathMessage(30, files.get(position).getPath());
                }
            });
            return list;
        }
    }
}
