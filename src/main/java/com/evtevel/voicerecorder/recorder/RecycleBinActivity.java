package com.evtevel.voicerecorder.recorder;

import android.app.Activity;

/**
 * SKELETON (to be written).
 */
public class RecycleBinActivity extends Activity
{
}
