/*
 * Stand-in for the ad service's banner view. No ad network is reached: the banner is a plain
 * grey box with the word "Ad", and loadAd reports a successful load to its listener.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView
{
    private AdListener listener;
    private AdSize adSize;
    private String adUnitId;

    public AdView(Context context)
    {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.LTGRAY);
        setMinHeight(50);
    }

    public void setAdSize(AdSize size)
    {
        adSize = size;
        setMinHeight(size.getHeight());
        setMinWidth(size.getWidth());
    }

    public void setAdUnitId(String unitId)
    {
        adUnitId = unitId;
    }

    public void setAdListener(AdListener adListener)
    {
        listener = adListener;
    }

    /** Reports the load on the main thread, after the caller has had the chance to set its listener. */
    public void loadAd(AdRequest request)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                if (listener != null)
                {
                    listener.onAdLoaded();
                }
            }
        });
    }

    public void pause()
    {
    }

    public void resume()
    {
    }

    public void destroy()
    {
    }
}
