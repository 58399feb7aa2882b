/*
 * Runs the bulk-collection screen for one HCE record: the user types bag counts for five
 * colour-coded bins, picks an invoice option, and confirms by e-mail, SMS, phone call or
 * signature. Each confirmation path first writes a code into the static
 * HCEBagDetailsFragment.confirmationby, and only then calls upDateCollectionDetails, which copies
 * that code into a new Collection. The details record and that Collection go to the next fragment
 * through MainActivity.switchFrahments. Bin labels and tints come from the colour-code rows in
 * ImaDatabase, with rows 0–4 mapped to bins 1–5 in cursor order.
 */
package com.melronor.ima.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.melronor.ima.ImaApplication;
import com.melronor.ima.activity.MainActivity;
import com.melronor.ima.db.ImaDatabase;
import com.melronor.ima.pojo.ColorList;
import com.melronor.ima.support.Collection;
import com.melronor.ima.support.HceDetail;
import com.melronor.ima.support.NetworkStatus;
import com.melronor.ima.util.GetDateTime;
import com.melronor.ima.util.LogUtils;
import com.melronor.ima.util.SendMailTLS;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.windsonline.ima.R;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

public class HCEbulkCollectionFragment extends Fragment {
	private View mainView;
	/**
	 * The HCE record taken from the "details" argument. Message, upDateCollectionDetails and each
	 * confirmation branch read from it.
	 */
	private HceDetail details;
	private EditText edit_lapscollection;

	private TextView text_hce;
	private TextView text_date;
	private TextView text_territory;
	private ImageView sendSMS;
	private ImageView sendEMAIL;
	private ImageView IMGsignature;
	private ImageView call;
	private ImageView locationUpdate;
	private ImageView IMGbin1;
	private ImageView IMGbin2;
	private ImageView IMGbin3;
	private ImageView IMGbin4;
	private ImageView IMGbin5;

	private Spinner spinnerInvoice;
	/**
	 * The yes/no confirmation dialog, built fresh on each showAlert call; not to be confused with
	 * the reusable message dialog in dialogue.
	 */
	private Dialog dialgue;

	/**
	 * The zero-based position of the invoice spinner, stored unchanged as the invoice status of
	 * each Collection built here.
	 */
	protected int invoice;

	private EditText EDTbin1;
	private EditText EDTbin2;
	private EditText EDTbin3;
	private EditText EDTbin4;
	private EditText EDTbin5;

	private String mTerritory;
	/**
	 * The single-button message dialog, created on first use by showDialogue and reused after
	 * that.
	 */
	Dialog dialogue;
	private String latitude;
	private String longitude;

	private boolean isShowed = false;
	private LocationManager locationmanager;

	private TextView text_count;

	private TextView text;

	private String userId;

	private TextView TVbin1;
	private TextView TVbin2;
	private TextView TVbin3;
	private TextView TVbin4;
	private TextView TVbin5;
	/**
	 * The request code that onActivityResult matches to recognise the return from the SMS app.
	 */
	public final int SMS_ACTIVITRESULT = 6;
	/**
	 * Replaced by a fresh snapshot each time the user leaves through the signature or completion
	 * path.
	 */
	Collection mCollection = new Collection();
	String time;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Obtained before the view is built, because the location button checks the GPS provider
		// through it.
		locationmanager = (LocationManager) getActivity().getSystemService(
				Context.LOCATION_SERVICE);
		mainView = inflater.inflate(R.layout.fragment_bulk_collections,
				container, false);
		text_hce = (TextView) mainView.findViewById(R.id.text_hce);
		edit_lapscollection = (EditText) mainView
				.findViewById(R.id.edit_lapscollection);
		sendSMS = (ImageView) mainView.findViewById(R.id.imag_sms);
		sendEMAIL = (ImageView) mainView.findViewById(R.id.imag_mail);
		call = (ImageView) mainView.findViewById(R.id.imag_call);
		IMGsignature = (ImageView) mainView.findViewById(R.id.imag_signature);
		spinnerInvoice = (Spinner) mainView.findViewById(R.id.spin_invoice);

		EDTbin1 = (EditText) mainView.findViewById(R.id.EDTbin1);
		EDTbin2 = (EditText) mainView.findViewById(R.id.EDTbin2);
		EDTbin3 = (EditText) mainView.findViewById(R.id.EDTbin3);
		EDTbin4 = (EditText) mainView.findViewById(R.id.EDTbin4);
		EDTbin5 = (EditText) mainView.findViewById(R.id.EDTbin5);

		IMGbin1 = (ImageView) mainView.findViewById(R.id.IMGbin1);
		IMGbin2 = (ImageView) mainView.findViewById(R.id.IMGbin2);
		IMGbin3 = (ImageView) mainView.findViewById(R.id.IMGbin3);
		IMGbin4 = (ImageView) mainView.findViewById(R.id.IMGbin4);
		IMGbin5 = (ImageView) mainView.findViewById(R.id.IMGbin5);

		TVbin1 = (TextView) mainView.findViewById(R.id.TVbin1);
		TVbin2 = (TextView) mainView.findViewById(R.id.TVbin2);
		TVbin3 = (TextView) mainView.findViewById(R.id.TVbin3);
		TVbin4 = (TextView) mainView.findViewById(R.id.TVbin4);
		TVbin5 = (TextView) mainView.findViewById(R.id.TVbin5);

		// Arguments are optional; without them details stays null and the header keeps its layout
		// text.
		if (getArguments() != null) {
			details = (HceDetail) getArguments().getSerializable("details");
			latitude = getArguments().getString("lat");
			longitude = getArguments().getString("lng");
			if (details != null) {
				text_hce.setText(details.getHceName() + "-"
						+ details.getAffiliation());
			}
		}

		// GPS is checked right after turnGPSOn returns. If GPS is still off, the click does
		// nothing further, so the user has to tap again after enabling it.
		locationUpdate = (ImageView) mainView.findViewById(R.id.imageView6);
		locationUpdate.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				turnGPSOn();
				if (locationmanager
						.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					Fragment fragment = new HCELocationForBulkFragment();
					Bundle bundle = new Bundle();
					bundle.putSerializable("details", details);
					bundle.putInt("value", 1);
					fragment.setArguments(bundle);
					MainActivity.switchFrahments(fragment);

				}
			}
		});

		// Must run after the bin views above are bound, because it fills TVbin1–5 and tints
		// IMGbin1–5.
		showSubheader();
		spinnerInvoice.setAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, getResources()
						.getStringArray(R.array.invoice)));

		spinnerInvoice.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				invoice = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		sendSMS.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showAlert(1);
			}
		});
		sendEMAIL.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showAlert(0);

			}
		});

		call.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showAlert(2);
			}
		});
		// The signature path sets confirmationby to "3" before taking the snapshot, so the
		// Collection carries that code.
		IMGsignature.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (isBagIsAvailable() == true) {
					HCEBagDetailsFragment.confirmationby = "3";
					mCollection = upDateCollectionDetails();
					Fragment fragment = new HceSignatureFromBulkCollectionFragment();
					Bundle b1 = new Bundle();
					b1.putSerializable("details", details);
					b1.putSerializable("collection", mCollection);
					fragment.setArguments(b1);
					MainActivity.switchFrahments(fragment);

				} else {
					Toast.makeText(getActivity(),
							getString(R.string.please_collect_bags),
							Toast.LENGTH_SHORT).show();
				}

			}
		});

		return mainView;
	}

	/**
	 * Fills the subheader with the current time, the selected territory and the number of HCEs
	 * already completed for today, this user and this territory.
	 */
	private void showSubheader() {

		text_date = (TextView) mainView.findViewById(R.id.text_date);
		text_territory = (TextView) mainView.findViewById(R.id.text_location);
		text_count = (TextView) mainView.findViewById(R.id.text_hcecount);

		mTerritory = ImaApplication.mSupport.getTerritory();

		text_date.setText(GetDateTime.currentTime());
		text_territory.setText(mTerritory);

		userId = ImaApplication.mSupport.getUserId();
		ImaDatabase mDatabase = new ImaDatabase(getActivity());
		int count = mDatabase.getCompletedHcesCountBasedOnRouteId(
				GetDateTime.currentTimeForCollection(), userId,
				ImaApplication.mSupport.getTerritoryId(), true);
		text_count.setText("" + count);

		setColorListFromDb();

	}

	/**
	 * Needs at least five colour rows, because get(0)…get(4) throw IndexOutOfBoundsException on a
	 * shorter list. Each hex must be a form Color.parseColor accepts, such as "#FF0000", or
	 * parsing throws. Each icon gets both a tint list and a MULTIPLY colour filter of the same
	 * colour.
	 */
	private void setColorListFromDb() {
		ImaDatabase db = new ImaDatabase(getActivity());
		List<ColorList> colorDatalist = new ArrayList<ColorList>();

		colorDatalist = getColorCodeList(db);
		TVbin1.setText(colorDatalist.get(0).getColor());
		TVbin2.setText(colorDatalist.get(1).getColor());
		TVbin3.setText(colorDatalist.get(2).getColor());
		TVbin4.setText(colorDatalist.get(3).getColor());
		TVbin5.setText(colorDatalist.get(4).getColor());

		IMGbin1.setImageTintList(ColorStateList.valueOf(Color.parseColor(colorDatalist.get(0).getHex())));
		IMGbin1.setColorFilter(Color.parseColor(colorDatalist.get(0).getHex()), PorterDuff.Mode.MULTIPLY);

		IMGbin2.setImageTintList(ColorStateList.valueOf(Color.parseColor(colorDatalist.get(1).getHex())));
		IMGbin2.setColorFilter(Color.parseColor(colorDatalist.get(1).getHex()), PorterDuff.Mode.MULTIPLY);

		IMGbin3.setImageTintList(ColorStateList.valueOf(Color.parseColor(colorDatalist.get(2).getHex())));
		IMGbin3.setColorFilter(Color.parseColor(colorDatalist.get(2).getHex()), PorterDuff.Mode.MULTIPLY);

		IMGbin4.setImageTintList(ColorStateList.valueOf(Color.parseColor(colorDatalist.get(3).getHex())));
		IMGbin4.setColorFilter(Color.parseColor(colorDatalist.get(3).getHex()), PorterDuff.Mode.MULTIPLY);

		IMGbin5.setImageTintList(ColorStateList.valueOf(Color.parseColor(colorDatalist.get(4).getHex())));
		IMGbin5.setColorFilter(Color.parseColor(colorDatalist.get(4).getHex()), PorterDuff.Mode.MULTIPLY);
	}

	/**
	 * Builds one ColorList per cursor row, in the cursor's order. A cursor with no rows yields an
	 * empty list, which makes the fixed indexes in the callers fail.
	 */
	private List<ColorList> getColorCodeList(ImaDatabase db) {
		List<ColorList> getColorListValues = new ArrayList<>();
		Cursor c = db.getColorCodeList();
		if (c.getCount() > 0) {
			getColorListValues = new ArrayList<>();
			ColorList mColorList = new ColorList();
			while (c.moveToNext()) {
				mColorList = new ColorList();
				mColorList.setId(c.getString(c.getColumnIndex("id")));
				mColorList.setColor(c.getString(c.getColumnIndex("color")));
				mColorList.setCode(c.getString(c.getColumnIndex("code")));
				mColorList.setHex(c.getString(c.getColumnIndex("hex")));
				mColorList.setFile_path(c.getString(c
						.getColumnIndex("file_path")));
				mColorList.setImage(c.getString(c.getColumnIndex("image")));
				getColorListValues.add(mColorList);
			}
		}
		return getColorListValues;
	}

	public void onResume() {
		super.onResume();

	}

	/**
	 * Builds the text sent by e-mail and SMS. It gives the timestamp, then each bin's raw field
	 * text followed by its colour name, then the HCE name. For example, bin1 "3" and colour "Red"
	 * give "3 Red". Empty fields show as blanks here, not "0". The colour table is queried again
	 * on each call.
	 */
	public String Message() {
		List<ColorList> colorDatalist = new ArrayList<>();

		colorDatalist = getColorCodeList(new ImaDatabase(getActivity()));
		return GetDateTime.currentTime() + " IMAGE has just collected "
				+ EDTbin1.getText().toString() + " "
				+ colorDatalist.get(0).getColor() + " " + EDTbin2.getText().toString() + " "
				+ colorDatalist.get(1).getColor() + " " + EDTbin3.getText().toString() + " "
				+ colorDatalist.get(2).getColor() + " " + EDTbin4.getText().toString() + " "
				+ colorDatalist.get(3).getColor() + " " + EDTbin5.getText().toString() + " "
				+ colorDatalist.get(4).getColor() + " bags from your establishment " + details.getHceName();
	}

	/**
	 * Snapshots the form into a new Collection at the moment it is called. The confirmedOn time is
	 * taken now, and the code is whatever confirmationby holds at that moment. Both the device id
	 * and the HCE id are set from details.getHceID().
	 */
	private Collection upDateCollectionDetails() {
		String bin1 = EDTbin1.getText().toString();
		String bin2 = EDTbin2.getText().toString();
		String bin3 = EDTbin3.getText().toString();
		String bin4 = EDTbin4.getText().toString();
		String bin5 = EDTbin5.getText().toString();

		// Only an exactly empty field becomes "0". Text such as " " or "abc" passes through
		// unchanged.
		if (bin1.equalsIgnoreCase("")) {
			bin1 = "0";
		}
		if (bin2.equalsIgnoreCase("")) {
			bin2 = "0";
		}
		if (bin3.equalsIgnoreCase("")) {
			bin3 = "0";
		}
		if (bin4.equalsIgnoreCase("")) {
			bin4 = "0";
		}
		if (bin5.equalsIgnoreCase("")) {
			bin5 = "0";
		}
		String lapsecolecton = edit_lapscollection.getText().toString();
		Collection collection = new Collection();
		collection.setDeviceId(details.getHceID());
		collection.setHceID(details.getHceID());
		collection.setBin1(bin1);
		collection.setBin2(bin2);
		collection.setBin3(bin3);
		collection.setBin4(bin4);
		collection.setBin5(bin5);
		collection.setRouteId(ImaApplication.getRouteId());
		collection.setTeritorryId(details.getTerritoryId());
		collection.setInvoiceSts(invoice);
		collection.setLapseText(lapsecolecton);
		collection.setConfirmationby(HCEBagDetailsFragment.confirmationby);
		collection.setConfirmedOn(GetDateTime.currentTimeForCollection());

		return collection;

	}

	// id: 0 = e-mail, 1 = SMS, 2 = phone call
	private void showAlert(final int id) {
		// The dialog text and the yes action both depend on id. The no button only closes the
		// dialog.
		if (isBagIsAvailable() == true) {
			dialgue = new Dialog(getActivity());
			dialgue.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialgue.setContentView(R.layout.custom_alert);
			dialgue.show();

			text = (TextView) dialgue.findViewById(R.id.text_subject);

			Button yes = (Button) dialgue.findViewById(R.id.but_ok);
			Button no = (Button) dialgue.findViewById(R.id.but_cancel);

			if (id == 0) {
				text.setText(getString(R.string.alert_sendemail));
			} else if (id == 1) {
				text.setText(getString(R.string.alert_sendsms));
			} else if (id == 2) {
				text.setText(getString(R.string.alert_call));
			}
			yes.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// E-mail path: the recipient must be non-null, non-empty and not the literal
					// text "null"; otherwise the progress dialog closes and a toast explains why.
					if (id == 0) {
						HCEBagDetailsFragment.confirmationby = "1";
						final ProgressDialog progress = new ProgressDialog(
								getActivity());
						progress.setMessage("Loading...");
						progress.show();
						if (details.getEmail() != null
								&& !details.getEmail().equalsIgnoreCase("")
								&& !details.getEmail().equalsIgnoreCase("null")) {
							LogUtils.v("mail", details.getEmail());
							// The send runs on a worker thread. Every progress or toast update is
							// posted back with runOnUiThread, because views may only be touched on
							// the UI thread.
							final Thread mailThread = new Thread(new Runnable() {
								public void run() {
									// With no active connection, nothing is sent and the screen
									// stays put.
									if (NetworkStatus
											.isInternetConnectionActive(getActivity())) {
										try {
											getActivity().runOnUiThread(
													new Runnable() {
														public void run() {
															progress.setMessage("Sending ...");
														}
													});
											// Builds SendMailTLS from the app name, the Message()
											// text and the HCE e-mail. Any exception thrown here
											// skips the success block and goes to the catch below.
											new SendMailTLS(
													getResources()
															.getString(
																	R.string.app_name),
													Message(), details
															.getEmail());

											progress.cancel();
											getActivity().runOnUiThread(
													new Runnable() {
														public void run() {
															progress.cancel();
															Toast.makeText(
																	getActivity(),
																	"Successfully Mail Send .",
																	Toast.LENGTH_LONG)
																	.show();
															// Reached only when the SendMailTLS
															// constructor returned without throwing.
															setFragmentTransaction();
														}
													});
										} catch (final Exception e) {
											// On failure the user stays on this screen, so they
											// can try again or pick another confirmation method.
											getActivity().runOnUiThread(
													new Runnable() {
														public void run() {
															progress.cancel();
															LogUtils.v("email",
																	e.getMessage());
															Toast.makeText(
																	getActivity(),
																	"Connection issue occured ,please try again .",
																	Toast.LENGTH_LONG)
																	.show();
														}
													});
										}
									} else {
										getActivity().runOnUiThread(
												new Runnable() {
													public void run() {
														progress.cancel();
														Toast.makeText(
																getActivity(),
																"Unable to send mail. Check your internet connection",
																Toast.LENGTH_LONG)
																.show();
													}
												});
									}
								}
							});
							mailThread.start();
						} else {
							progress.cancel();
							Toast.makeText(getActivity(),
									"Unable to send mail.No Valid Email Found",
									Toast.LENGTH_LONG).show();
						}

					} else if (id == 1) {

						try {
							// SMS path: the number comes from the SMS mobile and falls back to the
							// contact phone when that is null, empty or "null". If neither is
							// usable, only a toast appears.
							HCEBagDetailsFragment.confirmationby = "0";
							{
								LogUtils.v("println", details.getSmsMobile()
										+ " numbet");
								String number = details.getSmsMobile();
								if (number == null
										|| number.equalsIgnoreCase("")
										|| number.equalsIgnoreCase("null")) {
									number = details.getContactPhone();
								}
								if (number != null
										&& !number.equalsIgnoreCase("")
										&& !number.equalsIgnoreCase("null")) {
									// Opens the messaging app with a pre-filled body. Navigation
									// waits for onActivityResult with SMS_ACTIVITRESULT instead of
									// happening here.
									Uri uri = Uri.parse("smsto:" + number);
									Intent smsIntent = new Intent(
											Intent.ACTION_SENDTO, uri);
									smsIntent.putExtra("sms_body", Message());
									smsIntent.putExtra("exit_on_sent", true);
									startActivityForResult(smsIntent,
											SMS_ACTIVITRESULT);
								} else {
									Toast.makeText(getActivity(),
											"No Phone Number Found .",
											Toast.LENGTH_LONG).show();
								}
							}

						} catch (Exception e) {
							Toast.makeText(getActivity(),
									e.getMessage().toString(),
									Toast.LENGTH_LONG).show();
							LogUtils.v("Exception", e.getMessage());
						}

					} else if (id == 2) {
						// Call path. At API 22 (LOLLIPOP_MR1) or lower, it asks for
						// ACCESS_FINE_LOCATION and places a direct ACTION_CALL if that is granted.
						// At API 23 and above, it opens the dialer with ACTION_DIAL. Either way it
						// moves to completion right after starting the call activity.
						HCEBagDetailsFragment.confirmationby = "2";
						if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
							new RxPermissions(getActivity()).request(
									Manifest.permission.ACCESS_FINE_LOCATION)
									.subscribe(new Consumer<Boolean>() {
										@Override
										@SuppressLint("MissingPermission")
										public void accept(Boolean granted)
												throws Exception {
											if (granted) {
												Intent intent = new Intent(
														Intent.ACTION_CALL);
												intent.setData(Uri
														.parse("tel:"
																+ details
																		.getContactPhone()));
												getActivity().startActivity(
														intent);
												setFragmentTransaction();
											} else {
												// If the permission is denied, a message is shown
												// and the user stays on this screen.
												showDialogue(getString(R.string.call_permission));
											}
										}
									});
						}

						else {
							Intent intent = new Intent(Intent.ACTION_DIAL);
							intent.setData(Uri.parse("tel:"
									+ details.getContactPhone()));
							getActivity().startActivity(intent);
							setFragmentTransaction();
						}

					}
					// The confirmation dialog closes in every branch, even while the mail thread
					// is still running; the separate progress dialog tracks that thread.
					dialgue.dismiss();
				}
			});
			no.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialgue.dismiss();
				}
			});
		} else {
			Toast.makeText(getActivity(),
					getString(R.string.please_collect_bags), Toast.LENGTH_SHORT)
					.show();
		}

	}

	/**
	 * Reuses a single dialog, replacing its message each time, and calls show only when it is not
	 * already visible. Repeated calls therefore update the text instead of stacking dialogs.
	 */
	private void showDialogue(String message) {
		if (dialogue == null) {
			dialogue = new Dialog(getActivity());
			dialogue.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialogue.setContentView(R.layout.custom_alert_new);
		}

		Button ok = (Button) dialogue.findViewById(R.id.button_Ok);
		TextView txt_message = (TextView) dialogue.findViewById(R.id.txt_Message);
		txt_message.setText(message);
		if (!dialogue.isShowing()) {
			dialogue.show();
		}
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialogue.cancel();
			}
		});

	}

	/**
	 * Takes a new snapshot at the moment of leaving, so the latest typed counts and the code that
	 * was just set travel to the completion fragment.
	 */
	private void setFragmentTransaction() {
		Fragment fragment = new HCECompleteProcessFromBulkCollectionFragment();
		mCollection = upDateCollectionDetails();
		Bundle b1 = new Bundle();
		b1.putSerializable("details", details);
		b1.putSerializable("collection", mCollection);
		fragment.setArguments(b1);
		MainActivity.switchFrahments(fragment);
	}

	private void turnGPSOn() {
		// Stores whether showLocationAlert reported showing its alert; the GPS check in the click
		// handler is done separately.
		isShowed = ImaApplication.showLocationAlert(locationmanager, false);
	}

	public void onActivityResult(int requestcode, int resultcode, Intent i) {
		super.onActivityResult(requestcode, resultcode, i);
		// RESULT_OK and RESULT_CANCELED both go on to completion, so a cancelled SMS still finishes
		// the visit.
		if (requestcode == SMS_ACTIVITRESULT) {
			if (resultcode == Activity.RESULT_OK) {
				Toast.makeText(getActivity(), "Message Sent", Toast.LENGTH_LONG)
						.show();
				setFragmentTransaction();
			} else if (resultcode == Activity.RESULT_CANCELED) {
				setFragmentTransaction();
			}
		}
	}

	/**
	 * Returns true unconditionally, so the signature and showAlert paths go straight to their
	 * confirmation steps.
	 */
	private boolean isBagIsAvailable() {
		return true;
	}
}
