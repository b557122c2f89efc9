package de.jalviria.subliminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import de.jalviria.subliminal.activities.Introduction;
import de.jalviria.subliminal.activities.Main;
import de.jalviria.subliminal.managers.DatabaseManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void finishBackgroundWork() {
        Host.finishBackgroundWork();
    }

    @Test
    public void firstStartShowsTermsThenSelectionWithStarterModules() {
        Activity intro = Host.launch();
        assertTrue(intro instanceof Introduction);
        assertTrue(Host.idleUntil(() -> new DatabaseManager(intro).getAllModules() != null));
        assertEquals(9, new DatabaseManager(intro).getAllModules().size());
        assertTrue(Host.texts(intro.getWindow().getDecorView()).contains("Accept and start"));

        Host.click(intro, R.id.bAcceptStart);
        Host.idleUntil(intro::isFinishing);
        Activity main = Host.follow();
        assertTrue(main instanceof Main);
        Host.idleUntil(() -> ((ListView) main.findViewById(R.id.lvSelectModules)).getCount() == 6);
        assertEquals(6, ((ListView) main.findViewById(R.id.lvSelectModules)).getCount());
    }
}
