/*
 * A FrameLayout that clips its own drawing and its children's drawing to a rounded rectangle
 * covering the whole view, with one radius taken from the corner_radius attribute. The clip path
 * is rebuilt in onSizeChanged with equal radii for all corners, and onDraw, when it runs, rebuilds
 * it before drawing the layout itself. dispatchDraw clips the children with whichever path was
 * built last.
 */
package com.tallezo.videochat.Helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class RoundedFrameVideoLayout extends FrameLayout {
    private Path clipPath = new Path();
    private RectF clipRect = new RectF();
    private float cornerRadius;

    @SuppressLint("CustomViewStyleable")
    public RoundedFrameVideoLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Read with no namespace; defaults to 40 when the attribute is absent.
        cornerRadius = attrs.getAttributeFloatValue(null, "corner_radius", 40);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Saving and restoring around the clip keeps it from affecting drawing that follows the
        // children.
        int saveCount = canvas.save();
        canvas.clipPath(clipPath);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(saveCount);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int saveCount = canvas.save();
        float width = (float) getWidth();
        float height = (float) getHeight();
        clipPath.reset();
        clipRect.set(0, 0, width, height);
        clipPath.addRoundRect(clipRect, cornerRadius, cornerRadius, Path.Direction.CCW);
        clipPath.close();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // addRoundRect with radii takes eight values, an x and a y radius for each corner.
        float[] radii = new float[8];
        // Every corner gets the radius read from corner_radius.
        for (int i = 0; i < 8; i++) {
            radii[i] = cornerRadius;
        }
        clipPath.reset();
        clipPath.addRoundRect(0, 0, getWidth(), getHeight(), radii, Path.Direction.CW);
        clipPath.close();
    }
}
