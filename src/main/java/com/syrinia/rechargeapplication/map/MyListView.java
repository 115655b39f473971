package com.syrinia.rechargeapplication.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * ListView whose fading edges can be switched off, and which can estimate its scroll offset.
 */
public class MyListView extends ListView {

    // 是否允许 topedge
    private boolean edgeFadingEnabled = true;


    public MyListView(Context paramContext, AttributeSet paramAttributeSet) {
        super(paramContext, paramAttributeSet);
    }

    @Override
    protected float getBottomFadingEdgeStrength() {
        if (edgeFadingEnabled)
            return super.getBottomFadingEdgeStrength();
        else
            return 0.0f;
    }

    /**
     * Estimates scroll distance assuming all rows are as tall as the first visible one, and
     * returns 0 when there are no children. Example: position 3, row height 100, top -20, list
     * height 800 gives 800 + 20 + 300 = 1120.
     */
    public int getCurrentY() {
        View localView = getChildAt(0);
        if (localView == null)
            return 0;

        int firstVisiblePos = getFirstVisiblePosition();
        int top = localView.getTop();

        int headerHeight = 0;
        if (firstVisiblePos >= 1)
            headerHeight = getHeight();

        return headerHeight + -top + firstVisiblePos * localView.getHeight();
    }

    @Override
    protected float getTopFadingEdgeStrength() {
        if (edgeFadingEnabled)
            return super.getTopFadingEdgeStrength();
        else
            return 0.0f;
    }

    @Override
    protected void onScrollChanged(int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
        super.onScrollChanged(paramInt1, paramInt2, paramInt3, paramInt4);
    }

    public void setOnScrollChangedListener(
            OnScrollChangedListener onScrollChangedListener) {
    }

    public interface OnScrollChangedListener {
    }
}
