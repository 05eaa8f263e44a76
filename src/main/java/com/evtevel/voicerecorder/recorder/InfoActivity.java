/*
 * Shows the app's version on a screen themed from the saved dark-theme setting.
 */
package com.evtevel.voicerecorder.recorder;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.android.misoundrecorder.RecorderPreference;

/**
 * The app's name and version.
 */
public class InfoActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // setTheme is called before setContentView so that the layout is inflated with that theme.
        setTheme(RecorderPreference.getThemeApplication(this) ? R.style.My_Theme_Dark : R.style.My_Theme_Light);
        setContentView(R.layout.activity_info);
        try
        {
            // versionName is read from this app's own package entry.
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.tv_version)).setText(getString(R.string.version, version));
        } catch (PackageManager.NameNotFoundException e)
        {
            // The app always finds its own package
        }
    }
}
