/*
 * Hosts the app's main screen: a left drawer whose rows switch among a fixed array of sixteen
 * fragments shown in one frame, with back presses routed by the name of the top back-stack entry.
 * At creation it shows a loading dialog while a background thread fetches the server time. If that
 * time falls on a different day from the last stored one, it clears the day's settings. It also
 * builds a Google API client that sends fused location updates to a service, and checks for an
 * immediate in-app update on each resume. Logout runs in an AsyncTask that first uploads offline
 * collections and locations, then logs out and returns to the login screen. A timer can advance
 * the stored current time by one second per tick.
 */
package com.melronor.ima.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;
import com.melronor.ima.Authentication;
import com.melronor.ima.ImaApplication;
import com.melronor.ima.base.BaseActivity;
import com.melronor.ima.db.ImaDatabase;
import com.melronor.ima.fragments.AboutFragment;
import com.melronor.ima.fragments.BagScannigWebViewFragment;
import com.melronor.ima.fragments.CompletedHceListFragment;
import com.melronor.ima.fragments.HCEBagDetailsFragment;
import com.melronor.ima.fragments.HCECompleteProcessFragment;
import com.melronor.ima.fragments.HCEListingFragment;
import com.melronor.ima.fragments.HCELocationFragment;
import com.melronor.ima.fragments.HCEQrCodeScanningFragment;
import com.melronor.ima.fragments.HceMainFragment;
import com.melronor.ima.fragments.HceSettingsFragment;
import com.melronor.ima.fragments.HceSignatureFragment;
import com.melronor.ima.fragments.MapViewFragment;
import com.melronor.ima.fragments.OfflineCollectionFragment;
import com.melronor.ima.fragments.ProfileFragment;
import com.melronor.ima.fragments.ProfileFragmentEdit;
import com.melronor.ima.fragments.ScannerFragment;
import com.melronor.ima.http.HttpException;
import com.melronor.ima.http.ResponseException;
import com.melronor.ima.location_service.GoogleLocationService;
import com.melronor.ima.support.CollectionNew;
import com.melronor.ima.support.CollectionResponse;
import com.melronor.ima.support.FeedBackListener;
import com.melronor.ima.support.ImaSupport;
import com.melronor.ima.support.Loc;
import com.melronor.ima.support.NetworkStatus;
import com.melronor.ima.support.OfflineCollectionDetails;
import com.melronor.ima.support.Profile;
import com.melronor.ima.support.ServerTime;
import com.melronor.ima.support.TaskFeedback;
import com.melronor.ima.util.LogUtils;
import com.windsonline.ima.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implements the GoogleApiClient callbacks itself, so connection results arrive in onConnected,
 * onConnectionSuspended and onConnectionFailed below.
 */
public class MainActivity extends BaseActivity
implements GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener {

	/**
	 * These constants are used three ways: as indexes into the fragment array, as drawer positions
	 * after the one-row shift in DrawerMenuItemClickListener, and in onBackPressed as codes that
	 * pick a back action.
	 */
	public static final int PROFILE_FRAGMENT = 0;
	public static final int HCE_MAIN = 1;
	public static final int SETTINGS_FRAGMENT = 2;
	public static final int HCE_LIST_FRAGMENT = 3 ;
	public static final int MAP_FRAGMENT = 4;
	public static final int OFFLINE_HCE = 5;
	public static final int HCELIST = 6;
	public static final int BAGDETAILS_WEB = 7;
	public static final int ABOUT_FRAGMENT = 8;
	/**
	 * In selectItem this index does not show its fragment; it opens the logout prompt instead.
	 */
	public static final int HCE_QRCODE=9;
	public static final int HCE_CAMERA = 10;
	public static final int HCE_BAGDETAILS=11;
	public static final int HCE_SIGNATUREPAD = 12;
	public static final int HCE_COMPLETEPROCESS = 13;
	public static final int HCE_LOCATIONUPDATE = 14;
	public static final int PROFILE_FRAGMENT_EDIT = 15;
	/**
	 * Sizes the fragment array; initFragments fills every index from 0 to 15.
	 */
	public static final int FRAGMENT_COUNT = 16 ;
	/**
	 * Static so the static switchFrahments can reach it; it is assigned in onCreate, selectItem
	 * and onBackPressed, and it must be set before switchFrahments is called.
	 */
	static FragmentManager fragmentManager;
	ImaDatabase imaDb;
	Dialog _dialog;
	private TimerTask timerTask;
	private Timer timer;
	private ProgressDialog progress;
	Fragment currentFragment = null;
	private static final String TAG = "MainActivity";
	private CharSequence mTitle;
	private String[] mMenuTitles;
	DrawerLayout mDrawerLayout;
	ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	protected boolean open;
	/**
	 * Holds the most recent logout task so onDestroy can cancel it; a new instance is made on each
	 * Yes.
	 */
	AsyncLogoutLogic mLogoutLogic = null;
	private List<OfflineCollectionDetails> collections;
	/**
	 * Static and left null when Play services are unavailable, which is why onStart, onStop and
	 * onRequestPermissionsResult check for null.
	 */
	public static  GoogleApiClient mGoogleApiClient;
	private PendingIntent mPendingIntent;
	private Intent mIntentService;
	private LocationRequest locationrequest ;
	/**
	 * Set false when Play services are missing and back to true in onStart when a client exists to
	 * connect.
	 */
	public static  boolean haveGoogleApiClient = true ;
	
	/**
	 * Created once in initFragments; selectItem reuses these same instances rather than making new
	 * ones, while onBackPressed builds fresh fragments.
	 */
	private Fragment[] fragment ;

	
	private int REQUIRED_HIGHT;
	private int REQUIRED_WIDTH;
	/**
	 * Request code matched in onRequestPermissionsResult for the fine-location request made in
	 * onConnected.
	 */
	private  static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
	
	@Override
	protected void attachBaseContext(Context newBase) {
		// Wrapping the base context lets the Calligraphy library apply custom fonts to views
		// inflated by this activity.
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}
	
	/** 
	 * Clear all back stack.
	 * */
	private void clearAllBackStack() {
		// This local manager shadows the static field of the same name.
		FragmentManager fragmentManager = getSupportFragmentManager();
		int count = fragmentManager.getBackStackEntryCount();
		// popBackStack only queues a pop, so the loop queues one pop per entry counted beforehand
		// and the stack empties when the manager next runs its pending work.
		for (int i = 0; i < count; i++) {
			fragmentManager.popBackStack();
		}
	}

	public void showProfile(View v) {
		// The View parameter lets this be bound as a layout onClick handler; it always opens the
		// profile fragment.
		selectItem(PROFILE_FRAGMENT);
	}
	
	/**
	 * Select an navigation option.
	 * */
	public void selectItem(int position) {


		LogUtils.v(TAG, "selectItem : "+position);

		// Positions fall into four branches: 0 is the profile, 9 is logout, 1 through 6 are
		// checked drawer rows, and the rest (7, 8, 10 to 15) are shown with a tag. Any value
		// outside 0 to 15 indexes past the fragment array.
		if (position == PROFILE_FRAGMENT) {
			mDrawerLayout.closeDrawers();
			currentFragment = fragment[PROFILE_FRAGMENT];
			// popBackStackImmediate with flags 0 pops down to the newest entry named after this
			// fragment's class and keeps that entry; it returns false when no such entry exists,
			// and only then is a new transaction added.
			boolean stackStatus = getSupportFragmentManager()
					.popBackStackImmediate(
							currentFragment.getClass().getName(), 0);
			if (!stackStatus) {
				fragmentManager = getSupportFragmentManager();
				fragmentManager.beginTransaction()
						.replace(R.id.main_frame, currentFragment)
						.addToBackStack(currentFragment.getClass().getName())
						.commit();
			}
		} else if (position == (HCE_QRCODE)) {
			//show a prompt to logout
			mDrawerList.setItemChecked(position,true);
			mDrawerLayout.closeDrawers();
			// Logout contacts the server, so without an active connection only a toast is shown
			// and the prompt is not opened.
			if (NetworkStatus.isInternetConnectionActive(this)) {
				showPrompForLogout();
			} else {
				Toast.makeText(this, R.string.no_internet_connection,
						Toast.LENGTH_LONG).show();
			}

		}

		else if (position >= HCE_MAIN && position < BAGDETAILS_WEB) {
			mDrawerList.setItemChecked(position,true);
			mDrawerLayout.closeDrawers();
			// For example, a drawer tap on row 2 arrives here as position 3 and shows
			// fragment[HCE_LIST_FRAGMENT].
			currentFragment = fragment[position];
			boolean stackStatus = getSupportFragmentManager()
					.popBackStackImmediate(
							currentFragment.getClass().getName(), 0);
			if (!stackStatus) {
				fragmentManager = getSupportFragmentManager();
				fragmentManager.beginTransaction()
						.replace(R.id.main_frame, currentFragment)
						.addToBackStack(currentFragment.getClass().getName())
						.commit();
			}
		}
		else {
			// Unlike the other branches, this one also passes the class name as the fragment tag,
			// so these fragments can be found by tag as well as by back-stack name.
			currentFragment = fragment[position];

			boolean stackStatus = getSupportFragmentManager()
					.popBackStackImmediate(
							currentFragment.getClass().getName(), 0);
			mDrawerLayout.closeDrawers();
			if (!stackStatus) {

				fragmentManager = getSupportFragmentManager();
				fragmentManager
						.beginTransaction()
						.replace(R.id.main_frame, currentFragment,
								currentFragment.getClass().getName())
						.addToBackStack(currentFragment.getClass().getName())
						.commit();
			}
		}
	}
	
	/**
	 * Builds the shared custom prompt in _dialog; the prompt stays open during logout and is
	 * dismissed in AsyncLogoutLogic.onPostExecute. The whole build is wrapped so a missing view
	 * only logs an error.
	 */
	private void showPrompForLogout() {
		try{
		_dialog = new Dialog(this);
		// Non-cancelable, so back or an outside tap cannot close it; only the two buttons can.
		_dialog.setCancelable(false);
		_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		_dialog.setContentView(R.layout.custom_prompt);
		// set the custom dialog components - text and buttons
		TextView text = (TextView) _dialog
				.findViewById(R.id.txt_Message);
		text.setText("Do you want to logout?");
		Button _ok = (Button) _dialog.findViewById(R.id.button_Ok);
		Button cancel = (Button) _dialog.findViewById(R.id.button_cancel);
		_ok.setText("Yes");
		cancel.setText("No");
		_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// An AsyncTask runs only once, so each Yes (e.g. after a failed logout) gets a new one.
				mLogoutLogic = new AsyncLogoutLogic();
				try {
					// Start the background logout; the exception from running a task twice or on a
					// bad state is logged rather than thrown.
					mLogoutLogic.execute();
				}catch (Exception e){
					LogUtils.e("Exception",e.getMessage());
				}
			}
		});
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				_dialog.dismiss();
			}
		});
		_dialog.show();
	} catch (Exception e) {
		LogUtils.e("Exception", e.getMessage());
	}
		}

	/**
	 * Runs on the AsyncTask worker thread from doInBackground, so its blocking network and
	 * database calls stay off the UI thread. It uploads each offline collection, then each offline
	 * location.
	 */
	private void synckDataBeforeLogout() {
		if (imaDb == null) {
			imaDb = new ImaDatabase(this);
		}
		LogUtils.v("println", "thread started");
		collections = imaDb.readOfflineCollections();
		List<Loc> arrLoc = imaDb.readOfflineLocation();
		// The sync flag is true while uploads run, and every path through the method below ends by
		// setting it false again.
		ImaApplication.setSynStatus(true);
		// With nothing stored offline there is no server check and the sync status is set false.
		if(collections.size()>0 || arrLoc.size()>0) {
			// The server check happens once before the loops; a failure here skips all uploads.
			if (NetworkStatus.isServerActive(ImaApplication.mContext)) {
				try {
					for (int i = 0; i < collections.size(); i++) {
						try {
							// Records whose confirmationby equals "3" first upload a signature
							// image named by getDigisignature from the private imageDir folder,
							// and pass the stored file path on to deleteTempData on success.
							if (collections.get(i).getCollection()
									.getConfirmationby().equals("3")) {
								String filePath = imaDb
										.getFilePath(collections.get(i).getHceid());
								ContextWrapper cw = new ContextWrapper(
										ImaApplication.mContext.getApplicationContext());

								String digisignature = collections.get(i)
										.getCollection().getDigisignature();
								File directory;
								directory = cw.getDir("imageDir",
										Context.MODE_PRIVATE);
								File mypath = new File(directory.getAbsolutePath(),
										digisignature			);

								LogUtils.v("println", "image status status"
										+ ImaApplication.mSupport
										.uploadSignatureServer(mypath
												.getAbsolutePath()));
								try {
									CollectionResponse response = getCollectionResponse(i);
									LogUtils.v("println", "image status status"
											+ response.getReturn_message());

										// The server accepts a record when it returns code "3210"
										// or the message "Already entered"; either way the
										// collection is stored again with its synced flag true.
										if ((response.getReturn_code().equals("3210") || response.getReturn_message().equals("Already entered"))) {
											imaDb.insertCollections(collections.get(i).getCollection(), true, collections.get(i).getCollection().getCollection_type());
										// Only bag-type collections, matched ignoring case against
										// the bag string resource, get their temporary data and
										// bag rows removed.
										if (collections.get(i).getCollection().getCollection_type().equalsIgnoreCase(ImaApplication.mContext.getString(R.string.bag))) {
											ImaSupport.deleteTempData(filePath, collections.get(i).getHceid(), imaDb, collections.get(i).getHceid(),ImaApplication.mContext);
										}

									}

										LogUtils.v("println", "image status status"+true);
								} catch (HttpException e) {
									ImaApplication.setSynStatus(false);
									String msg = ImaApplication.mContext.getResources().getString(R.string.server_not_responding);
									// An HttpException stops the whole collection loop, leaving
									// later records unsent for the next sync.
									break;
								}

							} else {
								try {
									CollectionResponse response = getCollectionResponse(i);
									LogUtils.v("println", "image status status"
											+ response.getReturn_message());

									if ((response.getReturn_code().equals("3210") || response.getReturn_message().equals("Already entered"))) {
										imaDb.insertCollections(collections.get(i).getCollection(), true, collections.get(i).getCollection().getCollection_type());
										if (collections.get(i).getCollection().getCollection_type().equalsIgnoreCase(ImaApplication.mContext.getString(R.string.bag))) {
											// Without a signature there is no stored file, so the
											// literal "nofile" is passed as the file name.
											ImaSupport.deleteTempData("nofile", collections.get(i).getHceid(), imaDb, collections.get(i).getHceid(),ImaApplication.mContext);
										}
									}
								} catch (HttpException e) {
									ImaApplication.setSynStatus(false);
									String msg = ImaApplication.mContext.getResources().getString(R.string.server_not_responding);
									break;
								}
							}
						} catch (Exception e) {
							ImaApplication.setSynStatus(false);
							String msg = ImaApplication.mContext.getResources().getString(R.string.upload_failed);
							LogUtils.e("Exception",e.getMessage());
						}
					}
					// Locations are reread after the collection pass rather than reusing arrLoc; a
					// row is removed only when the server answers with status "true".
					List<Loc> arrLocation = imaDb.readOfflineLocation();
					for (int i = 0; i < arrLocation.size(); i++) {
						try {
							if (ImaApplication.mSupport.updateLocation(arrLocation.get(i))
									.getUpdateSts().equals("true")) {
								imaDb.deleteOfflineLocations(arrLocation.get(i).getHceId());
							}
						} catch (HttpException e) {
							ImaApplication.setSynStatus(false);
							String msg = ImaApplication.mContext.getResources().getString(R.string.server_not_responding);
							LogUtils.e("Exception",e.getMessage());
							break;
						}
					}
					// Reached after both loops whether or not any upload succeeded, so the flag is
					// false once the sync has ended.
					ImaApplication.setSynStatus(false);
				}catch (Exception e){
					ImaApplication.setSynStatus(false);
				}
			} else {
				ImaApplication.setSynStatus(false);
				String msg = ImaApplication.mContext.getResources().getString(R.string.server_not_responding);
				LogUtils.v("println", "test");
			}
		} else {
			ImaApplication.setSynStatus(false);
		}
	}

	/**
	 * Builds the upload for collections[i] and sends it. Bag collections send their per-bag list
	 * with an empty total array; all others send the five bin totals plus a total-bag array with
	 * an empty per-bag list. An HttpException reaches the caller.
	 */
	private CollectionResponse getCollectionResponse(int i) throws HttpException {
		CollectionResponse response = new CollectionResponse();
		if (collections.get(i).getCollection().getCollection_type().equalsIgnoreCase(ImaApplication.mContext.getString(R.string.bag))) {
			CollectionNew dt = new CollectionNew();
			dt.setGEO_lat(collections.get(i).getCollection().getGEO_lat());
			dt.setConfirmationby(collections.get(i).getCollection()
					.getConfirmationby());
			dt.setConfirmedOn(collections.get(i).getCollection()
					.getConfirmedOn());
			// The verified date is read from the database and written back into the cached
			// collection object before it is copied, so the stored record also carries it.
			String date = imaDb.getVerifiedOn(collections.get(i).getHceid());
			collections.get(i).getCollection().setProcessedOn(date);
			dt.setVerifiedon(collections.get(i).getCollection()
					.getProcessedOn());

			dt.setDeviceId(collections.get(i).getCollection().getDeviceId());
			dt.setDigisignature(collections.get(i).getCollection()
					.getDigisignature());
			dt.setGEO_lng(collections.get(i).getCollection().getGEO_lng());
			dt.setHceID(collections.get(i).getCollection().getHceID());
			dt.setInvoiceSts(collections.get(i).getCollection().getInvoiceSts());
			dt.setLapseText(collections.get(i).getCollection().getLapseText());
			dt.setConfirmationby(collections.get(i).getCollection()
					.getConfirmationby());

			dt.setConfirmedOn(collections.get(i).getCollection()
					.getConfirmedOn());

			dt.setRouteId(collections.get(i).getCollection().getRouteId());
			dt.setUserId(collections.get(i).getCollection().getUserId());
			// The false argument is passed straight to getBagListForUpload.
			dt.setArr_bags(ImaDatabase.getBagListForUpload(collections.get(i)
					.getCollection().getHceID(), false));
			// The two bag arrays are exclusive: bag uploads carry arr_bags and leave
			// total_arr_bags empty, while bulk uploads do the reverse.
			dt.setTotal_arr_bags(new JSONArray());
			LogUtils.v("sync", "OfflineSync");
			return	ImaApplication.mSupport.sendCollectionBag(dt);
		}else{
			CollectionNew dt = new CollectionNew();
			dt.setGEO_lat(collections.get(i).getCollection().getGEO_lat());
			dt.setConfirmationby(collections.get(i).getCollection()
					.getConfirmationby());
			dt.setConfirmedOn(collections.get(i).getCollection()
					.getConfirmedOn());
			String date = imaDb.getVerifiedOn(collections.get(i).getHceid());
			collections.get(i).getCollection().setProcessedOn(date);
			dt.setVerifiedon(collections.get(i).getCollection()
					.getProcessedOn());

			dt.setDeviceId(collections.get(i).getCollection().getDeviceId());
			dt.setDigisignature(collections.get(i).getCollection()
					.getDigisignature());
			dt.setGEO_lng(collections.get(i).getCollection().getGEO_lng());
			dt.setHceID(collections.get(i).getCollection().getHceID());
			dt.setInvoiceSts(collections.get(i).getCollection().getInvoiceSts());
			dt.setLapseText(collections.get(i).getCollection().getLapseText());
			dt.setConfirmationby(collections.get(i).getCollection()
					.getConfirmationby());

			dt.setConfirmedOn(collections.get(i).getCollection()
					.getConfirmedOn());

			dt.setRouteId(collections.get(i).getCollection().getRouteId());
			dt.setUserId(collections.get(i).getCollection().getUserId());
			dt.setTotal_bin1(collections.get(i).getCollection().getBin1());
			dt.setTotal_bin2(collections.get(i).getCollection().getBin2());
			dt.setTotal_bin3(collections.get(i).getCollection().getBin3());
			dt.setTotal_bin4(collections.get(i).getCollection().getBin4());
			dt.setTotal_bin5(collections.get(i).getCollection().getBin5());
			dt.setArr_bags(new JSONArray());
			// The total-bag array is built from the five bin counts by the database helper.
			dt.setTotal_arr_bags(imaDb.getTotalBag(collections.get(i)
					.getCollection().getBin1(), collections.get(i)
					.getCollection().getBin2(), collections.get(i)
					.getCollection().getBin3(), collections.get(i)
					.getCollection().getBin4(), collections.get(i)
					.getCollection().getBin5()));
			LogUtils.v("sync", "OfflineSync");
			return ImaApplication.mSupport.sendCollectionBulk(dt);
		}
	}

	/**
	 * Marks the HCE as synced, removes its completed bags, then deletes the named file from
	 * imageDir. A failed file delete is only logged, and the method returns true in every case.
	 */
	private boolean deleteTempData(String filePath, String entity_id,
								   ImaDatabase imaDb) {

		imaDb.UpdateOfflineHceToSynckStatusTrue(entity_id);
		deleteBags(entity_id, imaDb);
		File file;
		try {
			ContextWrapper cw = new ContextWrapper(
					ImaApplication.mContext.getApplicationContext());
			File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
			// filePath is taken as a name relative to imageDir, not as an absolute path.
			file = new File(directory.getAbsolutePath(), filePath);
			file.delete();
		} catch (Exception e) {
			LogUtils.d("exception", "" + e);
		}
		return true;
	}

	private boolean deleteBags(String hceId, ImaDatabase imaDb) {

		// Opens its own ImaDatabase on the application context instead of the one passed in. It
		// always returns false.
		ImaDatabase mDb = new ImaDatabase(ImaApplication.mContext);
		mDb.deletBagsSyncCompleted(hceId);

		return false;
	}

	/**
	 * Same copy as the bag branch of getCollectionResponse(int), but for any list and database
	 * passed in, and it always sends through sendCollectionBag using getBagList.
	 */
	private CollectionResponse getCollectionResponse(int i, List<OfflineCollectionDetails> collectionlist, ImaDatabase imadb) throws HttpException {
		CollectionNew dt = new CollectionNew();
		dt.setGEO_lat(collectionlist.get(i).getCollection().getGEO_lat());
		dt.setConfirmationby(collectionlist.get(i).getCollection().getConfirmationby());
		dt.setConfirmedOn(collectionlist.get(i).getCollection().getConfirmedOn());
		String date = imadb.getVerifiedOn(collectionlist.get(i).getHceid());
		collectionlist.get(i).getCollection().setProcessedOn(date);
		dt.setVerifiedon(collectionlist.get(i).getCollection()
				.getProcessedOn());
		dt.setDeviceId(collectionlist.get(i).getCollection().getDeviceId());
		dt.setDigisignature(collectionlist.get(i).getCollection()
				.getDigisignature());
		dt.setGEO_lng(collectionlist.get(i).getCollection().getGEO_lng());
		dt.setHceID(collectionlist.get(i).getCollection().getHceID());
		dt.setInvoiceSts(collectionlist.get(i).getCollection().getInvoiceSts());
		dt.setLapseText(collectionlist.get(i).getCollection().getLapseText());
		dt.setConfirmationby(collectionlist.get(i).getCollection().getConfirmationby());
		dt.setConfirmedOn(collectionlist.get(i).getCollection().getConfirmedOn());
		dt.setRouteId(collectionlist.get(i).getCollection().getRouteId());
		dt.setUserId(collectionlist.get(i).getCollection().getUserId());
		dt.setArr_bags(ImaDatabase.getBagList(collectionlist.get(i).getCollection().getHceID(), false));
		dt.setTotal_arr_bags(new JSONArray());
		LogUtils.v("sync", "OfflineSyncFromLogin");
		return 	ImaApplication.mSupport.sendCollectionBag(dt);
	}
	
	private void showPrompForExit() {
		// On confirm it stops the timer, stores the current elapsedRealtime in the application,
		// closes the prompt and finishes the activity; on cancel it only closes the prompt.
		TaskFeedback.getInstance(TaskFeedback.PROMT_MODE, this)
				.setListener(new FeedBackListener() {

					@Override
					public void onClick() {
						stoptimertask(null);

						// elapsedRealtime counts since boot and is not affected by wall-clock
						// changes.
						long mElapsedTime = SystemClock.elapsedRealtime();
						LogUtils.v("println", "elapsed time before exit is"
								+ mElapsedTime);
						ImaApplication.setEllapsedTime(mElapsedTime);
						TaskFeedback.getInstance(TaskFeedback.PROMT_MODE,
								MainActivity.this).cancel();
						finish();
					}

					@Override
					public void onCancel() {
						TaskFeedback.getInstance(TaskFeedback.PROMT_MODE,
								MainActivity.this).cancel();

					}
				}).start("Do you want to exit?");
	}
	
	

	@Override
	protected void onDestroy() {
		// Closes any open prompt and cancels a running logout task, with interrupt, before the
		// activity is torn down.
		TaskFeedback.getInstance(TaskFeedback.PROMT_MODE, MainActivity.this)
				.cancel();
		if (mLogoutLogic != null) {
			mLogoutLogic.cancel(true);
		}
		super.onDestroy();
	}

	/**
	 * Action if user click on 'Reset Password' Button.
	 */
	private void doChangePassword() {
		startActivity(new Intent(this, ResetActivity.class));
	}

	
	
	/**
	 * Runs only when the base class's _onCreate returns true, and returns that same value. When it
	 * is false, no views, fragments or location client are set up.
	 */
	protected boolean _onCreate() {
		boolean _return = super._onCreate();

		if (_return) {
			setContentView(R.layout.activity_main);

			try {
				// Settings.Global.AUTO_TIME is 1 when the device takes its time from the network;
				// otherwise the date settings screen opens with request code 0 and a toast asks
				// for automatic time.
				if (android.provider.Settings.Global.getInt(
						getContentResolver(),
						Settings.Global.AUTO_TIME) != 1) {
					// A device without the setting throws SettingNotFoundException, which is only
					// logged.
					startActivityForResult(new Intent(
							android.provider.Settings.ACTION_DATE_SETTINGS), 0);
					Toast.makeText(
							this,
							"Please change the device time to Automatic date & time mode",
							Toast.LENGTH_LONG).show();
				}
			} catch (Settings.SettingNotFoundException e) {
				 LogUtils.e("Exception",e.getMessage());
			}
			// Cancelable false, so the loading dialog stays until the background thread dismisses
			// it on one of its paths.
			progress = new ProgressDialog(this);
			progress.setMessage("Loading");
			progress.setCancelable(false);

			// show it
			progress.show();
			
			// Network calls cannot run on the main thread, so the server time fetch runs on a
			// plain thread, and each UI change is posted back with runOnUiThread.
			new Thread(new Runnable() {

				@Override
				public void run() {
					if(NetworkStatus.isInternetConnectionActive(MainActivity.this)) {
						if(NetworkStatus.isServerActive(MainActivity.this)) {
							try {
								ImaSupport mSupport = new ImaSupport();
								ServerTime mServerTime = mSupport.timeUpdate(ImaApplication.getMyselfId());
								String timeReceived = mServerTime.getISTTime();
								// The server time of the previous start is read before the new one
								// is stored, so this compares the two at day precision.
								String serverTime = ImaApplication.getCurrentSServerTime();
								// Both the running current time and the stored server time take
								// the new value; the timer task later advances the current time.
								ImaApplication.setCurrentTime(timeReceived);
								ImaApplication.setCurrentServerTime(mServerTime.getISTTime());
								// compareDates is true when both times fall on the same calendar
								// day, for example 23:10:00 and 01:00:00 of one day.
								boolean sync = compareDates(serverTime, timeReceived);
								if (!sync) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											progress.dismiss();

										}
									});
									// On a new day the user's saved settings are deleted, today's
									// setting is cleared to empty strings, and territory_id is
									// removed from preferences.
									new ImaDatabase(MainActivity.this)
											.deleteSettings(ImaApplication.mSupport.getUserId());
									ImaApplication.mSupport.setTodaySetting("", "");
									ImaApplication.mPref.edit().remove("territory_id").commit();

								} else {
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											progress.dismiss();
										}
									});

								}
							} catch (ResponseException e) {
								// A ResponseException leads to the Authentication view on the UI
								// thread after the dialog is cancelled.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										progress.cancel();
										Authentication ath = new Authentication(MainActivity.this);
										ath.showView();
									}
								});

							} catch (HttpException e) {
								progress.cancel();
								LogUtils.e("Exception",e.getMessage());
							} catch (Exception e) {
								progress.dismiss();
							}
						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									progress.dismiss();
									Toast.makeText(
											MainActivity.this,
											R.string.server_not_responding,
											Toast.LENGTH_LONG).show();
								}
							});
						}
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progress.dismiss();
								Toast.makeText(MainActivity.this, R.string.no_internet_connection, Toast.LENGTH_LONG)
										.show();
							}
						});
					}
				}
			}).start();
			
			// Order matters: initViews sets up the drawer used by selectItem, initFragments must
			// fill the array before fragment[HCE_MAIN] is read, and the client is built here but
			// connected in onStart.
			initViews();
			initFragments();
			buildGoogleApiClient();
			// The home fragment is added, not replaced, with a named back-stack entry, so the
			// stack holds at least one entry whose name onBackPressed can read.
			currentFragment = fragment[HCE_MAIN];
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.main_frame, fragment[HCE_MAIN],
							fragment[HCE_MAIN].getClass().getName())
					.addToBackStack(fragment[HCE_MAIN].getClass().getName())
					.commit();

		}
		return _return;
	}



    /**
     * Request code for the in-app update flow, checked in onActivityResult.
     */
    private int UPDATAE_REQUEST_CODE = 6;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		_onCreate();
		// Assigned after _onCreate so the static manager points to this activity's manager.
		fragmentManager = getSupportFragmentManager();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The update check runs on every resume, but only with a network connection.
        if(NetworkStatus.isInternetConnectionActive(this)){
			AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);
			Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
			appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
				@Override
				public void onSuccess(AppUpdateInfo appUpdateInfo) {

					LogUtils.v("MainActivity"," Update available 2");
					LogUtils.v("MainActivity"," Update availability"+appUpdateInfo.updateAvailability());
					LogUtils.v("MainActivity"," Update available IMMEDIATE"+appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE));
					LogUtils.v("MainActivity"," Update available FLEXIBLE"+appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE));
					// The immediate flow starts only when an update is available and the store
					// allows the immediate type; the flexible type is only logged.
					if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
							&& appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
						try {
							appUpdateManager.startUpdateFlowForResult(
									appUpdateInfo,
									AppUpdateType.IMMEDIATE,
									MainActivity.this,
									UPDATAE_REQUEST_CODE);
						} catch (Exception e) {
							if(e.getMessage() != null)
								LogUtils.e("MainActivity" , e.getMessage());
						}
					}
				}
			});
		}

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.v("MainActivity", "requestCode : "+requestCode + " ** resultCode : "+resultCode);
		// Any result other than RESULT_OK from the update flow, including the user leaving it,
		// shows a one-button notice; every other request code goes to the superclass.
		if (requestCode == UPDATAE_REQUEST_CODE) {
			// handle callback
			if (resultCode != RESULT_OK) {
				LogUtils.v("MainActivity", "Update flow failed! Result code: " + resultCode);
				_dialog = new Dialog(this);
				_dialog.setCancelable(false);
				_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				_dialog.setContentView(R.layout.custom_prompt);
				// set the custom dialog components - text and buttons
				TextView text = (TextView) _dialog
						.findViewById(R.id.txt_Message);
				text.setText("IMA application failed to update");
				Button _ok = (Button) _dialog.findViewById(R.id.button_Ok);
				Button cancel = (Button) _dialog.findViewById(R.id.button_cancel);
				_ok.setText("OK");
				// The shared prompt layout has two buttons, so the cancel button is hidden to
				// leave only OK.
				cancel.setVisibility(View.GONE);
				_ok.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						_dialog.dismiss();
					}
				});
				cancel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						_dialog.dismiss();
					}
				});
				_dialog.show();
			}
		} else if (requestCode == 16) {
			// deal with other activity results as needed
			super.onActivityResult(requestCode, resultCode, data);
		} else super.onActivityResult(requestCode, resultCode, data);
    }

	public void onClickEvent(View v) {
		// Every view id falls to the default case, so a click does nothing.
		switch (v.getId()) {
		default:
			break;
		}
	}

	private void initFragments() {
		// The slots are filled out of order; index 7 (BAGDETAILS_WEB) is set last, and all sixteen
		// slots end up filled.
		fragment = new Fragment[FRAGMENT_COUNT];
		fragment[PROFILE_FRAGMENT] = new ProfileFragment();
		fragment[HCE_MAIN] = new HceMainFragment();
		fragment[SETTINGS_FRAGMENT] = new HceSettingsFragment();
		fragment[HCE_LIST_FRAGMENT] = new CompletedHceListFragment();
		fragment[MAP_FRAGMENT] = new MapViewFragment();
		fragment[OFFLINE_HCE] = new OfflineCollectionFragment();
		fragment[HCELIST] = new HCEListingFragment();
		fragment[ABOUT_FRAGMENT] = new AboutFragment();
		fragment[HCE_QRCODE] = new HCEQrCodeScanningFragment();
		fragment[HCE_CAMERA] = new ScannerFragment();
		fragment[HCE_BAGDETAILS] = new HCEBagDetailsFragment();
		fragment[HCE_SIGNATUREPAD] = new HceSignatureFragment();
		fragment[HCE_COMPLETEPROCESS] = new HCECompleteProcessFragment();
		fragment[HCE_LOCATIONUPDATE] = new HCELocationFragment();
		fragment[PROFILE_FRAGMENT_EDIT] = new ProfileFragmentEdit();


		fragment[BAGDETAILS_WEB] = new BagScannigWebViewFragment();


	}

	/**
	 * Replaces the main frame with the given fragment and names the back-stack entry after its
	 * class, which is the name onBackPressed switches on. Exceptions from the commit are logged,
	 * not thrown.
	 */
	public static void switchFrahments(Fragment fragment) {

		try {
			fragmentManager
					.beginTransaction()
					.replace(R.id.main_frame, fragment)
					.addToBackStack(fragment.getClass().getName()).commit();
		} catch (Exception e) {
			LogUtils.e("Exception",e.getMessage());
		}
	}


	private void showMyLastLocation() {
		String msg = "Location =" ;
		// The lookup runs only when fine or coarse location permission is granted; otherwise it
		// returns with nothing read.
		if (ActivityCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_COARSE_LOCATION) !=
				PackageManager.PERMISSION_GRANTED) {
			return;
		}
		Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
		msg +=lastLocation;
	}


	private void buildGoogleApiClient() {
		// Location updates go to GoogleLocationService through this PendingIntent, so they reach
		// the service rather than this activity.
		mIntentService = new Intent(this, GoogleLocationService.class);
		// FLAG_UPDATE_CURRENT keeps one PendingIntent for request code 1 and refreshes its extras
		// instead of creating another.
		mPendingIntent = PendingIntent.getService(this, 1, mIntentService,
				PendingIntent.FLAG_UPDATE_CURRENT);
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		// Only with Play services available is the client built and the request created; otherwise
		// the client stays null and a toast shows the result code.
		if (resultCode == ConnectionResult.SUCCESS) {
			mGoogleApiClient = new GoogleApiClient.Builder(this)
					.addApi(LocationServices.API)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this).build();
			createLocationRequest();

		} else {
			haveGoogleApiClient= false;
			Toast.makeText(this, "Google Play Service Error " + resultCode,
					Toast.LENGTH_LONG).show();
		}
	}

	private void createLocationRequest() {
		locationrequest = LocationRequest.create();
		locationrequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		locationrequest.setFastestInterval(5000);
		// High accuracy, asking for an update every 10 seconds while accepting them as often as
		// every 5 seconds.
		locationrequest.setInterval(10000);
	}
	/**
	 *
	 * load profile image.
	 */

	
	public void loadMenuImage() {

		// Public so other code can refresh the drawer's profile picture after it changes.
		final ImageView left_drawer_Profile_image = (ImageView) this
				.findViewById(R.id.r_image_left);
		
		loadImageFromStorage(left_drawer_Profile_image);

	}
	

	private void initViews() {
		// getActionBar is the framework action bar; if the theme provides none this is null.
		final ActionBar actionBar = getActionBar();

		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		// Showing only the custom view hides the default title and home icon, so the menu image in
		// the custom layout opens the drawer.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		View customNav = getLayoutInflater().inflate(
				R.layout.custom_action_bar, null);

		actionBar.setCustomView(customNav);

		ImageView menu = (ImageView) customNav.findViewById(R.id.imageView1);
		menu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// open is kept by the drawer toggle callbacks below, so the icon closes the drawer
				// when it is showing and opens it otherwise.
				if (open) {
					mDrawerLayout.closeDrawer(Gravity.LEFT);
				} else {
					mDrawerLayout.openDrawer(Gravity.LEFT);
				}
			}
		});
		
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_listview);
		final ImageView left_drawer_Profile_image = (ImageView) this
				.findViewById(R.id.r_image_left);

		loadImageFromStorage(left_drawer_Profile_image);
		// The drawer rows come from R.array.menu_items_name, and row n maps to constant n plus
		// one.
		mMenuTitles = getResources().getStringArray(R.array.menu_items_name);
		mTitle = getTitle();

		// ActionBarDrawerToggle ties together the the proper interactions
		// between the sliding drawer and the action bar app icon
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, /*
																	 * host
																	 * Activity
																	 */
				R.string.drawer_open, /*
									 * "open drawer" description for
									 * accessibility
									 */
				R.string.drawer_close /*
									 * "close drawer" description for
									 * accessibility
									 */
		) {
			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				open = false;
				invalidateOptionsMenu();
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);

				open = true;
				invalidateOptionsMenu();
			}
		};

		// Set the drawer toggle as the DrawerListener
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		mDrawerList.setAdapter(new ArrayAdapter<String>(this,
				R.layout.left_menu_layout, mMenuTitles));
		// A row tap goes through DrawerMenuItemClickListener, which shifts the index before
		// calling selectItem.
		mDrawerList.setOnItemClickListener(new DrawerMenuItemClickListener());
	}

	/**
	 * The Class DrawerMenuItemClickListener.
	 */
	public class DrawerMenuItemClickListener implements
            AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			try {
				// The drawer has no row for PROFILE_FRAGMENT (0), so row 0 becomes HCE_MAIN (1)
				// and row 8 becomes HCE_QRCODE, the logout entry.
				position = position + 1;
				// Every row except logout clears the back stack first, so drawer navigation starts
				// a fresh stack while a cancelled logout leaves the current screen in place.
				if (position != HCE_QRCODE) {
					clearAllBackStack();
				}
				selectItem(position);
			} catch (Exception e) {
				LogUtils.e("Exception",e.getMessage());
			}
		}

	}
	
	/**
	 * Set profile image.
	 * 
	 * @param image
	 *            the image view to fill
	 */
	private void loadImageFromStorage(final ImageView image) {
		try {
			// Profile images are read from the app's private imageDir folder by the name stored in
			// the profile.
			ContextWrapper cw = new ContextWrapper(getApplicationContext());
			File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
			Profile profile = getProfileInfo();
			String path = profile.getProfileImage();

			LogUtils.v(TAG, " profile image path "+path);

			// When there is no database, getProfileInfo returns null, and the exception from
			// reading its image path is caught and logged below.
			File mypath = new File(directory.getAbsolutePath(), path);

			if (mypath.exists()) {
				AQuery menuItem_aq = new AQuery(this.getApplicationContext());
				// AQuery loads the file into the view at a target width of 300 pixels.
				menuItem_aq.id(image).image(mypath, 300);
			} else {
				LogUtils.v("println", "not exist");
			}
			
		} catch (Exception e) {
			LogUtils.e("Exception",e.getMessage());
		}

	}
	/**
	 * Reads the logged-in user's row from the shared application database, parses it, and closes
	 * both the cursor and that shared database before returning.
	 */
	private Profile getProfileInfo() {
		ImaDatabase db = ImaApplication.mDatabase;
		if (db != null) {
			Cursor cursor = db.getUserInfoByIdMainActivity(ImaApplication.mSupport
					.getUserId());
			Profile profile = Profile.parseProfile(cursor);
			cursor.close();
			db.close();
			return profile;
		} else {
			return null;
		}
	}
	


	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Pass any configuration change to the drawer toggls
		mDrawerToggle.onConfigurationChanged(newConfig);

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The drawer toggle handles the home button first; no other menu items are handled here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar home/up should open or close the drawer.
		// ActionBarDrawerToggle will take care of this.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		// Handle action buttons
		switch (item.getItemId()) {
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Start login activity.
	 */
	protected void showLogin() {
		Intent intent = new Intent(this, LoginActivity.class);
		Intent originalIntent = getIntent();
		// The intent this activity was started with travels to LoginActivity as EXTRA_INTENT.
		intent.putExtra(Intent.EXTRA_INTENT, originalIntent);
		startActivity(intent);
	}
	

	/**
	 * Runs offline sync and then the logout request on a worker thread, then leaves for the login
	 * screen when the server reports success.
	 */
	private class AsyncLogoutLogic extends AsyncTask<String, String, JSONObject> {
		ProgressDialog mDialog;

		@Override
		protected void onPreExecute() {
			// This first dialog only has its title feature requested; the next statement replaces
			// it with the one actually shown.
			mDialog = new ProgressDialog(MainActivity.this);
			mDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			mDialog = ProgressDialog.show(MainActivity.this,
					getString(R.string.logging_out),
					getString(R.string.logging_out), true);
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject dt = new JSONObject();

			publishProgress(getResources().getString(R.string.syncing));
			// Sync finishes before the logout request so offline records are uploaded while the
			// session is still valid.
			synckDataBeforeLogout();
			publishProgress(getResources().getString(R.string.logging_out));

			try {
				// On HttpException dt stays the empty JSONObject created above, so getBoolean in
				// onPostExecute throws a JSONException, which is caught, and the user stays logged
				// in.
				dt = new ImaSupport().getLogout().asJSONObject();
				LogUtils.v(TAG, "responce :: "+dt.toString());

				if (dt.getBoolean("return_status")) {
					publishProgress(dt.getString("return_message"));

				} else {
					publishProgress(dt.getString("return_message"));
				}

			} catch (HttpException e) {
				LogUtils.e("Exception",e.getMessage());
				publishProgress("Server Error :" + e.getMessage());
			}catch (JSONException ex)
			{
				LogUtils.e("Exception",ex.getMessage());
			}

			return dt;
		}

		@Override
		protected void onPostExecute(JSONObject dt) {
			super.onPostExecute(dt);

			try {

				// Only a true return_status clears the session and opens the login screen; a false
				// one only closes the prompt.
				if (dt.getBoolean("return_status")) {
					TaskFeedback.getInstance(TaskFeedback.PROMT_MODE,
							MainActivity.this).cancel();
					ImaApplication.clearSession();
					Intent intent = new Intent(MainActivity.this,
							LoginActivity.class);
					startActivity(intent);
					finish();
				}

				else {

					TaskFeedback.getInstance(TaskFeedback.PROMT_MODE,
							MainActivity.this).cancel();

				}
			} catch (JSONException ex)
			{
				LogUtils.e("Exception",ex.getMessage());
			}
			// Both the progress dialog and the logout prompt are dismissed after either outcome.
			mDialog.setTitle(R.string.logging_out_success);
			mDialog.dismiss();
			_dialog.dismiss();
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// Called when the client connects from onStart. When fine location is already granted,
		// updates are requested right away.
		if(mGoogleApiClient.isConnected()){
			
			showMyLastLocation();
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.ACCESS_FINE_LOCATION)
					!= PackageManager.PERMISSION_GRANTED) {
	
				// When Android says a rationale should be shown, nothing is requested here;
				// otherwise the system dialog is shown and its answer arrives in
				// onRequestPermissionsResult.
				if (ActivityCompat.shouldShowRequestPermissionRationale(this,
						Manifest.permission.ACCESS_FINE_LOCATION)) {
					
				} else {
	
					// Request permission
					ActivityCompat.requestPermissions(this, new String[]{Manifest
									.permission.ACCESS_FINE_LOCATION},
							MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
				}
			} else {
				// Updates use the request from createLocationRequest and go to the service
				// PendingIntent.
				LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationrequest, mPendingIntent);
			}
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	@SuppressLint("MissingPermission")
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
										   int[] grantResults) {
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
				// The answer is used only while the client is still connected; with no grant, a
				// short toast is shown instead.
				if(mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
					// If request is cancelled, the result arrays are empty.
					if (grantResults.length > 0
							&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationrequest,
								mPendingIntent);
					} else {
						Toast.makeText(this, "Unable To continue the Application", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Connecting here and disconnecting in onStop ties location updates to the activity being
		// visible.
		if(mGoogleApiClient != null && !mGoogleApiClient.isConnected()){
			haveGoogleApiClient = true ;
			mGoogleApiClient.connect();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if(mGoogleApiClient != null && mGoogleApiClient.isConnected()){
			mGoogleApiClient.disconnect();
		}
	}

	@Override
	public void onBackPressed() {
		int backAction ;
		// An open drawer is closed, and the back press is still handled below.
		if (this.open) {
			mDrawerLayout.closeDrawer(Gravity.LEFT);
		}
		fragmentManager = getSupportFragmentManager();
		// Back-stack entries are named by fragment class, so this is the full class name of the
		// top entry; renaming or moving a fragment class changes its case below.
		String tag = getVisibleFragmentTag();
		LogUtils.v("tag", tag);
		// The first switch turns the class name into an action code; the second acts on that code.
		// The codes reuse the fragment constants but do not stand for the fragment shown.
		switch (tag) {

			case "com.melronor.ima.fragments.HCEbulkCollectionFragment":
				backAction = HCE_QRCODE;
				break;

			case "com.melronor.ima.fragments.BagScannigWebViewFragment":
				backAction = OFFLINE_HCE;
				break;

			case "com.melronor.ima.fragments.HCEBagDetailsFragment":
				backAction = HCE_BAGDETAILS;
				break;
			case "com.melronor.ima.fragments.OfflineCollectionFragment":
				backAction = BAGDETAILS_WEB;
				break;
			case "com.melronor.ima.fragments.MapViewFragment":
				backAction = MAP_FRAGMENT;
				break;
			case "com.melronor.ima.fragments.CompletedHceListFragment":
				backAction = PROFILE_FRAGMENT;
				break;
			case "com.melronor.ima.fragments.HceMainFragment":
				backAction = HCE_MAIN;
				break;
			case "com.melronor.ima.fragments.HCEQrCodeScanningFragment":
				backAction = HCELIST;
				break;
			case "com.melronor.ima.fragments.AboutFragment":
				backAction = ABOUT_FRAGMENT;
				break;
			case "com.melronor.ima.fragments.ProfileFragment":
				// The profile screen shares the MAP_FRAGMENT action, so back from it also shows a
				// new home fragment.
				backAction = MAP_FRAGMENT;
				break;
			default:
				backAction = -1;
				break;
		}
		switch (backAction) {
			case HCE_MAIN:
				// Back on the home screen asks whether to exit instead of popping the last entry.
				showPrompForExit();

				break;

			case HCE_BAGDETAILS:
				doYouWantExitFromBagCollection();

				break;

			case OFFLINE_HCE:
				switchFrahments(new HceMainFragment());

				break;
			case BAGDETAILS_WEB:
				switchFrahments(new HceMainFragment());

				break;

			case ABOUT_FRAGMENT:
				switchFrahments(new HceMainFragment());

				break;

			case MAP_FRAGMENT:
				switchFrahments(new HceMainFragment());

				break;
			case PROFILE_FRAGMENT:
				switchFrahments(new HceMainFragment());

				break;

			case HCELIST:
				// The stack is cleared first, so the new home fragment becomes the only entry.
				clearAllBackStack();
				switchFrahments(new HceMainFragment());

				break;

			case HCE_QRCODE:
				doYouWantExitFromBulkCollection();
				break;
			default:
				// Unlisted fragments pop one entry when more than one exists; with one left, a new
				// home fragment replaces it.
				if (getSupportFragmentManager().getBackStackEntryCount() > 1) {

					getSupportFragmentManager().popBackStackImmediate();
				} else {
					switchFrahments(new HceMainFragment());
				}

				break;
		}
	}

	/**
	 * Yes replaces the frame with a new ScannerFragment and closes the prompt; No only closes it.
	 */
	private void doYouWantExitFromBulkCollection() {
		_dialog = new Dialog(this);
		_dialog.setCancelable(false);
		_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		_dialog.setContentView(R.layout.custom_prompt);
		// set the custom dialog components - text and buttons
		TextView text = (TextView) _dialog
				.findViewById(R.id.txt_Message);
		text.setText("Do you want to exit from bulk collection ?");

		Button _ok = (Button) _dialog.findViewById(R.id.button_Ok);
		Button cancel = (Button) _dialog.findViewById(R.id.button_cancel);
		_ok.setText("Yes");
		cancel.setText("No");

		_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				 switchFrahments(new ScannerFragment());
				_dialog.dismiss();
			}
		});

		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {


				_dialog.dismiss();
			}
		});

		_dialog.show();
	}
	
	/**
	 * Same prompt as the bulk version with different text; Yes also returns to a new
	 * ScannerFragment.
	 */
	private void doYouWantExitFromBagCollection() {
		_dialog = new Dialog(this);
		_dialog.setCancelable(false);
		_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		_dialog.setContentView(R.layout.custom_prompt);
		// set the custom dialog components - text and buttons
		TextView text = (TextView) _dialog
				.findViewById(R.id.txt_Message);
		text.setText("Do you want to exit from bag collection ?");

		Button _ok = (Button) _dialog.findViewById(R.id.button_Ok);
		Button cancel = (Button) _dialog.findViewById(R.id.button_cancel);
		_ok.setText("Yes");
		cancel.setText("No");

		_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				switchFrahments(new ScannerFragment());
				_dialog.dismiss();
			}
		});

		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {


				_dialog.dismiss();
			}
		});

		_dialog.show();
	}


	/**
	 * Returns the name of the top back-stack entry, or null when the stack is empty.
	 */
	private String getVisibleFragmentTag() {
		if (getSupportFragmentManager().getBackStackEntryCount() == 0)
			return null;

		return getSupportFragmentManager()
				.getBackStackEntryAt(
						getSupportFragmentManager().getBackStackEntryCount() - 1)
				.getName();
	}

	/**
	 * Logs the top two entry names and returns the one just below the top. For a stack of home,
	 * scanner, and X, it returns the scanner entry's name; it needs at least two entries.
	 */
	private String getVisibleFragmentTagForBulkLocation() {
		if (getSupportFragmentManager().getBackStackEntryCount() == 0)
			return null;

		LogUtils.v("stack", getSupportFragmentManager()
				.getBackStackEntryAt(
						getSupportFragmentManager().getBackStackEntryCount() - 2)
				.getName());
		LogUtils.v("stack", getSupportFragmentManager()
				.getBackStackEntryAt(
						getSupportFragmentManager().getBackStackEntryCount() - 1)
				.getName());
		return getSupportFragmentManager()
				.getBackStackEntryAt(
						getSupportFragmentManager().getBackStackEntryCount() - 2)
				.getName();
	}

	/**
	 * Parses both values as "dd-MM-yyyy HH:mm:ss" and keeps only the day by formatting to
	 * "dd-MM-yyyy" and parsing again, which sets the time to midnight. A value that fails to parse
	 * falls back to the device's current date.
	 */
	private boolean compareDates(String currentTimeReal, String currentTime) {
		Date convertedDate = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

		SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy",
				Locale.getDefault());

		try {
			convertedDate = sdf.parse(currentTimeReal);
		} catch (ParseException e) {
			LogUtils.e("Exception",e.getMessage());
		}

		String formattedDate1 = dateFormat.format(convertedDate);

		Date convertedFormated1 = null;

		try {

			convertedFormated1 = dateFormat.parse(formattedDate1);

		} catch (ParseException e) {
			LogUtils.e("Exception",e.getMessage());
		}

		Date convertedDate2 = new Date();

		try {
			convertedDate2 = sdf.parse(currentTime);
		} catch (ParseException e) {
			LogUtils.e("Exception",e.getMessage());
		}

		String formattedDate2 = dateFormat.format(convertedDate2);

		Date convertedFormated2 = null;

		try {

			convertedFormated2 = dateFormat.parse(formattedDate2);

		} catch (ParseException e) {
			LogUtils.e("Exception",e.getMessage());
		}

		// The day-only dates are equal exactly when both times share day, month and year; for
		// example, 00:00:01 and 23:59:59 of one day match.
		boolean sameDay = convertedFormated1.equals(convertedFormated2);

		return sameDay;
	}


    /**
     * Any running timer is cancelled first, so only one task ever advances the time; the new task
     * runs at once and then every 1000 ms.
     */
    public void startTimer() {

		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		timer = new Timer();

		initializeTimerTask();

		timer.schedule(timerTask, 0, 1000); // delay in milliseconds
	}

	/**
	 * The View parameter lets this be used as a layout click handler; it does nothing when no
	 * timer is running.
	 */
	public void stoptimertask(View v) {
		//stop the timer, if it's not already null
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		LogUtils.v("println", "timer stopped");
	}

	public void initializeTimerTask() {
		// Each tick runs on the Timer's own thread. It parses the stored current time, adds one
		// second and stores it back, so a value ending 23:59:59 becomes 00:00:00 of the next day.
		// An unparsable value is left unchanged and only logged.
		timerTask = new TimerTask() {
			@Override
			public void run() {
				String curServerTime = ImaApplication.getCurrentTime();
				LogUtils.v("println", curServerTime);
				Calendar c = Calendar.getInstance();
				SimpleDateFormat df = new SimpleDateFormat(
						"dd-MM-yyyy HH:mm:ss", Locale.ENGLISH);

				try {
					c.setTime(df.parse(curServerTime));
					c.add(Calendar.SECOND, 1);
					SimpleDateFormat newDf = new SimpleDateFormat(
							"dd-MM-yyyy HH:mm:ss", Locale.ENGLISH);
					String Date = newDf.format(c.getTime());
					LogUtils.v("println", "Local Time  " + Date);

					ImaApplication.setCurrentTime(Date);
				} catch (ParseException e) {
					LogUtils.e("Exception",e.getMessage());
				}
			}
		};
	}
}
