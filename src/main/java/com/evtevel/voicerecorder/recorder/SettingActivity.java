package com.evtevel.voicerecorder.recorder;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.android.misoundrecorder.RecorderPreference;
import com.android.misoundrecorder.RecorderService;

/**
 * One switch for each setting that the other screens read: theme, format, ask for a name,
 * recycle bin, keep screen on and the save folder.
 */
public class SettingActivity extends Activity
{
    private TextView folderText;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(RecorderPreference.getThemeApplication(this) ? R.style.My_Theme_Dark : R.style.My_Theme_Light);
        setContentView(R.layout.activity_setting);
        folderText = (TextView) findViewById(R.id.tv_folder);
        showFolder();
        bind(R.id.cb_dark_theme, RecorderPreference.getThemeApplication(this));
        // The recording under way keeps its format: the new one applies to the next recording
        bind(R.id.cb_wav, RecorderPreference.getExtension(this) == 1).setEnabled(!RecorderService.isRecording());
        bind(R.id.cb_ask_name, RecorderPreference.getAskForNewName(this));
        bind(R.id.cb_trash, RecorderPreference.getToggleTrash(this));
        bind(R.id.cb_keep_screen, RecorderPreference.getKeepScreenOn(this));
        // The SD card is offered only when UtilsFun.creatFolderExtSDCard found one
        CheckBox sdCard = bind(R.id.cb_sd_card, RecorderPreference.getPathCurrent(this).equals(RecorderService.pathExtSDCard));
        sdCard.setVisibility(RecorderService.pathExtSDCard != null ? View.VISIBLE : View.GONE);
    }

    // Shows the saved value before listening, so that setting it raises no change
    private CheckBox bind(int id, boolean checked)
    {
        CheckBox box = (CheckBox) findViewById(id);
        box.setChecked(checked);
        box.setOnCheckedChangeListener(changeListener);
        return box;
    }

    private void showFolder()
    {
        folderText.setText(getString(R.string.setting_folder) + " " + RecorderPreference.getPathCurrent(this));
    }

    private final CompoundButton.OnCheckedChangeListener changeListener = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean checked)
        {
            Activity context = SettingActivity.this;
            int id = button.getId();
            if (id == R.id.cb_dark_theme)
            {
                RecorderPreference.setThemeApplication(context, checked);
            } else if (id == R.id.cb_wav)
            {
                RecorderPreference.setExtension(context, checked ? 1 : 0);
            } else if (id == R.id.cb_ask_name)
            {
                RecorderPreference.setAskForNewName(context, checked);
            } else if (id == R.id.cb_trash)
            {
                RecorderPreference.setToggleTrash(context, checked);
            } else if (id == R.id.cb_keep_screen)
            {
                RecorderPreference.setKeepScreenOn(context, checked);
            } else if (id == R.id.cb_sd_card)
            {
                // setPathCurrent keeps the earlier folder among the old ones, so the list still finds it
                String path = checked ? RecorderService.pathExtSDCard : RecorderPreference.getPathDefault(context);
                RecorderPreference.setPathCurrent(context, path);
                RecorderService.pathLocationTemp = path;
                showFolder();
            }
        }
    };
}
