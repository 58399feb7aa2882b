/*
 * Shows the health-care entity passed in the arguments (name with affiliation, and its address
 * lines) under a subheader of today's date, the territory and the count of completed entities for
 * today. The subheader values are read from the app-wide support object. The proceed button opens
 * the bag details screen with the same details object. The scan button needs a camera and then
 * camera permission before it switches to the scanner screen; otherwise it shows a one-button
 * message dialog.
 */
package com.melronor.ima.fragments;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melronor.ima.ImaApplication;
import com.melronor.ima.activity.MainActivity;
import com.melronor.ima.db.ImaDatabase;
import com.melronor.ima.support.Collection;
import com.melronor.ima.support.HceDetail;
import com.melronor.ima.util.GetDateTime;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.windsonline.ima.R;

import io.reactivex.functions.Consumer;

public class HCEQrCodeScanningFragment extends Fragment {
    private ImageView proceed, scan;
    private ImaDatabase mDatabase;
    private TextView text_hospital, text_address, text_date, text_territory, text_count;
    private View mainView;
    private HceDetail details;
    private String userId;
    private String mTerritory;
    private Collection collection = new Collection();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Keeps the application-wide database instance; the subheader count below uses its own new
        // instance.
        mDatabase = getDb();
        mainView = inflater.inflate(R.layout.fragment_dailycollectionqrcode, container, false);
        scan = (ImageView) mainView.findViewById(R.id.imag_qrscane);
        proceed = (ImageView) mainView.findViewById(R.id.imag_proceed);
        text_hospital = (TextView) mainView.findViewById(R.id.text_name);
        text_address = (TextView) mainView.findViewById(R.id.text_address);
        // Without arguments, details stays null, both text views keep their layout text, and
        // proceed passes null on to the next screen.
        if (getArguments() != null) {
            details = (HceDetail) getArguments().getSerializable("details");
            text_hospital.setText(details.getHceName() + "-" + details.getAffiliation());
            text_address.setText(details.getAddress1() + "," + details.getAddress2() + "," + details.getAddress3());
        }
        showSubheader();
        proceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces the collection with a fresh object each time before leaving for the bag
                // details screen.
                collection = new Collection();
                Fragment frag = new HCEBagDetailsFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("details", details);
                frag.setArguments(bundle);
                MainActivity.switchFrahments(frag);

            }
        });

        scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the signature before the camera checks, so it is cleared even when
                // scanning is then refused.
                collection.setDigisignature("");

                // Devices without a camera get the message right away and are never asked for
                // permission.
                if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                    RxPermissions rxPermission = new RxPermissions(getActivity());
                    // The result arrives later in accept, after the user answers the system prompt
                    // or at once if permission was already granted.
                    rxPermission.request(Manifest.permission.CAMERA).subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean granted) throws Exception {
                            if (granted) {
                                MainActivity.switchFrahments(new ScannerFragment());
                            } else {
                                showDialogue(getString(R.string.no_camera_permission));
                            }
                        }
                    });
                } else {
                    showDialogue(getString(R.string.no_camera));
                }

            }
        });

        return mainView;
    }

    private void showSubheader() {
        mTerritory = ImaApplication.mSupport.getTerritory();
        text_date = (TextView) mainView.findViewById(R.id.text_date);
        text_territory = (TextView) mainView.findViewById(R.id.text_location);
        text_count = (TextView) mainView.findViewById(R.id.text_hcecount);
        // Both header texts are set each time the view is created, so the date shows when the
        // screen was opened.
        text_date.setText(GetDateTime.currentTime());
        text_territory.setText(mTerritory);

        // The user id is cached in a field, but it is only read by the count query below.
        userId = ImaApplication.mSupport.getUserId();

        ImaDatabase db = new ImaDatabase(getActivity());
        // Counts completed entities for today's collection date, this user and the current
        // territory id.
        int hceCount = db.getCompletedHcesCountBasedOnRouteId(GetDateTime.currentTimeForCollection(), userId, ImaApplication.mSupport.getTerritoryId(), true);
        // Appending an empty string turns the count into text, because setText with an int would
        // look it up as a string resource id.
        text_count.setText(hceCount + "");
    }

    private ImaDatabase getDb() {
        return ImaApplication.mDatabase;
    }

    private void showDialogue(String message) {
        // Builds a titleless dialog from a custom layout, and its OK button just cancels it.
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_alert_new);
        Button dialogButton = (Button) dialog.findViewById(R.id.button_Ok);
        TextView txt_message = (TextView) dialog.findViewById(R.id.txt_Message);
        txt_message.setText(message);
        dialog.show();
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }
}
