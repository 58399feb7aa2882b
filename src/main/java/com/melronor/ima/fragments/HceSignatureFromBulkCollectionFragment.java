/*
 * Shows a signature screen for confirming a collection at one HCE and hands the signed collection
 * on to the completion screen. onCreateView hides the keyboard and inflates the layout. It fills
 * five bin colour labels from the database colour list, the name, address and bin values from the
 * "details" and "collection" arguments, and a subheader with the date, territory and completed
 * count. Accepting a signed pad calls saveImage, which writes the signature into private app
 * storage and records its file name on the shared collection. It then stamps confirmedOn and
 * switches to HCECompleteProcessFromBulkCollectionFragment with both objects.
 */
package com.melronor.ima.fragments;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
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
import android.view.View.OnClickListener;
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
import com.melronor.ima.location_service.GoogleLocationService;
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
import java.util.List;

public class HceSignatureFromBulkCollectionFragment extends Fragment {

	private View mainView;
	private TextView text_name, text_address, text_date, text_territory,
			text_count, text_metal2;
	private SignaturePad mSignaturePad;
	private Button mClearButton, BTNbackToCollection;
	private ImageView locationUpdate, IMGaccept;
	private HceDetail details;
	/**
	 * Shared with the save methods, which overwrite its digisignature, and passed on unchanged
	 * otherwise to the next fragment.
	 */
	private Collection collection;
	private TextView TVbin1, TVbin2, TVbin3, TVbin4, TVbin5, IMGbin1, IMGbin2,
			IMGbin3, IMGbin4, IMGbin5;
	private String userId, mTerritory;
	private String time;
	/**
	 * Set only by the pad's onSigned and onClear callbacks; the accept handler proceeds only while
	 * it is true.
	 */
	private boolean isSigned;

	/**
	 * Runs on every start of the fragment, so returning to this screen sends the location service
	 * another start command.
	 */
	@Override
	public void onStart() {
		super.onStart();
		getActivity().startService(
				new Intent(getActivity(), GoogleLocationService.class));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		FragmentActivity faActivity = getActivity();
		if (faActivity != null) {
			// Keeps the keyboard hidden on this screen and dismisses it if a focused view from the
			// previous screen still shows it.
			faActivity.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			InputMethodManager imm = (InputMethodManager) faActivity
					.getSystemService(Context.INPUT_METHOD_SERVICE);

			View currentFocus = getActivity().getCurrentFocus();
			if (currentFocus != null) {
				imm.hideSoftInputFromWindow(currentFocus.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}

		}

		mainView = inflater.inflate(R.layout.fragment_dailycollectionsign,
				container, false);

		text_name = (TextView) mainView.findViewById(R.id.textView1);
		text_address = (TextView) mainView.findViewById(R.id.textView2);
		TVbin1 = (TextView) mainView.findViewById(R.id.TVbin1);
		TVbin2 = (TextView) mainView.findViewById(R.id.TVbin2);
		TVbin3 = (TextView) mainView.findViewById(R.id.TVbin3);
		TVbin4 = (TextView) mainView.findViewById(R.id.TVbin4);
		TVbin5 = (TextView) mainView.findViewById(R.id.TVbin5);
		IMGbin1 = (TextView) mainView.findViewById(R.id.IMGbin1);
		IMGbin1.setSelected(true);
		IMGbin2 = (TextView) mainView.findViewById(R.id.IMGbin2);
		IMGbin2.setSelected(true);
		IMGbin3 = (TextView) mainView.findViewById(R.id.IMGbin3);
		IMGbin3.setSelected(true);
		IMGbin4 = (TextView) mainView.findViewById(R.id.IMGbin4);
		IMGbin4.setSelected(true);
		IMGbin5 = (TextView) mainView.findViewById(R.id.IMGbin5);
		IMGbin5.setSelected(true);
		// Must come after the five IMGbin views are found, because it also sets their background
		// colours.
		setColorListFromDb();

		IMGaccept = (ImageView) mainView.findViewById(R.id.image_accept);
		
		BTNbackToCollection = (Button) mainView.findViewById(R.id.BTNbackToCollection);

		// Without arguments, details and collection stay null and the bin text just below fails,
		// so callers must always pass "collection". Empty address parts are skipped, for example
		// "1 High St", "" and "Leeds" give "1 High St,Leeds".
		if (getArguments() != null) {
			details = (HceDetail) getArguments().getSerializable("details");
			text_name.setText(details.getHceName() + "-"
					+ details.getAffiliation());
			String address = details.getAddress1();
			if (!details.getAddress2().equals(""))
				address = address + "," + details.getAddress2();
			if (!details.getAddress3().equals(""))
				address = address + "," + details.getAddress3();
			text_address.setText(address);

			collection = (Collection) this.getArguments().getSerializable(
					"collection");

		}

		IMGbin1.setText(collection.getBin1());
		IMGbin2.setText(collection.getBin2());
		IMGbin3.setText(collection.getBin3());
		IMGbin4.setText(collection.getBin4());
		IMGbin5.setText(collection.getBin5());
		showSubheader();

		locationUpdate = (ImageView) mainView.findViewById(R.id.imageView6);
		locationUpdate.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only details and the flag 1 are passed; the location screen does not receive the
				// collection.
				Fragment fragment = new HCELocationForBulkFragment();
				Bundle args = new Bundle();
				args.putSerializable("details", details);
				args.putInt("value", 1);
				fragment.setArguments(args);
				MainActivity.switchFrahments(fragment);
			}
		});
		mSignaturePad = (SignaturePad) mainView.findViewById(R.id.signature_pad);
		mClearButton = (Button) mainView.findViewById(R.id.but_clear);

		// The accept image stays enabled after both signing and clearing, so it is isSigned, not
		// the button state, that blocks an unsigned accept.
		mSignaturePad
				.setOnSignedListener(new SignaturePad.OnSignedListener() {
					@Override
					public void onSigned() {
						IMGaccept.setEnabled(true);
						mClearButton.setEnabled(true);
						isSigned = true;

					}

					@Override
					public void onClear() {
						IMGaccept.setEnabled(true);
						mClearButton.setEnabled(false);
						isSigned = false;

					}

				});

		mClearButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mSignaturePad.clear();

			}
		});
		
		BTNbackToCollection.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Returns to the previous screen without touching the collection.
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});

		IMGaccept.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if(isSigned){
				Bitmap signatureBitmap = mSignaturePad.getSignatureBitmap();

				// A signature that could not be stored keeps the crew here to try again.
				if (saveImage(signatureBitmap) == null) {
					Toast.makeText(getActivity(), "Signature could not be saved.", Toast.LENGTH_SHORT).show();
					return;
				}
				// Reached only after the image is stored, so confirmedOn is set only for a
				// collection that has a saved signature file name.
				collection.setConfirmedOn(GetDateTime.currentTimeForCollection());

				 Fragment fragment = new HCECompleteProcessFromBulkCollectionFragment();
				 Bundle args = new Bundle();
				 args.putSerializable("details", details);
				 args.putSerializable("collection", collection);
				 fragment.setArguments(args);
				 MainActivity.switchFrahments(fragment);
			} else {
				Toast.makeText(getActivity(), "Signature is required.", Toast.LENGTH_SHORT).show();
				}
			}
		});

		return mainView;
	}

	/**
	 * Maps the first five colour rows, in cursor order, to bins 1 to 5. The table needs at least
	 * five rows, and each hex value must be in a form Color.parseColor accepts, such as "#RRGGBB".
	 */
	private void setColorListFromDb() {
		ImaDatabase db = new ImaDatabase(getActivity());
		List<ColorList> colorList = new ArrayList<ColorList>();
		colorList = getColorCodeList(db);
		TVbin1.setText(colorList.get(0).getColor());
		TVbin2.setText(colorList.get(1).getColor());
		TVbin3.setText(colorList.get(2).getColor());
		TVbin4.setText(colorList.get(3).getColor());
		TVbin5.setText(colorList.get(4).getColor());

		IMGbin1.setBackgroundColor(Color.parseColor(colorList.get(0).getHex()));
		IMGbin2.setBackgroundColor(Color.parseColor(colorList.get(1).getHex()));
		IMGbin3.setBackgroundColor(Color.parseColor(colorList.get(2).getHex()));
		IMGbin4.setBackgroundColor(Color.parseColor(colorList.get(3).getHex()));
		IMGbin5.setBackgroundColor(Color.parseColor(colorList.get(4).getHex()));

	}

	/**
	 * Builds one ColorList per cursor row and copies all six columns. With no rows the list is
	 * empty, and the cursor is closed in both cases.
	 */
	private List<ColorList> getColorCodeList(ImaDatabase db) {
		List<ColorList> lstColorList = new ArrayList<ColorList>();
		Cursor cursor = db.getColorCodeList();
		if (cursor.getCount() > 0) {
			lstColorList = new ArrayList<ColorList>();
			ColorList ColorListObj = new ColorList();
			while (cursor.moveToNext()) {
				ColorListObj = new ColorList();
				ColorListObj.setId(cursor.getString(cursor.getColumnIndex("id")));
				ColorListObj.setColor(cursor.getString(cursor.getColumnIndex("color")));
				ColorListObj.setCode(cursor.getString(cursor.getColumnIndex("code")));
				ColorListObj.setHex(cursor.getString(cursor.getColumnIndex("hex")));
				ColorListObj.setFile_path(cursor.getString(cursor.getColumnIndex("file_path")));
				ColorListObj.setImage(cursor.getString(cursor.getColumnIndex("image")));
				lstColorList.add(ColorListObj);
			}
		}
		cursor.close();
		return lstColorList;
	}

	/**
	 * The count covers HCEs completed for today's collection date, the current user and the
	 * territory id, with the final flag passed as true.
	 */
	private void showSubheader() {
		text_date = (TextView) mainView.findViewById(R.id.text_date);
		text_territory = (TextView) mainView.findViewById(R.id.text_location);
		text_count = (TextView) mainView.findViewById(R.id.text_hcecount);

		mTerritory = ImaApplication.mSupport.getTerritory();
		text_date.setText(GetDateTime.currentTime());
		text_territory.setText(mTerritory);

		userId = ImaApplication.mSupport.getUserId();

		ImaDatabase db = new ImaDatabase(getActivity());

		int count = db.getCompletedHcesCountBasedOnRouteId(
				GetDateTime.currentTimeForCollection(), userId,
				ImaApplication.mSupport.getTerritoryId(), true);
		text_count.setText(count + "");

	}

	/**
	 * mkdirs also returns false when the folder already exists, so the log line appears on every
	 * call after the first, and the File is returned either way.
	 */
	public File getAlbumStorageDir(String albumName) {
		// Get the directory for the user's public pictures directory.
		File file = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES), albumName);
		if (!file.mkdirs()) {
			LogUtils.e("SignaturePad", "Directory not created");
		}
		return file;
	}

	/**
	 * The Base64 value comes from newBitmap before the canvas draws on it. The canvas then paints
	 * white under the signature, so transparent areas become white in the JPEG written at quality
	 * 80. It also replaces whatever digisignature held before.
	 */
	public void saveBitmapToJPG(Bitmap bitmap, File photo) throws IOException {
		Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Config.ARGB_8888);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		newBitmap.compress(CompressFormat.PNG, 100, stream);
		byte[] byte_arr = stream.toByteArray();
		LogUtils.d("byte array", byte_arr + "");

		String sign = Base64.encodeToString(byte_arr, Base64.NO_WRAP);

		collection.setDigisignature(sign);

		Canvas canvas = new Canvas(newBitmap);
		canvas.drawColor(Color.WHITE);
		canvas.drawBitmap(bitmap, 0, 0, null);
		OutputStream stream1 = new FileOutputStream(photo);
		newBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream1);
		stream1.close();
	}

	/**
	 * Sets digisignature to the file name, but saveBitmapToJPG then replaces it with its Base64
	 * string, so after success the collection holds Base64 rather than the name. Returns true only
	 * if no IOException occurred, after asking the media scanner to index the new file.
	 */
	public boolean addSignatureToGallery(Bitmap signature) {
		boolean result = false;
		try {

			String photoName = String.format("Signature_%d.jpg",
					System.currentTimeMillis());

			collection.setDigisignature(photoName);

			File photo = new File(getAlbumStorageDir("SignaturePad"), photoName);
			saveBitmapToJPG(signature, photo);
			Intent mediaScanIntent = new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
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
	 * Maps "null" or "" in any letter case to "0" and returns anything else unchanged, for example
	 * "NULL" gives "0" and "7" gives "7".
	 */
	private String setCount(String countStr) {

		if (countStr.equalsIgnoreCase("null") || countStr.equalsIgnoreCase("")) {
			countStr = "0";
		}
		return countStr;
	}

	// Stores the signature as a PNG in the private "imageDir" and keeps its file name on the collection.
	private String saveImage(Bitmap finalBitmap) {
		// Like saveBitmapToJPG, this encodes a new blank bitmap of the same size, not the drawn
		// signature.
		Bitmap newBitmap = Bitmap.createBitmap(finalBitmap.getWidth(),
				finalBitmap.getHeight(), Config.ARGB_8888);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		newBitmap.compress(CompressFormat.PNG, 100, stream);
		byte[] byte_arr = stream.toByteArray();
		LogUtils.d("byte array", byte_arr + "");

		String sign = Base64.encodeToString(byte_arr, Base64.NO_WRAP);

		collection.setDigisignature(sign);

		// The millisecond timestamp makes the name unique per save, for example
		// Signature_<millis>.jpg, and each retry after a failure gets a new name.
		String fname = String.format("Signature_%d.jpg",
				System.currentTimeMillis());

		// From here on the digisignature holds the file name, not the Base64 string set just
		// above. The same name is set again after the write; a failed write returns null.
		collection.setDigisignature(fname);
		LogUtils.v("sign", " sign created :" + fname);
		ContextWrapper cw = new ContextWrapper(getActivity()
				.getApplicationContext());

		// getDir creates the folder on first use under the app's private data directory, so no
		// storage permission is needed here.
		File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);

		File mypath = new File(directory, fname);

		FileOutputStream fos = null;
		try {

			// The caller treats any exception here as a failed save and keeps the user on this
			// screen. The collection still holds the new file name at that point.
			fos = new FileOutputStream(mypath);

			// The quality value is ignored for PNG, which is lossless, so the file keeps the pad's
			// bitmap exactly.
			finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
		} catch (Exception e) {
			LogUtils.e("Exception", e.getMessage());
			return null;
		}

		// Set again once the file is written.
		collection.setDigisignature(fname);

		// Returns the folder, not the file, or null when the write failed. Callers join it with
		// the collection's digisignature to find the image.
		return directory.getAbsolutePath();
	}

}
