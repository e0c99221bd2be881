// Stand-in for the SlidingMenu library (not the real one).
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * Puts the content and the behind (menu) view in one FrameLayout of the window, so findViewById
 * finds the views of both. The behind view lies over the content and is hidden (GONE) until
 * toggle(). setContentView and setBehindContentView may come in either order, and each replaces
 * its earlier view.
 */
public class SlidingFragmentActivity extends FragmentActivity {
	private final SlidingMenu slidingMenu = new SlidingMenu();
	private FrameLayout frame;
	private View content;
	private View behind;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void setContentView(int layoutResID) {
		if (content != null) {
			getFrame().removeView(content);
		}
		content = inflate(layoutResID, 0);
	}

	public void setBehindContentView(int layoutResID) {
		int visibility = View.GONE;
		if (behind != null) {
			visibility = behind.getVisibility();
			getFrame().removeView(behind);
		}
		behind = inflate(layoutResID, getFrame().getChildCount());
		behind.setVisibility(visibility);
	}

	/**
	 * Inflates the layout into the frame at the given index and returns its root view.
	 */
	private View inflate(int layoutResID, int index) {
		View view = getLayoutInflater().inflate(layoutResID, getFrame(), false);
		getFrame().addView(view, index);
		return view;
	}

	private FrameLayout getFrame() {
		if (frame == null) {
			frame = new FrameLayout(this);
			super.setContentView(frame);
		}
		return frame;
	}

	public SlidingMenu getSlidingMenu() {
		return slidingMenu;
	}

	/**
	 * Shows the behind view if hidden, hides it if shown.
	 */
	public void toggle() {
		behind.setVisibility(isMenuShowing() ? View.GONE : View.VISIBLE);
	}

	public boolean isMenuShowing() {
		return behind != null && behind.getVisibility() == View.VISIBLE;
	}
}
