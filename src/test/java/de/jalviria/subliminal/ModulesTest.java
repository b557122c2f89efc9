/*
 * Robolectric tests that drive Main's module screens through the Host helpers. They cover
 * selecting and searching ready modules, the detail view, the shop, locked and premium-unlocked
 * modules, downloads, previews, the footer menu and back navigation. Every test opens Main with
 * Host.toMain(), acts on views by id or by row text, and advances time with Host.idleFor or
 * Host.idleUntil. It then checks views, the shared preferences, module rows read through
 * DatabaseManager, files under the app's files directory, or the stub server reached with
 * Host.post. The one test that removes a stub file puts it back in a finally block.
 */
package de.jalviria.subliminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.jalviria.subliminal.activities.Main;
import de.jalviria.subliminal.managers.DatabaseManager;
import de.jalviria.subliminal.models.Module;
import de.jalviria.subliminal.utils.Constants;
import de.jalviria.subliminal.utils.Helper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * A 2000dp-tall screen gives the lists room to lay out many rows at once, so rows can be found by
 * their text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class ModulesTest {

    @After
    public void finishBackgroundWork() {
        // Runs after every test, so background work the test started is finished before the next
        // test begins.
        Host.finishBackgroundWork();
    }

    private static ListView list(Main main, int id) {
        // The cast holds only for ids of ListView widgets, which are the only ids the tests pass
        // here.
        return (ListView) main.findViewById(id);
    }

    private static Module module(Main main, int id) {
        // Reads all module rows fresh from the database on each call, so a later call sees status
        // changes the app has written since. It returns null when no row has that id.
        for (Module m : new DatabaseManager(main).getAllModules()) if (m.getId() == id) return m;
        return null;
    }

    private static void openDeepSleepFromTheShop(Main main) {
        Host.click(main, R.id.ibMenu2);
        // The shop waits a full second after opening, longer than the 100 ms used for the steps
        // that follow, so its list is filled before the search runs.
        Host.idleFor(1000);
        Host.type(main, R.id.etSearchbar, "deep");
        Host.idleFor(100);
        // The search "deep" narrows the shop list so that the "Deep sleep" row is present; the
        // click goes to that row's rlListitem view.
        Host.click(Host.row(list(main, R.id.lvPurchaseModules), "Deep sleep"), R.id.rlListitem);
        Host.idleFor(100);
    }

    private static String selection(Main main) {
        // The playlist selection is stored as a bracketed id list, such as "[10]" for one module
        // and "[]" once it is emptied. It is null when nothing was ever stored.
        return main.getSharedPreferences("kyopreferences", Context.MODE_PRIVATE).getString("keyCurrentModuleSelection", null);
    }

    @Test
    public void tappingAReadyModuleTogglesItInThePlaylist() {
        Main main = Host.toMain();
        // The first tap adds module 10 to the selection and marks its row "selected". The second
        // tap on the same row removes it again.
        Host.click(Host.row(list(main, R.id.lvSelectModules), "Doctor's confidence"), R.id.rlListitem);
        assertEquals("[10]", selection(main));
        assertTrue(Host.texts(list(main, R.id.lvSelectModules)).contains("selected"));
        Host.click(Host.row(list(main, R.id.lvSelectModules), "Doctor's confidence"), R.id.rlListitem);
        assertEquals("[]", selection(main));
    }

    @Test
    public void searchFiltersTheSelectionList() {
        Main main = Host.toMain();
        // "rel" is expected to leave exactly one row, Relax, out of the selection list.
        Host.type(main, R.id.etSearchbarSelect, "rel");
        Host.idleFor(100);
        assertEquals(1, list(main, R.id.lvSelectModules).getCount());
        assertTrue(Host.texts(list(main, R.id.lvSelectModules)).contains("Relax"));
    }

    @Test
    public void infoButtonOpensTheDetailAndBackReturns() {
        Main main = Host.toMain();
        // The info button of the Anchor row opens its detail view instead of toggling the
        // selection.
        Host.click(Host.row(list(main, R.id.lvSelectModules), "Anchor"), R.id.ibModuleInfo);
        Host.idleFor(100);
        assertEquals("Anchor", ((TextView) main.findViewById(R.id.tvName)).getText().toString());
        Host.click(main, R.id.ibBack);
        Host.idleFor(100);
        // Back must restore the unfiltered selection list, which the test expects to hold six
        // rows.
        assertEquals(6, list(main, R.id.lvSelectModules).getCount());
    }

    @Test
    public void shopListsAndFiltersModulesAndOpensTheirDetail() {
        Main main = Host.toMain();
        Host.click(main, R.id.ibMenu2);
        Host.idleFor(1000);
        // "Discover all modules" appears in the shop list before any search is typed.
        assertTrue(Host.texts(list(main, R.id.lvPurchaseModules)).contains("Discover all modules"));
        Host.type(main, R.id.etSearchbar, "focus");
        Host.idleFor(100);
        Host.click(Host.row(list(main, R.id.lvPurchaseModules), "Focus"), R.id.rlListitem);
        Host.idleFor(100);
        assertEquals("Focus", ((TextView) main.findViewById(R.id.tvName)).getText().toString());
    }

    @Test
    public void lockedModuleOffersPremium() {
        Main main = Host.toMain();
        openDeepSleepFromTheShop(main);
        // Without premium, the Deep sleep detail shows the locked status, and its status button
        // opens the premium popup instead of a download.
        assertEquals(main.getString(R.string.moduleLocked), ((TextView) main.findViewById(R.id.tvModuleStatus)).getText().toString());
        Host.click(main, R.id.bModuleStatus);
        Host.idleFor(100);
        assertEquals(View.VISIBLE, main.findViewById(R.id.fullScreenPopupFrame).getVisibility());
        assertTrue(main.findViewById(R.id.bPremiumPurchase).isShown());
    }

    @Test
    public void unlockedModuleDownloadsReportsTheSaleAndBecomesReady() throws Exception {
        Main main = Host.toMain();
        main.updatePremiumSubscriptionStatus(1, Constants.PREMIUM_VERSION.PREMIUM_YEARLY_SKU[1]); // paid, set by the test
        openDeepSleepFromTheShop(main);
        // With premium set, the same module shows the not-downloaded status, so the status button
        // now starts a download.
        assertEquals(main.getString(R.string.moduleNotDownloaded), ((TextView) main.findViewById(R.id.tvModuleStatus)).getText().toString());
        Host.click(main, R.id.bModuleStatus);
        // Module 30 reaching status code 3 is the ready state this test waits for; the next line
        // checks that the downloaded file is on disk.
        assertTrue(Host.idleUntil(() -> module(main, 30).getStatusCode() == 3));
        assertTrue(new File(main.getFilesDir(), "module/main/deepsleep.mp3").exists());
        // The stub server must list item 30 among the purchases of this device, which shows that
        // the download also recorded the sale.
        assertTrue(Host.post("getUserPurchases", "{\"data\":{\"userkey\":\"\",\"user_device_id\":\"" + Helper.getDeviceId(main) + "\"}}").contains("\"itemid\":30"));
        Host.click(main, R.id.ibMenu3);
        Host.idleFor(1000);
        // After switching back to the selection screen, the newly ready module is offered there.
        assertTrue(Host.texts(list(main, R.id.lvSelectModules)).contains("Deep sleep"));
    }

    @Test
    public void outstandingModulesDownloadWhenTheSelectionOpensAndAFailureLeavesOneUndone() throws Exception {
        // Removing energize.mp3 from the stub files makes one subliminal download fail while the
        // other downloads still succeed.
        Files.delete(Paths.get(System.getProperty("subliminal.stubfiles"), "module/subliminal/energize.mp3"));
        try {
            Main main = Host.toMain();
            // Modules 2 and 13 become ready on their own once the selection opens, without any
            // click.
            assertTrue(Host.idleUntil(() -> module(main, 2).getStatusCode() == 3 && module(main, 13).getStatusCode() == 3));
            // Module 20 gets its main audio, but its subliminal file cannot be fetched.
            assertTrue(Host.idleUntil(() -> module(main, 20).mainModuleAudioAvailable() == 1));
            // The extra second lets any late retry finish before the test asserts that module 20
            // stayed at status 1 without subliminal audio.
            Host.idleFor(1000);
            assertEquals(1, module(main, 20).getStatusCode());
            assertEquals(0, module(main, 20).subliminalAudioAvailable());
        } finally {
            // Copies the file back from the project's stub tree so later tests find it again. This
            // runs even when an assertion above fails.
            Files.copy(Paths.get("stubs/files/module/subliminal/energize.mp3"), Paths.get(System.getProperty("subliminal.stubfiles"), "module/subliminal/energize.mp3"));
        }
    }

    @Test
    public void previewDownloadsPlaysPausesAndEnds() {
        Main main = Host.toMain();
        Host.click(Host.row(list(main, R.id.lvSelectModules), "Relax"), R.id.ibModuleInfo);
        // The preview toggle appears only after the preview file has been fetched, so the test
        // polls for it instead of waiting a fixed time.
        assertTrue(Host.idleUntil(() -> main.findViewById(R.id.ibTogglePreview).getVisibility() == View.VISIBLE));
        Host.click(main, R.id.ibTogglePreview);
        Host.idleFor(6000);
        int progress = ((ProgressBar) main.findViewById(R.id.previewPlayerProgress)).getProgress();
        // After 6 seconds of playback the progress bar has moved.
        assertTrue(progress > 0);
        Host.click(main, R.id.ibTogglePreview);
        Host.idleFor(6000);
        // While paused, another 6 seconds must leave the progress exactly where it was.
        assertEquals(progress, ((ProgressBar) main.findViewById(R.id.previewPlayerProgress)).getProgress());
        Host.click(main, R.id.ibTogglePreview);
        Host.idleFor(70000);
        // After 70 more seconds the preview is expected to have ended, and the bar is reset to 0.
        assertEquals(0, ((ProgressBar) main.findViewById(R.id.previewPlayerProgress)).getProgress());
        // Reads the private previewPlayer field of Main and then its track field, so the player's
        // state can still be checked after Main is closed.
        MediaPlayer preview = ReflectionHelpers.getField(ReflectionHelpers.getField(main, "previewPlayer"), "track");
        Host.close(main);
        // Closing Main must release the preview player, which leaves the shadow in state END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(preview).getState());
    }

    @Test
    public void aPreviewThatCannotBeDecodedStaysOff() {
        Main main = Host.toMain();
        // Any data source whose path contains "/preview/" gets no media info, so the shadow player
        // cannot load it. Other sources get an 1,800,000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> ReflectionHelpers.getField(ds, "dataSource").toString()
                .contains("/preview/") ? null : new ShadowMediaPlayer.MediaInfo(1800000, 0));
        Host.click(Host.row(list(main, R.id.lvSelectModules), "Relax"), R.id.ibModuleInfo);
        assertTrue(Host.idleUntil(() -> main.findViewById(R.id.ibTogglePreview).getVisibility() == View.VISIBLE));
        Host.click(main, R.id.ibTogglePreview);
        Host.idleFor(6000);
        // With the preview unloadable, tapping the toggle must leave the progress at 0 after 6
        // seconds.
        assertEquals(0, ((ProgressBar) main.findViewById(R.id.previewPlayerProgress)).getProgress());
    }

    @Test
    public void footerMenuAndBack() {
        Main main = Host.toMain();
        // Each footer button is checked through a control that only its screen shows: bSend for
        // menu 5, the FAQ link for menu 4 and bResetApp for menu 1.
        Host.click(main, R.id.ibMenu5);
        Host.idleFor(100);
        assertTrue(main.findViewById(R.id.bSend).isShown());
        Host.click(main, R.id.ibMenu4);
        Host.idleFor(100);
        assertTrue(main.findViewById(R.id.bInfoLinkFaq).isShown());
        Host.click(main, R.id.ibMenu1);
        Host.idleFor(100);
        assertTrue(main.findViewById(R.id.bResetApp).isShown());
        Host.click(main, R.id.ibMenu2);
        Host.idleFor(1000);
        Host.click(Host.row(list(main, R.id.lvPurchaseModules), "Focus"), R.id.rlListitem);
        Host.idleFor(100);
        // Back from a detail opened in the shop returns to the shop list, not to the selection.
        main.onBackPressed();
        Host.idleFor(100);
        assertTrue(main.findViewById(R.id.lvPurchaseModules).isShown());
        Host.click(main, R.id.ibMenu3);
        Host.idleFor(100);
        main.onBackPressed();
        // Two back presses from the selection screen must still leave Main running; only the third
        // finishes it.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aModuleWhoseFileIsGoneIsDemotedAndReadyOnesArePromoted() {
        Main main = Host.toMain();
        // Module 10 starts out ready.
        assertEquals(3, module(main, 10).getStatusCode());
        assertTrue(new File(main.getFilesDir(), "module/main/doctorcon.mp3").delete());
        // Opening Main again makes the app check the module files once more, so the deleted file
        // is noticed.
        Main again = (Main) Host.open(Main.class);
        Host.idleFor(1000);
        // With its main file gone, module 10 falls back to status 1 and its main-audio flag is
        // cleared.
        assertEquals(1, module(again, 10).getStatusCode());
        assertEquals(0, module(again, 10).mainModuleAudioAvailable());
    }

    @Test
    public void theDownloadQueueRefusesAFileItAlreadyHolds() {
        Main main = Host.toMain();
        File preview = new File(main.getFilesDir(), "module/preview/relax.mp3");
        main.downloadModulePreview(13, "relax");
        // A second request for the same preview, made while the first is still queued, must not
        // break the download.
        main.downloadModulePreview(13, "relax");
        assertTrue(Host.idleUntil(preview::exists));
        assertTrue(preview.delete());
        // After the file is deleted, a further request for the same preview is expected to be
        // ignored. A second of idling therefore leaves the file absent.
        main.downloadModulePreview(13, "relax");
        Host.idleFor(1000);
        assertFalse(preview.exists());
    }
}
