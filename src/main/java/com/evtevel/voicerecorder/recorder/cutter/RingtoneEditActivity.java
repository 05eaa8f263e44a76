package com.evtevel.voicerecorder.recorder.cutter;

import android.app.Activity;

/**
 * SKELETON: the editor that cuts a part of a recording (to be written).
 */
public class RingtoneEditActivity extends Activity
{
}
