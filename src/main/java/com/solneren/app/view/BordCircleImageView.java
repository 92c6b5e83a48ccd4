/*
 * Shrinks the circular image by the border width and strokes a white ring into the band that
 * frees, so the ring and image together fill the view's inscribed circle.
 */
package com.solneren.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * CircleImageView with a white ring around the image.
 */
public class BordCircleImageView extends CircleImageView {
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float borderWidth;

    public BordCircleImageView(Context context) {
        this(context, null);
    }

    public BordCircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 2 dp in pixels, e.g. 4 px at density 2.0.
        borderWidth = 2 * context.getResources().getDisplayMetrics().density;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // A stroke straddles its path, so the full radius minus half the width puts the ring on
        // the band from R - borderWidth to R; e.g. R 50 and width 4 draw at 48.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, super.getRadius() - borderWidth / 2, borderPaint);
    }

    /** The image stays inside the ring. */
    @Override
    protected float getRadius() {
        return super.getRadius() - borderWidth;
    }
}
