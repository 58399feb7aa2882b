/*
 * Reads the current user's completed HCEs from ImaDatabase, groups them under the territories
 * returned by a second query, and shows the groups in a vertical RecyclerView. onViewCreated reads
 * the territory settings from ImaApplication and then calls showHceDetails. showHceDetails runs
 * getCompletedHceLIst and passes its result to getCompletedHceWithTeritorry. It then either binds
 * the adapter through setData or shows an empty-state message. The list field is replaced during
 * grouping, and setData hands that field to the adapter.
 */
package com.melronor.ima.fragments;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melronor.ima.ImaApplication;
import com.melronor.ima.adapter.CompletedHceWithTeritorryListAdapter;
import com.melronor.ima.db.ImaDatabase;
import com.melronor.ima.pojo.CompletdHceWithTeritorry;
import com.melronor.ima.pojo.CompltedHceList;
import com.melronor.ima.pojo.TerritoryPlaceList;
import com.melronor.ima.util.GetDateTime;
import com.melronor.ima.util.LogUtils;
import com.windsonline.ima.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass that lists today's completed HCEs
 * grouped by territory.
 */
public class CompletedHceListFragment extends Fragment {

    private View view;
    private ImaDatabase mDatabase;
    private String territoryid;
    private String mTerritory = "";
    private String my_territory = "";
    private RecyclerView mRecyclerView;
    CompletedHceWithTeritorryListAdapter adapter;
    /**
     * Replaced by getCompletedHceWithTeritorry on each call; setData binds whatever this field
     * holds at that moment.
     */
    ArrayList<CompletdHceWithTeritorry> list = new ArrayList<>();
    private TextView TVempty;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_completed_hcelist, container, false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.mRecyclerView);
        TVempty = (TextView) view.findViewById(R.id.TVempty);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mDatabase = getDb();
        territoryid = ImaApplication.getTerritoryId();
        mTerritory = ImaApplication.mSupport.getTerritory();
        my_territory = mTerritory;

        // my_territory is only a display value. The empty-list message below tests mTerritory,
        // where null, like empty, means no territory is set.
        if (my_territory != null) {
            if (my_territory.equals("")) {
                my_territory = "NO TERRITORY SELECTED";
            }
        } else {
            my_territory = "NO TERRITORY SELECTED";
        }
        TextView textView2 = (TextView) view.findViewById(R.id.text_view);
        textView2.setText(R.string.hce_covered_today);
        TextView tvHeading = (TextView) view.findViewById(R.id.textView1);
        tvHeading.setVisibility(View.GONE);

        // Runs after onCreateView has found the views, so TVempty and mRecyclerView are set before
        // this reads them.
        showHceDetails();
    }

    private void showHceDetails() {
        ArrayList<CompletdHceWithTeritorry> mList = new ArrayList<>();
        list = getCompletedHceWithTeritorry(getCompletedHceLIst());
        // The size counts territory groups, not HCEs, so a territory whose group has no HCEs still
        // shows the list instead of the empty message.
        if (list != null && list.size() > 0) {
            TVempty.setVisibility(View.GONE);
            setData();
        } else {
            TVempty.setVisibility(View.VISIBLE);
            // A null territory and an empty one both lead to the settings message.
            if (mTerritory == null || mTerritory.equals("")) {
                TVempty.setText("You have not selected any territory. Please check your settings!");
            } else {
                TVempty.setText("No Completed HCE's under your territory!");
            }
        }
    }

    private void setData() {
        adapter = new CompletedHceWithTeritorryListAdapter(list, getActivity());

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        mRecyclerView.setAdapter(adapter);
    }

    /**
     * Grouping is a nested scan. For territories A and B and HCEs with ids A, A and C, group A
     * gets two entries, group B gets an empty list, and the C entry appears in no group.
     */
    private ArrayList<CompletdHceWithTeritorry> getCompletedHceWithTeritorry(ArrayList<CompltedHceList> listofHce) {
        list = new ArrayList<>();
        ArrayList<TerritoryPlaceList> territoryList = new ArrayList<>();
        ImaDatabase mDatabase = new ImaDatabase(getActivity());
        Cursor cursor = mDatabase.getTerritoryIdsOfSelectedHce(GetDateTime.currentTime(), ImaApplication.mSupport.getUserId(), true);
        if (cursor.getCount() > 0) {
            // dumpCursorToString returns the cursor to its earlier position, so the loop below
            // still starts before the first row.
            LogUtils.v("data", " getTerritoryIdsOfSelectedHce :" + DatabaseUtils.dumpCursorToString(cursor));
            while (cursor.moveToNext()) {
                TerritoryPlaceList territoryObj = new TerritoryPlaceList();
                territoryObj.setId(cursor.getString(cursor.getColumnIndex("TerritoryId")));
                territoryObj.setName(cursor.getString(cursor.getColumnIndex("Territory")));
                territoryList.add(territoryObj);
            }
        }
        // The cursor is closed on both paths, including when the query returns no rows.
        cursor.close();
        for (int i = 0; i < territoryList.size(); i++) {
            CompletdHceWithTeritorry obj = new CompletdHceWithTeritorry();
            obj.setTeritorry_id(territoryList.get(i).getId());
            obj.setTeritorry_name(territoryList.get(i).getName());

            ArrayList<CompltedHceList> hceList = new ArrayList<>();
            for (int j = 0; j < listofHce.size(); j++) {
                // Matching ignores case and calls equalsIgnoreCase on the territory id from the
                // cursor, so that id must not be null.
                if (obj.getTeritorry_id().equalsIgnoreCase(listofHce.get(j).getTritorry_id())) {
                    hceList.add(listofHce.get(j));
                }
            }
            obj.setList(hceList);
            list.add(obj);
        }
        return list;
    }

    private ArrayList<CompltedHceList> getCompletedHceLIst() {
        Cursor cursor = new ImaDatabase(getActivity()).getCompletedHces(GetDateTime.currentTime(), ImaApplication.mSupport.getUserId());
        ArrayList<CompltedHceList> list = new ArrayList<>();
        while (cursor.moveToNext()) {

            CompltedHceList hce = new CompltedHceList();

            String name = cursor.getString(cursor.getColumnIndex("HceName"));
            LogUtils.v("println", "name  " + name);
            String territoryId = cursor.getString(cursor.getColumnIndex("TerritoryId"));
            String addr1 = cursor.getString(cursor
                    .getColumnIndex("Address1"));
            String addr2 = cursor.getString(cursor
                    .getColumnIndex("Address2"));
            String addr3 = cursor.getString(cursor
                    .getColumnIndex("Address3"));
            List<String> address_list = new ArrayList<>();
            // Only non-null, non-empty parts go into the address list, in order: Address1 X, an
            // empty Address2 and Address3 Y give [X, Y]. The three single address fields below
            // still take the raw values, null or empty included.
            if (addr1 != null && !addr1.contentEquals("")) {
                address_list.add(addr1);
            }
            if (addr2 != null && !addr2.contentEquals("")) {
                address_list.add(addr2);
            }
            if (addr3 != null && !addr3.contentEquals("")) {
                address_list.add(addr3);
            }
            hce.setId(cursor.getString(cursor.getColumnIndex("HceID")));
            hce.setAffl(cursor.getString(cursor.getColumnIndex("Affiliation")));
            hce.setName(name);
            hce.setTritorry_id(territoryId);
            hce.setAddress1(addr1);
            hce.setAddress2(addr2);
            hce.setAddress3(addr3);
            hce.setAddress(address_list);
            hce.setCollection_id(cursor.getString(cursor.getColumnIndex("collection_id")));
            // The verifiedon value is passed through GetDateTime.convertedDateFormate before it is
            // stored.
            hce.setProcessedOn(GetDateTime.convertedDateFormate(cursor.getString(cursor.getColumnIndex("verifiedon"))));

            list.add(hce);

        }

        cursor.close();

        return list;
    }


    public CompletedHceListFragment() {
        // Required empty public constructor
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    private ImaDatabase getDb() {
        // Returns the application-wide database rather than an instance owned by this fragment.
        return ImaApplication.mDatabase;
    }
}
