/*
 * Builds one row for each file in the trash folder, each with a restore and a delete button. Both
 * buttons change the folder and then call refresh. refresh clears and rebuilds every row from a
 * fresh listing, so no row outlives its file.
 */
package com.evtevel.voicerecorder.recorder;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.misoundrecorder.RecorderPreference;
import com.android.misoundrecorder.UtilsFun;

import java.io.File;
import java.util.Arrays;

import unnamed.FileUtils;

/**
 * Lists the files that FileUtils.moveToTrash moved into the recycle bin; each one can be restored
 * into the current folder or deleted for good.
 */
public class RecycleBinActivity extends Activity
{
    private LinearLayout filesLayout;
    private TextView noFileText;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(RecorderPreference.getThemeApplication(this) ? R.style.My_Theme_Dark : R.style.My_Theme_Light);
        setContentView(R.layout.activity_recycle_bin);
        filesLayout = (LinearLayout) findViewById(R.id.ll_trash_files);
        noFileText = (TextView) findViewById(R.id.tv_no_file);
        refresh();
    }

    private void refresh()
    {
        filesLayout.removeAllViews();
        File[] files = FileUtils.getTrashFolder(this).listFiles();
        // listFiles gives null when the folder is missing or can't be read; that case is treated
        // as empty, so the "no file" text shows.
        if (files == null)
        {
            files = new File[0];
        }
        // Files sort by path, which within one folder means by name, so rows keep the same order
        // across refreshes.
        Arrays.sort(files);
        for (final File file : files)
        {
            // Inflating with the parent but without attaching gives the row the layout's
            // parameters; addView attaches it below.
            View row = getLayoutInflater().inflate(R.layout.item_trash, filesLayout, false);
            ((TextView) row.findViewById(R.id.tv_trash_name)).setText(file.getName());
            row.findViewById(R.id.btn_restore).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    restore(file);
                }
            });
            row.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The result of delete is not checked; if the file remains, the refresh lists
                    // it again.
                    file.delete();
                    refresh();
                }
            });
            filesLayout.addView(row);
        }
        noFileText.setVisibility(files.length == 0 ? View.VISIBLE : View.GONE);
    }

    // Back into the current folder, where the list scans for it; a file of that name there is kept
    private void restore(File file)
    {
        File target = new File(RecorderPreference.getPathCurrent(this), file.getName());
        if (target.exists())
        {
            Toast.makeText(this, R.string.title_warning_file_exist, Toast.LENGTH_SHORT).show();
            return;
        }
        // renameTo moves only within one filesystem; when it returns false the file stays in the
        // bin and the refresh still shows it.
        if (file.renameTo(target))
        {
            // A media scan makes the restored file visible to apps that read the media store.
            UtilsFun.sendBroadcastFile(this, target.getPath());
        }
        refresh();
    }
}
