/*
 * Binds the list screen's recordings to rows and keeps the selection for batch actions. A static
 * current index, -1 for none, marks the file being played for both this list and the player's
 * queue page. A tap outside selection mode sets that index, asks the activity to play the file and
 * rebinds every row so the bold moves. In selection mode a tap toggles the file in the selected
 * list. setItems swaps the data but keeps the ticks.
 */
package unnamed;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtevel.voicerecorder.recorder.ListFileActivity;
import com.evtevel.voicerecorder.recorder.MainActivity;
import com.evtevel.voicerecorder.recorder.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The list screen's adapter, and the play queue's current index that the list and the player
 * share. A row shows the name, date and size; tapping it plays the file, or ticks it in selection
 * mode.
 */
public class PlayerQueue extends BaseAdapter
{
    /**
     * Static so it outlives the adapter and the player's pages can read it; it is a position in
     * the list, not a path.
     */
    private static int currentIndex = -1;

    private final ListFileActivity activity;
    private ArrayList<RecordedFile> items;
    private final ArrayList<RecordedFile> selected = new ArrayList<>();
    private boolean selectionMode;

    /**
     * items is held, not copied, so changes to the caller's list show after notifyDataSetChanged.
     */
    public PlayerQueue(ListFileActivity activity, ArrayList<RecordedFile> items)
    {
        this.activity = activity;
        this.items = items;
    }

    public static int getCurrentIndex()
    {
        return currentIndex;
    }

    public static void setCurrentIndex(int index)
    {
        currentIndex = index;
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Ids are positions, so they change when the list changes.
        return position;
    }

    public RecordedFile getItemAt(int position)
    {
        return items.get(position);
    }

    public ArrayList<RecordedFile> getItems()
    {
        return items;
    }

    public void setItems(ArrayList<RecordedFile> items)
    {
        this.items = items;
        notifyDataSetChanged();
    }

    // Position of the file at path, -1 when it is not listed
    public int indexOf(String path)
    {
        // A null path finds nothing and returns -1 without reading the list.
        for (int i = 0; path != null && i < items.size(); i++)
        {
            if (path.equals(items.get(i).getPath()))
            {
                return i;
            }
        }
        return -1;
    }

    // Tick boxes show in selection mode; leaving it clears the ticks.
    public void setSelectionMode(boolean selectionMode)
    {
        this.selectionMode = selectionMode;
        if (!selectionMode)
        {
            selected.clear();
        }
        notifyDataSetChanged();
    }

    public boolean isSelectionMode()
    {
        return selectionMode;
    }

    /**
     * The live list, not a copy: changes the caller makes show in the ticks.
     */
    public ArrayList<RecordedFile> getSelected()
    {
        return selected;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // A reused row keeps its old state, so every field and listener below is set for each
        // binding.
        View row = convertView != null ? convertView : LayoutInflater.from(activity).inflate(R.layout.item_file, parent, false);
        final RecordedFile item = items.get(position);
        TextView name = (TextView) row.findViewById(R.id.tv_item_name);
        TextView date = (TextView) row.findViewById(R.id.tv_item_date);
        TextView size = (TextView) row.findViewById(R.id.tv_item_size);
        final CheckBox tick = (CheckBox) row.findViewById(R.id.cb_item_select);
        ImageView menu = (ImageView) row.findViewById(R.id.iv_item_menu);

        name.setText(item.getFile().getName());
        // The row being played is marked in bold.
        name.setTypeface(null, position == currentIndex ? Typeface.BOLD : Typeface.NORMAL);
        // The file's last-modified time, formatted with the device's default locale.
        date.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(item.getFile().lastModified())));
        size.setText(MainActivity.formatFileSize(item.getFile().length()));
        tick.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        // A reload makes new objects for the same files: RecordedFile matches them by path.
        tick.setChecked(selected.contains(item));
        // The menu's icon and its word hide together
        ((View) menu.getParent()).setVisibility(selectionMode ? View.GONE : View.VISIBLE);

        row.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (selectionMode)
                {
                    // remove returns true when the file was ticked, so ticked is its new state; an
                    // unticked file gives remove false, ticked true, and is added.
                    boolean ticked = !selected.remove(item);
                    if (ticked)
                    {
                        selected.add(item);
                    }
                    tick.setChecked(ticked);
                } else
                {
                    setCurrentIndex(position);
                    activity.playFile(item.getPath());
                    // Rebinds all rows so the old row loses its bold and the new one gains it.
                    notifyDataSetChanged();
                }
            }
        });
        menu.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The position is the one this row was bound with, refreshed each time getView
                // runs.
                activity.showItemMenu(item, position);
            }
        });
        row.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                activity.hideMenus();
                // Returning false lets the touch go on to the click listeners after hideMenus
                // runs.
                return false;
            }
        });
        return row;
    }
}
