/*
 * Inflates a screen with one button whose click hands the application-wide ImaDatabase instance to
 * DebugDatabase.debug.
 */
package com.melronor.ima.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.melronor.ima.ImaApplication;
import com.melronor.ima.support.DebugDatabase;
import com.windsonline.ima.R;

/**
 * Shows a button that runs the IMA database debug export.
 */
public class DbLogFragment extends Fragment {

    View mView;
    Button b;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_debug_database, container, false);
        b = (Button) mView.findViewById(R.id.debug);
        // The click runs on the main thread, so the screen waits until DebugDatabase.debug
        // returns.
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // debug the IMA database
                DebugDatabase.debug(ImaApplication.mDatabase);
            }
        });
        return mView;
    }

}
