package com.Quasator.LaguJawa;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * The screens' base: an AppCompatActivity whose content, set by the screen's setContentView(),
 * holds a toolbar (R.id.toolbar) that becomes the action bar. Up, the toolbar's home button,
 * returns to the first parent that getParentClassNamesArray() names.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Fills the screen's content; the base calls it from onCreate, then sets up the toolbar.
	 */
	protected abstract void setContentView();

	// Analytics is not rebuilt: nothing sends these.
	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();

		// The lookup runs after setContentView(), so the toolbar is found only if the screen's
		// layout holds R.id.toolbar. Without one, the action bar setup is skipped entirely.
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			if (isToolbarEnabled()) {
				setSupportActionBar(toolbar);
				// setSupportActionBar has just installed the toolbar, so getSupportActionBar() is
				// not null here.
				getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				// A disabled toolbar stays in the layout but takes no space.
				toolbar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Once the screen has built its views, hands it the toolbar's colours: the background of an
	 * enabled toolbar, -1 when it has none, and -1 for the text, which the screen then takes from
	 * its toolbar theme.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// -1 stands for no colour. Opaque white is 0xFFFFFFFF, which is also -1 as an int, so a
		// white toolbar is reported as having no colour.
		int background = -1;
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null && isToolbarEnabled()) {
			Drawable drawable = toolbar.getBackground();
			// Only a plain colour background yields a colour. An image, a gradient or a missing
			// background leaves -1.
			if (drawable instanceof ColorDrawable) {
				background = ((ColorDrawable) drawable).getColor();
			}
		}
		// Window.setStatusBarColor exists only from Lollipop (API 21) on, hence the version check.
		if (getHandleCustomWindowColor() && background != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(background);
		}
		onToolbarSwatchReady(background, -1);
	}

	/**
	 * The screens' receivers hear the app's own broadcasts alone: on Android 13 and later they are
	 * registered not exported, so another app cannot send them a state, a title or a result.
	 */
	@Override
	public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// RECEIVER_NOT_EXPORTED needs API 33. Below that, the two-argument form is used, and
			// it registers the receiver exported.
			return registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
		}
		return super.registerReceiver(receiver, filter);
	}

	protected void setToolbarTitle(int titleResId) {
		setTitle(titleResId);
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * The toolbar's colours, -1 where there is none.
	 */
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
	}

	/**
	 * True when the window's status bar takes the toolbar's colour.
	 */
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * A detail screen's Up goes back to the screen it was opened from.
	 */
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Whether the toolbar shows Up.
	 */
	protected boolean isParentReachable() {
		return false;
	}

	/**
	 * The class names of the screen's parents, nearest first.
	 */
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	/**
	 * The screens inflate their own menu first; the base adds no items of its own, whatever
	 * withBaseItems asks.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withBaseItems) {
		// The platform's default returns true, so the menu the screen inflated is shown.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// A detail screen never starts a parent; it only finishes.
			Intent parent = isDetailActivity() ? null : getParentIntent();
			if (parent != null) {
				startActivity(parent);
			}
			// The screen finishes in both cases, so Up never leaves it on the back stack.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The first parent this app declares, brought back to the top of the task; null when there is
	 * none.
	 */
	Intent getParentIntent() {
		for (String className : getParentClassNamesArray()) {
			// CLEAR_TOP reuses a parent already in the task and finishes the screens above it,
			// instead of stacking a new copy.
			Intent parent = new Intent().setClassName(this, className).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// A name that no activity in this app answers to is skipped, and the next name is
			// tried.
			if (parent.resolveActivity(getPackageManager()) != null) {
				return parent;
			}
		}
		return null;
	}

	/**
	 * Tells whether a screen can go Up to a parent. The app has one navigation style, "material"
	 * (a toolbar with Up), so the answer only depends on whether a parent is declared.
	 */
	public static class ParentReachabilityChecker {
		public boolean isReachable(Activity activity, String navigationStyle) {
			// navigationStyle is not read. Any screen that is not an AndromoActivity counts as
			// unreachable.
			return activity instanceof AndromoActivity && ((AndromoActivity) activity).getParentIntent() != null;
		}
	}
}
