/*
 * Checks ProfileFragment as opened from the drawer avatar. Its fields and picture come from the
 * server for the logged-in crew user. Its password link starts ResetActivity, and its edit link
 * replaces it with ProfileFragmentEdit. A second test uploads a file through ImaSupport and
 * downloads it by a percent-encoded name. The static shows helper, reused by
 * ProfileFragmentEditTest, compares what an ImageView draws with a stored picture file.
 */
package com.melronor.ima.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melronor.ima.AppTestBase;
import com.melronor.ima.activity.MainActivity;
import com.melronor.ima.activity.ResetActivity;
import com.melronor.ima.support.ImaSupport;
import com.melronor.ima.support.ProfilePic;
import com.windsonline.ima.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile, opened from the drawer's avatar. */
@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest extends AppTestBase {

    @Test
    public void theAvatarOpensTheServersProfileWhoseLinksOpenTheEditorAndThePasswordScreen() {
        MainActivity home = next(login("crew1", "crew123"), MainActivity.class);
        home.findViewById(R.id.r_image_left).performClick();
        settleUntil("the profile", () -> screen(home) instanceof ProfileFragment);
        View view = screen(home).getView();
        // The server's answer arrives after the fragment shows, so the name is awaited first; the
        // other fields come with the same answer and are read at once.
        settleUntil("the name", () -> "Arun Kumar".equals(text(view, R.id.text_name)));
        assertEquals("12 Lake Road, Northfield", text(view, R.id.text_username));
        assertEquals("9000000007", text(view, R.id.text_phone));
        assertEquals("arun.kumar@crew.example", text(view, R.id.text_mail));
        // The downloaded picture is kept in the private imageDir under the server's file name,
        // here p7.png.
        File picture = new File(app().getDir("imageDir", Context.MODE_PRIVATE), "p7.png");
        settleUntil("the picture", () -> shows(view.findViewById(R.id.imageView1), picture));

        view.findViewById(R.id.text_changepassword).performClick();
        // The password link starts an activity, not a fragment, so it is read from the started
        // intents.
        Intent reset = shadowOf(home).getNextStartedActivity();
        assertEquals(ResetActivity.class.getName(), reset.getComponent().getClassName());

        view.findViewById(R.id.image_edit).performClick();
        settleUntil("the editor", () -> screen(home) instanceof ProfileFragmentEdit);
    }

    /** A picture whose name holds a percent-encoded character, as a URL-safe name does, is downloaded. */
    @Test
    public void aPictureNameWithAnEncodedSpaceIsDownloadedUnderThatName() throws Exception {
        login("crew1", "crew123");
        File local = new File(app().getCacheDir(), "my photo.png");
        Files.write(local.toPath(), new byte[]{1, 2, 3});
        ImaSupport support = new ImaSupport();
        // The upload names the file with a space; the download asks for it with the space written
        // as %20, and the local copy keeps that encoded name.
        assertTrue(support.uploadImageToServer(local.getPath(), new ProfilePic("7", "my photo.png")));
        support.getBitmapFromURL("my%20photo.png");
        File stored = new File(app().getDir("imageDir", Context.MODE_PRIVATE), "my%20photo.png");
        // The three bytes written above come back unchanged, so the encoded name reached the
        // uploaded file.
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(stored.toPath()));
    }

    private static Fragment screen(MainActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.main_frame);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** True when the view draws the picture stored in the file. */
    static boolean shows(ImageView image, File file) {
        Drawable d = image.getDrawable();
        Bitmap stored = BitmapFactory.decodeFile(file.getPath());
        // Decodes the file and compares pixels with sameAs. A missing or undecodable file, or a
        // drawable that is not a BitmapDrawable, gives false.
        return stored != null && d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().sameAs(stored);
    }
}
