package de.jalviria.subliminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import de.jalviria.subliminal.activities.Introduction;
import de.jalviria.subliminal.activities.Main;
import de.jalviria.subliminal.managers.DatabaseManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class SettingsInfoSupportTest {

    @After
    public void finishBackgroundWork() {
        Host.finishBackgroundWork();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String dialogText() {
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.system_info_text);
    }

    private static String nextUrl() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    private static Main settings(Main main) {
        Host.click(main, R.id.ibMenu1);
        Host.idleFor(100);
        return main;
    }

    @Test
    public void settingsShowTheAccount() throws Exception {
        Main main = settings(Host.loggedIn("gina@example.org"));
        assertEquals("gina@example.org", text(main, R.id.tvLoginEmail));
        assertEquals(main.getString(R.string.accountStatusNotActivated), text(main, R.id.tvAccountStatus));
        assertEquals(main.getString(R.string.basic_member), text(main, R.id.tvProStatus));
        assertEquals("vendor app 1.0 (1)", text(main, R.id.app_version));
        Host.click(main, R.id.settings_link_datenschutz);
        assertEquals("https://vendor.example/datenschutz", nextUrl());
        Host.click(main, R.id.settings_link_impressum2);
        assertEquals("https://vendor.example/impressum", nextUrl());
    }

    @Test
    public void newsletterSubscriptionIsStoredAndHidesTheBlock() {
        Main main = settings(Host.toMain());
        Host.click(main, R.id.bSubscribeToNewsletter);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.tvEnterEmail)).setText("nope");
        dialog.findViewById(R.id.bSubscribeToNewsletterOk).performClick();
        assertEquals(main.getString(R.string.email_error), ShadowToast.getTextOfLatestToast());
        ((TextView) dialog.findViewById(R.id.tvEnterEmail)).setText("Hans@Example.org");
        dialog.findViewById(R.id.bSubscribeToNewsletterOk).performClick();
        assertTrue(Host.idleUntil(() -> new DatabaseManager(main).getUserdata().getSubscribed() == 1));
        Host.idleFor(100);
        assertEquals("hans@example.org", new DatabaseManager(main).getUserdata().getEmail());
        assertEquals(View.GONE, main.findViewById(R.id.newsletterBlock).getVisibility());
    }

    @Test
    public void changeEmailIsPostedAndStored() throws Exception {
        Main main = settings(Host.loggedIn("ida@example.org"));
        Host.click(main, R.id.bChangeEmail);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("ida@example.org", text(dialog.getWindow().getDecorView(), R.id.tvEnterEmail));
        ((TextView) dialog.findViewById(R.id.tvEnterEmail)).setText("ida.new@example.org");
        dialog.findViewById(R.id.bSubscribeToNewsletterOk).performClick();
        assertTrue(Host.idleUntil(() -> "ida.new@example.org".equals(new DatabaseManager(main).getUserdata().getEmail())));
        Host.idleFor(100);
        assertEquals(main.getString(R.string.emailUpdated), ShadowToast.getTextOfLatestToast());
        assertEquals("ida.new@example.org", text(main, R.id.tvLoginEmail));
        assertTrue(Host.post("getUser", "{\"data\":{\"email\":\"ida.new@example.org\"}}").startsWith("401"));
    }

    @Test
    public void resendActivationShowsTheSentDialog() throws Exception {
        Main main = settings(Host.loggedIn("jan@example.org"));
        Host.click(main, R.id.bResentActivation);
        Host.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Host.idleFor(100);
        assertEquals(main.getString(R.string.newVerificationText), dialogText());
    }

    @Test
    public void logoutClearsTheUserAndShowsTheTerms() throws Exception {
        Main main = settings(Host.loggedIn("kai@example.org"));
        Host.click(main, R.id.bLogout);
        Activity intro = Host.settle(main);
        assertTrue(intro instanceof Introduction);
        assertNull(new DatabaseManager(main).getUserdata());
        assertTrue(intro.findViewById(R.id.bAcceptStart).isShown());
    }

    @Test
    public void deleteAccountAsksThenDeletesAndLogsOut() throws Exception {
        Main main = settings(Host.loggedIn("lea@example.org"));
        Host.click(main, R.id.settings_link_delete_account);
        Host.idleFor(100);
        assertEquals(main.getString(R.string.deleteAccount), dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.bSystemInfoDone).performClick();
        Host.idleUntil(() -> main.getString(R.string.accountDeleted).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Host.settle(main) instanceof Introduction);
        assertNull(new DatabaseManager(main).getUserdata());
        assertTrue(Host.post("getUser", "{\"data\":{\"email\":\"lea@example.org\"}}").startsWith("404"));
    }

    @Test
    public void resetAppImportsTheDataAgainAndShowsTheTerms() {
        Main main = settings(Host.toMain());
        Host.click(main, R.id.bResetApp);
        Activity intro = Host.settle(main);
        assertTrue(intro instanceof Introduction);
        assertTrue(Host.idleUntil(() -> new DatabaseManager(intro).getAllModules() != null));
        assertNull(new DatabaseManager(intro).getUserdata());
        assertTrue(intro.findViewById(R.id.bAcceptStart).isShown());
    }

    @Test
    public void accountRequestsAnswered404OrOfflineAreReported() throws Exception {
        Main main = settings(Host.loggedIn("max@example.org"));
        Host.post("deleteUser", "{\"data\":{\"userkey\":\"" + new DatabaseManager(main).getUserdata().getUserkey() + "\"}}");
        Host.click(main, R.id.bResentActivation);
        Host.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(main.getString(R.string.verificationRequestFailed) + " - Code: 404", ShadowToast.getTextOfLatestToast());
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Host.click(main, R.id.bResentActivation);
        Host.idleFor(100);
        assertTrue(dialogText().endsWith("Code: 503"));
    }

    @Test
    public void infoPagesOpenAndBackReturns() {
        Main main = Host.toMain();
        Host.click(main, R.id.ibMenu4);
        Host.click(main, R.id.bInfoLinkIntro);
        assertEquals(main.getString(R.string.introText), Host.texts(main.findViewById(R.id.main_container)).get(1));
        main.onBackPressed();
        Host.idleFor(100);
        Host.click(main, R.id.bInfoLinkFaq);
        assertEquals(View.GONE, main.findViewById(R.id.expFaq4).getVisibility());
        Host.click(main, R.id.faqButton4);
        assertEquals(View.VISIBLE, main.findViewById(R.id.expFaq4).getVisibility());
        assertEquals(main.getString(R.string.faqtxt4), text(main, R.id.faqtxtv4));
        Host.click(main, R.id.faqButton4);
        assertEquals(View.GONE, main.findViewById(R.id.expFaq4).getVisibility());
        main.onBackPressed();
        Host.idleFor(100);
        Host.click(main, R.id.bInfoLinkAboutUs);
        Host.click(main, R.id.bLoadApp);
        assertTrue(nextUrl().startsWith("https://play.google.com/store/apps/details"));
        main.onBackPressed();
        Host.idleFor(100);
        Host.click(main, R.id.bInfoLinkDatenschutz);
        assertEquals("https://app.example/datenschutz", nextUrl());
        Host.click(main, R.id.bInfoLinkAgb);
        assertEquals("https://app.example/nutzungsbedingungen", nextUrl());
        Host.click(main, R.id.bInfoLinkImpressum);
        assertEquals("https://app.example/impressum", nextUrl());
    }

    @Test
    public void supportTicketIsSentAndTheFormCleared() {
        Main main = Host.toMain();
        Host.click(main, R.id.ibMenu5);
        Host.type(main, R.id.etSupportEmail, "olga@example.org");
        Host.type(main, R.id.etSupportMessage, "The timer does not stop.");
        Host.click(main, R.id.bSend);
        Host.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Host.idleFor(100);
        assertEquals(main.getString(R.string.ticketSent), dialogText());
        assertEquals("", text(main, R.id.etSupportMessage));
        Host.click(main, R.id.bRateUs);
        assertEquals("market://details?id=de.jalviria.subliminal", nextUrl());
    }

    @Test
    public void supportInputErrorsAreToastedWithoutTicket() {
        Main main = Host.toMain();
        Host.click(main, R.id.ibMenu5);
        Host.type(main, R.id.etSupportEmail, "olga@");
        Host.type(main, R.id.etSupportMessage, "The timer does not stop.");
        Host.click(main, R.id.bSend);
        assertEquals(main.getString(R.string.email_error), ShadowToast.getTextOfLatestToast());
        Host.type(main, R.id.etSupportEmail, "olga@example.org");
        Host.type(main, R.id.etSupportMessage, "Too short");
        Host.click(main, R.id.bSend);
        assertEquals(main.getString(R.string.messageTooShort), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
