/*
 * Shows the signed-in user's profile and links to password reset and profile editing. The profile
 * row is read from the shared application database by the user's id, then written into the name,
 * address, phone and email views, and a stored image is loaded from the app-private "imageDir"
 * folder. Profile details are filled twice: once directly in onCreateView, and again when
 * AsyncTaskProfile finishes its background call. Separate helpers save a bitmap as a JPEG in the
 * public Pictures/SignaturePad folder and ask the media scanner to index it.
 */
package com.melronor.ima.fragments;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.melronor.ima.ImaApplication;
import com.melronor.ima.activity.MainActivity;
import com.melronor.ima.activity.ResetActivity;
import com.melronor.ima.async.GenericTask;
import com.melronor.ima.db.ImaDatabase;
import com.melronor.ima.http.HttpException;
import com.melronor.ima.support.Profile;
import com.melronor.ima.util.ImageUtils;
import com.melronor.ima.util.LogUtils;
import com.windsonline.ima.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONException;

public class ProfileFragment extends Fragment {
	private static Bitmap profileImage;
	private static Bitmap defaultImage;
	private int radius;
	private ImaDatabase mDatabase;
	private ImageView editprofile, userPicture;
	private TextView changepassword;
	private String mName, mEmail, mMobile;
	private String myid;
	public Profile mProfile;
	private GenericTask mUpdateTask;
	private Profile profileInfo;
	private static final int GALLERY = 1;
	private String filepath;
	private String my_username;
	private BitmapDrawable abmp;
	private int REQUIRED_WIDTH;
	private int REQUIRED_HIGHT;

	private String TAG = "ProfileFragment";
	View mainView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		mainView = inflater.inflate(R.layout.fragment_profile, container, false);
		myid = ImaApplication.getMyselfId();
		// onPostExecute is posted to the main thread, which is busy running this method, so
		// mDatabase and the views are set before it can run.
		new AsyncTaskProfile().execute();
		mDatabase = getDb();
		userPicture = (ImageView) mainView.findViewById(R.id.imageView1);
		editprofile = (ImageView) mainView.findViewById(R.id.image_edit);
		changepassword = (TextView) mainView
				.findViewById(R.id.text_changepassword);
		changepassword.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(getActivity(), ResetActivity.class);
				startActivity(intent);
			}
		});
		editprofile.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MainActivity.switchFrahments(new ProfileFragmentEdit());
			}
		});

		// The layout's placeholder image must be a BitmapDrawable, or this cast throws; it is read
		// before a stored profile image can replace it.
		abmp = (BitmapDrawable) userPicture.getDrawable();
		defaultImage = abmp.getBitmap();
		radius = defaultImage.getWidth() / 2;
		showProfileDetails();

		return mainView;
	}

	/**
	 * path is relative to the app-private "imageDir" directory; a missing file is only logged, and
	 * AQuery loads the image scaled toward a target width of 300 pixels.
	 */
	private void loadImageFromStorage(String path, ImageView imageView) {

		try {
			ContextWrapper cw = new ContextWrapper(getActivity()
					.getApplicationContext());
			File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
			File f = new File(directory.getAbsolutePath(), path);
			if (f.exists()) {

				AQuery aq = new AQuery(getActivity());

				aq.id(imageView).image(f, 300);

			} else {

				LogUtils.v("println", "IMAGE not exist");

			}
		} catch (Exception e) {
			LogUtils.e("Exception", e.getMessage());
		}

	}

	/**
	 * Reads "profile.jpg" from the app files directory, which is a different folder from the
	 * "imageDir" used by loadImageFromStorage.
	 */
	private void showProfilePicture() {

		String filepath = getActivity().getFilesDir() + File.separator
				+ "profile.jpg";
		File f = new File(filepath);
		if (f.exists()) {
			Bitmap myBitmap = ImageUtils.getBitmap(getActivity(),
					"profile.jpg");
			userPicture.setImageBitmap(myBitmap);
		}

	}

	protected void openPhotoLibraryMenu() {
		Intent mediaPickIntent = new Intent(Intent.ACTION_PICK);
		mediaPickIntent.setType("image/*");
		startActivityForResult(Intent.createChooser(mediaPickIntent,
				"Select Picture"), GALLERY);
	}

	protected void onUpdateBegin() {

	}

	protected void onUpdateFailure(Object result) {

	}

	protected void onUpdateSuccess() {

	}

	protected void updateProgress(String message) {

	}

	/*-----------------------------TOP PROFILE INFO UPDATE------------------------------*/
			private void showProfileDetails() {
				// null comes back when the database reference is null or parseProfile yields
				// nothing; the views are then left as inflated.
				profileInfo = getProfileInfo();
				if (profileInfo != null) {
					setProfileInfo(profileInfo);
				} else {
					LogUtils.d(TAG, "Unable to get profile details");
				}
			}

			private void setProfileInfo(Profile profile) {
				((TextView) mainView.findViewById(R.id.text_name))
						.setText(profile.getsFirstName() + " "
								+ profile.getsLastName());

				// An empty address hides the text_username view, which otherwise shows the
				// address.
				if(profile.getsAddress().equals("")){
					((TextView) mainView.findViewById(R.id.text_username)).setVisibility(View.GONE);
				}else{
					((TextView) mainView.findViewById(R.id.text_username))
					.setText(profile.getsAddress());
				}

				
				((TextView) mainView.findViewById(R.id.text_phone))
						.setText(profile.getsPhone());
				((TextView) mainView.findViewById(R.id.text_mail))
						.setText(profile.getsEmail());
				
				// The image is requested only when a stored file name is present.
				if (!profile.getProfileImage().equals("")) {
					loadImageFromStorage(profile.getProfileImage(), userPicture);
				}

			}

			public boolean addSignatureToGallery(Bitmap signature) {
				boolean result = false;
				try {
					// The millisecond timestamp gives each save its own name, such as
					// Signature_123456789.jpg.
					File photo = new File(
							getAlbumStorageDir("SignaturePad"),
							String.format("Signature_%d.jpg",
									System.currentTimeMillis()));
					saveBitmapToJPG(signature, photo);
					Intent mediaScanIntent = new Intent(
							Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					Uri contentUri = Uri.fromFile(photo);
					mediaScanIntent.setData(contentUri);
					// The scan broadcast makes the new file show up in gallery apps.
					ImaApplication.mContext.sendBroadcast(mediaScanIntent);
					result = true;
				} catch (IOException e) {
					LogUtils.e("Exception", e.getMessage());
					result = false;
				}

				return result;
			}

			/**
			 * The source is drawn onto a white ARGB_8888 canvas before encoding, so transparent
			 * pixels come out white in the JPEG, which has no alpha channel; the JPEG is written
			 * at quality 80.
			 */
			public void saveBitmapToJPG(Bitmap bitmap, File photo) throws IOException {
				Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(),
						bitmap.getHeight(),Bitmap.Config.ARGB_8888);
				ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
				newBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream1);
				byte[] byteArray = stream1.toByteArray();
				Canvas canvas = new Canvas(newBitmap);
				canvas.drawColor(Color.WHITE);
				canvas.drawBitmap(bitmap, 0f, 0f, null);
				OutputStream stream = new FileOutputStream(photo);
				newBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
				stream.close();
			}

			public File getAlbumStorageDir(String albumName) {
				// Get the directory for the user's public pictures directory.
				File file = new File(
						Environment
								.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
						albumName);
				// mkdirs also returns false when the folder already exists, so this log can appear
				// on success, and the file is returned either way.
				if (!file.mkdirs()) {
					LogUtils.e("SignaturePad", "Directory not created");
				}
				return file;
			}

			private Profile getProfileInfo() {
				Profile profile = null;

				// The cursor and the shared database are both closed after parsing, and each later
				// call uses the same ImaApplication.mDatabase instance again.
				if (mDatabase != null) {
					Cursor profileInfo = mDatabase
							.getUserInfoByIdMainActivity(myid);
					profile = Profile.parseProfile(profileInfo);
					profileInfo.close();
					mDatabase.close();
				}

				return profile;
			}

			private ImaDatabase getDb() {
				return ImaApplication.mDatabase;
			}

	/**
	 * Runs the remote name lookup off the main thread; HttpException and JSONException are only
	 * logged, and the result is always null.
	 */
	private class AsyncTaskProfile extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... arg0) {
			try {

				my_username = ImaApplication.getMyselfNameProfile(true);

			} catch (HttpException e) {
				LogUtils.e("Exception", e.getMessage());
			} catch (JSONException e) {
				LogUtils.e("Exception", e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);
			 // Re-reads the profile from the database on the UI thread, whether the background
			 // call succeeded or failed.
			 showProfileDetails();

		}

	}

}
