/*
 * Adapts a grid's column count to the RecyclerView's actual width on large screens, so columns
 * stay close to the width the requested span count would give across the full screen. When the
 * manager is attached it stores a weak reference to the view and recalculates the span count. If
 * the view has no width yet, a one-shot global layout listener repeats the calculation after
 * layout. On small screens the requested count is kept unchanged.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

	/**
	 * Last span count passed to setSpanCount. Each recalculation starts from this value, so a
	 * later run starts from the previous result, not from the constructor's argument.
	 */
	protected int spanCount;
	/**
	 * Weak, so the manager does not keep a detached view alive. It is cleared on detach, so
	 * calculateSpanCount then returns its argument unchanged.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
	protected SpanCountUpdater spanCountUpdater;

	public ColumnGridLayoutManager(Context context, final int spanCount) {
		super(context, spanCount);
	}

	protected final int calculateSpanCount(int spanCount) {
		RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView == null) {
			return spanCount;
		} else if (recyclerView.getWidth() == 0) {
			// The recyclerView has not been laid out yet. Postpone calculating the spanCount until it is.
			spanCountUpdater = new SpanCountUpdater(recyclerView);
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(spanCountUpdater);
			return spanCount;
		} else {
			Context context = recyclerView.getContext();
			// Determine number of columns that will make the columnWidth the closest to preferable (specified) width.
			if (DisplayUtils.isLargeScreen(context)) {
				int recyclerViewWidth = recyclerView.getWidth();
				// The target column width is the full screen width split into the requested span
				// count. For example, a 1200 px screen with spanCount 3 gives 400 px.
				int preferredColumnWidth = DisplayUtils.getScreenWidth(context) / spanCount;
				int newSpanCount = spanCount;
				int minDiff = Integer.MAX_VALUE;
				int lastDiff = Integer.MAX_VALUE;
				// Tries 1 to spanCount + 8 columns, stopping once the gap starts to grow again.
				for (int i =0; i < spanCount + 8; i++) {
					int tempSpanCount = 1 + i;
					int tempColumnWidth = recyclerViewWidth / tempSpanCount;
					int diff = Math.abs(tempColumnWidth - preferredColumnWidth);
					if (diff < minDiff) {
						minDiff = diff;
						newSpanCount = tempSpanCount;
					} else if (diff > lastDiff) { // 当差异变大,退出循环
						break;
					}
					lastDiff = diff;
				}
				return newSpanCount;
			} else {
				return spanCount;
			}
		}
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		// Save RecyclerView reference.
		recyclerViewRef = new WeakReference<>(view);
		// Calculate spanCount.
		setSpanCount(calculateSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		recyclerViewRef = new WeakReference<>(null);
		//noinspection deprecation
		view.getViewTreeObserver().removeGlobalOnLayoutListener(spanCountUpdater);
	}

	@Override
	public void setSpanCount(final int spanCount) {
		super.setSpanCount(spanCount);
		// Save the spanCount number for later to use.
		this.spanCount = spanCount;
	}

	protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;

		public SpanCountUpdater(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout() {
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				//noinspection deprecation
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				// The listener unregisters itself before applying the new count, so it runs only
				// once per registration.
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(calculateSpanCount(spanCount));
		}
	}
}
