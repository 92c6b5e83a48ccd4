// Stand-in for dalong's MarqueeView (com.dalong.marqueeview.MarqueeView): one line of text that
// scrolls sideways between startScroll() and stopScroll(). Built on TextView's own marquee.
package com.dalong.marqueeview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

public class MarqueeView extends TextView {

    public MarqueeView(Context context) {
        this(context, null);
    }

    public MarqueeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        setMarqueeRepeatLimit(-1);
    }

    /** The marquee runs while the view is selected. */
    public void startScroll() {
        setSelected(true);
    }

    public void stopScroll() {
        setSelected(false);
    }
}
