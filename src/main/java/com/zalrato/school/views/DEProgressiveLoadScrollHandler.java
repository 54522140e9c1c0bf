package com.zalrato.school.views;

import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

/**
 * This class is support for any component that can load proactively. Useful for loading more data while
 * user reach the end of a list. 
 * The component must use it's onScroll event trigger and call the onScroll method here for it to work.
 */
public abstract class DEProgressiveLoadScrollHandler implements OnScrollListener {

	private static final int LIMIT_NONE = 0;
	private static final int LIMIT_TOP = 1;
	private static final int LIMIT_BOTTOM = 2;
	/**
	 * Both flags start true, so an initial onScroll at the top does not count as reaching a limit.
	 * Only moving away and back sets reachLimit.
	 */
	private boolean isTop = true;
	private boolean isBottom = true;
	
	int reachLimit = LIMIT_NONE; 
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Limits are reported only when scrolling stops. reachLimit keeps its value until the list
		// scrolls away from that edge.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			switch (reachLimit) {
			case LIMIT_TOP:
				onReachTop();
				break;
			case LIMIT_BOTTOM:
				onReachBottom();
				break;
			default:
				break;
			}
		} else if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
			onTouchScroll();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// The top check runs first, so a list whose items all fit on screen never reports the
		// bottom.
		if (firstVisibleItem == 0) {
			if (!isTop) reachLimit = LIMIT_TOP; 
			isTop = true;
			isBottom = false; 
		} else {
			isTop = false;
			if (firstVisibleItem + visibleItemCount == totalItemCount) {
				if (!isBottom) reachLimit = LIMIT_BOTTOM; 
				isBottom = true;
			} else {
				reachLimit = LIMIT_NONE;
				isBottom = false;
			}
		}
	}
	
	/**
	 * Called when the user starts a touch scroll.
	 */
	protected void onTouchScroll() {
	}

	/**
	 * Method for scroll event on reach top.
	 */
	protected abstract void onReachTop();
	
	/**
	 * Method for scroll event on reach bottom.
	 */
	protected abstract void onReachBottom();
}
