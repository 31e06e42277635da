// Stand-in for com.azoft.carousellayoutmanager.CenterScrollListener (the Azoft carousel library),
// written from the app's calls: when a scroll comes to rest, it scrolls on until the nearest item
// is centred.
package com.azoft.carousellayoutmanager;

import android.support.v7.widget.RecyclerView;

public class CenterScrollListener extends RecyclerView.OnScrollListener {

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (newState == RecyclerView.SCROLL_STATE_IDLE && layoutManager instanceof CarouselLayoutManager) {
            CarouselLayoutManager carousel = (CarouselLayoutManager) layoutManager;
            int offset = carousel.getOffsetToCenter();
            if (offset != 0) {
                if (carousel.getOrientation() == CarouselLayoutManager.VERTICAL)
                    recyclerView.smoothScrollBy(0, offset);
                else
                    recyclerView.smoothScrollBy(offset, 0);
            }
        }
    }
}
