package com.lanrivia.app;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} which adapts its span count to the width of the attached
 * {@link RecyclerView}.
 */

public class ColumnGridLayoutManager extends GridLayoutManager {

    /************************* CLASS VARS *****************************/

    /** @var WeakReference<RecyclerView> */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    /** @var int */
    protected int spanCount;


    /********************** CONSTRUCTOR ***********************/

    /**
     * @param Context context
     * @param int spanCount
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }


    /********************** PUBLIC METHODS ********************/

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Kept as the base for computeSpanCount: the constructor's count or the last one set from
        // outside. The computed counts go to super.setSpanCount and leave it as it is.
        this.spanCount = spanCount;
    }


    /********************** LIFECYCLE METHODS ********************/

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<>(recyclerView);
        // Recomputed on every attach, since width and orientation may have changed since the last
        // one.
        super.setSpanCount(this.computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Cleared so computeSpanCount treats a detached manager as having no view and returns its
        // input unchanged.
        this.recyclerViewRef = new WeakReference<>(null);

    }


    /************************** HELPER METHODS **********************/

    /**
     * Computes the span count
     *
     * @param int initialSpanCount
     * @return int
     */
    protected final int computeSpanCount(int initialSpanCount) {
        final RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView == null) {
            return initialSpanCount;
        } else if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            return initialSpanCount;
        }

        final Context context = recyclerView.getContext();

        if (DisplayUtils.isLandscape(context)) {
            final int recyclerViewWidth = recyclerView.getWidth();
            // The target is the width one column would get across the smallest screen width.
            // initialSpanCount must be above 0.
            final int singleColumnWidth = DisplayUtils.getSmallestWidth(context) / initialSpanCount;

            int leastWidthDifference = Integer.MAX_VALUE;
            int previousDifference = Integer.MAX_VALUE;
            int stepSize = 0;
            final int maxStep = 9;

            int bestSpanCount = initialSpanCount;
            // Tries initialSpanCount up to initialSpanCount + 8 and keeps the count whose column
            // width is closest to the target. Example: target 720 / 2 = 360 and view width 1280
            // give 640, 426, 320 and 256 for 2 to 5 columns. 5 is worse than 4, so the loop stops
            // and returns 4.
            while (stepSize < maxStep) {
                final int spanCount = initialSpanCount + stepSize;
                final int columnWidth = recyclerViewWidth / spanCount;
                final int columnWidthDifference = Math.abs(columnWidth - singleColumnWidth);
                if (columnWidthDifference < leastWidthDifference) {
                    leastWidthDifference = columnWidthDifference;
                    bestSpanCount = spanCount;
                } else if (columnWidthDifference > previousDifference) {
                    /*
                     * Since widths should get narrower with every stepSize step,
                     * the difference should get larger.
                     */
                    break;
                }
                previousDifference = columnWidthDifference;
                stepSize++;
            }
            return bestSpanCount;
        } else {
            // Portrait keeps the given count.
            return initialSpanCount;
        }
    }


    /**
     * Recomputes the span count once the RecyclerView has been laid out
     */
    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        /**
         * @param RecyclerView recyclerView
         */
        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        /**
         * Removes itself first so it runs only once; before API 16 the method had the older name.
         * Like onAttachedToWindow, it sets the computed count through super.setSpanCount.
         */
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
             ColumnGridLayoutManager.super.setSpanCount(
                 ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }
}
