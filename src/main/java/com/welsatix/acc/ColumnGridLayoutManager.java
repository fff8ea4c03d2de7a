/*
 * Makes a GridLayoutManager choose its column count on tablets so columns come near the width that
 * the requested count would have across the full screen. The count is computed when attached to a
 * RecyclerView; if the view has no width yet, a one-shot global layout listener recomputes once
 * layout has run. Phones and detached managers keep the requested count.
 */
package com.welsatix.acc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
	protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);
	/**
	 * Holds the last value passed to setSpanCount, which is the starting count for the next
	 * computation.
	 */
	protected int spanCount;

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	/**
	 * Returns spanCount unchanged on phones, when detached, or while the width is still 0.
	 */
	protected final int computeSpanCount(int spanCount) {
		int newSpanCount = spanCount;
		final RecyclerView recycler = recyclerRef.get();
		if (recycler == null) {
			// we don't know about layout width, so return original span count
			return spanCount;
		}
		if (recycler.getWidth() == 0) {
			// layout not set up properly yet, so leave the count for now
			ViewTreeObserver observer = recycler.getViewTreeObserver();
			observer.addOnGlobalLayoutListener(new SpanCountLayoutListener(recycler));
		}
		else {
			final Context context = recycler.getContext();
			if (ScreenUtils.isTablet(context)) {
				// Tries counts from spanCount up to spanCount+8, keeping the one whose column
				// width is closest to optimumWidth and stopping once the gap starts growing. With
				// screen width 1200 and spanCount 3, optimum is 400; on a 1600 view, 3 gives gap
				// 133, 4 gives 0, 5 gives 80 and ends the loop, so 4 is chosen.
				int minOffset = Integer.MAX_VALUE;
				int targetWidth = recycler.getWidth();
				int optimumWidth = ScreenUtils.getScreenWidth(context)/spanCount;
				int currentOffset = Integer.MAX_VALUE;
				for (int i=0; i<9; i++) {
					int newCount = spanCount + i;
					int newColumnWidth = targetWidth / newCount;
					int newOffset = Math.abs(newColumnWidth - optimumWidth);
					if (newOffset < minOffset) {
						newSpanCount = newCount;
						minOffset = newOffset;
					}
					else if (newOffset > currentOffset) {
						break;
					}
					currentOffset = newOffset;
				}
			}
		}
		return newSpanCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);
		recyclerRef = new WeakReference<RecyclerView>(recyclerView);
		setSpanCount(computeSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(recyclerView, recycler);
		// Cleared so later computations return the count unchanged until the manager is attached
		// again.
		recyclerRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}

	protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public SpanCountLayoutListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@SuppressWarnings("deprecation")
		@SuppressLint("NewApi")
		@Override
		public final void onGlobalLayout() {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				// Removed before recomputing so the listener runs only once per registration.
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
			else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			setSpanCount(computeSpanCount(spanCount));
		}
	}
}
