package de.jalviria.subliminal;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host (Robolectric) from the LAUNCHER activity, taps the views named in
 * -Dtaps=... one after another (a view id, or else a shown text), then writes target/screen.png
 * and prints the visible texts.
 * Run: mvn -q test -Dtest=AppLauncher [-Dtaps=bAcceptStart] [-Dsubliminal.backend=http://127.0.0.1:8080]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        Activity activity = Host.settle(Host.launch());
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (tap.isEmpty()) continue;
            int id = activity.getResources().getIdentifier(tap, "id", activity.getPackageName());
            if (id != 0) Host.click(activity, id);
            else tapText(activity.getWindow().getDecorView(), tap);
            activity = Host.settle(activity);
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        settleAnimations(root);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("SCREEN " + activity.getClass().getSimpleName() + ": " + Host.texts(root));
    }

    // taps the first clickable view that shows the text, or holds a view that does
    private static boolean tapText(View v, String text) {
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (tapText(((ViewGroup) v).getChildAt(i), text)) return true;
        if (!v.isShown() || !v.isClickable() || !Host.texts(v).contains(text)) return false;
        v.performClick();
        return true;
    }

    // the window is drawn without a frame clock, so started fades are drawn at their end state
    private static void settleAnimations(View v) {
        if (v.getAnimation() != null) v.getAnimation().setStartTime(-1_000_000L);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) settleAnimations(((ViewGroup) v).getChildAt(i));
    }

}
