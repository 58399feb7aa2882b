/*
 * Screen that shows the HCE collection layout under the stripped action bar and finish-on-up
 * behaviour it inherits from ActionBarHomeActivity.
 */
package com.melronor.ima.activity;

import android.os.Bundle;

import com.windsonline.ima.R;

public class HceCollectionActivity extends ActionBarHomeActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hce_collection);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
