package com.melronor.ima.fragments;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.melronor.ima.ImaApplication;
import com.melronor.ima.db.ImaDatabase;
import com.melronor.ima.support.HceDetail;
import com.melronor.ima.util.LogUtils;
import com.windsonline.ima.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A simple {@link ListFragment} subclass.
 */
public class HCEListingFragment extends ListFragment {

    private ImaDatabase mDatabase;
    private String territoryid;
    private View view;
    private ListView mList;
    private String territoryname;
    private String mTerritory;
    private String date;
    private String TAG = "HceListFragment";
    private HceDetail hceLiist;
    private TextView textView3;
    List<HashMap<String, String>> hceList;
    private SpecialAdapter mAdapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        territoryid = ImaApplication.getTerritoryId();

        mTerritory = ImaApplication.mSupport.getTerritory();

        // set display territory
        String displayTerritory = mTerritory.equals("") ? "NO TERRITORY SELECTED" : mTerritory;

        // This local shadows the territoryname field, which stays unset.
        TextView territoryname = ((TextView) view.findViewById(R.id.textView1));
        territoryname.setText(displayTerritory);
        textView3 = (TextView) view.findViewById(R.id.textView3);
        mDatabase = getDb();

        // show HCE details
        showHceDetails(territoryid);
    }

    /**
     * Builds the date without zero padding and with a 1-based month: 5 March 2024 becomes
     * "5-3-2024".
     */
    private void showDate(Calendar calendar) {
        date = calendar.get(Calendar.DATE) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.YEAR);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_hcelist, container, false);
        return view;
    }

    public HCEListingFragment() {
        // Required empty public constructor
    }

    /**
     * If the database is missing or the query returns null, this takes the empty path. That path
     * hides the count and sets the list's empty-view text, which assumes the layout supplies a
     * TextView as the empty view.
     */
    private void showHceDetails(String territoryid) {
        LogUtils.v("println", "terriropty " + territoryid);
        hceList = getHceInfo(territoryid);
        if (hceList != null && hceList.size() > 0) {
            // For 12 rows this shows "(12 HCEs)".
            textView3.setText("(" + hceList.size() + " " + "HCEs)");
            setHceInfo(hceList);
        } else {
            textView3.setVisibility(View.GONE);
            if (mTerritory.equals(""))
                ((TextView) getListView().getEmptyView()).setText("You have not selected any territory. Please check your settings!");
            else
                ((TextView) getListView().getEmptyView()).setText("No HCE's under your territory!");
        }
    }

    @Override
    public void onResume() {
        // Scrolls back to the first row each time the fragment resumes.
        getListView().setSelectionFromTop(0, 0);
        super.onResume();
    }

    // set the adapter for the HCE names
    private void setHceInfo(List<HashMap<String, String>> list) {
        // The map keys line up by position with the three view ids: fletter to text1, name_id to
        // text2, addr2 to text3.
        String[] from = {"fletter", "name_id",
                "addr2"};

        mAdapter = new SpecialAdapter(getActivity(), list,
                R.layout.custom_heclist, from, new int[]{R.id.text1,
                R.id.text2, R.id.text3});

        setListAdapter(mAdapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The row is fetched but not used, so tapping an item has no effect.
        HashMap<String, String> mRow = (HashMap<String, String>) mAdapter
                .getItem(position);
    }

    private List<HashMap<String, String>> getHceInfo(String territoryId) {
        if (mDatabase != null) {
            Cursor data = mDatabase.getHces(territoryId);
            if (data != null) {
                List<HashMap<String, String>> list = HceDetail.parsehceNames(data);
                data.close();
                return list;
            }
        }
        return null;
    }

    private ImaDatabase getDb() {
        return ImaApplication.mDatabase;
    }

    public class SpecialAdapter extends SimpleAdapter {

        /**
         * Constructor
         *
         * @param context  The context where the View associated with this
         *                 SimpleAdapter is running
         * @param data     A List of Maps. Each entry in the List corresponds to one
         *                 row in the list. The Maps contain the data for each row, and
         *                 should include all the entries specified in "from"
         * @param resource Resource identifier of a view layout that defines the
         *                 views for this list item. The layout file should include at
         *                 least those named views defined in "to"
         * @param from     A list of column names that will be added to the Map
         *                 associated with each item.
         * @param to       The views that should display column in the "from" parameter.
         *                 These should all be TextViews. The first N views in this list
         *                 are given the values of the first N columns in the from
         *                 parameter.
         */
        public SpecialAdapter(Context context,
                              List<HashMap<String, String>> data, int resource,
                              String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        /**
         * Alternates the row colours by position: even rows are light green and odd rows dark
         * green. text1 gets the same colour as its row background, which blends it into the row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            if (position % 2 == 0) {
                view.setBackgroundColor(getResources().getColor(R.color.light_green));
                ((TextView) view.findViewById(R.id.text1)).setTextColor(getResources().getColor(R.color.light_green));
            } else {
                view.setBackgroundColor(getResources().getColor(R.color.dark_green));
                ((TextView) view.findViewById(R.id.text1)).setTextColor(getResources().getColor(R.color.dark_green));
            }
            return view;
        }
    }

    public class BlueRowAdapter extends SimpleAdapter {

        /**
         * Constructor
         *
         * @param context  The context where the View associated with this
         *                 SimpleAdapter is running
         * @param data     A List of Maps. Each entry in the List corresponds to one
         *                 row in the list. The Maps contain the data for each row, and
         *                 should include all the entries specified in "from"
         * @param resource Resource identifier of a view layout that defines the
         *                 views for this list item. The layout file should include at
         *                 least those named views defined in "to"
         * @param from     A list of column names that will be added to the Map
         *                 associated with each item.
         * @param to       The views that should display column in the "from" parameter.
         *                 These should all be TextViews. The first N views in this list
         *                 are given the values of the first N columns in the from
         *                 parameter.
         */
        public BlueRowAdapter(Context context,
                               List<? extends Map<String, ?>> data, int resource,
                               String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            view.setBackgroundColor(Color.BLUE);
            return view;
        }
    }
}
