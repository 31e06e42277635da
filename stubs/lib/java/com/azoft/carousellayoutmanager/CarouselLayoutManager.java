// Stand-in for com.azoft.carousellayoutmanager.CarouselLayoutManager (the Azoft carousel library),
// written from the app's calls: a RecyclerView layout manager that keeps one item centred, lays
// equal-sized items out along one axis around it (wrapping round in circle mode) and lets a
// PostLayoutListener transform each child by its distance from the centre.
package com.azoft.carousellayoutmanager;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CarouselLayoutManager extends RecyclerView.LayoutManager {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    /**
     * Transforms a laid out child; diff is its distance from the centre in items (negative
     * before it).
     */
    public interface PostLayoutListener {
        void transformChild(View child, float diff, int orientation);
    }

    private final int orientation;
    private final boolean circle;
    private PostLayoutListener postLayoutListener;
    /** Scroll position in pixels: item n is centred at n * itemSize. */
    private int scroll;
    private int itemSize;
    private int pendingPosition = RecyclerView.NO_POSITION;

    public CarouselLayoutManager(int orientation, boolean circleLayout) {
        this.orientation = orientation;
        this.circle = circleLayout;
    }

    public void setPostLayoutListener(PostLayoutListener listener) {
        postLayoutListener = listener;
        requestLayout();
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollHorizontally() {
        return orientation == HORIZONTAL;
    }

    @Override
    public boolean canScrollVertically() {
        return orientation == VERTICAL;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (state.getItemCount() == 0) {
            removeAndRecycleAllViews(recycler);
            return;
        }
        if (itemSize == 0) {
            View sample = recycler.getViewForPosition(0);
            addView(sample);
            measureChildWithMargins(sample, 0, 0);
            itemSize = orientation == VERTICAL ? getDecoratedMeasuredHeight(sample) : getDecoratedMeasuredWidth(sample);
            removeAndRecycleView(sample, recycler);
        }
        if (pendingPosition != RecyclerView.NO_POSITION) {
            scroll = pendingPosition * itemSize;
            pendingPosition = RecyclerView.NO_POSITION;
        }
        scroll = clamp(scroll, state.getItemCount());
        fill(recycler, state.getItemCount());
    }

    private int clamp(int value, int count) {
        return circle ? value : Math.max(0, Math.min(value, (count - 1) * itemSize));
    }

    private void fill(RecyclerView.Recycler recycler, int count) {
        detachAndScrapAttachedViews(recycler);
        if (itemSize > 0 && count > 0) {
            float center = scroll / (float) itemSize;
            int length = orientation == VERTICAL ? getHeight() : getWidth();
            int range = (int) Math.ceil(length / 2f / itemSize) + 1;
            int first = (int) Math.floor(center) - range;
            int last = (int) Math.ceil(center) + range;
            if (!circle) {
                first = Math.max(first, 0);
                last = Math.min(last, count - 1);
            }
            List<Integer> order = new ArrayList<>();
            for (int i = first; i <= last; i++)
                order.add(i);
            // Farthest first, so the centre item is drawn (and touched) on top.
            final float c = center;
            Collections.sort(order, new Comparator<Integer>() {
                @Override
                public int compare(Integer a, Integer b) {
                    return Float.compare(Math.abs(b - c), Math.abs(a - c));
                }
            });
            // At most one slot per adapter position: the farthest extra slots are dropped.
            order = order.subList(Math.max(0, order.size() - count), order.size());
            int centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2;
            int centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;
            for (int i : order) {
                View child = recycler.getViewForPosition(((i % count) + count) % count);
                addView(child);
                measureChildWithMargins(child, 0, 0);
                float diff = i - center;
                int shift = Math.round(diff * itemSize);
                int x = centerX + (orientation == HORIZONTAL ? shift : 0) - getDecoratedMeasuredWidth(child) / 2;
                int y = centerY + (orientation == VERTICAL ? shift : 0) - getDecoratedMeasuredHeight(child) / 2;
                layoutDecoratedWithMargins(child, x, y, x + getDecoratedMeasuredWidth(child), y + getDecoratedMeasuredHeight(child));
                if (postLayoutListener != null)
                    postLayoutListener.transformChild(child, diff, orientation);
            }
        }
        for (RecyclerView.ViewHolder holder : new ArrayList<>(recycler.getScrapList()))
            recycler.recycleView(holder.itemView);
    }

    /** A focused child does not scroll the carousel: the centred item stays. */
    @Override
    public boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect, boolean immediate, boolean focusedChildVisible) {
        return false;
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return scrollBy(dx, recycler, state);
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return scrollBy(dy, recycler, state);
    }

    private int scrollBy(int delta, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (itemSize == 0 || state.getItemCount() == 0)
            return 0;
        int newScroll = clamp(scroll + delta, state.getItemCount());
        int consumed = newScroll - scroll;
        scroll = newScroll;
        fill(recycler, state.getItemCount());
        return consumed;
    }

    @Override
    public void scrollToPosition(int position) {
        pendingPosition = position;
        requestLayout();
    }

    /**
     * Scrolls the shortest way (round the circle in circle mode) until the item is centred. Before
     * the first layout the item is centred when laid out. The item count comes from the adapter,
     * not from the given state.
     */
    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        int count = getItemCount();
        if (itemSize == 0 || count == 0) {
            scrollToPosition(position);
            return;
        }
        int current = Math.round(scroll / (float) itemSize);
        int steps = position - (((current % count) + count) % count);
        if (circle && Math.abs(steps) > count / 2)
            steps -= Integer.signum(steps) * count;
        int delta = clamp((current + steps) * itemSize, count) - scroll;
        recyclerView.smoothScrollBy(orientation == HORIZONTAL ? delta : 0, orientation == VERTICAL ? delta : 0);
    }

    /**
     * Pixels to scroll to centre the item nearest the centre.
     */
    int getOffsetToCenter() {
        if (itemSize == 0)
            return 0;
        return Math.round(scroll / (float) itemSize) * itemSize - scroll;
    }

    int getOrientation() {
        return orientation;
    }
}
