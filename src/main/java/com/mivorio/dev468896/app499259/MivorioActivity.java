/*
 * Common screen setup: onCreate has the subclass inflate its layout, then, when the toolbar is
 * enabled, installs it as the action bar with Up shown only for a reachable parent. Up is handled
 * as a return to the manifest parent; ActivityHelper lets a subclass decide reachability by
 * checking that parent against its own list of class names.
 */
package com.mivorio.dev468896.app499259;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: each sets its own layout, which holds the toolbar, and says whether
 * its parent screen is reachable through Up.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/** Inflates the screen's layout; onCreate calls it before it looks for the toolbar. */
	protected abstract void setContentView();

	/**
	 * Checked once in onCreate; false leaves the screen without an action bar from this class.
	 */
	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isParentReachable();

	/** The class names, relative to the package, of the screens a parent may be one of. */
	public abstract String[] getParentClassNamesArray();

	// Declared for the screens' analytics and colour overrides; the base itself has no use for them.
	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();

	// Colours picked from a toolbar image: the app has none, so the base never calls it.
	protected void onToolbarSwatchReady(int backgroundColor, int iconColor) {
	}

	// A screen reloads its content ad here. The base never calls it: each screen loads its ad in onCreate.
	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();

		if(isToolbarEnabled()) {
			// The layout must contain a Toolbar with id R.id.toolbar whenever isToolbarEnabled
			// returns true.
			setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	/** The activity's title, which the toolbar shows; the screens also share it as their title. */
	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/**
	 * The screens return their onCreateOptionsMenu through here; showPreferences adds the item
	 * their onOptionsItemSelected answers by opening PodcastPreferences.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showPreferences) {
		if(showPreferences) {
			// The secondary category sorts the item after the screen's own items; R.id.preferences
			// is the id the screen's handler checks.
			menu.add(Menu.NONE, R.id.preferences, Menu.CATEGORY_SECONDARY, R.string.options_menu_preferences);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up (shown only when the parent is reachable) returns to the manifest's parent, clearing
		// the screens above it, as NavUtils does where the platform has no navigateUpTo.
		if(item.getItemId() == android.R.id.home) {
			Intent parent = NavUtils.getParentActivityIntent(this);
			// CLEAR_TOP reuses the parent if it is already in the task and drops the screens above
			// it.
			parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(parent);
			// Finishing this screen as well keeps it from staying below a parent that was started
			// fresh.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Answers whether a screen's parent (its manifest parentActivityName) is one of the screens of
	 * its getParentClassNamesArray, so that Up can lead there.
	 */
	public static class ActivityHelper {

		// navStyle: every screen asks for "material", the app's one navigation style.
		public boolean isReachable(MivorioActivity activity, String navStyle) {
			// Fully qualified name from the manifest, or null when none is declared; null matches
			// no entry and gives false.
			String parent = NavUtils.getParentActivityName(activity);
			for(String name : activity.getParentClassNamesArray()) {
				// Names in the array are relative, e.g. Podcast14341 is compared as the package
				// name plus ".Podcast14341".
				if((activity.getPackageName() + "." + name).equals(parent)) {
					return true;
				}
			}
			return false;
		}
	}
}
