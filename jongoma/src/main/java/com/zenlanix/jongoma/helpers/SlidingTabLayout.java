/*
 * A horizontally scrolling row of tab titles tied to a ViewPager. setViewPager builds one TextView
 * per adapter page inside the private TabStrip and subscribes to the pager. From then on, the
 * pager's scroll callbacks move this view and pass a page position and offset to the strip, which
 * paints the indicator bar from them. distributeEvenly is read only while setViewPager builds the
 * tabs, so set it first; the colorizer takes effect whenever it is set, because the strip redraws.
 */
package com.zenlanix.jongoma.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tab titles over a ViewPager: one title per page, a tap selects its page and a bar
 * under the selected title follows the pager.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    private final TabStrip tabStrip;
    private ViewPager viewPager;
    private boolean distributeEvenly;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Fill-viewport stretches the strip to this view's width, so evenly shared tabs span it
        // even when their titles are short.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setCustomTabColorizer(TabColorizer colorizer) {
        tabStrip.colorizer = colorizer;
        tabStrip.invalidate();
    }

    public void setViewPager(ViewPager pager) {
        // A repeat call drops the tabs built for the earlier pager before building new ones.
        tabStrip.removeAllViews();
        viewPager = pager;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                tabStrip.onScrolled(position, offset);
                View tab = tabStrip.getChildAt(position);
                if (tab != null) {
                    // Puts the bar's current x (tab left plus the share of its width already
                    // passed) a third of the way in from the left edge; e.g. tab left 300, width
                    // 200, offset 0.5 and view width 900 scrolls to 300 + 100 - 300 = 100.
                    smoothScrollTo(tab.getLeft() + (int) (offset * tab.getWidth()) - getWidth() / 3, 0);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Resets the offset to zero so the bar sits wholly under the selected tab.
                tabStrip.onScrolled(position, 0f);
            }
        });
        PagerAdapter adapter = pager.getAdapter();
        // 14dp of top and bottom padding, turned into pixels for this screen's density.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics());
        // Narrow sides and 12sp text, as the platform's tabs, so that evenly shared tabs hold
        // their titles whole on one line.
        int side = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setTextColor(Color.WHITE);
            tab.setTypeface(Typeface.DEFAULT_BOLD);
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tab.setSingleLine(true);
            tab.setPadding(side, padding, side, padding);
            if (distributeEvenly) {
                // A width of 0 with weight 1 gives every tab an equal share of the strip; without
                // it, each tab is as wide as its text.
                tab.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            }
            // A final copy, so each click listener keeps its own tab's index.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            tabStrip.addView(tab);
        }
        // Places the bar under the pager's current page at once, before any scroll callback
        // arrives.
        tabStrip.onScrolled(pager.getCurrentItem(), 0f);
    }

    /**
     * Horizontal LinearLayout holding the tab views; it paints the indicator bar from the position
     * and offset last given to onScrolled.
     */
    private static class TabStrip extends LinearLayout {
        private final Paint paint = new Paint();
        private final int thickness;
        private TabColorizer colorizer;
        private int position;
        private float offset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default; this turns drawing back on so the bar is
            // painted.
            setWillNotDraw(false);
            // The bar is 3dp thick, in pixels.
            thickness = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        }

        void onScrolled(int position, float offset) {
            this.position = position;
            this.offset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            View tab = getChildAt(position);
            if (tab == null) {
                return;
            }
            int left = tab.getLeft();
            int right = tab.getRight();
            View next = getChildAt(position + 1);
            // Between pages the bar slides from this tab toward the next; e.g. offset 0.25 with
            // tabs spanning 0..100 and 100..250 gives left 25 and right (int) 137.5 = 137.
            if (offset > 0f && next != null) {
                left = (int) (offset * next.getLeft() + (1f - offset) * left);
                right = (int) (offset * next.getRight() + (1f - offset) * right);
            }
            // The colour is asked for the tab the bar starts from, so it changes only when
            // position changes.
            paint.setColor(colorizer != null ? colorizer.getIndicatorColor(position) : Color.WHITE);
            // Fills the bottom thickness pixels of the strip between left and right.
            canvas.drawRect(left, getHeight() - thickness, right, getHeight(), paint);
        }
    }
}
