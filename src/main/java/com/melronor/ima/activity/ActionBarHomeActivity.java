/*
 * Stripped-down action bar base for screens that extend it: after the parent's creation it hides
 * the up arrow, title, icon and logo, and up navigation closes this activity before handing back
 * the parent's intent.
 */
package com.melronor.ima.activity;

import android.app.ActionBar;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.os.Bundle;

import com.melronor.ima.base.BaseActivity;

public class ActionBarHomeActivity extends BaseActivity {
	
	private void setUpActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setIcon(null);
		actionBar.setDisplayUseLogoEnabled(false);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setUpActionBar();
	}
	
	@Override
	public Intent getParentActivityIntent() {
		// Finishing here means an up request closes the current screen before the platform looks
		// at the parent intent.
		finish();
		return super.getParentActivityIntent();
	}
	
	@Override
	public void onCreateNavigateUpTaskStack(TaskStackBuilder builder) {
		super.onCreateNavigateUpTaskStack(builder);
	}
}
