package com.melronor.ima;

import com.melronor.ima.activity.LoginActivity;
import com.melronor.ima.activity.MainActivity;
import com.windsonline.ima.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Session expiry. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticationTest extends AppTestBase {

    /** Its OK would clear the session, open login and end the process (System.exit), so it is not pressed. */
    @Test
    public void aSessionTheServerRefusesShowsTheAuthenticationDialog() {
        LoginActivity login = login("crew1", "crew123");
        // The session is replaced after login but before home opens, so home's first server call
        // carries a session that the server refuses.
        ImaApplication.setSession("expired");
        next(login, MainActivity.class);
        settleUntil("the Authentication dialog", () -> app().getString(R.string.auth_failed).equals(dialogText(R.id.txt_Message)));
    }
}
