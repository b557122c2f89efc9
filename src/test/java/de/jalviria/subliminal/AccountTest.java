/*
 * Robolectric tests of the account flows on the Introduction screen, reached from Main's Settings:
 * register, log in, reset a password, skip registration, local input checks, server refusals and a
 * missing network. Each test drives the app through the Host helpers, which start the app and the
 * backend it talks to. Each checks the stored user through DatabaseManager, or the text of the
 * latest toast or dialog.
 */
package de.jalviria.subliminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import de.jalviria.subliminal.activities.Introduction;
import de.jalviria.subliminal.activities.Main;
import de.jalviria.subliminal.managers.DatabaseManager;
import de.jalviria.subliminal.models.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Without this, a background task still running could deliver its result into the next test's
     * activities.
     */
    @After
    public void finishBackgroundWork() {
        Host.finishBackgroundWork();
    }

    /** From the app's start through Settings' register button to the login screen. */
    private Introduction loginScreen() {
        // ibMenu1 opens Settings, whose register button starts Introduction; settle follows that
        // start and returns the activity in front.
        Main main = Host.toMain();
        Host.click(main, R.id.ibMenu1);
        Host.click(main, R.id.bRegister);
        Activity intro = Host.settle(main);
        assertTrue(intro instanceof Introduction);
        return (Introduction) intro;
    }

    /**
     * Reads the message view of the most recent dialog, so it needs a dialog to have been shown.
     */
    private static String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.system_info_text)).getText().toString();
    }

    @Test
    public void registerStoresTheUserAndOpensMain() {
        Introduction intro = loginScreen();
        // When the screen is reached from Settings, the skip-registration button is hidden.
        assertEquals(View.GONE, intro.findViewById(R.id.bNoRegistration).getVisibility());
        Host.type(intro, R.id.etCreateName, "Anna");
        Host.type(intro, R.id.etCreateEmail, "anna@example.org");
        // Ticking the newsletter box is what makes the stored subscribed value 1, as asserted
        // below.
        Host.click(intro, R.id.cbSubscribeNewsletter);
        Host.click(intro, R.id.bRegisterOk);
        assertTrue(Host.settle(intro) instanceof Main);
        User user = new DatabaseManager(intro).getUserdata();
        assertEquals("anna@example.org", user.getEmail());
        assertEquals("Anna", user.getName());
        assertEquals(1, user.getSubscribed());
        // Only the key's length is checked, because its content is generated.
        assertEquals(36, user.getUserkey().length());
    }

    @Test
    public void loginStoresTheUserAndOpensMain() throws Exception {
        // Creates the account directly at the backend and returns the password the backend
        // assigned.
        String password = Host.account("ben@example.org");
        Introduction intro = loginScreen();
        Host.click(intro, R.id.link_login);
        // The address has mixed case and surrounding spaces, yet the stored email below is
        // lower-case and trimmed, so the app normalizes it before use.
        Host.type(intro, R.id.etLoginEmail, " Ben@Example.org ");
        Host.type(intro, R.id.etLoginPass, password);
        Host.click(intro, R.id.bLogin);
        assertTrue(Host.settle(intro) instanceof Main);
        assertEquals("ben@example.org", new DatabaseManager(intro).getUserdata().getEmail());
        assertEquals(password, new DatabaseManager(intro).getUserdata().getPassword());
    }

    @Test
    public void passwordResetShowsSuccessAndReturnsToLogin() throws Exception {
        String password = Host.account("cleo@example.org");
        Introduction intro = loginScreen();
        Host.click(intro, R.id.link_login);
        Host.click(intro, R.id.link_forgot_password);
        Host.type(intro, R.id.etResetEmail, "cleo@example.org");
        Host.click(intro, R.id.bResetPassword);
        // The reset request runs in the background, so the test waits until a dialog appears, then
        // lets the dialog fill in its text.
        Host.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Host.idleFor(100);
        assertEquals(intro.getString(R.string.newPassSent), dialogText());
        assertEquals(View.VISIBLE, intro.findViewById(R.id.boxLogin).getVisibility());
        // the old password is gone
        Host.type(intro, R.id.etLoginEmail, "cleo@example.org");
        Host.type(intro, R.id.etLoginPass, password);
        Host.click(intro, R.id.bLogin);
        // idleUntil returns false on timeout rather than failing, so the assertEquals after it is
        // what fails the test.
        Host.idleUntil(() -> intro.getString(R.string.wrongPass).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(intro.getString(R.string.wrongPass), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void continueWithoutRegistrationStoresAnEmptyUser() {
        Introduction intro = loginScreen();
        // Called directly rather than by a click, since the button is hidden on this path.
        intro.noRegistration();
        assertTrue(Host.settle(intro) instanceof Main);
        assertEquals("", new DatabaseManager(intro).getUserdata().getEmail());
    }

    @Test
    public void inputErrorsAreToastedWithoutRequest() throws Exception {
        Introduction intro = loginScreen();
        // A digit in the name fails the local check. The bare "dora@" address and the
        // three-character password below are also refused with a toast.
        Host.type(intro, R.id.etCreateName, "A1");
        Host.type(intro, R.id.etCreateEmail, "dora@example.org");
        Host.click(intro, R.id.bRegisterOk);
        assertEquals(intro.getString(R.string.nameNotValid), ShadowToast.getTextOfLatestToast());
        Host.type(intro, R.id.etCreateName, "Dora");
        Host.type(intro, R.id.etCreateEmail, "dora@");
        Host.click(intro, R.id.bRegisterOk);
        assertEquals(intro.getString(R.string.emailNotValid), ShadowToast.getTextOfLatestToast());
        Host.type(intro, R.id.etLoginEmail, "dora@example.org");
        Host.type(intro, R.id.etLoginPass, "abc");
        Host.click(intro, R.id.bLogin);
        assertEquals(intro.getString(R.string.wrongPass), ShadowToast.getTextOfLatestToast());
        // The backend still answers getUser with 404 for this address, which shows that none of
        // the attempts above reached it as a registration.
        assertTrue(Host.post("getUser", "{\"data\":{\"email\":\"dora@example.org\"}}").startsWith("404"));
    }

    @Test
    public void serverAnswersAreToasted() throws Exception {
        // The address is registered first, so the app's own registration below is refused as
        // already taken.
        Host.account("eve@example.org");
        Introduction intro = loginScreen();
        Host.type(intro, R.id.etCreateName, "Eve");
        Host.type(intro, R.id.etCreateEmail, "eve@example.org");
        Host.click(intro, R.id.bRegisterOk);
        Host.idleUntil(() -> intro.getString(R.string.emailRegistered).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(intro.getString(R.string.emailRegistered), ShadowToast.getTextOfLatestToast());
        Host.type(intro, R.id.etLoginEmail, "nobody@example.org");
        Host.type(intro, R.id.etLoginPass, "secret1");
        Host.click(intro, R.id.bLogin);
        Host.idleUntil(() -> intro.getString(R.string.noAccountRegistered).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(intro.getString(R.string.noAccountRegistered), ShadowToast.getTextOfLatestToast());
        // A refused login leaves Introduction open instead of finishing it.
        assertFalse(intro.isFinishing());
    }

    @Test
    public void withoutNetworkTheRequestIsAnsweredBy503Dialog() {
        Introduction intro = loginScreen();
        // With no active network the app's connectivity check fails, and the request ends in a
        // dialog whose text closes with code 503.
        shadowOf((ConnectivityManager) intro.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Host.type(intro, R.id.etCreateName, "Finn");
        Host.type(intro, R.id.etCreateEmail, "finn@example.org");
        Host.click(intro, R.id.bRegisterOk);
        Host.idleFor(100);
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(dialogText().endsWith("Code: 503"));
    }
}
