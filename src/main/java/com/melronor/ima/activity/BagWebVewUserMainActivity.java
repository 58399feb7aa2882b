/*
 * Main screen after login, with a navigation drawer beside a container that gets a
 * BagScannigWebViewFragment when the base _onCreate succeeds. The custom action-bar image and the
 * drawer toggle share the open flag, which tracks whether the left drawer is showing. The first
 * drawer row asks to log out; confirming runs AsyncLogoutLogic, which calls ImaSupport off the UI
 * thread. A true return_status clears the session and opens LoginActivity. Back never leaves
 * directly: it closes the drawer if it is open and asks through the shared PROMT_MODE TaskFeedback
 * whether to exit, and only the confirm path finishes the activity.
 */
package com.melronor.ima.activity;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.melronor.ima.ImaApplication;
import com.melronor.ima.base.BaseActivity;
import com.melronor.ima.fragments.BagScannigWebViewFragment;
import com.melronor.ima.http.HttpException;
import com.melronor.ima.support.FeedBackListener;
import com.melronor.ima.support.ImaSupport;
import com.melronor.ima.support.NetworkStatus;
import com.melronor.ima.support.TaskFeedback;
import com.melronor.ima.util.LogUtils;
import com.windsonline.ima.R;

import org.json.JSONException;
import org.json.JSONObject;

public class BagWebVewUserMainActivity extends BaseActivity implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {
	/**
	 * Static, so it is shared by every instance; it is assigned in onCreate and again on each back
	 * press.
	 */
	static FragmentManager fragmentManager;

	public class DrawerMenuItemClickListener implements
			AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// Drawer rows are zero-based but selectItem cases start at 1, so the first row (index
			// 0) reaches case 1, the logout entry.
			selectItem(position + 1);
		}
	}

	/**
	 * Written by the drawer toggle callbacks when the drawer settles and read by the action-bar
	 * image and onBackPressed to choose between opening and closing.
	 */
	protected boolean open;
	private String[] mMenuTitles;
	DrawerLayout mDrawerLayout;
	ListView mDrawerList;

	/** Action bar drawer toggle */
	private ActionBarDrawerToggle mDrawerToggle;

	private CharSequence mTitle;

	public void selectItem(int position) {

		LogUtils.v(TAG, "selectItem : " + position);

		// Only case 1 does anything; every other number falls through to the empty default.
		switch (position) {
		case 1:

			// The prompt appears only with an active connection; otherwise a toast is shown. In
			// both cases the drawers close.
			if (NetworkStatus.isInternetConnectionActive(this)) {
				showPrompForLogout();
			} else {
				Toast.makeText(this, R.string.no_internet_connection,
						Toast.LENGTH_LONG).show();
			}

			mDrawerList.setItemChecked(position, true);
			mDrawerLayout.closeDrawers();
			break;

		default:
			break;
		}

	}

	/**
	 * Kept as a field so AsyncLogoutLogic can dismiss the prompt once the logout request returns.
	 */
	Dialog _dialog;

	private void showPrompForLogout() {
		_dialog = new Dialog(this);
		_dialog.setCancelable(false);
		_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		_dialog.setContentView(R.layout.custom_prompt);
		TextView txt_Message = (TextView) _dialog
				.findViewById(R.id.txt_Message);
		txt_Message.setText("Do you want to logout?");
		Button button_Ok = (Button) _dialog.findViewById(R.id.button_Ok);
		Button button_cancel = (Button) _dialog
				.findViewById(R.id.button_cancel);
		button_Ok.setText("Yes");
		button_cancel.setText("No");
		button_Ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The prompt stays up while the request runs; onPostExecute dismisses it, whatever
				// the outcome.
				new AsyncLogoutLogic().execute();

			}
		});
		button_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				_dialog.dismiss();
			}
		});

		_dialog.show();

	}

	private class AsyncLogoutLogic extends
			AsyncTask<String, String, JSONObject> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected JSONObject doInBackground(String... params) {

			// Starts as an empty object so a failed request still returns non-null; onPostExecute
			// then hits a JSONException on the missing return_status, logs it and still dismisses
			// the prompt.
			JSONObject return_object = new JSONObject();
			publishProgress(getResources().getString(R.string.syncing));
			publishProgress(getResources().getString(R.string.logging_out));
			try {

				ImaSupport support = new ImaSupport();

				return_object = support.getLogout().asJSONObject();

				LogUtils.v(TAG, "responce :: " + return_object.toString());

				// Both branches publish the server's return_message; the outcome is decided later,
				// in onPostExecute.
				if (return_object.getBoolean("return_status")) {

					publishProgress(return_object.getString("return_message"));

				} else {
					publishProgress(return_object.getString("return_message"));

				}

			} catch (HttpException ex) {
				LogUtils.e("Exception", ex.getMessage());
				publishProgress("Server Error :" + ex.getMessage());
			} catch (JSONException ex) {
				LogUtils.e("Exception", ex.getMessage());
			}

			return return_object;
		}

		@Override
		protected void onPostExecute(JSONObject return_object) {
			super.onPostExecute(return_object);
			try {
				if (return_object.getBoolean("return_status")) {

					// The PROMT_MODE feedback is cancelled on both outcomes; only a true return_status
					// clears the session and moves to login.
					TaskFeedback.getInstance(TaskFeedback.PROMT_MODE,
							BagWebVewUserMainActivity.this).cancel();
					ImaApplication.clearSession();
					startActivity(new Intent(BagWebVewUserMainActivity.this,
							LoginActivity.class));
					finish();
				} else {
					TaskFeedback.getInstance(TaskFeedback.PROMT_MODE,
							BagWebVewUserMainActivity.this).cancel();

				}
			} catch (JSONException e) {
				LogUtils.e("Exception", e.getMessage());
			}
			// Runs after success, failure and a JSON error alike, so the prompt never outlives the
			// task's result.
			_dialog.dismiss();

		}

	}

	private void showPrompForExit() {
		// The listener is set on the shared PROMT_MODE instance before start, so the exit prompt's
		// buttons reach these callbacks.
		TaskFeedback taskFeedback = TaskFeedback.getInstance(
				TaskFeedback.PROMT_MODE, BagWebVewUserMainActivity.this);
		taskFeedback.setListener(new FeedBackListener() {
			@Override
			public void onClick() {
				// elapsedRealtime counts from boot and keeps running in sleep, so it is not
				// wall-clock time; it is stored in ImaApplication before finishing.
				long ellapsedTime = SystemClock.elapsedRealtime();
				LogUtils.v("println", "elapsed time before exit is"
						+ ellapsedTime);
				ImaApplication.setEllapsedTime(ellapsedTime);
				TaskFeedback.getInstance(TaskFeedback.PROMT_MODE,
						BagWebVewUserMainActivity.this).cancel();
				finish();

			}

			@Override
			public void onCancel() {
				TaskFeedback.getInstance(TaskFeedback.PROMT_MODE,
						BagWebVewUserMainActivity.this).cancel();
			}
		});
		taskFeedback.start("Do you want to exit?");

	}

	private static final String TAG = "BagVew";

	@Override
	protected void onDestroy() {
		// Cancels the PROMT_MODE feedback before teardown so the prompt does not outlive this
		// activity.
		TaskFeedback.getInstance(TaskFeedback.PROMT_MODE,
				BagWebVewUserMainActivity.this).cancel();
		super.onDestroy();
	}

	@Override
	protected boolean _onCreate() {
		// When the base check returns false, no layout is set and no fragment is added.
		if (super._onCreate()) {
			setContentView(R.layout.activity_bagview_usermain);

			initViews();

			// This local shadows the static fragmentManager field.
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			// The bag_webview string is both the fragment tag and the back-stack name.
			fragmentTransaction
					.add(R.id.main_frame, new BagScannigWebViewFragment(),
							getString(R.string.bag_webview))
					.addToBackStack(getString(R.string.bag_webview)).commit();
			return true;
		}
		return false;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate; its boolean result is ignored.
		_onCreate();
		fragmentManager = getSupportFragmentManager();

	}

	private void initViews() {
		/** Action Bar */
		ActionBar mActionBar = getActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setHomeButtonEnabled(true);

		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		LayoutInflater mInflater = getLayoutInflater();
		View mCustomView = mInflater.inflate(R.layout.custom_action_bar, null);
		mActionBar.setCustomView(mCustomView);

		// The custom action-bar image toggles the left drawer, using the open flag to choose the
		// direction.
		ImageView im = (ImageView) mCustomView.findViewById(R.id.imageView1);
		im.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (open) {
					mDrawerLayout.closeDrawer(Gravity.LEFT);
				} else {
					mDrawerLayout.openDrawer(Gravity.LEFT);
				}
			}
		});
		/** Drawer */
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_listview);

		// Row order in menu_items_webview sets which selectItem case each row triggers, through
		// the +1 shift.
		mMenuTitles = getResources().getStringArray(R.array.menu_items_webview);

		mTitle = getTitle();
		// The anonymous subclass keeps open in step with the drawer and rebuilds the options menu
		// when the drawer settles.
		mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
		mDrawerLayout, /* DrawerLayout object */
		R.string.drawer_open, /* "open drawer" description */
		R.string.drawer_close /* "close drawer" description */
		) {

			/** Called when a drawer has settled in a completely closed state */
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				open = false;
				invalidateOptionsMenu();
			}

			/** Called when a drawer has settled in a completely open state */
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				open = true;

				invalidateOptionsMenu();

			}
		};

		// Without this registration the toggle's open and closed callbacks would never run, and
		// open would stay false.
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		// set up the drawer's list view with items and click listener
		mDrawerList.setAdapter(new ArrayAdapter<String>(this,
				R.layout.left_menu_layout, mMenuTitles));
		mDrawerList.setOnItemClickListener(new DrawerMenuItemClickListener());

	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Matches the toggle indicator to the drawer state restored after onCreate.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle handles home-button clicks first; the item is passed on only when it
		// declines.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {

		// super.onBackPressed is never called, so back does not pop the fragment back stack or
		// finish directly.
		if (open) {
			mDrawerLayout.closeDrawer(Gravity.LEFT);
		}

		fragmentManager = getSupportFragmentManager();

		showPrompForExit();

	}

	/**
	 * These three callbacks come from the GoogleApiClient interfaces this class implements, and
	 * they take no action.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}

	@Override
	public void onConnected(Bundle arg0) {
	}

	@Override
	public void onConnectionSuspended(int arg0) {
	}
}
