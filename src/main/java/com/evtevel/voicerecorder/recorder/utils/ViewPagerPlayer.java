/*
 * A ViewPager that adds nothing of its own: both constructors pass straight to ViewPager, so
 * layouts can name it.
 */
package com.evtevel.voicerecorder.recorder.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The player screen's pager.
 */
public class ViewPagerPlayer extends ViewPager
{
    public ViewPagerPlayer(Context context)
    {
        super(context);
    }

    public ViewPagerPlayer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
