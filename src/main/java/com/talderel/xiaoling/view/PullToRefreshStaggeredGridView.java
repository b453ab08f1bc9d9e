/*
 * Puts a StaggeredGridView inside the pull-to-refresh base so it can be pulled vertically at
 * either end. createRefreshableView builds the inner grid. The base asks isReadyForPullStart and
 * isReadyForPullEnd whether a drag should become a pull. Each answers yes only when the grid is
 * empty or scrolled fully to that edge, which is checked against every visible child because the
 * columns are uneven.
 */
package com.talderel.xiaoling.view;

import android.content.Context;
import android.util.AttributeSet;

import com.etsy.android.grid.StaggeredGridView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

/**
 * 支持下拉刷新的瀑布流
 */
public class PullToRefreshStaggeredGridView extends PullToRefreshBase<StaggeredGridView> {

	public PullToRefreshStaggeredGridView(Context context) {
		super(context);
	}

	public PullToRefreshStaggeredGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullToRefreshStaggeredGridView(Context context, Mode mode) {
		super(context, mode);
	}

	@Override
	public final Orientation getPullToRefreshScrollDirection() {
		return Orientation.VERTICAL;
	}

	@Override
	protected StaggeredGridView createRefreshableView(Context context, AttributeSet attrs) {
		StaggeredGridView gridView = new StaggeredGridView(context, attrs);
		// The attrs carry this view's own id; the inner grid gets the library's id instead.
		gridView.setId(com.handmark.pulltorefresh.library.R.id.gridview);
		return gridView;
	}

	/**
	 * Columns end at different heights, so every visible child is checked, not only the first or
	 * last one.
	 */
	@Override
	protected boolean isReadyForPullStart() {
		StaggeredGridView grid = getRefreshableView();
		// An empty grid allows a pull at either end.
		if (grid.getChildCount() == 0) {
			return true;
		}
		// Any hidden item above means the grid can still scroll up.
		if (grid.getFirstVisiblePosition() > 0) {
			return false;
		}
		for (int i = 0; i < grid.getChildCount(); i++) {
			// Example: position 0 is visible with top 0, but a child in another column has top -5
			// while paddingTop is 0, so the pull is refused.
			if (grid.getChildAt(i).getTop() < grid.getPaddingTop()) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected boolean isReadyForPullEnd() {
		StaggeredGridView grid = getRefreshableView();
		if (grid.getChildCount() == 0) {
			return true;
		}
		// The last item must be on screen before the child bottoms are looked at.
		if (grid.getLastVisiblePosition() < grid.getCount() - 1) {
			return false;
		}
		// Example: height 800 and paddingBottom 16 give 784; a child ending at 790 blocks the
		// pull.
		int bottom = grid.getHeight() - grid.getPaddingBottom();
		for (int i = 0; i < grid.getChildCount(); i++) {
			if (grid.getChildAt(i).getBottom() > bottom) {
				return false;
			}
		}
		return true;
	}
}
