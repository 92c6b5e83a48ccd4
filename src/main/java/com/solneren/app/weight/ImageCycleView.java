/*
 * Builds a carousel in code: a ViewPager fills the frame, with a row of dots laid over its bottom.
 * setImageResources fills both from a URL list, giving each page a click listener that reports its
 * position, and the page-change listener repaints the dots to match the page. A single Runnable,
 * posted on the view's own queue, advances the pager every CYCLE_MS and reposts itself. It is
 * removed before each new post so only one loop runs, and removed on detach.
 */
package com.solneren.app.weight;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.solneren.app.adapter.SplashVpAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Image carousel: a ViewPager of images loaded from URLs with Glide, a row of dots for the
 * current page, and an automatic turn to the next page every few seconds while attached.
 */
public class ImageCycleView extends FrameLayout {
    /**
     * Delay between automatic page turns, in milliseconds.
     */
    private static final long CYCLE_MS = 3000;

    private final ViewPager viewPager;
    private final LinearLayout dotGroup;
    /**
     * One ImageView per URL. The adapter is built from this list, and the cycle uses its size as
     * the page count.
     */
    private final List<View> imageViews = new ArrayList<>();
    private ImageCycleViewListener listener;

    private final Runnable cycle = new Runnable() {
        @Override
        public void run() {
            if (imageViews.size() > 1) {
                // Wraps from the last page to the first: with 3 images, item 2 goes to (2 + 1) % 3
                // = 0.
                viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % imageViews.size());
            }
            // Reposts even with zero or one image, so the loop keeps ticking until it is removed.
            postDelayed(this, CYCLE_MS);
        }
    };

    public ImageCycleView(Context context) {
        this(context, null);
    }

    public ImageCycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager(context);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        dotGroup = new LinearLayout(context);
        dotGroup.setGravity(Gravity.CENTER);
        LayoutParams dotsParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);
        dotsParams.bottomMargin = dp(8);
        addView(dotGroup, dotsParams);
        // Keeps the dots in step with hand swipes as well as automatic turns.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectDot(position);
            }
        });
    }

    /**
     * Shows one page per URL, in list order; a tap on a page calls listener.onImageClick with its
     * position. Turning starts again from the first page.
     */
    public void setImageResources(ArrayList<String> imageUrlList, ImageCycleViewListener imageCycleViewListener) {
        listener = imageCycleViewListener;
        imageViews.clear();
        dotGroup.removeAllViews();
        for (int i = 0; i < imageUrlList.size(); i++) {
            // A final copy of i, so each click listener reports its own page.
            final int position = i;
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onImageClick(position, v);
                    }
                }
            });
            Glide.with(getContext()).load(imageUrlList.get(i)).into(imageView);
            imageViews.add(imageView);

            View dot = new View(getContext());
            LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(dp(6), dp(6));
            dotParams.setMargins(dp(3), 0, dp(3), 0);
            dotGroup.addView(dot, dotParams);
        }
        // A single image needs no dots.
        dotGroup.setVisibility(imageViews.size() > 1 ? VISIBLE : GONE);
        // A new adapter on each call, so pages from an earlier list are dropped.
        viewPager.setAdapter(new SplashVpAdapter(imageViews));
        viewPager.setCurrentItem(0);
        selectDot(0);
        // Removing first keeps a second call from starting a second loop that would turn the pages
        // twice as often.
        removeCallbacks(cycle);
        postDelayed(cycle, CYCLE_MS);
    }

    private void selectDot(int position) {
        for (int i = 0; i < dotGroup.getChildCount(); i++) {
            // A new oval is built for every dot on each call: white for the selected position, and
            // half-transparent white (alpha 0x80) for the rest.
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(i == position ? Color.WHITE : 0x80FFFFFF);
            dotGroup.getChildAt(i).setBackground(shape);
        }
    }

    private int dp(int value) {
        // The cast truncates toward zero: at density 2.75, dp(3) is 8.25, which becomes 8.
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Detach removed the loop, so attach starts it again. The removal first keeps a post still
        // pending from setImageResources from doubling it.
        removeCallbacks(cycle);
        postDelayed(cycle, CYCLE_MS);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stop turning once the carousel is off screen (the dialog is closed).
        removeCallbacks(cycle);
        super.onDetachedFromWindow();
    }

    /**
     * 轮播控件的监听事件
     */
    public interface ImageCycleViewListener {
        /** 单击图片事件 */
        void onImageClick(int position, View imageView);
    }
}
