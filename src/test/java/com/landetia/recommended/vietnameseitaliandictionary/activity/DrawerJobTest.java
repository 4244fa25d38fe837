/*
 * Robolectric tests of the home screen's navigation drawer. Items are triggered through the
 * NavigationView menu, and each outcome is read from the shadows as the next started activity or
 * service. Quick translate depends on the overlay permission: when it is held, CBWatcherService
 * starts at once. When it is not, the overlay settings screen is opened for a result, and the
 * service starts only if the permission holds when that result comes back.
 */
package com.landetia.recommended.vietnameseitaliandictionary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.landetia.recommended.vietnameseitaliandictionary.MoreSettingsActivity;
import com.landetia.recommended.vietnameseitaliandictionary.R;
import com.landetia.recommended.vietnameseitaliandictionary.TestSupport;
import com.landetia.recommended.vietnameseitaliandictionary.YourWordsActivity;
import com.landetia.recommended.vietnameseitaliandictionary.ocrreader.OcrCaptureActivity;
import com.landetia.recommended.vietnameseitaliandictionary.service.CBWatcherService;
import com.landetia.recommended.vietnameseitaliandictionary.util.UserConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** J30: the home button opens the navigation drawer and every drawer item reaches its screen. */
@RunWith(RobolectricTestRunner.class)
public class DrawerJobTest {

    /**
     * The application shadow records the service starts that both tests check.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theHomeButtonOpensTheDrawerAndEveryItemOpensItsScreen() throws Exception {
        new UserConfig(app).setRewardedPoint(1);
        // Granting the overlay permission up front makes quick translate at the end start the
        // service instead of opening settings.
        ShadowSettings.setCanDrawOverlays(true);
        // With this set, starting an intent that no declared activity resolves throws, so every
        // item has to target a real screen.
        shadowOf(app).checkActivities(true);
        DictionaryActivity home = TestSupport.startHome().get();
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);

        shadowOf(home).clickMenuItem(android.R.id.home);
        // The drawer animates, so its state is only read after the slide has settled.
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        pick(home, R.id.nav_cameralookup);
        settle(drawer);
        // Picking an item closes the drawer as well as opening the screen.
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertOpened(home, OcrCaptureActivity.class);

        // The remaining items are triggered without reopening the drawer; assertOpened takes the
        // next started intent off the queue, so each pick is checked against its own start.
        pick(home, R.id.nav_learnings);
        assertOpened(home, YourLessonsActivity.class);
        pick(home, R.id.nav_manage_folder);
        assertOpened(home, FoldersActivity.class);
        pick(home, R.id.nav_yourwords);
        assertOpened(home, YourWordsActivity.class);
        pick(home, R.id.nav_privacy);
        assertOpened(home, PrivacyActivity.class);
        pick(home, R.id.nav_moresettings);
        assertOpened(home, MoreSettingsActivity.class);
        pick(home, R.id.nav_quick_translate);
        assertEquals(CBWatcherService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void quickTranslateAsksForTheOverlayPermissionAndStartsOnlyWhenGranted() throws Exception {
        // This test does not grant the overlay permission, so the first pick has to ask for it.
        DictionaryActivity home = TestSupport.startHome().get();

        pick(home, R.id.nav_quick_translate);
        Intent asked = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        // The settings request names this app's own package as a "package:" URI.
        assertEquals("package:" + home.getPackageName(), asked.getDataString());
        assertNull(shadowOf(app).getNextStartedService());

        // Back from the settings screen without granting it: told, and no service.
        shadowOf(home).receiveResult(asked, Activity.RESULT_CANCELED, null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Draw over other app permission not available"));
        assertNull(shadowOf(app).getNextStartedService());

        pick(home, R.id.nav_quick_translate);
        asked = shadowOf(home).getNextStartedActivityForResult().intent;
        // The permission is granted while settings is open and the result still comes back
        // canceled, yet the service starts, so the permission is what decides, not the result
        // code.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(home).receiveResult(asked, Activity.RESULT_CANCELED, null);
        assertEquals(CBWatcherService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    private static void pick(DictionaryActivity home, int itemId) {
        Menu menu = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
        // performIdentifierAction returns false when no item with the id is invoked, so a missing
        // item fails here.
        assertTrue(menu.performIdentifierAction(itemId, 0));
    }

    /** Lets the drawer's slide finish: each frame drawn moves it on (Robolectric draws none). */
    private static void settle(DrawerLayout drawer) {
        // 30 frames of 20 ms each give 600 ms of looper time, and every computeScroll call moves
        // the drawer's slide one step on.
        for (int frame = 0; frame < 30; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
        // Runs the callbacks posted when the slide ends.
        TestSupport.idle();
    }

    private static void assertOpened(DictionaryActivity home, Class<? extends Activity> screen) {
        assertEquals(screen.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
