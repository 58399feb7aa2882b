/*
 * Lists the offline-completed HCE records for the current user, grouped under their territories,
 * and lets the user upload them. getOfflineHceLIst turns database rows into CompltedHceList
 * objects, getOfflineHceWithTeritorry sorts those into territory buckets, and setData binds the
 * result to the RecyclerView. The list, adapter, context and views are static so that the static
 * notifyData can rebuild the screen without a fragment instance; onCreateView must have run first
 * to fill them. Tapping the sync image calls postData, which starts OfflineSync with the handler;
 * the handler then dismisses the spinner and shows the returned message.
 */
package com.melronor.ima.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melronor.ima.ImaApplication;
import com.melronor.ima.adapter.OfflineHceWithTeritorryListAdapter;
import com.melronor.ima.db.ImaDatabase;
import com.melronor.ima.offline_online_synck.OfflineSync;
import com.melronor.ima.pojo.CompletdHceWithTeritorry;
import com.melronor.ima.pojo.CompltedHceList;
import com.melronor.ima.pojo.TerritoryPlaceList;
import com.melronor.ima.support.NetworkStatus;
import com.melronor.ima.util.GetDateTime;
import com.melronor.ima.util.LogUtils;
import com.windsonline.ima.R;

import java.util.ArrayList;
import java.util.List;

public class OfflineCollectionFragment extends Fragment {

	protected ProgressDialog progress;
	private View view;
	private TextView text_heading, text_subhead;
	/**
	 * Static views are shared with notifyData and point at the views from the most recent
	 * onCreateView.
	 */
	private static TextView text_nolist;
	private static ImageView button_sync;
	private static RecyclerView mRecyclerView;
	private ImaDatabase mDatabase;
	private String mTerritory = "";
	public static OfflineHceWithTeritorryListAdapter adapter;
	static Context mContext;
	private String my_territory = "";
	private String territoryid;
	/**
	 * Each rebuild replaces this list with a new one rather than clearing it, and setData hands
	 * the current list to a fresh adapter.
	 */
	static ArrayList<CompletdHceWithTeritorry> list = new ArrayList<CompletdHceWithTeritorry>();

	/**
	 * Receives the sync result. Message what == 1 carries a String in obj; a non-empty string is
	 * shown in a dialog, while an empty string, or a fragment that has left its activity, skips
	 * the dialog and only dismisses the progress spinner.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int i = msg.what;
			switch (i) {
			case 1:
				String b = (String) msg.obj;
				// obj must be a non-null String here, because equals is called on it directly.
				if (!b.equals("") && getActivity() != null) {
					final Dialog dialo = new Dialog(getActivity());
					dialo.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialo.setContentView(R.layout.custom_alert_new);
					dialo.show();
					TextView txt_Message = (TextView) dialo
							.findViewById(R.id.txt_Message);
					txt_Message.setText(b);
					final Button button_Ok = (Button) dialo
							.findViewById(R.id.button_Ok);
					button_Ok.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							dialo.cancel();
							// Rebinds the static list as it stands and does not query the database
							// again.
							setData();

						}
					});

				}
				
				// progress stays null if a message arrives before postData has created it.
				if (progress != null) {
					progress.dismiss();
				}

				break;
			default:
				break;
			}
		}
	};


	/**
	 * A new adapter and layout manager are made on every call instead of notifying the old
	 * adapter; mContext and mRecyclerView must already be set.
	 */
	private static void setData() {

		adapter = new OfflineHceWithTeritorryListAdapter(list, mContext);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext,
				LinearLayoutManager.VERTICAL, false));
		mRecyclerView.setAdapter(adapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.activity_offlinefragment, container,
				false);

		text_heading = ((TextView) view.findViewById(R.id.text_view));
		text_subhead = ((TextView) view.findViewById(R.id.textView1));
		text_nolist = ((TextView) view.findViewById(android.R.id.empty));
		text_heading.setText(R.string.offline_hce);
		button_sync = ((ImageView) view.findViewById(R.id.imageView1));
		text_subhead.setVisibility(View.INVISIBLE);
		mRecyclerView = (RecyclerView) view.findViewById(R.id.mRecyclerView);
		// mContext is needed by the static database readers that buscinessLOgic calls next, so it
		// must be assigned first.
		mContext = getActivity();

		button_sync.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				postData();

			}
		});
		buscinessLOgic();

		return view;
	}

	/**
	 * Visibility is set twice: first from the grouped list, then from readOfflineHces, so the
	 * second check decides what the user finally sees.
	 */
	private void buscinessLOgic() {
		showHceDetails();
		mDatabase = new ImaDatabase(getActivity());
		if (mDatabase.readOfflineHces().size() > 0) {
			text_nolist.setVisibility(View.INVISIBLE);
			button_sync.setVisibility(View.VISIBLE);
			setData();
		} else {
			text_nolist.setVisibility(View.VISIBLE);
			button_sync.setVisibility(View.INVISIBLE);
		}
	}

	private void showHceDetails() {
		ArrayList<CompltedHceList> hceList = new ArrayList<CompltedHceList>();
		hceList = getOfflineHceLIst();
		list = getOfflineHceWithTeritorry(hceList);
		if (list != null && list.size() > 0) {
			text_nolist.setVisibility(View.INVISIBLE);
			button_sync.setVisibility(View.VISIBLE);
			setData();
		} else {
			text_nolist.setVisibility(View.VISIBLE);
			button_sync.setVisibility(View.INVISIBLE);
		}

	}

	// Groups the offline HCEs under the territories they belong to.
	private static ArrayList<CompletdHceWithTeritorry> getOfflineHceWithTeritorry(
			ArrayList<CompltedHceList> listmain) {
		// The static list is reset here as well as being returned, so callers that assign the
		// result store the same object.
		list = new ArrayList<CompletdHceWithTeritorry>();
		ArrayList<TerritoryPlaceList> territorlist = new ArrayList<TerritoryPlaceList>();
		ImaDatabase db = new ImaDatabase(mContext);
		Cursor territoryData = db.getTerritoryIdsOfSelectedOfflineHce(
				GetDateTime.currentTime(),
				ImaApplication.mSupport.getUserId(), false);
		// An empty territory cursor gives an empty result even when offline HCEs exist.
		if (territoryData.getCount() > 0) {
			LogUtils.v(
					"data",
					" getTerritoryIdsOfSelectedHce :"
							+ DatabaseUtils.dumpCursorToString(territoryData));
			while (territoryData.moveToNext()) {

				TerritoryPlaceList obj = new TerritoryPlaceList();
				obj.setId(territoryData.getString(territoryData
						.getColumnIndex("TerritoryId")));
				obj.setName(territoryData.getString(territoryData
						.getColumnIndex("Territory")));
				territorlist.add(obj);

			}
		}

		territoryData.close();

		// A territory with no HCEs still appears with an empty inner list, and an HCE whose
		// territory id is not in the cursor appears nowhere; for example, territories "T1","T2"
		// and HCE ids "t1","T3" give T1 holding the first HCE, T2 empty, and the "T3" HCE left
		// out.
		for (int i = 0; i < territorlist.size(); i++) {

			CompletdHceWithTeritorry obj = new CompletdHceWithTeritorry();
			obj.setTeritorry_id(territorlist.get(i).getId());
			obj.setTeritorry_name(territorlist.get(i).getName());
			ArrayList<CompltedHceList> inner_list = new ArrayList<CompltedHceList>();
			for (int j = 0; j < listmain.size(); j++) {
				// Matching ignores case, so territory "T1" also takes an HCE tagged "t1".
				if (obj.getTeritorry_id().equalsIgnoreCase(
						listmain.get(j).getTritorry_id())) {
					inner_list.add(listmain.get(j));

				}
			}
			obj.setList(inner_list);
			list.add(obj);

		}

		return list;

	}

	private static ArrayList<CompltedHceList> getOfflineHceLIst() {
		ImaDatabase db = new ImaDatabase(mContext);
		Cursor m = db.getOfflineHces(GetDateTime.currentTime(), ImaApplication.mSupport.getUserId());

		ArrayList<CompltedHceList> list = new ArrayList<CompltedHceList>();
		while (m.moveToNext()) {
			CompltedHceList objs = new CompltedHceList();
			String name = m.getString(m
					.getColumnIndex("HceName"));
			LogUtils.v("println", "name  " + name);
			String teritorry_id = m.getString(m
					.getColumnIndex("TerritoryId"));
			String address1 = m.getString(m
					.getColumnIndex("Address1"));
			String address2 = m.getString(m
					.getColumnIndex("Address2"));
			String address3 = m.getString(m
					.getColumnIndex("Address3"));
			List<String> k = new ArrayList<String>();
			// Only non-empty lines go into the address list, so Address1 "12 Main", Address2 ""
			// and Address3 null give ["12 Main"], while the three raw fields are still stored as
			// read.
			if (address1 != null && !address1.contentEquals("")) {
				k.add(address1);
			}
			if (address2 != null && !address2.contentEquals("")) {
				k.add(address2);
			}
			if (address3 != null && !address3.contentEquals("")) {
				k.add(address3);
			}
			objs.setId(m.getString(m.getColumnIndex("HceID")));
			objs.setAffl(m.getString(m
					.getColumnIndex("Affiliation")));
			objs.setName(name);
			objs.setTritorry_id(teritorry_id);
			objs.setAddress1(address1);
			objs.setAddress2(address2);
			objs.setAddress3(address3);
			objs.setAddress(k);
			objs.setCollection_id(m.getString(m
					.getColumnIndex("collection_id")));
			objs.setProcessedOn(GetDateTime.convertedDateFormate(m
					.getString(m
							.getColumnIndex("verifiedon"))));

			list.add(objs);

		}
		// The cursor is closed only after every row has been copied.
		m.close();

		return list;
	}

	private void postData() {

		// The spinner cannot be cancelled, so it stays until the handler dismisses it after the
		// sync reports back.
		if (NetworkStatus.isInternetConnectionActive(getActivity())) {
			progress = new ProgressDialog(getActivity());
			progress.setMessage("Loading");
			progress.setCancelable(false);
			progress.show();			
			
			// The handler was created on the main thread with the no-argument constructor, so the
			// result is handled on the UI thread.
			new OfflineSync(getActivity()).startSync(handler);

		} else {
			// Without a connection no sync starts and only a dismissable alert is shown.
			final Dialog dialo = new Dialog(getActivity());
			dialo.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialo.setContentView(R.layout.custom_alert_new);
			dialo.show();
			TextView txt_Message = (TextView) dialo
					.findViewById(R.id.txt_Message);
			txt_Message.setText(R.string.no_internet_connection);
			final Button button_Ok = (Button) dialo
					.findViewById(R.id.button_Ok);
			button_Ok.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialo.cancel();

				}
			});

		}

	}

	public static void notifyData() {

		// Posting to the main looper lets callers on any thread trigger the refresh while the view
		// changes still run on the UI thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				
				ImaDatabase mDatabase = new ImaDatabase(
						mContext);
				mDatabase.readOfflineHces();

				ArrayList<CompltedHceList> hceList = new ArrayList<CompltedHceList>();
				list = getOfflineHceWithTeritorry(getOfflineHceLIst());
				// The adapter is rebound before the empty-state views are toggled.
				setData();
				if (list != null && list.size() > 0) {
					text_nolist.setVisibility(View.INVISIBLE);
					button_sync.setVisibility(View.VISIBLE);

				} else {
					text_nolist.setVisibility(View.VISIBLE);
					button_sync.setVisibility(View.INVISIBLE);
				}

			}
		});
		
	}

}
