/*
 * Collects today's HCE settings for one territory and sends them to the server: the territory, a
 * vehicle, the receipt start, and the in-charge, supervisor, driver and picker names. onCreateView
 * binds the views and loads the territory rows from the database. onActivityCreated and onResume
 * then select the territory id held by the application. Choosing a territory clears the form and
 * refills it from any settings stored for that territory and the current user. Submitting
 * validates every field, checks connectivity on a worker thread and then runs SettingsTask. The
 * task first wipes old data when the day has changed, then posts the settings, and the task
 * listener reports the outcome through TaskFeedback dialogs.
 */
package com.melronor.ima.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.melronor.ima.Authentication;
import com.melronor.ima.ImaApplication;
import com.melronor.ima.activity.LoginActivity;
import com.melronor.ima.activity.MainActivity;
import com.melronor.ima.async.GenericTask;
import com.melronor.ima.db.DateHelper;
import com.melronor.ima.db.ImaDatabase;
import com.melronor.ima.http.HttpException;
import com.melronor.ima.http.ResponseException;
import com.melronor.ima.pojo.VehicleList;
import com.melronor.ima.support.FeedBackListener;
import com.melronor.ima.support.ImaSupport;
import com.melronor.ima.support.NetworkStatus;
import com.melronor.ima.support.ServerTime;
import com.melronor.ima.support.SettingsResponse;
import com.melronor.ima.support.SettingsToday;
import com.melronor.ima.support.TaskAdapter;
import com.melronor.ima.support.TaskFeedback;
import com.melronor.ima.support.TaskListener;
import com.melronor.ima.support.TaskParams;
import com.melronor.ima.support.TaskResult;
import com.melronor.ima.support.Territory;
import com.melronor.ima.util.GetDateTime;
import com.melronor.ima.util.GetDeviceId;
import com.melronor.ima.util.LogUtils;
import com.windsonline.ima.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Handles clicks for the submit and cancel buttons itself; every other view gets its own anonymous
 * listener in onCreateView.
 */
public class HceSettingsFragment extends Fragment implements View.OnClickListener {

	/**
	 * On the territory spinner, position 0 is treated as "no territory". On SPNvehicle, position 0
	 * is the "Select" placeholder whenever the vehicle table has rows.
	 */
	private Spinner territory_selection, SPNvehicle;
	private Button submit_button;
	private Button submit_cancel;
	View mainView;
	private EditText submit_receipt, submit_inCharge, submit_superviser, submit_driver,
			submit_picker;
	private SimpleAdapter mAdapter;
	/**
	 * Each map holds one territory row under the keys "id" and "name". mterritory is the same list
	 * handed to mAdapter, so adapter positions equal list indexes.
	 */
	private List<HashMap<String, String>> territory, mterritory;
	/**
	 * These follow the spinner and become empty strings at position 0; territory_id is what gets
	 * submitted and checked by doUpdate.
	 */
	protected String territory_id, territory_name;
	private String mTerritory;
	/**
	 * Kept so doUpdate can ignore taps while a submit is running and onDestroy can cancel it.
	 */
	private GenericTask mSettingsTask;
	private ArrayAdapter<String> array_adapter;
	private ImaDatabase mDatabase;
	/**
	 * Both are written by SettingsTask on its background thread; mSettings is read afterwards by
	 * onUpdationSuccess.
	 */
	public SettingsResponse response;
	public SettingsToday mSettings;
	private SharedPreferences mPreferences;
	private String my_username, myid;
	/**
	 * A snapshot of the form taken by doUpdate; SettingsTask reads mReceiptStart again when it
	 * completes the settings object.
	 */
	private String mVehicleNo, mInCharge, mSuperViser, mDriver, mPicker, mReceiptStart;
	private Calendar calendar;
	private String TAG = "HceSettingsFragment";
	private ProgressDialog progress;
	private ImageView button_previousSettings;
	private TextView text_previousSettings;
	private LinearLayout layout_previousSettings;
	private SettingsToday settingsInfo;
	/**
	 * The territory id held by the application, read once in onCreateView. It drives preselection
	 * and the previous-settings links, unlike territory_id, which follows the spinner.
	 */
	private String territoryid;
	/**
	 * Indexes match SPNvehicle positions, which doUpdate and setSettingsInfo rely on.
	 * getVehiclesFromDb replaces this list only when the vehicle table has rows.
	 */
	ArrayList<VehicleList> list = new ArrayList<VehicleList>();


    /**
     * Runs after onCreateView, so territory and the spinner adapter already exist. It selects the
     * row whose "id" equals territoryid and skips rows without an id. The selection listener then
     * clears the form and loads that territory's saved settings.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!territoryid.equals("")) {
            for (int i = 0; i < territory.size(); i++) {
                String iterate_id = territory.get(i).get("id");
                if (iterate_id == null)
                    continue;
                if (iterate_id.equals(territoryid)) {
                    territory_selection.setSelection(i);
                    break;
                }
            }
        }

        // The vehicle spinner is filled here, after the view exists, rather than in onCreateView.
        setVihicleList();


    }

    /**
     * Reloads the vehicle rows and rebuilds the spinner adapter, keeping list and spinner
     * positions in step.
     */
    private void setVihicleList() {
        getVehiclesFromDb();

        setVehicleSpinner();
    }

    private void setVehicleSpinner() {

        // With no rows the spinner keeps its old adapter. An empty spinner reports position -1,
        // which doUpdate handles.
        if (list.size() > 0) {
            ArrayList<String> vehiclelistAdapter = new ArrayList<>();

            // The loop variable hides the field of the same name. Each entry's name becomes one
            // label, so label i describes list entry i.
            for (VehicleList list : list) {
                vehiclelistAdapter.add(list.getVname());
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                    R.layout.spinner_layout, vehiclelistAdapter);
            SPNvehicle.setAdapter(adapter);
        }

    }

    /**
     * Builds the list as the placeholder followed by one entry per cursor row. For example, three
     * vehicle rows give four entries, with the vehicles at indexes 1 to 3.
     */
    private void getVehiclesFromDb() {
        Cursor cursr = ImaDatabase.getInstance(getActivity()).getVehicleList();
        if (cursr.getCount() > 0) {
            list = new ArrayList<>();


            // The placeholder has no id, which is why setSettingsInfo starts matching at 1 and
            // doUpdate rejects positions below 1.
            VehicleList vehicleList1 = new VehicleList();
            vehicleList1.setVname("Select");
            list.add(vehicleList1);

            while (cursr.moveToNext()) {
                VehicleList vehicleList = new VehicleList();

                vehicleList.setId(cursr.getString(cursr.getColumnIndex("id")));
                vehicleList.setVname(cursr.getString(cursr.getColumnIndex("name")));


                list.add(vehicleList);
            }
        }
    }

    /**
     * Inflates the layout, reads the territory, territory id and preferences from the application,
     * binds the views and listeners, and reads the user's id and name. It finishes by showing the
     * date and loading the territory spinner.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.fragment_settingsnew, container, false);
		mDatabase = getDb();
		mTerritory = ImaApplication.mSupport.getTerritory();
		territoryid = ImaApplication.getTerritoryId();
		mPreferences = PreferenceManager.getDefaultSharedPreferences(ImaApplication.mContext);
		button_previousSettings = (ImageView) mainView.findViewById(R.id.image_previous);
		text_previousSettings = (TextView) mainView.findViewById(R.id.textView33);
		layout_previousSettings = (LinearLayout) mainView.findViewById(R.id.previous);
		territory_selection = (Spinner) mainView.findViewById(R.id.spin);
        submit_button = (Button) mainView.findViewById(R.id.settings_submit);
		submit_button.setOnClickListener(this);
        submit_cancel = (Button) mainView.findViewById(R.id.settings_cancel);
		submit_cancel.setOnClickListener(this);
		submit_receipt = (EditText) mainView.findViewById(R.id.receipt_start);
		// Each text field takes sentence-capitalised text.
		submit_receipt.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        SPNvehicle = (Spinner) mainView.findViewById(R.id.SPNvehicle);// Spiner for vehicle no
        submit_inCharge = (EditText) mainView.findViewById(R.id.in_charge);
        submit_inCharge.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        submit_superviser = (EditText) mainView.findViewById(R.id.super_viser);
        submit_superviser.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        submit_driver = (EditText) mainView.findViewById(R.id.driver);
        submit_driver.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        submit_picker = (EditText) mainView.findViewById(R.id.picker);
        submit_picker.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // Each field gets its own watcher instance, which clears that field's error once it has
        // text again.
        submit_receipt.addTextChangedListener(new MyTextChangeListener());
        submit_inCharge.addTextChangedListener(new MyTextChangeListener());
        submit_superviser.addTextChangedListener(new MyTextChangeListener());
        submit_driver.addTextChangedListener(new MyTextChangeListener());
        submit_picker.addTextChangedListener(new MyTextChangeListener());
		// Both the icon and the label load settings for the application's territoryid, not for the
		// territory currently chosen in the spinner.
		button_previousSettings.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				LogUtils.v("println", "terriroy id " + territoryid);
				getSettingsDetails(territoryid);
			}
		});
		text_previousSettings.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				getSettingsDetails(territoryid);
			}
		});
		territory_selection
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> adapterView,
							View view, int position, long arg3) {
						// The form is cleared on every selection, including position 0, so values
						// never carry over from one territory to another.
						clearFields();
						// For example, picking row 2 reads "id" and "name" from adapter row 2 and
						// loads that territory's stored settings; row 0 blanks both ids instead.
						if (position != 0) {
							HashMap<String, String> map = (HashMap<String, String>) mAdapter
									.getItem(position);
							territory_id = map.get("id");
							territory_name = map.get("name");
							getSettingsDetails(territory_id);
						} else {
							territory_name = "" ;
							territory_id = "";
						}

					}

					@Override
					public void onNothingSelected(AdapterView<?> adapterView) {
					}
				});

		// myid is the user key for the stored-settings query and for the submitted settings.
		myid = ImaApplication.getMyselfId();
		try {
			// A failed name lookup is only logged, and my_username stays null.
			my_username = ImaApplication.getMyselfName(false);
		} catch (HttpException e) {
			LogUtils.e("Exception", e.getMessage());
		}

        SPNvehicle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // showDate does not use the calendar's fields; the text it displays comes from
        // GetDateTime.
        calendar = DateHelper.getCalendar();
        showDate(calendar);
        showTerritorys();
        return mainView;
    }

	/**
	 * Resets every text field and moves the vehicle spinner back to index 0, the placeholder.
	 */
	protected void clearFields() {
	    submit_receipt.setText("");
        SPNvehicle.setSelection(0);
        submit_inCharge.setText("");
        submit_superviser.setText("");
        submit_driver.setText("");
        submit_picker.setText("");
	}

	/**
	 * When stored settings exist, the previous-settings row is hidden and the form is filled from
	 * them. When none exist, the row is shown only if the application's territoryid is non-blank;
	 * otherwise its visibility is left as it was.
	 */
	private void getSettingsDetails(String id) {
		settingsInfo = getSavedSettings(id);
		if (settingsInfo != null) {
			layout_previousSettings.setVisibility(View.GONE);
			setSettingsInfo(settingsInfo);
		} else {
			if (!territoryid.trim().equals(""))
				layout_previousSettings.setVisibility(View.VISIBLE);
		}
	}

	private void setSettingsInfo(SettingsToday settingsToday) {
        // Appending an empty string turns the receipt value into text for setText.
        submit_receipt.setText(settingsToday.getReceiptNo() + "");
        submit_inCharge.setText(settingsToday.getIncharge());
        submit_superviser.setText(settingsToday.getSupervisor());
        submit_driver.setText(settingsToday.getDriver());
        submit_picker.setText(settingsToday.getPicker());
        // Reloads the vehicles before matching so that indexes fit the spinner. The match is
        // case-insensitive, and when no id matches, the selection is left unchanged.
        setVihicleList();
        for (int i = 1; i < list.size(); i++) {
            if (list.get(i).getId().equalsIgnoreCase(settingsToday.getVehicle())) {
                SPNvehicle.setSelection(i);
                break;
            }
        }
    }



    /**
     * Returns null when there is no database handle, otherwise whatever parseSettings builds from
     * the cursor; getSettingsDetails treats null as nothing saved. The cursor is closed after
     * parsing.
     */
    private SettingsToday getSavedSettings(String territoryId) {
		SettingsToday settingsToday = null;

		if (mDatabase != null) {
			Cursor cursor = mDatabase.getTodaySettings(territoryId,myid);
			settingsToday = SettingsToday.parseSettings(cursor);
			cursor.close();
		}
	
		return settingsToday;
	}

	private void showDate(Calendar calendar) {
		
		calendar.get(Calendar.DAY_OF_MONTH);
		calendar.get(Calendar.MONTH);
		calendar.get(Calendar.YEAR);
		String date_today = GetDateTime.currentTimeFormate();
		LogUtils.v("date", date_today);
		TextView text_date = (TextView) mainView.findViewById(R.id.textView2);
		text_date.setText(date_today);
		
	}

	/**
	 * Only the two buttons register this listener; any other id falls through the switch.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.settings_cancel:
			doCancel();
			break;

		case R.id.settings_submit:
			doUpdate();
			break;
		}

	}

	/**
	 * The same PROMT_MODE feedback both asks the question and is cancelled after either answer.
	 * Confirming goes back to the main HCE screen.
	 */
	private void doCancel() {
		TaskFeedback.getInstance(TaskFeedback.PROMT_MODE, getActivity())
				.setListener(new FeedBackListener() {
					@Override
					public void onClick() {
						MainActivity.switchFrahments(new HceMainFragment());
						TaskFeedback.getInstance(TaskFeedback.PROMT_MODE, getActivity())
								.cancel();
					}

					@Override
					public void onCancel() {
						TaskFeedback.getInstance(TaskFeedback.PROMT_MODE, getActivity())
								.cancel();
					}
				}).start("Do you want to cancel?");
	}


    /**
     * Reads the form, ignores the tap while a previous task is still running, and runs every check
     * so that all empty fields are flagged together. When every check passes and the internet is
     * up, it confirms the server is reachable and then starts SettingsTask.
     */
    private void doUpdate() {

        mReceiptStart = ((EditText) mainView.findViewById(R.id.receipt_start)).getText()
                .toString();

        // Index 0 of the vehicle list is the "Select" entry with no id, so a row with no vehicle
        // chosen gives a null id, as does a spinner with no rows (position -1, an empty vehicle
        // table). The position check below rejects both.
        mVehicleNo = SPNvehicle.getSelectedItemPosition() < 0 ? null : list.get(SPNvehicle.getSelectedItemPosition()).getId();

        mInCharge = ((EditText) mainView.findViewById(R.id.in_charge))
                .getText().toString();
        mSuperViser = ((EditText) mainView.findViewById(R.id.super_viser))
                .getText().toString();
        mDriver = ((EditText) mainView.findViewById(R.id.driver)).getText()
                .toString();
        mPicker = ((EditText) mainView.findViewById(R.id.picker)).getText()
                .toString();
        if (mSettingsTask != null
                && mSettingsTask.getStatus() == AsyncTask.Status.RUNNING)
            return;

        // validate turns true when any check fails, so false here means the form may be submitted.
        boolean validate = false;
        if (TextUtils.isEmpty(territory_id)) {
            validate = true;
            Toast.makeText(getActivity(), "Select Your Territory",
                    Toast.LENGTH_LONG).show();

        }
        if (TextUtils.isEmpty(mReceiptStart)) {
            validate = true;
            ((EditText) mainView.findViewById(R.id.receipt_start))
                    .setError("Enter Receipt Start");
        }


        // Position 0 (the placeholder) and -1 (no rows) both fail this check.
        if (SPNvehicle.getSelectedItemPosition() <= 0) {
            validate = true;
            Toast.makeText(getActivity(), "Select Vehicle No", Toast.LENGTH_SHORT).show();
        }


        if (TextUtils.isEmpty(mInCharge)) {
            validate = true;
            ((EditText) mainView.findViewById(R.id.in_charge))
                    .setError("Enter InCharge");

        }
        if (TextUtils.isEmpty(mSuperViser)) {
            validate = true;
            ((EditText) mainView.findViewById(R.id.super_viser))
                    .setError("Enter Supervisor Name");

        }
        if (TextUtils.isEmpty(mDriver)) {
            validate = true;
            ((EditText) mainView.findViewById(R.id.driver))
                    .setError("Enter Driver Name");

        }

        if (TextUtils.isEmpty(mPicker)) {
            validate = true;
            ((EditText) mainView.findViewById(R.id.picker))
                    .setError("Enter Picker Name");

        }



        if (!validate) {
            // A new dialog is made for each submit and cannot be dismissed by the user. It is
            // closed by onUpdationSuccess, onUpdationFailure or the else branch below.
            progress = new ProgressDialog(getActivity());
            progress.setMessage("Loading");
            progress.setCancelable(false);
            boolean task;
            // Only the local connection is tested here; the server check is the blocking call that
            // runs on serverThread.
            if (NetworkStatus
                    .isInternetConnectionActive(ImaApplication.mContext)) {
                task = true;
            } else {
                task = false;
                TaskFeedback.getInstance(TaskFeedback.ALERT_MODE, getActivity())
                        .start(getString(R.string.no_internet_connection));
            }

            if (task) {
                progress.show();
                    TaskFeedback.getInstance(TaskFeedback.DIALOG_MODE, getActivity()).start(
                            getString(R.string.connecting_to_server));

                // Checking the server is blocking network work, so it runs on its own thread. The
                // task is created and executed back on the UI thread, as AsyncTask requires, unless
                // the fragment has left its activity meanwhile.
                final Activity activity = getActivity();
                Thread serverThread = new Thread(new Runnable() {
                    public void run() {
                        if (NetworkStatus.isServerActive(ImaApplication.mContext)) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    if (getActivity() == null) {
                                        return;
                                    }
                                    TaskFeedback
                                            .getInstance(
                                                    TaskFeedback.DIALOG_MODE,
                                                    getActivity()).update(
                                                    "Server is active..");


                                            mSettingsTask = new SettingsTask();
                                            mSettingsTask.setListener(mSettingsTaskListener);
                                            TaskParams params = new TaskParams();
                                            // Appending an empty string turns the device details
                                            // into text.
                                            String deviceId = GetDeviceId.getDeviceDetails(getActivity()) + "";
                                            // Bundles the user id, device id, application time,
                                            // chosen territory, vehicle id, the four names, the
                                            // receipt start, the previous route id and the
                                            // counter. SettingsTask later overwrites the device
                                            // id, receipt number and date.
                                            params.put("settings", new SettingsToday(myid, deviceId, ImaApplication.getCurrentTime(), territory_id, mVehicleNo, mInCharge, mSuperViser, mDriver, mPicker, mReceiptStart, ImaApplication.getPreviousRouteId(), ImaApplication.getCounter()));
                                            mSettingsTask.execute(params);


                                }
                            });

                        } else {

                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    if (getActivity() == null) {
                                        return;
                                    }
                                    // Marks the connecting dialog as failed, then raises a
                                    // separate alert with the server error text.
                                    TaskFeedback.getInstance(TaskFeedback.DIALOG_MODE, getActivity())
                                            .failed("");
                                    TaskFeedback
                                            .getInstance(TaskFeedback.ALERT_MODE, getActivity())
                                            .start(getString(R.string.connecting_to_server_error));

                                }
                            });

                        }
                    }
                });

                serverThread.start();
            } else
                progress.dismiss();
        }
    }



    /**
     * Called from SettingsTask's background method before the upload.
     */
    private void deleteSubmittedHceLogic() {
        clearSettings();
    }

    /**
     * Fetches the server time and stores it as the application's current time. If it falls on a
     * different day from the last cleared time, it deletes completed HCEs, records the new cleared
     * time, deletes this user's stored settings, blanks today's setting and removes the saved
     * "territory_id". Exceptions end here, so the task goes on to the upload either way.
     */
    private void clearSettings() {
        progress.show();
        ImaSupport mSupport = new ImaSupport();
        try {
            ServerTime serverTime = mSupport.timeUpdate(ImaApplication.getMyselfId());
            String current_datetime = serverTime.getISTTime();
            ImaApplication.setCurrentTime(current_datetime);
            boolean isSame = compareDates(ImaApplication.getHceLatestClearedTime(), current_datetime);
                if (isSame == false) {
                    mDatabase.deleteCompletedHces();
                    ImaApplication.setHceLatestClearedTime(current_datetime);
                    mDatabase.deleteSettings(ImaApplication.mSupport.getUserId());

				/*
				 * Clear today's settings and the saved territory
				 */
                    ImaApplication.mSupport.setTodaySetting("", "");
                    // commit writes synchronously, so the removal is complete before the task goes
                    // on.
                    ImaApplication.mPref.edit().remove("territory_id").commit();
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            progress.cancel();
                        }
                    });
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            progress.cancel();

                        }
                    });
                }
            } catch(ResponseException e){
                // A ResponseException closes the dialog and shows the Authentication view on the
                // UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        progress.cancel();
                        Authentication mAuthentication = new Authentication(getActivity());
                        mAuthentication.showView();
                    }
                });
            } catch(HttpException e){
                // HTTP and other failures close the dialog and are swallowed, so the settings
                // upload still runs.
                progress.cancel();
                LogUtils.e("Exception", e.getMessage());
            }catch (Exception e) {
                progress.dismiss();
            }
    }

    /**
     * When getSettingsInfo returns null, the spinner gets no adapter and the failure is only
     * logged.
     */
    private void showTerritorys() {
		territory = getSettingsInfo();
		if (territory != null) {
			setTerritorys(territory);
		} else {
			LogUtils.d(TAG, "Unable to get profile details");
		}
	}

	/**
	 * onPreExecute locks the form, and onPostExecute routes on TaskResult using the task's msg.
	 * onProgressUpdate is empty, so the task's publishProgress calls show nothing.
	 */
	private TaskListener mSettingsTaskListener = new TaskAdapter() {

		@Override
		public String getName() {
			return "Login";
		}

		@Override
		public void onPreExecute(GenericTask task) {
			HceSettingsFragment.this.onUpdationBegin();
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			if (result == TaskResult.OK) {
				onUpdationSuccess(((SettingsTask) task).getMsg());
			} else {
				onUpdationFailure(((SettingsTask) task).getMsg());
			}
		}

		@Override
		public void onProgressUpdate(GenericTask task, Object param) {

		}
	};

	/**
	 * The task sets auth_failed only on a ResponseException, and this comparison selects the
	 * logout path. There, confirming clears the session, opens LoginActivity, finishes the
	 * activity and exits the process, and the form stays disabled. Any other message is shown and
	 * the form is re-enabled.
	 */
	private void onUpdationFailure(String failure) {
		if (failure.equals(getResources().getString(R.string.auth_failed))) {
			TaskFeedback.getInstance(TaskFeedback.DIALOG_MODE, getActivity()).failed(
					failure);
			TaskFeedback.getInstance(TaskFeedback.ALERT_MODE, getActivity())
					.setListener(new FeedBackListener() {
						@Override
						public void onClick() {
							ImaApplication.clearSession();
							getActivity().startActivity(
									new Intent(getActivity(),
											LoginActivity.class));
							getActivity().finish();
							System.exit(0);
						}

						@Override
						public void onCancel() {
						}
					}).start(failure);
		} else {
			TaskFeedback.getInstance(TaskFeedback.DIALOG_MODE, getActivity()).failed(
					failure);
			TaskFeedback.getInstance(TaskFeedback.ALERT_MODE, getActivity()).start(failure);
			enableUpdation();
		}
		progress.dismiss();
	}

	/**
	 * failed(message) closes the connecting dialog showing the server's message, and the alert
	 * repeats it; confirming the alert returns to HceMainFragment. The chosen territory and the
	 * mSettings built by the task are then stored as today's setting.
	 */
	private void onUpdationSuccess(String message) {
		enableUpdation();
		TaskFeedback.getInstance(TaskFeedback.DIALOG_MODE, getActivity()).failed(message);
		TaskFeedback.getInstance(TaskFeedback.ALERT_MODE, getActivity())
				.setListener(new FeedBackListener() {
					@Override
					public void onClick() {
						MainActivity.switchFrahments(new HceMainFragment());
					}

					@Override
					public void onCancel() {
					}
				}).start(message);

		ImaApplication.mSupport.setTodaySetting(territory_id,territory_name);
		ImaApplication.mDatabase.setTodaySetting(mSettings);
		progress.dismiss();
	}

	/**
	 * Locks the form for the duration of the task and switches the connecting dialog to the
	 * updating text.
	 */
	private void onUpdationBegin() {
		disableUpdation();
		TaskFeedback.getInstance(TaskFeedback.DIALOG_MODE, getActivity()).update(
				getString(R.string.settings_status_updating));
	}

	/**
	 * Mirrors disableUpdation control for control, so a new form field needs adding to both.
	 */
	private void enableUpdation() {
		((Spinner) mainView.findViewById(R.id.spin)).setEnabled(true);
        ((EditText) mainView.findViewById(R.id.receipt_start)).setEnabled(true);
        SPNvehicle.setEnabled(true);
        ((EditText) mainView.findViewById(R.id.in_charge)).setEnabled(true);
        ((EditText) mainView.findViewById(R.id.super_viser)).setEnabled(true);
        ((EditText) mainView.findViewById(R.id.driver)).setEnabled(true);
        ((EditText) mainView.findViewById(R.id.picker)).setEnabled(true);

		((Button) mainView.findViewById(R.id.settings_submit))
				.setEnabled(true);
	}

	private void disableUpdation() {
		((Spinner) mainView.findViewById(R.id.spin)).setEnabled(false);
        ((EditText) mainView.findViewById(R.id.receipt_start)).setEnabled(false);
        SPNvehicle.setEnabled(false);
        ((EditText) mainView.findViewById(R.id.in_charge)).setEnabled(false);
        ((EditText) mainView.findViewById(R.id.super_viser)).setEnabled(false);
        ((EditText) mainView.findViewById(R.id.driver)).setEnabled(false);
        ((EditText) mainView.findViewById(R.id.picker)).setEnabled(false);
		((Button) mainView.findViewById(R.id.settings_submit))
				.setEnabled(false);
	}

	/**
	 * Parses the territory cursor into maps keyed "id" and "name", then closes both the cursor and
	 * the database handle.
	 */
	private List<HashMap<String, String>> getSettingsInfo() {
		List<HashMap<String, String>> territory = null;
		if (mDatabase != null) {
			LogUtils.d("db not null", "entered");
			Cursor cursor = mDatabase.getTerritoryIds();
			LogUtils.d("cursor count", cursor.getCount() + "");
			territory = Territory.parseTerritoryNames(cursor);
			cursor.close();
			mDatabase.close();
		}
		return territory;
	}

	/**
	 * SimpleAdapter binds each row's "name" to R.id.text1 of spinner_layout, so adapter position i
	 * is list row i, as the id matching in onActivityCreated and getDetails expects.
	 */
	private void setTerritorys(List<HashMap<String, String>> territorys) {
		mterritory = territorys;
		String[] from = { "name" };
		int[] to = { R.id.text1 };
		mAdapter = new SimpleAdapter(ImaApplication.mContext, mterritory,
				R.layout.spinner_layout, from, to);
		territory_selection.setAdapter(mAdapter);
	}

	private ImaDatabase getDb() {
		return ImaDatabase.getInstance(getActivity());
	}

	/**
	 * A running task is cancelled with interruption, and the connecting dialog is closed before
	 * the fragment goes.
	 */
	@Override
	public void onDestroy() {
		if (mSettingsTask != null
				&& mSettingsTask.getStatus() == AsyncTask.Status.RUNNING) {
			mSettingsTask.cancel(true);
		}

		TaskFeedback.getInstance(TaskFeedback.DIALOG_MODE, getActivity()).cancel();
		super.onDestroy();
	}

	/**
	 * Selects the saved territory again each time the fragment resumes.
	 */
	@Override
	public void onResume() {
		super.onResume();
		getDetails();
	}

	/**
	 * Performs the same id matching as onActivityCreated but does not refill the vehicle spinner.
	 */
	private void getDetails() {
	    if (!territoryid.equals("")) {
            for (int i = 0; i < territory.size(); i++) {
                String iterate_id = territory.get(i).get("id");
                if (iterate_id == null)
                    continue;
                if (iterate_id.equals(territoryid)) {
                    territory_selection.setSelection(i);
                    return;
                }
            }
        }
	}

	/**
	 * Its background method clears stale data, fetches the server time, completes the settings
	 * object, posts it and stores collection_id, then judges the reply. msg carries the text the
	 * listener shows.
	 */
	private class SettingsTask extends GenericTask {
		public String getMsg() {
			return msg;
		}

		/**
		 * Set when the task is constructed on the UI thread, and kept as the reply text if nothing
		 * later replaces it.
		 */
		private String msg = getString(R.string.login_status_failure);
		private String profile;
		/**
		 * Holds the route taken from the settings; on success it is saved under the "territory_id"
		 * preference.
		 */
		private String id;

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {

          TaskParams param = params[0];

            // Clearing comes first so that, on a new day, old completed HCEs and settings are gone
            // before today's upload.
            deleteSubmittedHceLogic();
			try {
				
				// The server time is fetched a second time here, after clearSettings has made its
				// own fetch.
				ServerTime serverTime = ImaApplication.mSupport.timeUpdate(ImaApplication.getMyselfId());
				String current_datetime = serverTime.getISTTime();
				LogUtils.v("time"," responce from server"+ serverTime.getISTTime());
				ImaApplication.setCurrentTime(current_datetime);

                // The field is written here and read by onUpdationSuccess once the task has
                // finished.
                mSettings = (SettingsToday) param.get("settings");
                mSettings.setDeviceId(GetDeviceId.getDeviceDetails(getActivity()));
                mSettings.setReceiptNo(mReceiptStart);
                mSettings.setDate_today(current_datetime);
                id = mSettings.getRoute();
                response = ImaApplication.mSupport
                        .updateSettings(mSettings);
				
				// collection_id is stored before the status check, so it is saved even when the
				// server rejects the settings.
				SharedPreferences.Editor editor = mPreferences.edit();
				editor.putString("collection_id", response.getCollectionId());
				editor.commit();
				
			} catch (ResponseException e) {
				// This exact string is what onUpdationFailure compares against.
				msg = getString(R.string.auth_failed);
				publishProgress(msg);
				return TaskResult.FAILED;
			} catch (HttpException e) {
				// response is a field, so on a repeat submit it can still hold the previous reply
				// when this request fails.
				if (response != null)
					msg = response.getSetRouteMsg();
				else
					msg = getString(R.string.login_status_network_or_connection_error);
				publishProgress(msg);
				return TaskResult.FAILED;
			} catch (Exception e) {
				LogUtils.e("Exception", e.getMessage());
			}

            if (response != null) {
                // Only a status of "false", in any letter case, counts as a rejection; for
                // example, "FALSE" fails and any other text succeeds.
                if (response.getSetRouteSts().equalsIgnoreCase("false")) {
                    msg = response.getSetRouteMsg();
                    return TaskResult.FAILED;
                }else {
                    msg = response.getSetRouteMsg();
                    LogUtils.v("responce", " hceSettings :" + response.toString());
                    SharedPreferences.Editor editor = mPreferences.edit();
                    // On success the route id and id preferences are saved, the counter is reset
                    // to 0 and the previous route id is updated, which are the values the next
                    // submit sends.
                    editor.putString("route_id", response.getSetRouteID());
                    editor.putString("territory_id", id);
                    editor.commit();
                    ImaApplication.setCounter(0L);
                    ImaApplication.setPreviousRouteId(response.getSetRouteID());

                    return TaskResult.OK;
                }
			} else {
                msg = getString(R.string.login_status_try_again);
				return TaskResult.FAILED;
			}
		}
	}

    /**
     * Returns true only when both times fall on the same calendar day. For example, 10:00 and
     * 23:30 on one day both reduce to the same dd-MM-yyyy string and give true, while 23:59 and
     * 00:01 on the following day give false.
     */
    private boolean compareDates(String savedTime, String currentTime) {
        // A saved value of "false" returns false at once, so clearSettings treats the day as new
        // and clears.
        if (savedTime.equalsIgnoreCase("false")) {
            return false;
        }
        SimpleDateFormat timeFormat = new SimpleDateFormat(
                "dd-MM-yyyy HH:mm:ss");
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy",
                Locale.getDefault());
        boolean isSame = false;
        // If parsing fails, the device's current date is used in place of the saved value.
        Date savedDate = new Date();
        try {
            savedDate = timeFormat.parse(savedTime);
        } catch (ParseException e) {
            LogUtils.e("Exception", e.getMessage());
        }
        // Formatting and then re-parsing drops the time part, leaving midnight of that day, so
        // equals compares days only.
        String savedDateString = dateFormat.format(savedDate);
        Date savedDateDate = null;
        try {
            savedDateDate = dateFormat.parse(savedDateString);
        } catch (ParseException e) {
            LogUtils.e("Exception", e.getMessage());
        }

        Date currentDate = new Date();
        try {
            currentDate = timeFormat.parse(currentTime);
        } catch (ParseException e) {
            LogUtils.e("Exception", e.getMessage());
        }
        String currentDateString = dateFormat.format(currentDate);
        Date currentDateDate = null;
        try {
            currentDateDate = dateFormat.parse(currentDateString);
        } catch (ParseException e) {
            LogUtils.e("Exception", e.getMessage());
        }
        if (savedDateDate.equals(currentDateDate)) {
            LogUtils.d("equals", "success");
            isSame = true;
        } else {
            LogUtils.d("not equals", "success");
        }
        return isSame;
    }

    /**
     * Finds which field the Editable belongs to by identity and clears that field's error once it
     * has any text; emptying a field leaves its error as it is.
     */
    public class MyTextChangeListener implements TextWatcher {

        public void afterTextChanged(Editable s) {

            ArrayList<EditText> list = new ArrayList<>();
            if (s == submit_receipt.getEditableText())
                list.add(submit_receipt);
            else if (s == submit_inCharge.getEditableText())
                list.add(submit_inCharge);
            else if (s == submit_superviser.getEditableText())
                list.add(submit_superviser);
            else if (s == submit_driver.getEditableText())
                list.add(submit_driver);
            else if (s == submit_picker.getEditableText())
                list.add(submit_picker);

            for (EditText editText : list) {
                if (s.toString().length() > 0)
                    editText.setError(null);
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

    }
}
