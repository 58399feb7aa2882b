package com.melronor.ima.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.windsonline.ima.R;

/**
 * It simply inflates fragment_about.xml and shows the current version
 * of the IMA application and the date it was updated.
 */
public class AboutFragment extends Fragment {

    private View mainView;

    /**
     * The version label is a fixed literal here, so it has to be edited by hand on each release;
     * the date text comes from the string resource date_updated instead.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_about, container, false);
        TextView textViewVersion = (TextView) mainView.findViewById(R.id.version_no);
        // Shows as "VER.3.27", with no space between the prefix and the number.
        textViewVersion.setText("VER." + "3.27");
        TextView textViewDate = (TextView) mainView.findViewById(R.id.textView3);
        textViewDate.setText(getString(R.string.date_updated));
        return mainView;
    }
}
