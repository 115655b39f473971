/*
 * ListView that can suppress its top and bottom fading edges and estimates its scroll offset. Both
 * fading-edge strengths return 0 when edgeFadingEnabled is false; it starts true and nothing in
 * the class changes it.
 */
package com.syrinia.rechargeapplication.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class MyListView extends ListView {

    // 是否允许 topedge
    private boolean edgeFadingEnabled = true;


    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected float getBottomFadingEdgeStrength() {
        if (edgeFadingEnabled)
            return super.getBottomFadingEdgeStrength();
        else
            return 0.0f;
    }

    /**
     * Assumes every row is as tall as the first child and adds the whole list height once past
     * position 0; position 2, row height 100, top -30 and list height 800 give 800 + 30 + 200 =
     * 1030, and 0 when no child is laid out.
     */
    public int getCurrentY() {
        View firstChild = getChildAt(0);
        if (firstChild == null)
            return 0;

        int firstVisiblePos = getFirstVisiblePosition();
        int top = firstChild.getTop();

        int headerHeight = 0;
        if (firstVisiblePos >= 1)
            headerHeight = getHeight();

        return headerHeight + -top + firstVisiblePos * firstChild.getHeight();
    }

    @Override
    protected float getTopFadingEdgeStrength() {
        if (edgeFadingEnabled)
            return super.getTopFadingEdgeStrength();
        else
            return 0.0f;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    public void setOnScrollChangedListener(
            OnScrollChangedListener onScrollChangedListener) {
    }

    public interface OnScrollChangedListener {
    }
}
