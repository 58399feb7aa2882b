/*
 * Runs the same offline upload as OfflineSync, but as an AsyncTask with a progress dialog.
 * onPreExecute shows a non-cancelable dialog if the app is in the foreground, doInBackground posts
 * two progress texts and calls startSync on the worker thread, and onPostExecute refreshes the
 * offline list, closes the dialog and may show an alert. startSync reads pending collections,
 * sends each through getCollectionResponse when the server is active, then sends pending
 * locations; collections, imaDb and sync_start are fields shared by these two methods.
 */
package com.melronor.ima.offline_online_synck;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.AsyncTask;
import android.view.Window;
import android.widget.TextView;

import com.melronor.ima.ImaApplication;
import com.melronor.ima.base.BaseActivity;
import com.melronor.ima.db.ImaDatabase;
import com.melronor.ima.fragments.OfflineCollectionFragment;
import com.melronor.ima.http.HttpException;
import com.melronor.ima.support.CollectionNew;
import com.melronor.ima.support.CollectionResponse;
import com.melronor.ima.support.ImaSupport;
import com.melronor.ima.support.Loc;
import com.melronor.ima.support.NetworkStatus;
import com.melronor.ima.support.OfflineCollectionDetails;
import com.melronor.ima.util.LogUtils;
import com.windsonline.ima.R;

import java.io.File;
import java.util.List;

import org.json.JSONArray;

/**
 * Progress values are status strings shown in the dialog's TVloading view; the result passed to
 * onPostExecute is always null.
 */
public class UpdateCollectionAsynckTask extends AsyncTask<String, String, String>{
	/**
	 * Status text from the last run of startSync, starting as sync_started and overwritten by each
	 * failure or rejected answer; only startSync's return value exposes it.
	 */
	private String upload_status;
    /**
     * Created afresh on each startSync call and then used by getCollectionResponse for that run.
     */
    ImaDatabase imaDb;
    /**
     * Guards startSync against running again on this instance while a run is marked active; set
     * true before sending and back to false after the location pass.
     */
    private boolean sync_start=false;
    private Context mContext;
    /**
     * Text view inside the progress dialog; stays null when the app was in the background at
     * onPreExecute, and progress updates are then dropped.
     */
    private TextView TVloading;
    /**
     * Built lazily in onPreExecute and dismissed in onPostExecute.
     */
    private Dialog _dialog = null;
    /**
     * Pending collections loaded by startSync; getCollectionResponse indexes into it, so it must
     * be loaded first.
     */
    private List<OfflineCollectionDetails> collections;
    
    public UpdateCollectionAsynckTask(Context mCtx){
    	this.mContext = mCtx;
    }
    
    /**
     * Runs on the UI thread before the background work. The dialog is created and shown only when
     * the app is in the foreground; errors building or showing it are logged and do not stop the
     * task.
     */
    @Override
	protected void onPreExecute() {
		super.onPreExecute();
		if(isAppOnForeground(mContext)){
			LogUtils.d("isAppOnForeground", "Application is in forground");
			try {
				if(_dialog == null){
					_dialog = new Dialog(mContext);
					// Not cancelable, so the user cannot close it before onPostExecute does.
					_dialog.setCancelable(false);
					_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					_dialog.setContentView(R.layout.dialouge_progress);
					TVloading = (TextView) _dialog.findViewById(R.id.TVloading);
				}
				if(!_dialog.isShowing()){
					_dialog.show();
				}
			} catch (Exception e) {
				LogUtils.d("Exception", e.getMessage());
			}
		}
	}

	/**
	 * Both progress texts are queued before the sync starts, so the dialog shows the second one
	 * for the whole upload; startSync then runs synchronously on this worker thread and its
	 * returned status is not passed on.
	 */
	@Override
	protected String doInBackground(String... params) {
		publishProgress(mContext.getString(R.string.loading));		
		publishProgress(mContext.getString(R.string.downloading_terrirtory));
		startSync();
		return null;
	}
	 
	/**
	 * Only the first value is shown; updates are ignored when the app is not in the foreground or
	 * the dialog was never built.
	 */
	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
		try {
			if(isAppOnForeground(mContext) ){
				if(TVloading!=null){
					TVloading.setText(values[0]);				
				}
			}
		} catch (Exception e) {
			LogUtils.d("Exception", e.getMessage());
		}
	}
	 
	/**
	 * Runs on the UI thread after startSync has returned. A failure outside the inner dismiss
	 * block skips the remaining steps and is only logged.
	 */
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// The list refresh runs only when the fragment's static adapter exists.
		try{
		//Update Offline Collection list view
  		if(OfflineCollectionFragment.adapter!=null){
  			OfflineCollectionFragment.notifyData();
  		}
		if(isAppOnForeground(mContext) ){
				publishProgress(mContext.getString(R.string.updated));
		}
		// The dialog is dismissed whether or not the app is in the foreground.
		try {
			if (_dialog != null && _dialog.isShowing()) {
				_dialog.dismiss();
			}
		} catch (Exception e) {
			LogUtils.d("Exception", e.getMessage());
		}
		if(isAppOnForeground(mContext)){
			LogUtils.d("isAppOnForeground", "Application is in forground");
			// BaseActivity's offline-sync alert is shown only in the foreground and only when
			// getSqliteUpdateStatus returns false.
			if(!ImaApplication.getSqliteUpdateStatus())
				BaseActivity.showAlertForOfflineSynck();
			cancel(true);
		}
		else{
			LogUtils.d("isAppOnForeground", "Application not in forground");
			cancel(true);
		}
		}catch(Exception e){
			LogUtils.e("Exception", e.getMessage());
		}
	}
	 
	/**
	 * Runs synchronously on the AsyncTask worker thread. It follows the same rules as the thread
	 * in OfflineSync: an HttpException stops the collection loop, other errors skip only one item,
	 * and locations are deleted only on status "true".
	 */
	public String startSync() {
		// A new database object per call; getCollectionResponse uses this one, so it must not be
		// called before startSync.
		imaDb = new ImaDatabase(mContext);
		 upload_status=mContext.getResources().getString(R.string.sync_started);	 
        		
            // If a run on this instance is still marked active, nothing is read or sent and the
            // method returns the sync_started text set just above.
            if (!sync_start) {
                LogUtils.v("println", "thread started"); 
                // Read before the server check; when the server is not active these rows stay
                // pending.
                collections = imaDb.readOfflineCollections();
                if (NetworkStatus.isServerActive(mContext)) {
                    try {
				   // The application-wide sync flag is set before any item is sent and cleared by
				   // each error handler and at the end.
				   ImaApplication.setSynStatus(true);
                        sync_start = true;
						for (int i = 0; i < collections.size(); i++) {
                            try {
                                // Only confirmationby "3" takes the signature path; a null value
                                // throws and is handled by this item's catch.
                                if (collections.get(i)
                                        .getCollection()
                                        .getConfirmationby()
                                        .equals("3")) {
                                    // Kept for deleteTempData after the collection is accepted.
                                    String filePath = imaDb
                                            .getFilePath(collections
                                                    .get(i)
                                                    .getHceid());
                                    ContextWrapper cw = new ContextWrapper(
                                            mContext
                                                    .getApplicationContext());
                                   
                                    String digisignature = collections.get(i).getCollection().getDigisignature();
                                    // Private directory imageDir, created by getDir if it is
                                    // missing; the signature file name comes from digisignature.
                                    File directory = cw
                                            .getDir("imageDir",
                                                    Context.MODE_PRIVATE);
                                   
                                    File mypath = new File(directory
                                            .getAbsolutePath(),digisignature);
                                    // When the upload of a file still on the phone fails, the
                                    // collection stays pending, so both are sent again on the
                                    // next sync. A file already gone was sent and deleted with
                                    // the bag collection of the same HCE.
                                    boolean image_status = ImaApplication.mSupport
                                            .uploadSignatureServer(mypath
                                                    .getAbsolutePath());
                                    LogUtils.v("println", "image status status"+ image_status);
                                    // Example: upload false and file present skips the item with
                                    // signature_failed; upload false and file absent still sends
                                    // the collection; upload true always sends it.
                                    if (!image_status && mypath.isFile()) {
                                        upload_status = mContext.getResources()
                                                .getString(R.string.signature_failed);
                                        continue;
                                    }

                                    try {
                                        CollectionResponse r = getCollectionResponse( i);
                                        LogUtils.v("println",   "image status status" + r.getReturn_message());
                                        // For return code "3210" or message "Already entered" the
                                        // collection is written again with the true flag; any
                                        // other answer writes nothing and its message becomes the
                                        // status.
                                        if (r.getReturn_code().equals("3210")
                                                || r.getReturn_message().equals(
                                                        "Already entered")) {
											imaDb.insertCollections(collections
                                                    .get(i)
                                                    .getCollection(),
                                                    true,
                                                    collections.get(i)
                                                            .getCollection()
                                                            .getCollection_type());
													// Bag-type collections, compared case-insensitively
													// with the bag string, also have their temporary
													// data removed, with the HCE id in both id
													// parameters.
													if(collections.get(i).getCollection()
                                                    .getCollection_type().equalsIgnoreCase(mContext.getString(R.string.bag))){
												   ImaSupport.deleteTempData(
                                                    filePath, collections
                                                            .get(i)
                                                            .getHceid(),
                                                    imaDb, collections
                                                            .get(i)
                                                            .getHceid(),mContext);
												   }
                                        } else {
                                            upload_status = r.getReturn_message();
                                        }
                                        LogUtils.v("println","image status status" + true);
                                    } catch (HttpException e) {
                                        ImaApplication
                                                .setSynStatus(false);
                                        upload_status = mContext
                                                .getResources()
                                                .getString(
                                                        R.string.server_not_responding);
                                        // The remaining collections wait for the next sync; the
                                        // locations below are still sent.
                                        break;
                                    }
                                } else {
                                    // Unsigned collections go straight to the server call with the
                                    // same answer handling.
                                    try {
                                        CollectionResponse r = getCollectionResponse(
                                                 i);
                                        LogUtils.v("println",  "image status status"+ r.getReturn_message());
                                        if (r.getReturn_code().equals("3210")
                                                || r.getReturn_message().equals(
                                                        "Already entered")) {
                                            imaDb.insertCollections(collections
                                                    .get(i)
                                                    .getCollection(),
                                                    true,
                                                    collections.get(i)
                                                            .getCollection()
                                                            .getCollection_type());
											if(collections.get(i).getCollection()
                                                    .getCollection_type().equalsIgnoreCase(mContext.getString(R.string.bag))){ 
											// Passes the literal "nofile" where the signed path
											// passes the stored file path.
											ImaSupport.deleteTempData(
                                                    "nofile",
                                                    collections.get(i)
                                                            .getHceid(),
                                                    imaDb, collections
                                                            .get(i)
                                                            .getHceid(),mContext);
											}
                                        } else {
                                            upload_status = r
                                                    .getReturn_message();
                                        }
                                    } catch (HttpException e) {
                                        ImaApplication
                                                .setSynStatus(false);
											upload_status = mContext
                                                    .getResources()
                                                    .getString(
                                                            R.string.server_not_responding);
                                        break;
                                    }
                                }

                            } catch (Exception e) {
							   // Any other error costs only this item; the status becomes
							   // upload_failed unless a later item overwrites it.
							   ImaApplication.setSynStatus(false);
                                upload_status = mContext.getResources()
                                        .getString(R.string.upload_failed);
                                 LogUtils.e("Exception", e.getMessage());
                            }
                        }
						// Locations are sent only after the collection loop finishes or breaks.
						final List<Loc> loc = imaDb.readOfflineLocation();
                        for (int k = 0; k < loc.size(); k++) {
                            try {
                                // A status other than "true" keeps the row for the next sync; a
                                // null status throws and reaches the outer catch.
                                if (ImaApplication.mSupport.updateLocation(loc.get(k)).getUpdateSts().equals("true")) {
                                    imaDb.deleteOfflineLocations(loc.get(k).getHceId());
                                }
                            } catch (HttpException h) {
                                ImaApplication
                                        .setSynStatus(false);
                                upload_status = mContext
                                        .getResources()
                                        .getString(
                                                R.string.server_not_responding);
                                 LogUtils.e("Exception", h.getMessage());
                                // Stops the location pass; the rest stay stored.
                                break;
                            }
                        }
						sync_start = false;
						 ImaApplication.setSynStatus(false);
                    } catch (Exception e) {
				     // Catches errors outside the per-item handler, such as a failure reading
				     // locations; upload_status keeps the value the loops last set.
				     ImaApplication.setSynStatus(false);
						
                    }
                } else {
				  // Server not active: no collection or location is sent, and the status says
				  // server_not_responding.
				  ImaApplication.setSynStatus(false);
                    upload_status = mContext.getResources().getString(
                            R.string.server_not_responding);
                     LogUtils.v("println", "test");
                }
                
               
				
            }
	// Returns the last status; doInBackground does not use it.
	return upload_status;
	}

    /**
     * Builds a CollectionNew from the collection at index i and sends it, passing any
     * HttpException to startSync. Bag-type collections send their bag list with an empty total
     * list through sendCollectionBag; all others send five bin totals, an empty bag list and the
     * getTotalBag result through sendCollectionBulk.
     */
    private CollectionResponse getCollectionResponse(int i )
            throws HttpException {
    	
        CollectionResponse r = new CollectionResponse();
        if (collections
                .get(i)
                .getCollection()
                .getCollection_type()
                .equalsIgnoreCase(mContext.getString(R.string.bag))) {
            CollectionNew bulkUpLoadBag = new CollectionNew();
            bulkUpLoadBag.setGEO_lat(collections.get(i).getCollection()
                    .getGEO_lat());
            bulkUpLoadBag.setConfirmationby(collections.get(i)
                    .getCollection().getConfirmationby());
            bulkUpLoadBag.setConfirmedOn(collections.get(i)
                    .getCollection().getConfirmedOn());
            // processedOn is reloaded from the database by HCE id and written into the stored
            // collection, so it is sent as verifiedon and carried into the later insertCollections
            // call.
            String processedOn=imaDb.getVerifiedOn(collections.get(i).getHceid());
            collections.get(i)
            .getCollection().setProcessedOn(processedOn);
            bulkUpLoadBag.setVerifiedon(collections.get(i)
                    .getCollection().getProcessedOn());
            bulkUpLoadBag.setDeviceId(collections.get(i)
                    .getCollection().getDeviceId());
            bulkUpLoadBag.setDigisignature(collections.get(i)
                    .getCollection().getDigisignature());
            bulkUpLoadBag.setGEO_lng(collections.get(i).getCollection()
                    .getGEO_lng());
            bulkUpLoadBag.setHceID(collections.get(i).getCollection()
                    .getHceID());
            bulkUpLoadBag.setInvoiceSts(collections.get(i)
                    .getCollection().getInvoiceSts());
            bulkUpLoadBag.setLapseText(collections.get(i)
                    .getCollection().getLapseText());
            bulkUpLoadBag.setConfirmationby(collections.get(i)
                    .getCollection().getConfirmationby());
            bulkUpLoadBag.setConfirmedOn(collections.get(i)
                    .getCollection().getConfirmedOn());
            bulkUpLoadBag.setRouteId(collections.get(i)
                    .getCollection().getRouteId());
            bulkUpLoadBag.setUserId(collections.get(i)
                    .getCollection().getUserId());
            // The bag list comes from the static getBagListForUpload with false as its second
            // argument.
            bulkUpLoadBag
                    .setArr_bags(ImaDatabase.getBagListForUpload(collections
                            .get(i).getCollection().getHceID(),
							false));
            bulkUpLoadBag.setTotal_arr_bags(new JSONArray());
              LogUtils.v("sync", "OfflineSync");
            r = ImaApplication.mSupport
                    .sendCollectionBag(bulkUpLoadBag);
        } else {
            CollectionNew bulkUpLoad = new CollectionNew();
            bulkUpLoad
                    .setGEO_lat(collections.get(i).getCollection()
                            .getGEO_lat());
            bulkUpLoad.setConfirmationby(collections.get(i)
                    .getCollection().getConfirmationby());
            bulkUpLoad.setConfirmedOn(collections.get(i)
                    .getCollection().getConfirmedOn());
            String processedOn=imaDb.getVerifiedOn(collections.get(i).getHceid());
            collections.get(i)
            .getCollection().setProcessedOn(processedOn);
            bulkUpLoad.setVerifiedon(collections.get(i)
                    .getCollection().getProcessedOn());
            bulkUpLoad.setDeviceId(collections.get(i)
                    .getCollection().getDeviceId());
            bulkUpLoad.setDigisignature(collections.get(i)
                    .getCollection().getDigisignature());
            bulkUpLoad.setGEO_lng(collections.get(i)
                    .getCollection().getGEO_lng());
            bulkUpLoad.setHceID(collections.get(i).getCollection()
                    .getHceID());
            bulkUpLoad.setInvoiceSts(collections.get(i)
                    .getCollection().getInvoiceSts());
            bulkUpLoad.setLapseText(collections.get(i)
                    .getCollection().getLapseText());
            bulkUpLoad.setConfirmationby(collections.get(i)
                    .getCollection().getConfirmationby());
            bulkUpLoad.setConfirmedOn(collections.get(i)
                    .getCollection().getConfirmedOn());
            bulkUpLoad.setRouteId(collections.get(i)
                    .getCollection().getRouteId());
            bulkUpLoad.setUserId(collections.get(i)
                    .getCollection().getUserId());
            bulkUpLoad.setTotal_bin1(collections.get(i)
                    .getCollection().getBin1());
            bulkUpLoad.setTotal_bin2(collections.get(i)
                    .getCollection().getBin2());
            bulkUpLoad.setTotal_bin3(collections.get(i)
                    .getCollection().getBin3());
            bulkUpLoad.setTotal_bin4(collections.get(i)
                    .getCollection().getBin4());
            bulkUpLoad.setTotal_bin5(collections.get(i)
                    .getCollection().getBin5());
            bulkUpLoad.setArr_bags(new JSONArray());
            // The bin totals are sent both as separate fields and, through getTotalBag, as the
            // total list.
            bulkUpLoad
                    .setTotal_arr_bags(imaDb.getTotalBag(
                            collections.get(i)
                                    .getCollection()
                                    .getBin1(), collections
                                    .get(i).getCollection()
                                    .getBin2(), collections
                                    .get(i).getCollection()
                                    .getBin3(), collections
                                    .get(i).getCollection()
                                    .getBin4(), collections
                                    .get(i).getCollection()
                                    .getBin5()));
               LogUtils.v("sync", "OfflineSync");
            r = ImaApplication.mSupport
                    .sendCollectionBulk(bulkUpLoad);
        }
        return r;
    }
    
    /**
     * Looks through the running processes for one whose name equals this app's package and whose
     * importance is IMPORTANCE_FOREGROUND; a process of the app in any other state does not count.
     */
    private boolean isAppOnForeground(Context context) {
	    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
	    // getRunningAppProcesses can return null; that counts as not in the foreground.
	    if (appProcesses == null) {
	        return false;
	    }
	    final String packageName = context.getPackageName();
	    for (RunningAppProcessInfo appProcess : appProcesses) {
	        if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
	            return true;
	        }
	    }
	    return false;
	}
}
