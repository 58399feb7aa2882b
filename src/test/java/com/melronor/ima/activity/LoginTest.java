package com.melronor.ima.activity;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.melronor.ima.AppTestBase;
import com.melronor.ima.ImaApplication;
import com.windsonline.ima.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1 start and session restore, J2 login. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestBase {

    @Test
    public void firstStartShowsLoginAndACrewLoginOpensHomeThenARestartSkipsLogin() {
        MainActivity launcher = launch(MainActivity.class, new Intent(app(), MainActivity.class));
        assertTrue(launcher.isFinishing());
        next(launcher, LoginActivity.class);

        LoginActivity login = login("crew1", "crew123");
        MainActivity home = next(login, MainActivity.class);
        assertFalse(home.isFinishing());
        assertEquals("7", PreferenceManager.getDefaultSharedPreferences(app()).getString("user_id", null));

        // The process starts again: the stored login is restored and the launcher goes home.
        RuntimeEnvironment.getApplication().onCreate();
        MainActivity again = launch(MainActivity.class, new Intent(app(), MainActivity.class));
        assertFalse(again.isFinishing());
    }

    @Test
    public void emptyFieldsAndAWrongPasswordAreRefused() {
        LoginActivity login = launch(LoginActivity.class, new Intent(app(), LoginActivity.class));
        login.findViewById(R.id.login_submit).performClick();
        assertEquals(login.getString(R.string.login_enter_username_or_password), dialogText(R.id.txt_Message));

        type(login, R.id.login_user_name, "crew1");
        type(login, R.id.login_pass_word, "wrong");
        login.findViewById(R.id.login_submit).performClick();
        settleUntil("the refusal", () -> "Invalid username or password".equals(dialogText(R.id.txt_Message)));
        assertFalse(login.isFinishing());
    }

    @Test
    public void aUserOfAnotherTypeOpensTheBagSearch() {
        LoginActivity login = login("viewer", "view789");
        BagWebVewUserMainActivity search = next(login, BagWebVewUserMainActivity.class);
        assertNotNull(search.getSupportFragmentManager().findFragmentById(R.id.main_frame));
    }
}
