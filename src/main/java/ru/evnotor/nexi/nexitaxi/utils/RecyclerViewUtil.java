/*
 * Finds and centres children of a horizontally laid-out RecyclerView by comparing each child's
 * x-centre with the list's centre. Widths are taken from the first attached child, so all children
 * are treated as equally wide.
 */
package ru.evnotor.nexi.nexitaxi.utils;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class RecyclerViewUtil {

    public static View getCenterView(RecyclerView _rv){
        return getChildClosestToPosition(_rv,_rv.getMeasuredWidth()/2);
    }

    public static void scrollToView(RecyclerView _rv, View _view) {
        if (_view==null) {
            return;
        }
        _rv.stopScroll();
        // Scrolls by the signed distance so the child's centre lands on the list's centre; a
        // distance of zero skips the scroll.
        int scrollDistance = getScrollDistance(_rv,_view);
        if (scrollDistance != 0) {
            _rv.smoothScrollBy(scrollDistance, 0);
        }
    }

    private static int getScrollDistance(RecyclerView _rv, View view) {
        int viewWidth = _rv.getChildAt(0).getMeasuredWidth();
        int rvCenterX = _rv.getMeasuredWidth() / 2;
        int viewCenterX = (int) view.getX() + viewWidth / 2;
        return viewCenterX - rvCenterX;
    }

    private static View getChildClosestToPosition(RecyclerView _rv, int _position) {
        View closestView = null;
        if (_rv.getChildCount() <= 0) {
            return closestView;
        }
        int childWidth = _rv.getChildAt(0).getMeasuredWidth();
        // Starting at 9999 means a child is chosen only if its centre lies within 9999 pixels; on
        // a tie the earlier child is kept.
        int distance = 9999;
        for (int i = 0; i < _rv.getChildCount(); i++) {

            View child = _rv.getChildAt(i);
            int childCenterX = (int) child.getX() + childWidth / 2;
            int newDistance = childCenterX - _position;
            if (Math.abs(newDistance) < Math.abs(distance)) {
                distance = newDistance;
                closestView = child;
            }
        }
        return closestView;
    }
}
