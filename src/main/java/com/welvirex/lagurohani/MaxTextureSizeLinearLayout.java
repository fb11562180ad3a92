/*
 * A LinearLayout that works as a one-shot probe, copying the hardware canvas's maximum bitmap size
 * into the static BitmapLimits fields.
 */
package com.welvirex.lagurohani;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
    public MaxTextureSizeLinearLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Layouts skip onDraw by default; clearing the flag lets the first draw reach the probe.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    // Records the canvas bitmap limits on the first draw, then stops drawing.
    @Override
    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                && canvas.isHardwareAccelerated()) {
            BitmapLimits.maxWidth = canvas.getMaximumBitmapWidth();
            BitmapLimits.maxHeight = canvas.getMaximumBitmapHeight();
        }

        // Setting the flag again stops later frames from reaching this probe; on software canvases
        // or older APIs the limits are never recorded.
        setWillNotDraw(true);
    }
}
