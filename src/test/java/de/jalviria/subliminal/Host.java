package de.jalviria.subliminal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import de.jalviria.subliminal.activities.Main;
import de.jalviria.subliminal.managers.DatabaseManager;
import de.jalviria.subliminal.managers.KyoMediaPlayerService;
import de.jalviria.subliminal.stub.BackendStub;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of running the app under Robolectric: start the launcher activity, start the
 * activities the app asks for, bind the app's own player service, give Robolectric's media player
 * the media info it asks for, and let the main looper and background tasks run.
 */
public final class Host {
    public static ServiceController<KyoMediaPlayerService> service;
    private static final Map<Activity, ActivityController<? extends Activity>> CONTROLLERS = new HashMap<>();

    static {
        // one backend stand-in per JVM on a free loopback port; the app reads the setting once
        if (System.getProperty("subliminal.backend") == null) {
            try {
                // a copy of the served files, so tests may take one away
                Path files = Files.createTempDirectory("stubfiles");
                try (Stream<Path> all = Files.walk(Paths.get("stubs/files"))) {
                    for (Path p : (Iterable<Path>) all::iterator)
                        if (Files.isRegularFile(p)) {
                            Path copy = files.resolve(Paths.get("stubs/files").relativize(p).toString());
                            Files.createDirectories(copy.getParent());
                            Files.copy(p, copy);
                        }
                }
                System.setProperty("subliminal.stubfiles", files.toString());
                BackendStub stub = new BackendStub(0, files);
                System.setProperty("subliminal.backend", "http://127.0.0.1:" + stub.port());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private Host() {
    }

    /** Starts the app from its LAUNCHER activity. */
    public static Activity launch() {
        // the activities of an earlier run are gone (they would still hear the app's broadcasts)
        for (ActivityController<? extends Activity> old : CONTROLLERS.values()) {
            for (Runnable step : new Runnable[]{old::pause, old::stop, old::destroy}) {
                try {
                    step.run();
                } catch (RuntimeException alreadyThere) {
                    // that step was done by the app itself
                }
            }
        }
        CONTROLLERS.clear();
        // frames come only as app time passes, so endless animations do not run the clock forward
        ShadowChoreographer.setPaused(true);
        // previews last a minute, session tracks half an hour
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(
                ReflectionHelpers.getField(ds, "dataSource").toString().contains("/preview/") ? 60000 : 1800000, 0));
        Intent bind = new Intent().setClassName(RuntimeEnvironment.getApplication(), KyoMediaPlayerService.class.getName());
        service = Robolectric.buildService(KyoMediaPlayerService.class, bind).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), KyoMediaPlayerService.class), service.get().onBind(bind));
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return start(launcher);
    }

    /** Starts the app, accepts the terms and returns Main with its selection list. */
    public static Main toMain() {
        Activity intro = launch();
        idleUntil(() -> new DatabaseManager(intro).getAllModules() != null);
        click(intro, R.id.bAcceptStart);
        return (Main) settle(intro);
    }

    /** Lets the app run, then follows the activities it started; returns the one in front. */
    public static Activity settle(Activity activity) {
        idleFor(3000);
        for (int i = 0; i < 40; i++) idleFor(10);
        Activity next = follow();
        return next == null ? activity : settle(next);
    }

    /** Registers an account at the backend stand-in; returns its password. */
    public static String account(String email) throws Exception {
        String answer = post("createUser", "{\"data\":{\"email\":\"" + email + "\",\"name\":\"Ann\",\"subscribed\":0}}");
        return new JSONObject(answer.substring(4)).getJSONObject("data").getString("password");
    }

    /** From the app's start through Settings' register button and the login box into Main. */
    public static Main loggedIn(String email) throws Exception {
        String password = account(email);
        Main main = toMain();
        click(main, R.id.ibMenu1);
        click(main, R.id.bRegister);
        Activity intro = settle(main);
        click(intro, R.id.link_login);
        type(intro, R.id.etLoginEmail, email);
        type(intro, R.id.etLoginPass, password);
        click(intro, R.id.bLogin);
        return (Main) settle(intro);
    }

    /** Posts a request to the backend stand-in, as the app would; returns "status body". */
    public static String post(String endpoint, String json) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("subliminal.backend") + "/api/" + endpoint).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        int code = c.getResponseCode();
        java.io.InputStream in = code < 300 ? c.getInputStream() : c.getErrorStream();
        return code + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Starts the activity the app started last, if any, and returns it (or null). */
    public static Activity follow() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null || next.getComponent() == null) return null;
        return start(next);
    }

    /** The host starts that activity anew, as after the app was closed. */
    public static Activity open(Class<? extends Activity> activity) {
        return start(new Intent(RuntimeEnvironment.getApplication(), activity));
    }

    private static Activity start(Intent intent) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(intent), intent).setup();
        CONTROLLERS.put(controller.get(), controller);
        return controller.get();
    }

    /** The host moves the activity to the background (pause, stop). */
    public static void background(Activity activity) {
        CONTROLLERS.get(activity).pause().stop();
    }

    /** The activity is finished and destroyed. */
    public static void close(Activity activity) {
        CONTROLLERS.get(activity).pause().stop().destroy();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds (background tasks run meanwhile). */
    public static boolean idleUntil(BooleanSupplier done) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            if (done.getAsBoolean()) return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return false;
    }

    /** Lets the app's background tasks end, and their results be handled, within the test that started them. */
    public static void finishBackgroundWork() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        idleUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Runs the main looper for the given milliseconds of app time. */
    public static void idleFor(long millis) {
        // in frame steps: work queued behind a frame waits for the next one
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Math.min(16, millis - t)));
            if (t % 320 == 0) {
                try {
                    Thread.sleep(2); // background tasks run meanwhile
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /** Clicks the view with that id in the activity's window. */
    public static void click(Activity activity, int id) {
        View v = activity.findViewById(id);
        if (v == null) throw new AssertionError("no view " + activity.getResources().getResourceEntryName(id));
        v.performClick();
        idleFor(32);
    }

    /** The shown row of a list whose texts include the given one. */
    public static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        throw new AssertionError("no row " + text + " in " + texts(list));
    }

    /** Clicks a view inside a list row. */
    public static void click(View row, int id) {
        row.findViewById(id).performClick();
        idleFor(32);
    }

    /** Types text into the text field with that id. */
    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** The texts of all shown text views, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
}
