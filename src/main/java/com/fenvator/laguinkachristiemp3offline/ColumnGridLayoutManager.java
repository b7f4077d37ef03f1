package com.fenvator.laguinkachristiemp3offline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid that can raise its span count so the real column width matches the width the requested
 * count would give across the viewport.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int spanCount;

    /**
     * Weak so the layout manager does not keep a detached RecyclerView alive. It is cleared on
     * detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef =
            new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Computes the ideal span count for the given RecyclerView. It tries to
     * comply with the span count and column width specification.
     *
     * @param spanCount try to comply with the given span count
     * @return the ideal span count
     */
    protected final int computeSpanCount(int spanCount) {
        // Retrieve underlying RecyclerView, exit if not available
        RecyclerView recyclerView = recyclerViewRef.get();
        // Without an attached RecyclerView, the requested count is kept.
        if (recyclerView == null) return spanCount;

        // Get the RecyclerView's width
        int recyclerViewWidth = recyclerView.getWidth();

        /*
         * If the RecyclerView is not yet assigned a width, register a listener
         * to refresh the span count when the RecyclerView's size is finally set.
         */
        if (recyclerViewWidth == 0) {
            // Width is 0 before the first layout. The listener recomputes once and then removes
            // itself.
            recyclerView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new RefreshSpanCountListener(recyclerView));
            return spanCount;
        }

        // Get context
        Context context = recyclerView.getContext();

        if (DisplayUtils.shouldAdjustColumns(context)) {

            int viewportWidth = DisplayUtils.getViewportWidth(context);

            // Compute ideal column width
            int idealSpan = viewportWidth / spanCount;

            int minSpanDiff = Integer.MAX_VALUE;
            int idealSpanCount = spanCount;
            int lastSpanDiff = Integer.MAX_VALUE;

            // Consider nine span counts starting at the given one
            for (int consideredSpanCount = spanCount; consideredSpanCount < spanCount + 9; consideredSpanCount++) {

                int consideredSpan = recyclerViewWidth / consideredSpanCount;

                // Compute difference between ideal column width and real column width
                int spanDiff = Math.abs(consideredSpan - idealSpan);

                if (spanDiff < minSpanDiff) {
                    minSpanDiff = spanDiff;
                    idealSpanCount = consideredSpanCount;
                }
                // Stop once the difference starts growing again
                else if (spanDiff > lastSpanDiff) {
                    break;
                }

                lastSpanDiff = spanDiff;
            }

            return idealSpanCount;

        } else {
            return spanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef =
                new WeakReference<RecyclerView>(recyclerView);
        // Recomputed on every attach, because the width may differ between attachments. It starts
        // from the requested count, which the computed one does not replace.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef =
                new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * OnGlobalLayoutListener called when the RecyclerView's layout has been performed
     * and its size set. Is used to refresh the span count.
     */
    protected final class RefreshSpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {

        /**
         * A reference to the underlying RecyclerView.
         */
        private RecyclerView recyclerView;

        /**
         * Creates the listener.
         *
         * @param recyclerView the underlying RecyclerView
         */
        public RefreshSpanCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }

    }

}
