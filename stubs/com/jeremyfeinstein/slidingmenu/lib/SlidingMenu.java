// Small replacement for the SlidingMenu library (not served by any registry): see README, "Stand-ins".
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The menu view lies behind the content; toggle() shows it, sliding the content aside, and hides
 * it again. The menu takes the width that the slid content leaves uncovered. While sliding is
 * disabled the menu stays hidden.
 */
public class SlidingMenu extends FrameLayout {

	private static final float CONTENT_OFFSET = 0.7f;

	private View menu;
	private View content;
	private boolean slidingEnabled = true;

	public SlidingMenu(Context context) {
		super(context);
	}

	public void setMenu(View view) {
		menu = view;
		menu.setVisibility(GONE);
		addView(menu, 0);
	}

	public void setContent(View view) {
		if (content != null) {
			removeView(content);
		}
		content = view;
		addView(content);
	}

	public void setSlidingEnabled(boolean enabled) {
		slidingEnabled = enabled;
		if (!enabled) {
			show(false);
		}
	}

	public void toggle() {
		show(menu.getVisibility() != VISIBLE && slidingEnabled);
	}

	private void show(boolean showMenu) {
		int offset = (int) (getWidth() * CONTENT_OFFSET);
		menu.getLayoutParams().width = offset;
		menu.setVisibility(showMenu ? VISIBLE : GONE);
		content.setTranslationX(showMenu ? offset : 0);
	}
}
