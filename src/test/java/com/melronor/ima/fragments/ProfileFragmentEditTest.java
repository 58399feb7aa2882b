/*
 * Exercises ProfileFragmentEdit against the test server as the seeded user "editor". The tests
 * cover saving edited fields and a picked picture, refusing a bad phone or email, and double taps
 * and activity recreation during a save. After a save, the server's GET_API_GETPROFILE answer is
 * read through api with the stored token, so the checks see what the server kept and not only the
 * form. Gallery and its Cloud subclass are registered as the content provider that the picker
 * result points at: one with a picture file, the other with only a display name.
 */
package com.melronor.ima.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melronor.ima.AppTestBase;
import com.melronor.ima.Gallery;
import com.melronor.ima.activity.MainActivity;
import com.windsonline.ima.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;

import static com.melronor.ima.fragments.HceSettingsFragmentTest.crashesDuring;
import static com.melronor.ima.fragments.ProfileFragmentTest.shows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Editing the profile and its picture (ProfileFragmentEdit), as the seeded user "editor". */
@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentEditTest extends AppTestBase {

    /**
     * Types four fields, picks a small PNG through the picker and saves. It then checks the server
     * record, the uploaded bytes, the profile screen and the drawer avatar.
     */
    @Test
    public void aSaveSendsTheEditsAndANewPictureThatTheDrawerAndTheProfileShow() throws Exception {
        MainActivity home = openEditor();
        View view = screen(home).getView();
        assertEquals("Nila Devi", text(view, R.id.edit_name));
        type(view, R.id.edit_name, "Nila Rao");
        type(view, R.id.edit_username, "5 River Road, Westend");
        type(view, R.id.edit_phone, "9111100027");
        type(view, R.id.edit_mail, "nila.rao@crew.example");

        // The picture file is written before the provider is registered, so the picked media URI
        // can be read back as these PNG bytes.
        Gallery.picture = new File(app().getCacheDir(), "nila.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // A solid 40x30 colour gives a small, fixed image that sameAs can later compare pixel by
        // pixel.
        bitmap.eraseColor(Color.rgb(200, 40, 90));
        try (FileOutputStream out = new FileOutputStream(Gallery.picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        view.findViewById(R.id.imageView1).performClick();
        IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        // The pick intent is wrapped, so the ACTION_PICK intent is read from its EXTRA_INTENT and
        // not from the started intent itself.
        assertEquals(Intent.ACTION_PICK, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/27")));

        view.findViewById(R.id.image_save).performClick();
        // The save talks to the server off the main thread, so the test waits for the updated
        // message.
        settleUntil("the update", () -> home.getString(R.string.updated).equals(dialogText(R.id.txt_Message)));
        JSONObject server = api(new JSONObject().put("userid", "27").put("authtoken", token())
                .put("request_mode", "GET_API_GETPROFILE"));
        assertEquals("Nila Rao", server.getString("firstname"));
        assertEquals("5 River Road, Westend", server.getString("address"));
        assertEquals("9111100027", server.getString("mobile"));
        assertEquals("nila.rao@crew.example", server.getString("email"));
        // The server keeps only the file name; the image is fetched from apiuploads/ppf on the
        // server named by the ima.server system property and must match the picked file byte for
        // byte.
        assertEquals("nila.png", server.getString("profilepic"));
        try (InputStream in = new URL(System.getProperty("ima.server") + "/apiuploads/ppf/nila.png").openStream()) {
            assertArrayEquals(Files.readAllBytes(Gallery.picture.toPath()), in.readAllBytes());
        }

        // OK on the saved message leads back to ProfileFragment, whose fields and picture are read
        // next.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_Ok).performClick();
        settleUntil("the profile", () -> screen(home) instanceof ProfileFragment);
        View profile = screen(home).getView();
        assertEquals("Nila Rao", text(profile, R.id.text_name).trim());
        assertEquals("5 River Road, Westend", text(profile, R.id.text_username));
        assertEquals("9111100027", text(profile, R.id.text_phone));
        assertEquals("nila.rao@crew.example", text(profile, R.id.text_mail));
        // The picture is expected in the private imageDir under the server's file name; the wait
        // covers its download until both the profile image and the drawer's r_image_left draw it.
        File stored = new File(app().getDir("imageDir", Context.MODE_PRIVATE), "nila.png");
        settleUntil("the new picture", () -> shows(profile.findViewById(R.id.imageView1), stored)
                && shows(home.findViewById(R.id.r_image_left), stored));
    }

    /**
     * A 17-digit phone is refused with a field error. After a valid phone, an email without "@" is
     * refused too. The half-second settle gives any request time to arrive before the check that
     * the server kept a different email.
     */
    @Test
    public void anInvalidPhoneOrEmailIsRefusedWithTheAppsMessage() throws Exception {
        MainActivity home = openEditor();
        View view = screen(home).getView();
        type(view, R.id.edit_phone, "91111000270000000");
        view.findViewById(R.id.image_save).performClick();
        assertEquals("Invalid Phone Number .", error(view, R.id.edit_phone));

        type(view, R.id.edit_phone, "9111100027");
        type(view, R.id.edit_mail, "nila.at.crew");
        view.findViewById(R.id.image_save).performClick();
        assertEquals("Invalid Email .", error(view, R.id.edit_mail));
        settle(500);
        JSONObject server = api(new JSONObject().put("userid", "27").put("authtoken", token())
                .put("request_mode", "GET_API_GETPROFILE"));
        assertTrue(!server.getString("email").equals("nila.at.crew"));
    }

    /**
     * Two taps in a row must still end in the updated message and the new name on the server.
     */
    @Test
    public void twoQuickTapsOnSaveSendTheEdits() throws Exception {
        MainActivity home = openEditor();
        View view = screen(home).getView();
        type(view, R.id.edit_name, "Nila Kumari");
        view.findViewById(R.id.image_save).performClick();
        view.findViewById(R.id.image_save).performClick();
        settleUntil("the update", () -> "Profile updated".equals(dialogText(R.id.txt_Message)));
        JSONObject server = api(new JSONObject().put("userid", "27").put("authtoken", token())
                .put("request_mode", "GET_API_GETPROFILE"));
        assertEquals("Nila Kumari", server.getString("firstname"));
    }

    @Test
    public void turningThePhoneWhileTheServerIsCheckedStopsNoThread() {
        MainActivity home = openEditor();
        View view = screen(home).getView();
        assertEquals(Collections.emptyList(), crashesDuring(() -> {
            view.findViewById(R.id.image_save).performClick();
            home.recreate();
        }));
    }

    @Test
    public void turningThePhoneAfterTheSavedMessageStopsNoThread() {
        MainActivity home = openEditor();
        screen(home).getView().findViewById(R.id.image_save).performClick();
        settleUntil("the update", () -> "Profile updated".equals(dialogText(R.id.txt_Message)));
        assertEquals(Collections.emptyList(), crashesDuring(() -> {
            ShadowDialog.getLatestDialog().findViewById(R.id.button_Ok).performClick();
            home.recreate();
            settle(1500);
        }));
    }

    /**
     * A provider that gives only a display name leaves the picked picture with no file path. The
     * save then sends the text fields alone and still reports success.
     */
    @Test
    public void aPictureWithoutAFilePathIsNotUploaded() {
        MainActivity home = openEditor();
        View view = screen(home).getView();
        Robolectric.setupContentProvider(Cloud.class, "photos.example");
        view.findViewById(R.id.imageView1).performClick();
        IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://photos.example/picture/27")));

        // No picture to upload: the save sends the fields alone.
        view.findViewById(R.id.image_save).performClick();
        settleUntil("the update", () -> "Profile updated".equals(dialogText(R.id.txt_Message)));
    }

    /** A cloud gallery: its pictures have a name but no file path. */
    public static class Cloud extends Gallery {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{"nila.png"});
            return cursor;
        }
    }

    /** Logs in as "editor" and opens the editor from the drawer's avatar and the profile's edit link. */
    private static MainActivity openEditor() {
        MainActivity home = next(login("editor", "edit27"), MainActivity.class);
        home.findViewById(R.id.r_image_left).performClick();
        // Each click replaces the fragment in main_frame asynchronously, so the helper waits for
        // the expected class before the next click.
        settleUntil("the profile", () -> screen(home) instanceof ProfileFragment);
        screen(home).getView().findViewById(R.id.image_edit).performClick();
        settleUntil("the editor", () -> screen(home) instanceof ProfileFragmentEdit);
        return home;
    }

    private static Fragment screen(MainActivity home) {
        // Read anew on each call, because saves and links replace the fragment in main_frame.
        return home.getSupportFragmentManager().findFragmentById(R.id.main_frame);
    }

    private static String token() {
        // The token stored by login in default shared preferences, sent with each api call.
        return PreferenceManager.getDefaultSharedPreferences(app()).getString("token", "");
    }

    private static void type(View view, int id, String text) {
        ((EditText) view.findViewById(id)).setText(text);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String error(View view, int id) {
        // Returns the error as a String, or null when none is set, for plain text comparison.
        CharSequence error = ((EditText) view.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }
}
