/*
 * Draws a recording's amplitudes as vertical red bars centred on the view's middle line. The
 * recorder feeds values through addAmplitude, which keeps one bar per three pixels of width.
 * onDraw lays the bars out right-aligned, so the oldest scroll off the left.
 */
package com.evtevel.voicerecorder.recorder.soundvisualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The recording's waveform: one bar per amplitude, the newest on the right.
 */
public class RecorderVisualizerView extends View
{
    private static final int LINE_WIDTH = 3;
    /**
     * Full scale of a 16-bit sample: an amplitude of 32767 or more fills the whole height.
     */
    private static final int LINE_SCALE = 32767;
    private final List<Float> amplitudes = new ArrayList<>();
    private final Paint linePaint = new Paint();

    public RecorderVisualizerView(Context context)
    {
        this(context, null);
    }

    public RecorderVisualizerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        linePaint.setColor(Color.rgb(200, 30, 30));
        linePaint.setStrokeWidth(LINE_WIDTH);
    }

    /**
     * This doesn't redraw, so the new bar appears at the view's next draw; a width of 300 keeps
     * 100 bars, and before layout the width is 0 so nothing is trimmed.
     */
    public void addAmplitude(float amplitude)
    {
        amplitudes.add(amplitude);
        // Only as many bars as the view's width holds are kept.
        int max = getWidth() / LINE_WIDTH;
        if (max > 0 && amplitudes.size() > max)
        {
            amplitudes.remove(0);
        }
    }

    public void clear()
    {
        amplitudes.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        int middle = getHeight() / 2;
        // With width 300 and 10 bars, drawing starts at x 270; amplitude 16383 at height 200 gives
        // a half-length near 50, a line from 50 to 150.
        float x = getWidth() - amplitudes.size() * LINE_WIDTH;
        for (float amplitude : amplitudes)
        {
            float half = Math.min(1f, amplitude / LINE_SCALE) * middle;
            canvas.drawLine(x, middle - half, x, middle + half, linePaint);
            x += LINE_WIDTH;
        }
    }
}
