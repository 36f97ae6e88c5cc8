// Stand-in for com.infteh.comboseekbar.ComboSeekBar (a GitHub-only library with no published artifact): a
// SeekBar with one step per label, the labels drawn under the track.
package com.infteh.comboseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

public class ComboSeekBar extends SeekBar {
    private List<String> labels = new ArrayList<String>();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ComboSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.GRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        // Room for the labels under the track
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(),
                getPaddingBottom() + (int) (textPaint.getTextSize() * 1.5f));
    }

    public void setAdapter(List<String> labels) {
        this.labels = labels;
        setMax(labels.size() - 1);
        invalidate();
    }

    public void setSelection(int index) {
        setProgress(index);
    }

    public int getSelectedIndex() {
        return getProgress();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (labels.size() < 2) {
            return;
        }
        float left = getPaddingLeft();
        float step = (float) (getWidth() - getPaddingLeft() - getPaddingRight()) / (labels.size() - 1);
        float y = getHeight() - textPaint.descent();
        for (int i = 0; i < labels.size(); i++) {
            canvas.drawText(labels.get(i), left + step * i, y, textPaint);
        }
    }
}
