// Stand-in for czy1121's CornerLabelView (com.github.czy1121.view.CornerLabelView): a view that
// fills a triangle in its top-right corner and writes a label along the diagonal.
package com.github.czy1121.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class CornerLabelView extends View {

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path triangle = new Path();
    private String text1 = "";

    public CornerLabelView(Context context) {
        this(context, null);
    }

    public CornerLabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint.setColor(Color.parseColor("#FF5722"));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public String getText1() {
        return text1;
    }

    public void setText1(String text) {
        text1 = text == null ? "" : text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        triangle.reset();
        triangle.moveTo(0, 0);
        triangle.lineTo(w, 0);
        triangle.lineTo(w, h);
        triangle.close();
        canvas.drawPath(triangle, fillPaint);
        // The text runs along the diagonal from the top-left to the bottom-right corner,
        // centred in the filled half.
        canvas.save();
        canvas.translate(w * 0.6f, h * 0.4f);
        canvas.rotate((float) Math.toDegrees(Math.atan2(h, w)));
        canvas.drawText(text1, 0, -textPaint.descent(), textPaint);
        canvas.restore();
    }
}
