/*
 * Uploads collections and locations saved on the device while offline to the server, on a
 * background thread started by startSync. The thread reads pending collections from ImaDatabase,
 * and only if NetworkStatus reports the server active does it send each one, uploading a signature
 * image first where confirmationby is "3", then each pending location. getCollectionResponse
 * chooses the bag or bulk call for each collection; an answered collection is stored again and,
 * for bag type, has its temporary data deleted. The final status text is posted to the given
 * Handler as message 1, and the offline collection list is refreshed.
 */
package com.melronor.ima.offline_online_synck;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;

import com.melronor.ima.ImaApplication;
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
 * Each instance keeps its own status text and re-entry flag, which the worker thread started by
 * startSync reads and writes.
 */
public class OfflineSync {
    /**
     * Status text reported to the caller: set to the sync_started string at the start, then
     * overwritten by each failure or rejected answer, so the message posted at the end holds the
     * last problem seen, or still the start text if nothing went wrong.
     */
    private String upload_status;
    /**
     * Set while the worker thread is sending; a thread started meanwhile on the same instance
     * finds it true and does nothing at all, not even posting to its handler.
     */
    private boolean sync_start=false;
    private Context mContext;
    private ProgressDialog progress;
   
    public OfflineSync(Context mContext){
        this.mContext=mContext;
    }
    /**
     * Starts the sync on a new thread and returns at once, so the returned value is the
     * sync_started text set just below, not the outcome; the outcome arrives through handler,
     * which may be null to skip that message.
     */
    public String startSync(final Handler handler) {
        upload_status=mContext.getResources().getString(R.string.sync_started);
        // One database object is shared by the loop and getCollectionResponse for the whole run.
        final ImaDatabase imaDb = new ImaDatabase(mContext);
        new Thread(new Runnable() {
            // Pending collections read at the start of run(); getCollectionResponse indexes into
            // this list, so it must be loaded before that method is called.
            private List<OfflineCollectionDetails> collections;

            @Override
            public void run() {
               
                    if (!sync_start) {
                         LogUtils.v("println",  "thread started");
                        // The list is read before the server check, so when the server is not
                        // active nothing is sent and these rows stay pending for a later sync.
                        collections = imaDb
                                .readOfflineCollections();
                         if (NetworkStatus.isServerActive(mContext)) {
                             try{
                             // The application-wide sync flag is set true before any item is sent;
                             // each error handler below and the normal end clear it.
                             ImaApplication.setSynStatus(true);
                             sync_start = true;
                            
                            
                             // Items are sent one at a time in list order. A failed signature
                             // upload or a rejected answer affects only that item, an
                             // HttpException from the server call ends the loop, and any other
                             // exception is logged and the loop moves to the next item.
                             for (int i = 0; i < collections.size(); i++) {
                                 try {
                                     // Only collections whose confirmationby equals "3" upload a
                                     // signature image before the collection itself; a null
                                     // confirmationby throws here and is handled by the catch at
                                     // the end of this item.
                                     if (collections.get(i)
                                             .getCollection()
                                             .getConfirmationby()
                                             .equals("3")) {
                                         // Looked up before sending because deleteTempData needs
                                         // it once the collection is accepted.
                                         String filePath = imaDb
                                                 .getFilePath(collections
                                                         .get(i)
                                                         .getHceid());
                                         ContextWrapper cw = new ContextWrapper(
                                                 mContext
                                                         .getApplicationContext());
                                        String digisignature = collections
                                                 .get(i)
                                                 .getCollection()
                                                 .getDigisignature();
                                         // getDir returns the app's private directory named
                                         // imageDir, creating it if needed; the signature file is
                                         // expected there under the name stored in digisignature.
                                         File directory = cw
                                                 .getDir("imageDir",
                                                         Context.MODE_PRIVATE);
                                        File mypath = new File(
                                                directory
                                                        .getAbsolutePath(),
                                                digisignature);
                                         // When the upload of a file still on the phone fails,
                                         // the collection stays pending, so both are sent again
                                         // on the next sync. A file already gone was sent and
                                         // deleted with the bag collection of the same HCE.
                                         boolean image_status = ImaApplication.mSupport
                                                 .uploadSignatureServer(mypath
                                                         .getAbsolutePath());
                                         LogUtils.v("println",   "image status status" + image_status);
                                         // Example: the upload fails and the file exists, so the
                                         // item is skipped with signature_failed; the upload fails
                                         // but the file is gone, so the collection is still sent;
                                         // the upload succeeds, so it is sent whatever the file
                                         // state.
                                         if (!image_status && mypath.isFile()) {
                                             upload_status = mContext.getResources()
                                                     .getString(R.string.signature_failed);
                                             continue;
                                         }

                                         try {
                                             // Builds the request from the stored collection and
                                             // sends it through the bag or bulk call; it also
                                             // writes processedOn into the collection object that
                                             // is stored again below.
                                             CollectionResponse r = getCollectionResponse( i);
                                             LogUtils.v("println",
                                                    "image status status"
                                                            + r.getReturn_message());
                                             // For return code "3210" or message "Already entered"
                                             // the collection is written again with the true flag
                                             // and its type; any other answer writes nothing to
                                             // the database and its message becomes the status.
                                             if (r.getReturn_code().equals("3210")
                                                     || r.getReturn_message().equals(
                                                             "Already entered")) {
                                                 imaDb.insertCollections(
                                                         collections.get(i)
                                                                 .getCollection(),
                                                         true,
                                                         collections.get(i)
                                                                 .getCollection()
                                                                 .getCollection_type());
                                                 // Temporary data is deleted only for bag-type
                                                 // collections, matched case-insensitively against
                                                 // the bag string; filePath passes the signature path
                                                 // found earlier, and the HCE id fills both id
                                                 // parameters.
                                                 if (collections
                                                         .get(i)
                                                         .getCollection()
                                                         .getCollection_type()
                                                         .equalsIgnoreCase(
                                                                 mContext.getString(R.string.bag))) {
                                                     ImaSupport.deleteTempData(
                                                             filePath,
                                                             collections
                                                                     .get(i)
                                                                     .getHceid(),
                                                             imaDb,
                                                             collections
                                                                     .get(i)
                                                                     .getHceid(),mContext);
                                                 }
                                             } else {
                                                 upload_status = r
                                                         .getReturn_message();
                                             }
                                             LogUtils.v("println",   "image status status"+ true);
                                         } catch (HttpException e) {
                                            ImaApplication.setSynStatus(false);
                                            upload_status = mContext.getResources()
                                                     .getString(
                                                             R.string.server_not_responding);
                                             // An HttpException leaves the remaining collections
                                             // unsent for this run, but the location pass below
                                             // still runs.
                                             break;
                                         }
                                        } else {
                                         // Collections without the "3" confirmation skip the
                                         // signature step and go straight to the server call, with
                                         // the same answer handling.
                                         try {
                                             CollectionResponse r = getCollectionResponse( i);
                                             LogUtils.v("println",   "image status status" 
                                                    + r.getReturn_message());
                                             if (r.getReturn_code().equals("3210")
                                                     || r.getReturn_message().equals(
                                                             "Already entered")) {
                                                 imaDb.insertCollections(
                                                         collections.get(i)
                                                                 .getCollection(),
                                                         true,
                                                         collections.get(i)
                                                                 .getCollection()
                                                                 .getCollection_type());
                                                 if (collections
                                                         .get(i)
                                                         .getCollection()
                                                         .getCollection_type()
                                                         .equalsIgnoreCase(
                                                                 mContext.getString(R.string.bag))) {
                                                     // The literal "nofile" is passed where the signed
                                                     // branch passes the stored file path.
                                                     ImaSupport.deleteTempData(
                                                             "nofile",
                                                             collections
                                                                     .get(i)
                                                                     .getHceid(),
                                                             imaDb,
                                                             collections
                                                                     .get(i)
                                                                     .getHceid(),mContext);
                                                 }
                                             } else {
                                                 upload_status = r
                                                         .getReturn_message();
                                             }
                                         } catch (HttpException e) {
                                            ImaApplication.setSynStatus(false);
                                            upload_status = mContext.getResources()
                                                     .getString(
                                                             R.string.server_not_responding);
                                             break;
                                         }
                                     }
                                 } catch (Exception e) {
                                    // Errors other than HttpException, such as a null field or a
                                    // failed database call, cost only this item; the status
                                    // becomes upload_failed unless a later item overwrites it.
                                    ImaApplication.setSynStatus(false);
                                    upload_status = mContext.getResources()
                                            .getString(R.string.upload_failed);
                                     LogUtils.e("Exception", e.getMessage());
                                 }
                             }
                             List<Loc> loc;
                             // Locations are synced only after all collections are handled. Each
                             // location is deleted locally only when the server returns update
                             // status "true".
                             loc = imaDb.readOfflineLocation();
                            for (int k = 0; k < loc.size(); k++) {
                                try {
                                    if (ImaApplication.mSupport
                                            .updateLocation(loc.get(k)).getUpdateSts().equals("true")) {
                                        imaDb.deleteOfflineLocations(loc.get(k).getHceId());
                                     }
                                } catch (HttpException h) {
                                    ImaApplication.setSynStatus(false);
                                    upload_status = mContext.getResources()
                                            .getString(
                                                    R.string.server_not_responding);
                                     LogUtils.e("Exception", h.getMessage());
                                    // The locations after this one stay stored and are sent again
                                    // on the next sync.
                                    break;
                                }
                            }
                             
                             // sync_start is reset here on the normal path, and in the outer
                             // catch, which also reports the failure to the caller.
                             sync_start = false;
                             ImaApplication.setSynStatus(false);
                             } catch (Exception e) {
                                 ImaApplication.setSynStatus(false);
                                 sync_start = false;
                                 upload_status = mContext.getResources()
                                         .getString(R.string.upload_failed);
                             }
                         } else {
                            // Server not active: no collection or location is sent, and the caller
                            // is told server_not_responding.
                            ImaApplication.setSynStatus(false);
                            upload_status = mContext.getResources().getString(
                                     R.string.server_not_responding);
                             LogUtils.v("println",   "test");
                         }
                         // The message carries what value 1 and the final status string as obj,
                         // and is handled on the handler's own thread.
                         if (handler != null)
                            handler.sendMessage(handler.obtainMessage(1, upload_status));
                        //Update Offline Collection list view
                         try{
                         // The list view is refreshed only when OfflineCollectionFragment has
                         // created its static adapter; an error here is logged so it does not end
                         // the thread with an exception.
                         if(OfflineCollectionFragment.adapter!=null){
                             OfflineCollectionFragment.notifyData();
                         }
                         }catch(Exception e){
                              LogUtils.e("Exception", e.getMessage());
                         }
                    }
                }

            // Builds a CollectionNew from the stored collection at index i and sends it, returning
            // the server's answer; an HttpException from the call reaches the loop. Bag-type
            // collections send their bag list and an empty total list through sendCollectionBag;
            // all others send five bin totals, an empty bag list and the getTotalBag result
            // through sendCollectionBulk.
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
                     // processedOn is reloaded from the database by HCE id and written into the
                     // stored collection, so the value sent as verifiedon is this database value,
                     // and the collection later passed to insertCollections carries it too.
                     String processedOn=imaDb.getVerifiedOn(collections.get(i).getHceid());
                     collections.get(i)
                     .getCollection().setProcessedOn(processedOn);
                     bulkUpLoadBag.setVerifiedon(collections.get(i).getCollection()
                             .getProcessedOn());
                     bulkUpLoadBag.setDeviceId(collections.get(i).getCollection()
                             .getDeviceId());
                     bulkUpLoadBag.setDigisignature(collections.get(i)
                             .getCollection().getDigisignature());
                     bulkUpLoadBag.setGEO_lng(collections.get(i).getCollection()
                             .getGEO_lng());
                     bulkUpLoadBag.setHceID(collections.get(i).getCollection()
                             .getHceID());
                     bulkUpLoadBag.setInvoiceSts(collections.get(i).getCollection()
                             .getInvoiceSts());
                     bulkUpLoadBag.setLapseText(collections.get(i).getCollection()
                            .getLapseText());
                     bulkUpLoadBag.setConfirmationby(collections.get(i)
                             .getCollection().getConfirmationby());
                     bulkUpLoadBag.setConfirmedOn(collections.get(i)
                             .getCollection().getConfirmedOn());
                     bulkUpLoadBag.setRouteId(collections.get(i).getCollection()
                             .getRouteId());
                     bulkUpLoadBag.setUserId(collections.get(i).getCollection()
                             .getUserId());
                     // The bag list comes from the static getBagListForUpload with false as its
                     // second argument; the total list is sent empty, so the two request kinds
                     // fill opposite lists.
                     bulkUpLoadBag.setArr_bags(ImaDatabase.getBagListForUpload(collections.get(i).getCollection()
                             .getHceID(),false));
                     bulkUpLoadBag.setTotal_arr_bags(new JSONArray());
                     LogUtils.v("sync",   "OfflineSync");
                     r = ImaApplication.mSupport
                             .sendCollectionBag(bulkUpLoadBag);
                 } else {
                     CollectionNew bulkUpLoad = new CollectionNew();
                     bulkUpLoad.setGEO_lat(collections.get(i).getCollection()
                             .getGEO_lat());
                     bulkUpLoad.setConfirmationby(collections.get(i)
                             .getCollection().getConfirmationby());
                     bulkUpLoad.setConfirmedOn(collections.get(i).getCollection()
                             .getConfirmedOn());
                     String processedOn=imaDb.getVerifiedOn(collections.get(i).getHceid());
                     collections.get(i)
                     .getCollection().setProcessedOn(processedOn);
                     bulkUpLoad.setVerifiedon(collections.get(i).getCollection()
                             .getProcessedOn());
                    bulkUpLoad.setDeviceId(collections.get(i).getCollection()
                             .getDeviceId());
                     bulkUpLoad.setDigisignature(collections.get(i)
                             .getCollection().getDigisignature());
                     bulkUpLoad.setGEO_lng(collections.get(i).getCollection()
                             .getGEO_lng());
                     bulkUpLoad.setHceID(collections.get(i).getCollection()
                             .getHceID());
                     bulkUpLoad.setInvoiceSts(collections.get(i).getCollection()
                             .getInvoiceSts());
                     bulkUpLoad.setLapseText(collections.get(i).getCollection()
                             .getLapseText());
                     bulkUpLoad.setConfirmationby(collections.get(i)
                             .getCollection().getConfirmationby());
                     bulkUpLoad.setConfirmedOn(collections.get(i).getCollection()
                             .getConfirmedOn());
                     bulkUpLoad.setRouteId(collections.get(i).getCollection()
                             .getRouteId());
                     bulkUpLoad.setUserId(collections.get(i).getCollection()
                             .getUserId());
                     // The bulk request carries the five bin totals both as separate fields and,
                     // through getTotalBag, as the total list, while its bag list is sent empty.
                     bulkUpLoad.setTotal_bin1(collections.get(i).getCollection()
                             .getBin1());
                     bulkUpLoad.setTotal_bin2(collections.get(i).getCollection()
                             .getBin2());
                     bulkUpLoad.setTotal_bin3(collections.get(i).getCollection()
                             .getBin3());
                     bulkUpLoad.setTotal_bin4(collections.get(i).getCollection()
                             .getBin4());
                     bulkUpLoad.setTotal_bin5(collections.get(i).getCollection()
                             .getBin5());
                     bulkUpLoad.setArr_bags(new JSONArray());
                     bulkUpLoad
                             .setTotal_arr_bags(imaDb.getTotalBag(
                                     collections.get(i).getCollection().getBin1(),
                                     collections.get(i).getCollection().getBin2(),
                                     collections.get(i).getCollection().getBin3(),
                                     collections.get(i).getCollection().getBin4(),
                                     collections.get(i).getCollection().getBin5()));
                     LogUtils.v("sync",   "OfflineSync");
                     r = ImaApplication.mSupport
                             .sendCollectionBulk(bulkUpLoad);
                 }
                 return r;
             }

        }).start();
        return upload_status;

    }
    private boolean deleteSign(String filename) {
        boolean status = false;
        try {
            ContextWrapper cw = new ContextWrapper(mContext
                    .getApplicationContext());
            File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
            File mypath = new File(directory.getAbsolutePath(), filename);
            status = mypath.delete();
            LogUtils.d("delete", status+"");
        } catch (Exception e) {
            LogUtils.d("exception", e+"");
        }
        return true;
    }

}
