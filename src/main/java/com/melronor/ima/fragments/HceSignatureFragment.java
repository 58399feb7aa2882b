/*
 * Shows a signature screen for one collection stop. It fills the header from the "details"
 * argument, the bin colour names and swatches from the ColorList table, and the per-bin totals by
 * adding the bag and bulk counts from the "collection" map argument. SignaturePad callbacks keep
 * isSigned and the clear button's enabled state in step with the pad. When accept is tapped with a
 * signature present, saveImage writes the bitmap to app-private storage and stamps the file name
 * on the bag and bulk entries. The confirmed time is then set on each entry present, and both
 * arguments go on to HCECompleteProcessFragment. collectionList is the shared state: it is read at
 * setup, changed by the save and accept steps, and then forwarded.
 */
package com.melronor.ima.fragments;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melronor.ima.ImaApplication;
import com.melronor.ima.activity.MainActivity;
import com.melronor.ima.db.ImaDatabase;
import com.melronor.ima.pojo.ColorList;
import com.melronor.ima.support.Collection;
import com.melronor.ima.support.HceDetail;
import com.melronor.ima.support.signaturepad.SignaturePad;
import com.melronor.ima.util.GetDateTime;
import com.melronor.ima.util.LogUtils;
import com.windsonline.ima.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * HceSignatureFragment :
 *                    1. signature for Collection Items.
 */

public class HceSignatureFragment extends Fragment {

    private SignaturePad mSignaturePad;
    private TextView text_name, text_address,
            text_date, text_territory, text_count;
    private TextView TVbin1, TVbin2, TVbin3, TVbin4, TVbin5;
    private TextView IMGbin1, IMGbin2, IMGbin3, IMGbin4, IMGbin5;
    private ImageView IMGaccept;

    private Button mClearButton, BTNbackToCollection;

    /**
     * Set by the pad's onSigned callback and reset by onClear. It starts false, so tapping accept
     * before drawing only shows the "Signature is required" toast.
     */
    private boolean isSigned;

    private String userId, mTerritory;

    private View mainView;

    private HceDetail details ;

    private ImageView locationUpdate;

    /**
     * Keyed by the R.string.bag and R.string.bulk strings. It starts empty, so when there are no
     * arguments both lookups return null and every bin total shows 0.
     */
    HashMap<String, Collection> collectionList = new HashMap<String, Collection>();

    private String time;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        if(activity != null) {
            // The soft-input mode keeps the keyboard hidden when the window later gains focus. The
            // explicit hide below closes a keyboard already open for whichever view currently
            // holds focus.
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            View v = getActivity().getCurrentFocus();
            if(v != null) {
                inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }

        // Inflate the layout for this fragment
        mainView = inflater.inflate(R.layout.fragment_dailycollectionsign, container, false);

        //find all Views
        text_name = (TextView) mainView.findViewById(R.id.textView1);
        text_address = (TextView) mainView.findViewById(R.id.textView2);

        TVbin1 = (TextView) mainView.findViewById(R.id.TVbin1);
        TVbin2 = (TextView) mainView.findViewById(R.id.TVbin2);
        TVbin3 = (TextView) mainView.findViewById(R.id.TVbin3);
        TVbin4 = (TextView) mainView.findViewById(R.id.TVbin4);
        TVbin5 = (TextView) mainView.findViewById(R.id.TVbin5);

        IMGbin1 = (TextView) mainView.findViewById(R.id.IMGbin1);
        IMGbin1.setSelected(true); //need it for Marquee Effect automaticaly been implimented to horizental overflowing of text over textview
        IMGbin2 = (TextView) mainView.findViewById(R.id.IMGbin2);
        IMGbin2.setSelected(true); //need it for Marquee Effect automaticaly been implimented to horizental overflowing of text over textview
        IMGbin3 = (TextView) mainView.findViewById(R.id.IMGbin3);
        IMGbin3.setSelected(true); //need it for Marquee Effect automaticaly been implimented to horizental overflowing of text over textview
        IMGbin4 = (TextView) mainView.findViewById(R.id.IMGbin4);
        IMGbin4.setSelected(true); //need it for Marquee Effect automaticaly been implimented to horizental overflowing of text over textview
        IMGbin5 = (TextView) mainView.findViewById(R.id.IMGbin5);
        IMGbin5.setSelected(true); //need it for Marquee Effect automaticaly been implimented to horizental overflowing of text over textview

        // This must run after all ten TVbin and IMGbin views are found, because it writes into
        // each of them.
        setColorListFromDb();

        IMGaccept = (ImageView) mainView.findViewById(R.id.image_accept);

        BTNbackToCollection = (Button) mainView.findViewById(R.id.BTNbackToCollection);


        //data passed in the fragment arguments.
        if (getArguments() != null) {
            // The arguments must carry a non-null "details". Its address2 and address3 must also
            // be non-null, because equals is called on them below.
            details = (HceDetail) getArguments().getSerializable("details");
            String name = details.getHceName();
            String affiliation = details.getAffiliation();
            String Name = name + "-" + affiliation;
            text_name.setText(Name);

            String address1 = details.getAddress1();
            String address2 = details.getAddress2();
            String address3 = details.getAddress3();

            // Join the non-empty address lines.
            String Address = address1;
            // For example, address lines "1 Main St", "" and "Town" give "1 Main St,Town".
            // address1 is always used as the start, even when it is empty.
            if (!address2.equals("")) {
                Address = Address + "," + address2;
            }
            if (!address3.equals("")) {
                Address = Address + "," + address3;
            }
            text_address.setText(Address);
            // The map read here is the one that the accept handler updates and passes to the next
            // screen.
            collectionList = (HashMap<String, Collection>) getArguments().getSerializable("collection");
        }

        // Either entry may be absent. setBagCounts treats a null collection as five zero counts.
        Collection bagCollection = collectionList.get(getString(R.string.bag));

        Collection bulkCollection = collectionList.get(getString(R.string.bulk));

        setBagCounts(bagCollection, bulkCollection);

        showSubheader();

        locationUpdate = (ImageView) mainView.findViewById(R.id.imageView6);
        locationUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Fragment fragment = new HCELocationFragment();

                Bundle args = new Bundle();
                args.putSerializable("details", details);
                // HCELocationFragment reads the extra int "value"; details is passed on unchanged.
                args.putInt("value", 1);
                fragment.setArguments(args);
                MainActivity.switchFrahments(fragment);

            }
        });

        mSignaturePad = (SignaturePad) mainView.findViewById(R.id.signature_pad);
        mClearButton = (Button) mainView.findViewById(R.id.but_clear);

        mSignaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onSigned() {
                // Drawing on the pad enables both accept and clear.
                IMGaccept.setEnabled(true);
                mClearButton.setEnabled(true);
                isSigned = true;
            }

            @Override
            public void onClear() {
                // After a clear, accept stays enabled but isSigned is false, so tapping it shows
                // the required toast. Only the clear button is disabled.
                IMGaccept.setEnabled(true);
                mClearButton.setEnabled(false);
                isSigned = false;
            }
        });

        mClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSignaturePad.clear();
            }
        });

        BTNbackToCollection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

               // Pops back to the previous screen. Any changes made to collectionList here are not
               // handed back to it.
               getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        IMGaccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isSigned) {
                    Bitmap newSignature = mSignaturePad.getSignatureBitmap();
                    // A signature that could not be stored keeps the crew here to try again.
                    if (saveImage(newSignature) == null) {
                        Toast.makeText(getActivity(), "Signature could not be saved.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // saveImage has already stamped the file name on these entries; here each
                    // entry that exists also gets its confirmed time. The clock is read separately
                    // for each entry, so the bag and bulk values can differ if time moves on
                    // between the two calls.
                    Collection bagCollection = collectionList.get(getString(R.string.bag));
                    if (bagCollection != null) {
                        collectionList.get(getString(R.string.bag)).setConfirmedOn(GetDateTime.currentTimeForCollection());
                    }
                    Collection bulkCollection = collectionList.get(getString(R.string.bulk));
                    if (bulkCollection != null) {
                        collectionList.get(getString(R.string.bulk)).setConfirmedOn(GetDateTime.currentTimeForCollection());
                    }

                    // The completion screen receives both details and the updated map.
                    Fragment fragment = new HCECompleteProcessFragment();
                    Bundle args = new Bundle();
                    args.putSerializable("details", details);
                    args.putSerializable("collection", collectionList);
                    fragment.setArguments(args);
                    MainActivity.switchFrahments(fragment);
                } else {
                    Toast.makeText(getActivity(), "Signature is required.", Toast.LENGTH_SHORT).show();
                }
            }
        });


        return mainView;
    }

    // Bin names and colours come from the ColorList table.
    private void setColorListFromDb() {

        ImaDatabase db = new ImaDatabase(getActivity());
        List<ColorList> colorCodeListFromDb = getColorCodeList(db);

        // This needs at least five colour rows. With fewer, get throws IndexOutOfBoundsException.
        // Rows map to bins in cursor order, so row 0 goes to bin 1 and row 4 to bin 5.
        TVbin1.setText(colorCodeListFromDb.get(0).getColor());
        TVbin2.setText(colorCodeListFromDb.get(1).getColor());
        TVbin3.setText(colorCodeListFromDb.get(2).getColor());
        TVbin4.setText(colorCodeListFromDb.get(3).getColor());
        TVbin5.setText(colorCodeListFromDb.get(4).getColor());

        // Color.parseColor throws IllegalArgumentException for a hex string it cannot read, such
        // as one without the leading '#'.
        IMGbin1.setBackgroundColor(Color.parseColor(colorCodeListFromDb.get(0).getHex()));
        IMGbin2.setBackgroundColor(Color.parseColor(colorCodeListFromDb.get(1).getHex()));
        IMGbin3.setBackgroundColor(Color.parseColor(colorCodeListFromDb.get(2).getHex()));
        IMGbin4.setBackgroundColor(Color.parseColor(colorCodeListFromDb.get(3).getHex()));
        IMGbin5.setBackgroundColor(Color.parseColor(colorCodeListFromDb.get(4).getHex()));

    }

    /**
     * Copies every row of the colour cursor into ColorList objects; with no rows the result is an
     * empty list.
     */
    private List<ColorList> getColorCodeList(ImaDatabase db) {
        List<ColorList> colorlist = new ArrayList<ColorList>();
        Cursor cursor = db.getColorCodeList();
        // The count check only skips the loop when the cursor is empty. moveToNext starts before
        // the first row, so every row is read, and the cursor is closed in both cases.
        if (cursor.getCount() > 0) {
            colorlist = new ArrayList<>();
            while (cursor.moveToNext()) {
                ColorList colorCode = new ColorList();
                // getColumnIndex returns -1 when a column is missing, and getString then throws,
                // so the cursor must supply all six named columns.
                colorCode.setId(cursor.getString(cursor.getColumnIndex("id")));
                colorCode.setColor(cursor.getString(cursor.getColumnIndex("color")));
                colorCode.setCode(cursor.getString(cursor.getColumnIndex("code")));
                colorCode.setHex(cursor.getString(cursor.getColumnIndex("hex")));
                colorCode.setFile_path(cursor.getString(cursor.getColumnIndex("file_path")));
                colorCode.setImage(cursor.getString(cursor.getColumnIndex("image")));
                colorlist.add(colorCode);
            }
        }
        cursor.close();
        return colorlist;
    }

    // This is to show the Date, Territory and the completed HCE count.
    private void showSubheader() {
        text_date = (TextView) mainView.findViewById(R.id.text_date);
        text_territory = (TextView) mainView.findViewById(R.id.text_location);
        text_count = (TextView) mainView.findViewById(R.id.text_hcecount);
        // The territory, territory id and user id all come from the application-wide mSupport
        // object.
        mTerritory = ImaApplication.mSupport.getTerritory();
        text_date.setText(GetDateTime.currentTime()); //will set current date.
        text_territory.setText(mTerritory); //Here will set the current territory.
        userId = ImaApplication.mSupport.getUserId();
        ImaDatabase mdatabase = new ImaDatabase(getActivity());
        // Counts completed stops for today's collection date, this user and this territory id. The
        // trailing true is passed through as given to the database query.
        int value = mdatabase.getCompletedHcesCountBasedOnRouteId(GetDateTime.currentTimeForCollection(), userId, ImaApplication.mSupport.getTerritoryId(),true);
        text_count.setText("" + value);
    }


    /**
     * mkdirs also returns false when the directory already exists, so the log line appears on
     * every call after the first. The File is returned either way, under the public Pictures
     * directory.
     */
    public File getAlbumStorageDir(String albumName) {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName);
        if (!file.mkdirs()) {
            LogUtils.e("SignaturePad", "Directory not created");
        }
        return file;
    }

    /**
     * Needs a bag entry in collectionList, because its digisignature is set below with no null
     * check.
     */
    public void saveBitmapToJPG(Bitmap bitmap, File photo) throws IOException {
        Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The PNG bytes are taken from newBitmap before the signature is drawn into it, so the
        // Base64 string reflects newBitmap's contents at this point.
        newBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] byte_arr = stream.toByteArray();
        LogUtils.d("byte array",byte_arr+"");
        String image_str = Base64.encodeToString(byte_arr, Base64.NO_WRAP);
        collectionList.get(getString(R.string.bag)).setDigisignature(image_str);

        // White is painted first so that transparent pixels in the signature come out white in the
        // JPEG, which has no alpha channel.
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, 0, 0, null);
        OutputStream stream1 = new FileOutputStream(photo);
        newBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream1);
        stream1.close();
    }

    /**
     * Returns true only when the JPEG write finishes without an IOException. The photo name is set
     * on the bag entry first, and saveBitmapToJPG then replaces that field with its Base64 string.
     */
    public boolean addSignatureToGallery(Bitmap signature) {
        boolean result = false;
        try {
            String photoName = String.format("Signature_%d.jpg", System.currentTimeMillis());
            collectionList.get(getString(R.string.bag)).setDigisignature(photoName);
            File photo = new File(getAlbumStorageDir("SignaturePad"), photoName);
            saveBitmapToJPG(signature, photo);
            // The media-scanner broadcast asks the system to index the new file so that gallery
            // apps list it.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(photo);
            mediaScanIntent.setData(contentUri);
            ImaApplication.mContext.sendBroadcast(mediaScanIntent);
            result = true;
        } catch (IOException e) {
            LogUtils.e("Exception", e.getMessage());
        }
        return result;
    }


    /**
     * Each bin shows the bag count plus the bulk count. A missing collection, or a value that
     * Integer.parseInt rejects, counts as 0. For example, a bag bin1 of "3" and a bulk bin1 of
     * "abc" shows 3. A null bin string also makes parseInt throw NumberFormatException, so it too
     * counts as 0.
     */
    private void setBagCounts(Collection bagCollection, Collection bulkCollection) {
        try {
            int bag1 = 0, bag2 = 0, bag3 = 0, bag4 = 0, bag5 = 0, total1 = 0, total2 = 0, total3 = 0, total4 = 0, total5 = 0;
            if (bagCollection != null) {
                try {
                    bag1 = Integer.parseInt(bagCollection.getBin1());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                try {
                    bag2 = Integer.parseInt(bagCollection.getBin2());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                try {
                    bag3 = Integer.parseInt(bagCollection.getBin3());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                try {
                    bag4 = Integer.parseInt(bagCollection.getBin4());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                try {
                    bag5 = Integer.parseInt(bagCollection.getBin5());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            if (bulkCollection != null) {
                try {
                    total1 = Integer.parseInt(bulkCollection.getBin1());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                try {
                    total2 = Integer.parseInt(bulkCollection.getBin2());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                try {
                    total3 = Integer.parseInt(bulkCollection.getBin3());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                try {
                    total4 = Integer.parseInt(bulkCollection.getBin4());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                try {
                    total5 = Integer.parseInt(bulkCollection.getBin5());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            IMGbin1.setText("" + (bag1 + total1));
            IMGbin2.setText("" + (bag2 + total2));
            IMGbin3.setText("" + (bag3 + total3));
            IMGbin4.setText("" + (bag4 + total4));
            IMGbin5.setText("" + (bag5 + total5));
        } catch (Exception e) {
            LogUtils.e("Exception", e.getMessage());
        }

    }

    /**
     * Turns the literal text "null" (in any letter case) or an empty string into "0" and returns
     * every other string unchanged. A real null argument throws NullPointerException.
     */
    private String setCount(String mBinval) {
        if (mBinval.equalsIgnoreCase("null") || mBinval.equalsIgnoreCase("")) {
            mBinval = "0";
            return mBinval;
        }
        return mBinval;
    }


    /**
     * Writes the signature as a PNG under the app-private "imageDir" directory and stamps the same
     * "Signature_<millis>.jpg" name on the bag and bulk entries that exist. The file name ends in
     * .jpg although the bytes written are PNG. The Base64 string built first is computed from a
     * blank bitmap of the same size and is never stored. Returns the directory path, not the file
     * path, or null if the write failed.
     */
    private String saveImage(Bitmap finalBitmap) {

        Bitmap newBitmap = Bitmap.createBitmap(finalBitmap.getWidth(), finalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        newBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] byte_arr = stream.toByteArray();
        LogUtils.d("byte array", byte_arr + "");
        String image_str = Base64.encodeToString(byte_arr, Base64.NO_WRAP);

        // Names use the current millisecond, so two saves within the same millisecond would share
        // a name, and the second write would replace the first file.
        String fname = String.format("Signature_%d.jpg", System.currentTimeMillis());
        if (collectionList.get(getString(R.string.bag)) != null)
            collectionList.get(getString(R.string.bag)).setDigisignature(fname);
        if (collectionList.get(getString(R.string.bulk)) != null)
            collectionList.get(getString(R.string.bulk)).setDigisignature(fname);
        LogUtils.v("sign", " sign created :" + fname);
        // The wrapper around the application context only supplies getDir. getActivity must be
        // non-null at this point.
        ContextWrapper cw = new ContextWrapper(getActivity().getApplicationContext());
        // private app directory "imageDir", created if missing
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File mypath = new File(directory, fname);

        FileOutputStream fos = null;
        try {

            // A failure to open or write is logged and returns null, so the caller stays on this
            // screen. If compress throws, fos is left open.
            fos = new FileOutputStream(mypath);

            // Use the compress method on the BitMap object to write image to the OutputStream
            finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (Exception e) {
            LogUtils.e("Exception", e.getMessage());
            return null;
        }
        // The accept handler only checks this value for null and does not use the path itself.
        return directory.getAbsolutePath();
    }

}
