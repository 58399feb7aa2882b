/*
 * Home screen with two tiles: settings opens HceSettingsFragment, and daily collection opens
 * QR-code scanning only once a territory has been chosen, otherwise it shows a toast. It also
 * holds a helper that downloads an image from a URL into a Drawable.
 */
package com.melronor.ima.fragments;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.melronor.ima.ImaApplication;
import com.melronor.ima.activity.MainActivity;
import com.melronor.ima.util.LogUtils;
import com.windsonline.ima.R;

import java.io.InputStream;
import java.net.URL;

public class HceMainFragment extends Fragment {

	private ImageView dailycollection;
	private ImageView settings;

	private View mainView;
	private Button showActivity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.fragment_home, container, false);
		settings = (ImageView) mainView.findViewById(R.id.image_settings);
		dailycollection = (ImageView) mainView.findViewById(R.id.image_dailycollect);
		settings.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Fragment fragment = new HceSettingsFragment();
				MainActivity.switchFrahments(fragment);
			}
		});

		
		dailycollection.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				String mTerritory = ImaApplication.mSupport.getTerritory();
				// A null or empty territory blocks scanning, because later collection screens rely
				// on a selected territory.
				if (mTerritory != null && !mTerritory.equals("")) {
					Fragment fragment = new HCEQrCodeScanningFragment();
					MainActivity.switchFrahments(fragment);
				} else {
					Toast.makeText(getActivity(), R.string.select_territory,
							Toast.LENGTH_LONG).show();
				}
			}
		});
		return mainView;

	}

	/**
	 * This does network I/O and must not run on the main thread. It returns null on any failure.
	 * The stream is decoded once and closed when done.
	 */
	private Drawable LoadImageFromWeb(String url, String src_name) {
		// URL.getContent is cast to InputStream; try-with-resources closes it on both success and
		// failure.
		try (InputStream is = (InputStream) new URL(url).getContent()) {
			Drawable d = Drawable.createFromStream(is, src_name);

			// Undecodable data makes createFromStream return null, and content that is not a
			// bitmap fails the cast. Both exceptions land in the catch and give null.
			Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
			return new BitmapDrawable(bitmap);
		} catch (Exception e) {
			LogUtils.e("LoadImageFromWeb", e.getMessage());
			return null;
		}
	}

}
