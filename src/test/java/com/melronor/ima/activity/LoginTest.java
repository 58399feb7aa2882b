/*
 * Robolectric tests of start-up routing, login, and what a login fetches, uploads and clears. The
 * tests drive MainActivity and LoginActivity through the launch, login and next helpers. They then
 * read the default SharedPreferences and an ImaDatabase opened on the app context to see what the
 * login stored. A process restart is imitated by calling the application's onCreate again before
 * launching MainActivity. The last test sends a login through ImaSupport to a local HttpServer
 * that records the request, to check how the password travels.
 */
package com.melronor.ima.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.melronor.ima.AppTestBase;
import com.melronor.ima.db.ImaDatabase;
import com.melronor.ima.support.ImaSupport;
import com.sun.net.httpserver.HttpServer;
import com.windsonline.ima.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Start and session restore, and login. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestBase {

    @Test
    public void firstStartShowsLoginAndACrewLoginOpensHomeThenARestartSkipsLogin() {
        // On a first start no login is stored, so the launcher finishes itself and next expects it
        // to have started LoginActivity.
        MainActivity launcher = launch(MainActivity.class, new Intent(app(), MainActivity.class));
        assertTrue(launcher.isFinishing());
        next(launcher, LoginActivity.class);

        LoginActivity login = login("crew1", "crew123");
        MainActivity home = next(login, MainActivity.class);
        assertFalse(home.isFinishing());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        // The login stores the account's user id in the default preferences; for this crew account
        // the id is 7.
        assertEquals("7", prefs.getString("user_id", null));
        // What the crew's first login fetches and syncs is in the app.
        assertEquals("Arun", prefs.getString("profilename", null));
        // current_time is written only by the crew fetches; aUserOfAnotherTypeOpensTheBagSearch
        // relies on it staying unset for other users.
        assertNotNull(prefs.getString("current_time", null));
        ImaDatabase db = new ImaDatabase(app());
        assertEquals(3, db.getVehicleList().getCount());
        assertEquals(5, db.getColorCodeList().getCount());
        assertEquals(3, db.getTerritoryIds().getCount());
        assertNotNull(db.getQRCodeDetails("QR11"));

        // The process starts again: the stored login is restored and the launcher goes home.
        RuntimeEnvironment.getApplication().onCreate();
        MainActivity again = launch(MainActivity.class, new Intent(app(), MainActivity.class));
        assertFalse(again.isFinishing());
    }

    @Test
    public void emptyFieldsAndAWrongPasswordAreRefused() {
        LoginActivity login = launch(LoginActivity.class, new Intent(app(), LoginActivity.class));
        login.findViewById(R.id.login_submit).performClick();
        // Submitting with both fields empty is refused on the device with a message dialog.
        assertEquals(login.getString(R.string.login_enter_username_or_password), dialogText(R.id.txt_Message));

        type(login, R.id.login_user_name, "crew1");
        type(login, R.id.login_pass_word, "wrong");
        login.findViewById(R.id.login_submit).performClick();
        // The wrong password is refused from the server's reply, so the message appears only
        // later. The activity must stay open for another try.
        settleUntil("the refusal", () -> "Invalid username or password".equals(dialogText(R.id.txt_Message)));
        assertFalse(login.isFinishing());
    }

    @Test
    public void aUserOfAnotherTypeOpensTheBagSearch() {
        LoginActivity login = login("viewer", "view789");
        BagWebVewUserMainActivity search = next(login, BagWebVewUserMainActivity.class);
        assertNotNull(search.getSupportFragmentManager().findFragmentById(R.id.main_frame));
        // The crew-only fetches (profile, server time, vehicles, bag colours) are skipped.
        assertNull(PreferenceManager.getDefaultSharedPreferences(app()).getString("current_time", null));
    }

    /** A later login uploads what was kept offline; past data is cleared seven days after the last clear. */
    @Test
    public void aLaterLoginUploadsWhatIsPendingAndClearsPastDataAfterSevenDays() {
        // The first login sets up the session and data. The offline collection is then stored
        // directly, and servertime, set to three days ago, records the last clear.
        login("crew2", "crew456");
        // Past data to clear: a collection kept on the phone (the offline save's own insert).
        storeOfflineCollection("11", "8");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        String threeDaysAgo = daysAgo(3);
        // commit writes synchronously, unlike apply, so the next login is sure to read the new
        // value.
        prefs.edit().putString("servertime", threeDaysAgo).commit();

        login("crew2", "crew456");
        ImaDatabase db = new ImaDatabase(app());
        // At three days the pending collection is uploaded and removed. The single HCE row stays
        // and servertime is left untouched, because fewer than seven days have passed.
        assertTrue(db.readOfflineCollections().isEmpty());
        assertEquals(1, db.getAllHces().getCount());
        assertEquals(threeDaysAgo, prefs.getString("servertime", null));

        String tenDaysAgo = daysAgo(10);
        prefs.edit().putString("servertime", tenDaysAgo).commit();
        // Ten days is past the seven-day limit, so this login clears the HCEs and writes a new
        // servertime that no longer equals the value set above.
        login("crew2", "crew456");
        assertEquals(0, db.getAllHces().getCount());
        assertNotEquals(tenDaysAgo, prefs.getString("servertime", null));
    }

    /** The login goes to the server as a UTF-8 form body; its password is never in the address. */
    @Test
    public void theLoginSendsItsPasswordInAFormBodyAndNotInTheAddress() throws Exception {
        String[] seen = new String[3];
        // Binding to port 0 lets the system pick a free port, which is read back through
        // getAddress to build the URL.
        HttpServer recorder = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        recorder.createContext("/", exchange -> {
            seen[0] = exchange.getRequestURI().toString();
            seen[1] = exchange.getRequestHeaders().getFirst("Content-Type");
            // The body is read as ISO-8859-1 so each byte maps to exactly one char. It is then
            // URL-decoded as UTF-8, which rebuilds the non-ASCII password byte for byte.
            seen[2] = URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), "UTF-8");
            // Every request gets the same refusal JSON; the test looks only at what was sent, not
            // at how the reply is handled.
            byte[] reply = "{\"return_status\":\"false\",\"return_message\":\"Invalid username or password\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        recorder.start();
        String url = "http://127.0.0.1:" + recorder.getAddress().getPort() + "/_imageapis/index.php?";
        try {
            // The anonymous ImaSupport overrides getBaseURL so that login talks to the local
            // recorder.
            new ImaSupport() {
                @Override
                public String getBaseURL() {
                    return url;
                }
            }.login("crew1", "\u0b95\u0b9f\u0bb5\u0bc1123", null, "device");
        } finally {
            // Stopping the server in finally frees the port even when login throws.
            recorder.stop(0);
        }
        // Each assertion passes the recorded value as its message, so a failure report shows what
        // was actually sent.
        assertFalse(seen[0], seen[0].contains("password"));
        assertTrue(seen[1], seen[1].startsWith("application/x-www-form-urlencoded"));
        assertTrue(seen[2], seen[2].contains("\"password\":\"\u0b95\u0b9f\u0bb5\u0bc1123\""));
    }

    private static String daysAgo(int days) {
        // The literal 86400000L makes the product a long, so ten days (864000000 ms) or more
        // cannot overflow int. The result uses the same dd-MM-yyyy HH:mm:ss pattern the tests
        // write into servertime.
        return new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date(System.currentTimeMillis() - days * 86400000L));
    }
}
