package com.actionbarsherlock.app;

import android.app.Activity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import com.actionbarsherlock.view.MenuItem;

/**
 * Stand-in for the drawer toggle of ActionBarSherlock forks (not in 4.4.0): ties the drawer to the home button. The
 * support library's toggle does the work on the native action bar that ActionBarSherlock uses; this adds the
 * ActionBarSherlock MenuItem.
 */
public class ActionBarDrawerToggle extends android.support.v4.app.ActionBarDrawerToggle {
	private final DrawerLayout drawerLayout;

	public ActionBarDrawerToggle(Activity activity, ActionBar actionBar, DrawerLayout drawerLayout, int drawerImageRes,
			int openDrawerContentDescRes, int closeDrawerContentDescRes) {
		super(activity, drawerLayout, drawerImageRes, openDrawerContentDescRes, closeDrawerContentDescRes);
		this.drawerLayout = drawerLayout;
	}

	/** Toggles the drawer and returns true when the home button was pressed. */
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item == null || item.getItemId() != android.R.id.home || !isDrawerIndicatorEnabled()) {
			return false;
		}
		if (drawerLayout.isDrawerVisible(GravityCompat.START)) {
			drawerLayout.closeDrawer(GravityCompat.START);
		} else {
			drawerLayout.openDrawer(GravityCompat.START);
		}
		return true;
	}
}
