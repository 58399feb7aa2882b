/*
 * Robolectric tests of the forgot-password and change-password screens. Forgot password is reached
 * from LoginActivity; a malformed address gets a field error, while well-formed ones get the
 * server's answer in a message dialog. Change password is reached from the profile opened on the
 * home screen, and a later login with the new password proves it took effect. The last test checks
 * the checks ResetActivity makes on the device against credentials set in ImaApplication.mSupport.
 */
package com.melronor.ima.activity;

import android.content.Intent;
import android.widget.EditText;

import com.melronor.ima.AppTestBase;
import com.melronor.ima.ImaApplication;
import com.windsonline.ima.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Forgot password and change password. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest extends AppTestBase {

    @Test
    public void forgotPasswordRefusesAMalformedMailAndAnswersAKnownOneThenReturnsToLogin() {
        LoginActivity login = launch(LoginActivity.class, new Intent(app(), LoginActivity.class));
        login.findViewById(R.id.login_forgot).performClick();
        ForgotActivity forgot = next(login, ForgotActivity.class);
        EditText mail = forgot.findViewById(R.id.recovery_mail);

        // This address, whose domain has no dot, is refused by the field check and marked on the
        // field itself.
        mail.setText("arun.kumar@crew");
        forgot.findViewById(R.id.forgot_send).performClick();
        assertEquals("Enter a valid email.", mail.getError().toString());

        // A well-formed address that the server does not know is refused in a message dialog
        // instead.
        mail.setText("nobody@crew.example");
        forgot.findViewById(R.id.forgot_send).performClick();
        settleUntil("the server's refusal", () -> "No user with that e-mail".equals(dialogText(R.id.txt_Message)));

        mail.setText("arun.kumar@crew.example");
        forgot.findViewById(R.id.forgot_send).performClick();
        settleUntil("the server's answer",
                () -> "Your password has been sent to arun.kumar@crew.example".equals(dialogText(R.id.txt_Message)));
        // Dismissing the answer returns to the launcher, which finishes and forwards to
        // LoginActivity.
        dialogClick(R.id.button_Ok);
        MainActivity launcher = next(forgot, MainActivity.class);
        assertTrue(launcher.isFinishing());
        next(launcher, LoginActivity.class);
    }

    @Test
    public void theProfilesChangePasswordLinkSetsTheNewPasswordForTheNextLogin() {
        MainActivity home = next(login("pwchange", "oldpass1"), MainActivity.class);
        home.findViewById(R.id.r_image_left).performClick();
        // The profile view appears only after the click, so the test waits until the
        // change-password link exists.
        settleUntil("the profile", () -> home.findViewById(R.id.text_changepassword) != null);
        home.findViewById(R.id.text_changepassword).performClick();
        ResetActivity reset = next(home, ResetActivity.class);
        type(reset, R.id.old_password, "oldpass1");
        type(reset, R.id.new_password, "newpass2");
        type(reset, R.id.confirm_password, "newpass2");
        reset.findViewById(R.id.reset_send).performClick();
        settleUntil("the server's answer", () -> "Password changed".equals(dialogText(R.id.txt_Message)));
        dialogClick(R.id.button_Ok);
        assertTrue(reset.isFinishing());

        // A finishing LoginActivity shows that the new password was accepted.
        assertTrue(login("pwchange", "newpass2").isFinishing());
    }

    @Test
    public void aWrongOldPasswordOrAnUnconfirmedNewOneIsRefusedBeforeSending() {
        // Credentials are set directly so ResetActivity can be launched without a login and
        // compare the typed old password with oldpass1.
        ImaApplication.mSupport.setCredentials("pwchange", "oldpass1");
        ResetActivity reset = launch(ResetActivity.class, new Intent(app(), ResetActivity.class));
        type(reset, R.id.old_password, "oldpass9");
        type(reset, R.id.new_password, "newpass2");
        type(reset, R.id.confirm_password, "newpass3");
        reset.findViewById(R.id.reset_send).performClick();

        assertNotNull(((EditText) reset.findViewById(R.id.old_password)).getError());
        assertNotNull(((EditText) reset.findViewById(R.id.confirm_password)).getError());
        // Both fields get errors together, and no dialog appears, so the change never got as far
        // as a server answer.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
