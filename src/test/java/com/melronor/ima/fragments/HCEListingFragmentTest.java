/*
 * One test walks the HCE list screen through drawer row 5, first with no territory chosen and then
 * after North Zone is set as the day's territory through the settings row. It reads the header,
 * the count, the empty view and the adapter's rows.
 */
package com.melronor.ima.fragments;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.melronor.ima.AppTestBase;
import com.melronor.ima.activity.MainActivity;
import com.windsonline.ima.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import static org.junit.Assert.assertEquals;

/** The HCE list of the day's territory. */
@RunWith(RobolectricTestRunner.class)
public class HCEListingFragmentTest extends AppTestBase {

    @Test
    public void theListShowsTheTerritorysHcesWithTheirCount() {
        MainActivity home = home();
        // Drawer row 5 is the HCE list, matching the row order checked in HceMainFragmentTest.
        drawer(home, 5);
        HCEListingFragment list = (HCEListingFragment) shown(home);
        assertEquals("NO TERRITORY SELECTED", text(list.getView(), R.id.textView1));
        assertEquals("You have not selected any territory. Please check your settings!",
                ((TextView) list.getListView().getEmptyView()).getText().toString());

        drawer(home, 1);
        // The territory is set through settings (row 1) and confirmed with the dialog's OK before
        // the list is opened again.
        setDay((HceSettingsFragment) shown(home), "North Zone");
        dialogClick(R.id.button_Ok);
        drawer(home, 5);
        list = (HCEListingFragment) shown(home);
        assertEquals("North Zone", text(list.getView(), R.id.textView1));
        // The count text agrees with the three adapter rows read below.
        assertEquals("(3 HCEs)", text(list.getView(), R.id.textView3));
        ListAdapter rows = list.getListView().getAdapter();
        // Each row is a map whose "name_id" joins the name and type with " -", with a space,
        // unlike the scanner's "-".
        assertEquals("City General Hospital -Government", ((Map<?, ?>) rows.getItem(0)).get("name_id"));
        assertEquals("Old Town Dispensary -Government", ((Map<?, ?>) rows.getItem(1)).get("name_id"));
        assertEquals("Sunrise Clinic -Private", ((Map<?, ?>) rows.getItem(2)).get("name_id"));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
