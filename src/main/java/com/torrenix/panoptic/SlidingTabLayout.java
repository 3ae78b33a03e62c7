/*
 * Shows one bold text tab per ViewPager page in a horizontally scrolling strip and keeps the strip
 * in step with the pager. setViewPager fills the strip and hooks the pager's page-selected
 * callback. Both that callback and the initial setup go through select, which marks only the
 * matching tab selected, scrolls to it and redraws the strip. TabStrip then paints a bar under
 * whichever child is selected, so the tabs' selected state is all the two classes share.
 */
package com.torrenix.panoptic;

import android.content.Context;
import android.graphics.Canvas;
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
 * A scrollable row of tabs, one per page title of a ViewPager. A tap on a tab selects its page,
 * and the tab of the current page is selected and underlined.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private final TabStrip mStrip;
    private ViewPager mViewPager;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        mStrip = new TabStrip(context);
        addView(mStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Drops the old tabs and makes one per page of the pager's current adapter.
     */
    public void setViewPager(ViewPager viewPager) {
        mStrip.removeAllViews();
        mViewPager = viewPager;
        if (viewPager == null) {
            return;
        }
        // setOnPageChangeListener replaces any listener already on the pager; page changes started
        // by a tab tap also come back here.
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
        PagerAdapter adapter = viewPager.getAdapter();
        // 12dp turned into pixels and truncated, so a display with density 2.0 gets 24 px on every
        // side.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                getResources().getDisplayMetrics());
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTypeface(Typeface.DEFAULT_BOLD);
            tab.setPadding(pad, pad, pad, pad);
            final int position = i;
            tab.setOnClickListener(v -> mViewPager.setCurrentItem(position));
            // Width 0 with weight 1 gives each tab an equal share of the strip: four tabs in a
            // 1080 px strip are 270 px each.
            mStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        // The page current at hookup fires no page-selected event, so it is selected by hand.
        select(viewPager.getCurrentItem());
    }

    private void select(int position) {
        for (int i = 0; i < mStrip.getChildCount(); i++) {
            mStrip.getChildAt(i).setSelected(i == position);
        }
        // A position past the last tab gives null, so nothing scrolls and the loop above has left
        // no tab selected.
        View tab = mStrip.getChildAt(position);
        if (tab != null) {
            smoothScrollTo(tab.getLeft(), 0);
        }
        // The bar comes from the strip's own onDraw, not from the tabs, so the strip must redraw
        // for the bar to move.
        mStrip.invalidate();
    }

    /**
     * Draws a bar under the selected tab.
     */
    private static class TabStrip extends LinearLayout {
        private final Paint mPaint = new Paint();
        private final int mBarHeight;

        TabStrip(Context context) {
            super(context);
            // A LinearLayout without a background skips onDraw, and without this the bar would
            // never be painted.
            setWillNotDraw(false);
            mPaint.setColor(0xff33b5e5);
            mBarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                    context.getResources().getDisplayMetrics());
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            for (int i = 0; i < getChildCount(); i++) {
                View tab = getChildAt(i);
                if (tab.isSelected()) {
                    // The bar spans the tab's width along the strip's bottom edge, so a 96 px tall
                    // strip with a 6 px bar covers y 90 to 96.
                    canvas.drawRect(tab.getLeft(), getHeight() - mBarHeight, tab.getRight(), getHeight(), mPaint);
                }
            }
        }
    }
}
