// Stand-in for the SlidingMenu library (not the real one).
package com.jeremyfeinstein.slidingmenu.lib;

/**
 * Keeps the menu's look settings; the stand-in does not slide, so nothing reads them. Whether the
 * menu shows is kept by SlidingFragmentActivity (isMenuShowing there).
 */
public class SlidingMenu {
	private int shadowWidthRes;
	private int shadowDrawableRes;
	private int behindOffsetRes;
	private float behindScrollScale;

	public void setShadowWidthRes(int resId) {
		shadowWidthRes = resId;
	}

	public void setShadowDrawable(int resId) {
		shadowDrawableRes = resId;
	}

	public void setBehindOffsetRes(int resId) {
		behindOffsetRes = resId;
	}

	public void setBehindScrollScale(float scale) {
		behindScrollScale = scale;
	}
}
