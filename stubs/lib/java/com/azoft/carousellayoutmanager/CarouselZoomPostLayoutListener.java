// Stand-in for com.azoft.carousellayoutmanager.CarouselZoomPostLayoutListener (the Azoft carousel
// library), written from the app's calls: shrinks items by their distance from the centre and
// draws them a little toward it, so neighbours show as a smaller stack behind the centred one.
package com.azoft.carousellayoutmanager;

import android.view.View;

public class CarouselZoomPostLayoutListener implements CarouselLayoutManager.PostLayoutListener {

    @Override
    public void transformChild(View child, float diff, int orientation) {
        float scale = Math.max(0.5f, 1f - 0.25f * Math.abs(diff));
        child.setScaleX(scale);
        child.setScaleY(scale);
        boolean vertical = orientation == CarouselLayoutManager.VERTICAL;
        float size = vertical ? child.getHeight() : child.getWidth();
        float shift = -Math.signum(diff) * (1f - scale) * size;
        child.setTranslationX(vertical ? 0 : shift);
        child.setTranslationY(vertical ? shift : 0);
    }
}
