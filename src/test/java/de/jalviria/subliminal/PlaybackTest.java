/*
 * Robolectric tests of a running session: starting it, the player controls, the playlist, ending
 * it, the sleep timer, notification actions, phone calls, play counting and rebuilding after a
 * restart. Most tests begin with session(), which selects two ready modules and starts playback.
 * They then assert on Main's views, on the kyopreferences values and on the service reached
 * through Host.service. The service's currentPlaylist and its MediaPlayer fields are read by
 * reflection, so the tests depend on those private field names. Some tests also call the service's
 * onStartCommand or Main's session methods directly, instead of clicking a view.
 */
package de.jalviria.subliminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.jalviria.subliminal.activities.Main;
import de.jalviria.subliminal.managers.DatabaseManager;
import de.jalviria.subliminal.managers.KyoMediaPlayerService;
import de.jalviria.subliminal.utils.mpState;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * A 2000dp-tall screen gives the lists room to lay out many rows at once, so rows can be found by
 * their text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class PlaybackTest {

    @After
    public void finishBackgroundWork() {
        // Runs after every test, so background work the test started is finished before the next
        // test begins.
        Host.finishBackgroundWork();
    }

    /** From the app's start: selects two ready modules and starts the session. */
    private static Main session() {
        Main main = Host.toMain();
        // Doctor's confidence is clicked first, so it becomes the current track and Anchor becomes
        // the next one.
        ListView list = (ListView) main.findViewById(R.id.lvSelectModules);
        Host.click(Host.row(list, "Doctor's confidence"), R.id.rlListitem);
        Host.click(Host.row(list, "Anchor"), R.id.rlListitem);
        Host.click(main, R.id.startPlaylistbutton);
        // One second of idling gives the service time to start and begin playing before any
        // assertion.
        Host.idleFor(1000);
        return main;
    }

    private static String text(Main main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static mpState playerState() {
        // Reads the state from the session object held by the service, not from a MediaPlayer.
        return serviceSession().getPlayerState();
    }

    private static de.jalviria.subliminal.models.Session serviceSession() {
        // Reads the service's private currentPlaylist field; a renamed field breaks every test
        // that uses this helper.
        return org.robolectric.util.ReflectionHelpers.getField(Host.service.get(), "currentPlaylist");
    }

    private static MediaPlayer player(String field) {
        // The field names passed in are "track", "subTrack" and "bgTrack", the service's private
        // players.
        return org.robolectric.util.ReflectionHelpers.getField(Host.service.get(), field);
    }

    private static SharedPreferences prefs(Main main) {
        return main.getSharedPreferences("kyopreferences", Context.MODE_PRIVATE);
    }

    @Test
    public void startingASessionPlaysAndShowsThePlayer() {
        Main main = session();
        assertEquals(mpState.PLAYING, playerState());
        assertEquals("Doctor's confidence", text(main, R.id.tvCurrentTrack));
        assertEquals("Anchor", text(main, R.id.tvNextTrack));
        // No track comes before the first one, so the previous-track label is empty.
        assertEquals("", text(main, R.id.tvPreviousTrack));
        assertTrue(main.findViewById(R.id.pause).isShown());
        // Session state 2 is the value stored while a session runs. The end-of-session tests
        // expect 0 once it is over.
        assertEquals(2, prefs(main).getInt("keyCurrentSessionState", 0));
    }

    @Test
    public void playerControlsReachTheServiceAndAreStored() {
        Main main = session();
        Host.click(main, R.id.pause);
        Host.idleFor(100);
        assertEquals(mpState.PAUSED, playerState());
        assertTrue(main.findViewById(R.id.play).isShown());
        Host.click(main, R.id.play);
        Host.idleFor(100);
        assertEquals(mpState.PLAYING, playerState());
        // audible: the subliminal version runs along unheard
        assertEquals(0f, shadowOf(player("subTrack")).getLeftVolume(), 0f);

        Host.click(main, R.id.volumeDown);
        Host.idleFor(100);
        // Master and music volume are floats, so they are compared within 0.001.
        assertEquals(0.72f, serviceSession().getMasterVolume(), 0.001f);
        Host.click(main, R.id.musicVolumeUp);
        Host.idleFor(100);
        assertEquals(0.58f, serviceSession().getMusicVolume(), 0.001f);

        Host.click(main, R.id.audibleButton);
        Host.idleFor(100);
        assertFalse(serviceSession().getAudible());
        assertFalse(prefs(main).getBoolean("keyCurrentAudibleStatus", true));
        assertTrue(main.findViewById(R.id.subliminalButton).isShown());
        // With audible mode off, the subliminal player plays at the master volume, 0.72.
        assertEquals(0.72f, shadowOf(player("subTrack")).getLeftVolume(), 0.001f);

        // the music loop has gone on to its second player when other music is chosen
        shadowOf(player("bgTrack")).invokeCompletionListener();
        // Clicks the view with this computed id. The following assertions expect music track 18 to
        // be chosen and stored.
        main.findViewById(23423241 + 18).performClick();
        Host.idleFor(100);
        assertEquals(18, serviceSession().getMusicTrack().getId().intValue());
        // The new music must play even though the loop had moved on to its second player.
        assertTrue(player("bgTrack").isPlaying());
        assertEquals(18, prefs(main).getInt("keyMusicId", 17));
        // The volumes are checked in the preferences only after Main goes to the background, when
        // they are expected to have been saved.
        Host.background(main);
        assertEquals(0.58f, prefs(main).getFloat("keyMusicVolume", 0), 0.001f);
        assertEquals(0.72f, prefs(main).getFloat("keyMasterVolume", 0), 0.001f);
    }

    @Test
    public void playlistMarksThePlayingModuleAndPlaysAnother() {
        Main main = session();
        Host.click(main, R.id.ibPlaylist);
        Host.idleFor(500);
        ListView list = (ListView) main.findViewById(R.id.lvPlaylistModules);
        assertEquals(2, list.getCount());
        // Only the current module's row shows the now-playing frame.
        assertEquals(View.VISIBLE, Host.row(list, "Doctor's confidence").findViewById(R.id.nowPlayingFrame).getVisibility());
        assertEquals(View.GONE, Host.row(list, "Anchor").findViewById(R.id.nowPlayingFrame).getVisibility());
        // The next-track button on a row jumps playback to that module, and playback keeps
        // running.
        Host.click(Host.row(list, "Anchor"), R.id.ibNextTrack1);
        Host.idleFor(500);
        assertEquals("Anchor", serviceSession().getCurrentModule().getName());
        assertEquals(mpState.PLAYING, playerState());
    }

    @Test
    public void endingTheSessionReleasesTheServiceAndShowsTheSelection() {
        Main main = session();
        Host.click(main, R.id.ibBackToSelection);
        Host.idleFor(500);
        // Ending the session leaves the service's track field null, so the player is no longer
        // held.
        assertNull(org.robolectric.util.ReflectionHelpers.getField(Host.service.get(), "track"));
        assertEquals(0, prefs(main).getInt("keyCurrentSessionState", 2));
        assertTrue(main.findViewById(R.id.lvSelectModules).isShown());
    }

    @Test
    public void sleepTimerCountsDownAndEndsTheSession() {
        Main main = session();
        Host.click(main, R.id.timerButton);
        Host.idleFor(100);
        android.app.Dialog timer = ShadowDialog.getLatestDialog();
        timer.findViewById(R.id.text_timer_count).performClick();
        Host.idleFor(100);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 0 hours and 1 minute is stored as 60 seconds.
        picker.updateTime(0, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idleFor(100);
        assertEquals(60, prefs(main).getInt("keySleepTimerCount", 0));
        timer.findViewById(R.id.button_timer_set).performClick();
        Host.idleFor(5000);
        // After 5 of the 60 seconds, the countdown reads 0:00:5x, that is 55 seconds left.
        assertTrue(text(main, R.id.tvSleepTimerCount).startsWith("0:00:5"));
        Host.idleFor(56000);
        // At 61 seconds the session is still playing; by 67 seconds the test expects it to have
        // ended.
        assertEquals(mpState.PLAYING, playerState());
        Host.idleFor(6000);
        assertTrue(main.findViewById(R.id.lvSelectModules).isShown());
        assertEquals(0, prefs(main).getInt("keyCurrentSessionState", 2));
    }

    @Test
    public void notificationTogglesPlaybackAndItsRemovalEndsThePausedSession() {
        Main main = session();
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // A running session keeps the service in the foreground with a notification.
        assertNotNull(shadowOf(Host.service.get()).getLastForegroundNotification());
        Intent play = new Intent(main, KyoMediaPlayerService.class).setAction("de.jalviria.subliminal.action.play");
        // The play action toggles playback, so sent while playing it pauses the session.
        Host.service.get().onStartCommand(play, 0, 1);
        Host.idleFor(100);
        assertEquals(mpState.PAUSED, playerState());
        // While paused, the notification is still posted under id 3200.
        assertNotNull(shadowOf(nm).getNotification(3200));
        // The end-session action, sent while paused, closes the session and returns Main to the
        // selection.
        Host.service.get().onStartCommand(new Intent(main, KyoMediaPlayerService.class).setAction("de.jalviria.subliminal.action.end_session"), 0, 2);
        Host.idleFor(500);
        assertTrue(main.findViewById(R.id.lvSelectModules).isShown());
    }

    @Test
    public void notificationPlayWithoutASessionOpensTheApp() {
        Host.launch();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        // With no session, the play action opens Main instead of toggling a player.
        Host.service.get().onStartCommand(new Intent("de.jalviria.subliminal.action.play"), 0, 1);
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Main.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void playingAfterAPreviewEndsItsQuietForGood() {
        Main main = session();
        // The session is paused first; the preview then lowers the session's master volume to 0.1
        // while it plays.
        Host.click(main, R.id.pause);
        Host.click(main, R.id.ibMenu2);
        Host.idleFor(1000);
        Host.type(main, R.id.etSearchbar, "deep");
        Host.idleFor(100);
        Host.click(Host.row((ListView) main.findViewById(R.id.lvPurchaseModules), "Deep sleep"), R.id.rlListitem);
        assertTrue(Host.idleUntil(() -> main.findViewById(R.id.ibTogglePreview).getVisibility() == View.VISIBLE));
        Host.click(main, R.id.ibTogglePreview);
        Host.idleFor(100);
        assertEquals(0.1f, serviceSession().getMasterVolume(), 0.001f);
        main.playSession();
        Host.idleFor(100);
        // Playing the session again restores the 0.8 master volume that the preview had lowered.
        assertEquals(0.8f, serviceSession().getMasterVolume(), 0.001f);
        main.actionSetMasterVolume(0.5f);
        main.pauseSession();
        main.playSession();
        Host.idleFor(100);
        // Once restored, pausing and playing again keeps a newly set volume of 0.5, so the
        // preview's lowering does not come back.
        assertEquals(0.5f, serviceSession().getMasterVolume(), 0.001f);
    }

    @Test
    public void aPhoneCallPausesAndResumes() {
        Main main = session();
        TelephonyManager tm = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call pauses playback, and returning to idle resumes it.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        Host.idleFor(100);
        assertEquals(mpState.PAUSED, playerState());
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        Host.idleFor(100);
        assertEquals(mpState.PLAYING, playerState());
    }

    @Test
    public void eachLoadedModuleIsCountedAndReported() throws Exception {
        Main main = session();
        // Loading the first module, id 10, raises its local play count above 0.
        assertTrue(Host.idleUntil(() -> new DatabaseManager(main).getModulePlayCount(10) > 0));
        // the server has counted plays of Anchor on this device before
        String device = "{\"data\":{\"user_device_id\":\"" + de.jalviria.subliminal.utils.Helper.getDeviceId(main) + "\",\"module\":310,\"playcount\":2}}";
        // The first four characters of the reply are dropped before it is parsed as JSON. The
        // playcount the server holds for module 310 is read from its data object.
        int known = new JSONObject(Host.post("updateAnalyticsEntry", device).substring(4)).getJSONObject("data").getInt("playcount");
        Host.click(main, R.id.ibPlaylist);
        Host.idleFor(500);
        Host.click(Host.row((ListView) main.findViewById(R.id.lvPlaylistModules), "Anchor"), R.id.ibNextTrack1);
        // Playing Anchor must raise its local count to the server's count plus one; for example, 2
        // known plays give 3.
        assertTrue(Host.idleUntil(() -> new DatabaseManager(main).getModulePlayCount(310) == known + 1));
    }

    @Test
    public void anActiveSessionIsRebuiltFromThePreferencesOnRestart() {
        Main main = session();
        // Keeps the current player so the test can check below that the restart released it.
        MediaPlayer old = player("track");
        Host.background(main);
        Main again = (Main) Host.open(Main.class);
        Host.idleFor(1000);
        assertEquals("Doctor's confidence", text(again, R.id.tvCurrentTrack));
        assertEquals("Anchor", text(again, R.id.tvNextTrack));
        // The rebuilt session has both tracks restored but is only prepared, not playing.
        assertEquals(mpState.INITIALIZED, playerState());
        // The old player was released, so its shadow is in state END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(old).getState());
    }
}
