/*
 * A RecyclerView that drops its adapter whenever it leaves the window, so the adapter and its item
 * views are not kept alive past detach.
 */
package com.welsatix.acc;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true recycles the current item views rather than keeping them for a compatible
        // replacement adapter.
        swapAdapter(null, true);
    }

}
