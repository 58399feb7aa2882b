/*
 * Robolectric test that the About page, opened from drawer item 7 of the home screen, shows the
 * version label and a line naming that version.
 */
package com.melronor.ima.fragments;

import android.view.View;
import android.widget.TextView;

import com.melronor.ima.AppTestBase;
import com.melronor.ima.activity.MainActivity;
import com.windsonline.ima.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** About. */
@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest extends AppTestBase {

    @Test
    public void aboutShowsTheVersionAndItsDate() {
        MainActivity home = home();
        drawer(home, 7);
        View about = ((AboutFragment) shown(home)).getView();
        // Both texts must carry 3.27: the label with a VER. prefix, the other inside a sentence.
        assertEquals("VER.3.27", ((TextView) about.findViewById(R.id.version_no)).getText().toString());
        assertEquals("Last updated with version 3.27", ((TextView) about.findViewById(R.id.textView3)).getText().toString());
    }
}
