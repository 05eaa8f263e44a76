package com.evtevel.voicerecorder.recorder;

import android.app.Activity;

/**
 * SKELETON (to be written).
 */
public class SettingActivity extends Activity
{
}
