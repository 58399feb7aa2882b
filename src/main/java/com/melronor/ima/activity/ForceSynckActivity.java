/*
 * Manual sync screen with no title bar. OK starts UpdateSqliteDbFromServer with this activity as
 * its completion listener, and completion shows an "updated" toast and closes the screen. Cancel,
 * back and completion each clear the ForceSynckActivity visible flag in ImaApplication and finish.
 */
package com.melronor.ima.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.melronor.ima.ImaApplication;
import com.melronor.ima.base.BaseActivity;
import com.melronor.ima.offline_online_synck.UpdateSqliteDbFromServer;
import com.melronor.ima.util.LogUtils;
import com.windsonline.ima.R;

public class ForceSynckActivity extends BaseActivity implements UpdateSqliteDbFromServer.SynckCompletListnerFromForceSynck, View.OnClickListener {
private String TAG= "ForceSynckActivity";
	Button BTNcancel, BTNok;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setContentView(R.layout.activity_forcesynck);
		BTNcancel = (Button) findViewById(R.id.BTNcancel);
		BTNok = (Button) findViewById(R.id.BTNok);
		BTNcancel.setOnClickListener(this);
		BTNok.setOnClickListener(this);

	}


	@Override
	public void onSynckCompletListnerFromForceSynckCompleted() {
		Toast.makeText(this, getString(R.string.updated), Toast.LENGTH_SHORT).show();
		finish();
		// finish only schedules teardown, so clearing the flag after it still runs in this call.
		ImaApplication.setForceSynckActivityVisibleStatus(false);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.BTNcancel:// close the current page
			ImaApplication.setForceSynckActivityVisibleStatus(false);
			finish();
			break;

		case R.id.BTNok:// sync data
			try {
				// Errors raised while building or starting the sync are only logged, and the
				// screen stays open.
				UpdateSqliteDbFromServer updateSqliteDbFromServer = new UpdateSqliteDbFromServer(this);
				updateSqliteDbFromServer.execute();
			} catch (Exception e) {
				LogUtils.e("Exception", e.getMessage());
			}

			break;
		}
	}

	/**
	 * Opens MainActivity, clears the visible flag and closes this screen.
	 */
	private void startMainActivity() {
		Intent main = new Intent(this, MainActivity.class);
		this.startActivity(main);
		ImaApplication.setForceSynckActivityVisibleStatus(false);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Skips super so back takes the same path as Cancel, flag first.
		ImaApplication.setForceSynckActivityVisibleStatus(false);
		finish();
	}

}
