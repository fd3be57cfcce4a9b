/*
 * Wires the left navigation drawer of a host BaseActivity. The constructor looks up the drawer
 * views, turns the action bar home button into an ActionBarDrawerToggle, and attaches a listener
 * to each menu button. Each listener starts another screen (mostly SearchActivity with a mode
 * extra) and then closes the drawer. refreshMenu adjusts the items that depend on login, based on
 * whether the app singleton has a current user, and resyncs the toggle. The host activity must
 * pass its menu selections to onOptionsItemSelected so that taps on the home icon open and close
 * the drawer.
 */
package com.renvanix.immogeoma.activities;

import android.content.Intent;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.renvanix.immogeoma.R;
import com.renvanix.immogeoma.model.ImmogeoMobileApp;

public class LeftMenuHandler {

	private BaseActivity _activity;
	private DrawerLayout _drawerLayout;
	/**
	 * The drawer panel itself; closeDrawer and isDrawerOpen act on this view, while openMenu uses
	 * the START gravity instead.
	 */
	private View _drawerLeftLayout;
	private ActionBarDrawerToggle _drawerToggle;

	/**
	 * Must run after the activity has set a layout that holds drawer_layout, left_drawer and every
	 * button id used below, and after a support action bar exists; otherwise a lookup returns null
	 * and the next call on it throws.
	 */
	public LeftMenuHandler(BaseActivity activity) {
		_activity = activity;
		_drawerLayout = (DrawerLayout) _activity.findViewById(R.id.drawer_layout);
		_drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		_drawerLeftLayout = _activity.findViewById(R.id.left_drawer);
		_activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		_activity.getSupportActionBar().setHomeButtonEnabled(true);

		// ActionBarDrawerToggle ties together the proper interactions between
		// the sliding drawer and the action bar app icon
		_drawerToggle = new ActionBarDrawerToggle(_activity, /* host Activity */
				_drawerLayout, /* DrawerLayout object */
				R.drawable.ic_drawer, /* nav drawer image to replace 'Up' caret */
				R.string.empty,/*
								 * "open drawer" description for accessibility
								 */
				R.string.empty /*
								 * "close drawer" description for accessibility
								 */
		) {
			public void onDrawerClosed(View view) {

				_activity.supportInvalidateOptionsMenu(); // creates call to
															// onPrepareOptionsMenu()
			}

			public void onDrawerOpened(View drawerView) {

				_activity.supportInvalidateOptionsMenu(); // creates call to
															// onPrepareOptionsMenu()
			}
		};
		// Registering the toggle as the listener lets it animate the icon as the drawer slides and
		// receive the open and close callbacks defined above.
		_drawerLayout.setDrawerListener(_drawerToggle);
		
		
		// The search entries copy every extra from the current screen's intent before adding their
		// own key, and putExtra overwrites a copied key of the same name. For example, if this
		// screen was opened by My Ads with userOffers=true, tapping this button sends both
		// userOffers=true and fastSearch="share".
		_activity.findViewById(R.id.btPropertyForCollocation).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(_activity, SearchActivity.class);
				intent.putExtras(_activity.getIntent());
				intent.putExtra("fastSearch", "share");
				_activity.startActivity(intent);
				_drawerLayout.closeDrawer(_drawerLeftLayout);
			}
		});
		
		// Unlike the other search entries, My Ads starts SearchActivity with only userOffers=true
		// and copies no extras from the current intent.
		View myAds = _activity.findViewById(R.id.btMyAds);
		myAds.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(_activity, SearchActivity.class);
				intent.putExtra("userOffers", true);
				_activity.startActivity(intent);
				_drawerLayout.closeDrawer(_drawerLeftLayout);
			}
		});
		
		_activity.findViewById(R.id.btPropertyForRent).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(_activity, SearchActivity.class);
				intent.putExtras(_activity.getIntent());
				intent.putExtra("fastSearch", "rent");
				_activity.startActivity(intent);
				_drawerLayout.closeDrawer(_drawerLeftLayout);
			}
		});
		
		_activity.findViewById(R.id.btPropertyForSale).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(_activity, SearchActivity.class);
				intent.putExtras(_activity.getIntent());
				intent.putExtra("fastSearch", "sell");
				_activity.startActivity(intent);
				_drawerLayout.closeDrawer(_drawerLeftLayout);
			}
		});
		
		_activity.findViewById(R.id.btProjects).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(_activity, SearchActivity.class);
				intent.putExtras(_activity.getIntent());
				intent.putExtra("byProjects", true);
				_activity.startActivity(intent);
				_drawerLayout.closeDrawer(_drawerLeftLayout);
			}
		});
		
		_activity.findViewById(R.id.btRecentlyVisited).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(_activity, SearchActivity.class);
				intent.putExtras(_activity.getIntent());
				intent.putExtra("recentlyOffers", true);
				_activity.startActivity(intent);
				_drawerLayout.closeDrawer(_drawerLeftLayout);
			}
		});
		
		
		// A logged-in user goes to UserActivity and anyone else to LoginActivity; the drawer is
		// closed on both paths.
		_activity.findViewById(R.id.btLogin).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				if (ImmogeoMobileApp.getInstance().getCurrentUser()!=null){
				Intent intent = new Intent(_activity, UserActivity.class);
				_activity.startActivity(intent);
				}else{
					Intent intent = new Intent(_activity, LoginActivity.class);
					_activity.startActivity(intent);
					_drawerLayout.closeDrawer(_drawerLeftLayout);
				}
				_drawerLayout.closeDrawer(_drawerLeftLayout);
			}
		});
		
		
		// Logged-out users are sent to LoginActivity with upload=true, which
		// LoginActivity.afterLogin reads to continue to Upload1Activity after a successful login.
		_activity.findViewById(R.id.btAddProperties).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				if (_activity._app.getCurrentUser() != null) {
					Intent intent = new Intent(_activity, Upload1Activity.class);
					_activity.startActivity(intent);
				} else {
					Intent intent = new Intent(_activity, LoginActivity.class);
					intent.putExtra("upload", true);
					_activity.startActivity(intent);
					}
				_drawerLayout.closeDrawer(_drawerLeftLayout);
			}
		});
		
		// This entry only closes the drawer.
		_activity.findViewById(R.id.btWhoAreWe).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				_drawerLayout.closeDrawer(_drawerLeftLayout);
			}
		});
		
		_activity.findViewById(R.id.btHelpFaq).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				
			}
		});
		
		// Always opens SavesAndAlertsActivity, whether or not a user is logged in.
		_activity.findViewById(R.id.btFavorites).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(_activity, SavesAndAlertsActivity.class);
				_activity.startActivity(intent);
				_drawerLayout.closeDrawer(_drawerLeftLayout);
			}
		});
	
		// Run once at construction so the initial menu matches the current login state.
		refreshMenu();
	}
	
	/**
	 * Shows My Ads only while a user is logged in, and labels the login button myAccount or login
	 * to match. syncState then aligns the drawer indicator with the drawer's actual open state.
	 */
	void refreshMenu() {
		_activity.findViewById(R.id.btMyAds).setVisibility(
				ImmogeoMobileApp.getInstance().getCurrentUser() != null ? View.VISIBLE : View.GONE);
		((Button)_activity.findViewById(R.id.btLogin)).setText(
				ImmogeoMobileApp.getInstance().getCurrentUser() != null ? R.string.myAccount : R.string.login
				);
		_drawerToggle.syncState();
	}
	
	boolean isDrawerOpen() {
		return _drawerLayout.isDrawerOpen(_drawerLeftLayout);
	}

	
	public void closeDrawer() {
		_drawerLayout.closeDrawer(_drawerLeftLayout);
	}
	
	/**
	 * Opens whichever drawer sits at the START edge, rather than going through _drawerLeftLayout.
	 */
	public void openMenu() {
		_drawerLayout.openDrawer(GravityCompat.START);
	}

	/**
	 * Returns true when the toggle consumed the item, i.e. the home icon opened or closed the
	 * drawer; the caller should handle the item itself only on false.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		return _drawerToggle.onOptionsItemSelected(item);
	}

}
