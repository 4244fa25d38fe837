/*
 * Robolectric tests for CBWatcherService, which floats the quick dictionary over the screen as
 * window-manager views. Each test starts the service, either through the home drawer item or
 * directly with the dictionaries loaded, and stores it in the service field. It then locates the
 * overlay through windowViews and shownView, which insist that exactly one is shown: the panel,
 * recognised by its move handle, or the minimised RippleBackground bubble. The tests cover search,
 * detail, starring, minimising and restoring, dragging, closing, speech shutdown and self-loading
 * of the dictionaries. touch and tap dispatch synthetic motion events straight to a view.
 */
package com.landetia.recommended.vietnameseitaliandictionary.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SearchView;

import com.google.android.material.navigation.NavigationView;
import com.landetia.recommended.vietnameseitaliandictionary.R;
import com.landetia.recommended.vietnameseitaliandictionary.RippleBackground;
import com.landetia.recommended.vietnameseitaliandictionary.TestSupport;
import com.landetia.recommended.vietnameseitaliandictionary.activity.DictionaryActivity;
import com.landetia.recommended.vietnameseitaliandictionary.model.DBHelper;
import com.landetia.recommended.vietnameseitaliandictionary.model.Word;
import com.landetia.recommended.vietnameseitaliandictionary.util.ZipUtil;
import com.landetia.recommended.vietnameseitaliandictionary.view.WordDetailItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

/** J13: the floating quick dictionary that the drawer's quick-translate item starts. */
@RunWith(RobolectricTestRunner.class)
public class QuickDictionaryJobTest {

    /**
     * Each test assigns this field before calling windowViews, because windowViews reads the
     * window manager from this service.
     */
    private CBWatcherService service;

    @Test
    public void quickTranslateFromTheDrawerFloatsAPanelToLookUpSaveMinimiseAndClose() throws Exception {
        // Overlay drawing is allowed before the drawer item is used, since the panel is added as a
        // window over other apps.
        ShadowSettings.setCanDrawOverlays(true);
        DictionaryActivity home = TestSupport.startHome().get();
        NavigationView nav = home.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_quick_translate, 0);
        // The drawer only asks for the service to be started, and Robolectric just records the
        // intent. The test therefore builds the service from that same intent.
        Intent started = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(CBWatcherService.class.getName(), started.getComponent().getClassName());
        // startCommand is called with flags 0 and start id 1, which runs onStartCommand once after
        // onCreate.
        ServiceController<CBWatcherService> controller = Robolectric.buildService(CBWatcherService.class, started).create().startCommand(0, 1);
        service = controller.get();
        TestSupport.idle();

        // The service runs in the foreground, and the content intent of its notification leads
        // back to the home activity.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(CBWatcherService.FOREGROUND_ID, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(DictionaryActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        View panel = shownView();
        ListView list = panel.findViewById(R.id.word_list);
        // Before any query is typed, the list already shows words from the loaded dictionaries.
        assertTrue(list.getCount() > 0);

        ((SearchView) panel.findViewById(R.id.mSearchView)).setQuery("cas", false);
        TestSupport.idle();
        // In the test data the prefix "cas" matches exactly one headword.
        assertEquals(1, list.getCount());
        assertEquals("casa", ((Word) list.getAdapter().getItem(0)).getMatched());

        View row = list.getChildAt(0);
        row.findViewById(R.id.listview_item_title).performClick();
        TestSupport.idle();
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.sv_word_detail).getVisibility());
        ViewGroup cards = panel.findViewById(R.id.ll_word_detail);
        assertEquals(1, cards.getChildCount());
        assertTrue(cards.getChildAt(0) instanceof WordDetailItemView);
        // Opening the detail stores the word with type 1. The star on the same row then flips it
        // to 2 and back to 1.
        assertEquals(1, new DBHelper(service).findWord("casa").getType());

        row.findViewById(R.id.listview_image).performClick();
        assertEquals(2, new DBHelper(service).findWord("casa").getType());
        row.findViewById(R.id.listview_image).performClick();
        assertEquals(1, new DBHelper(service).findWord("casa").getType());

        panel.findViewById(R.id.iv_minimize).performClick();
        TestSupport.idle();
        View bubble = shownView();
        assertTrue(bubble instanceof RippleBackground);
        // The down and up events share one point, so the icon reads them as a tap; the bubble-drag
        // test moves between them and expects no restore.
        tap(bubble.findViewById(R.id.collapsed_iv), 100, 100);
        TestSupport.idle();
        // The restored window is the same panel instance, so its state survives minimising.
        assertEquals(panel, shownView());

        panel.findViewById(R.id.close_button).performClick();
        TestSupport.idle();
        // Closing removes every overlay of the service and stops the service.
        assertTrue(windowViews().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void draggingTheHandleMovesThePanelButKeepsItsTopOnScreen() throws Exception {
        startServiceDirectly();
        View panel = shownView();
        View handle = panel.findViewById(R.id.iv_move);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) panel.getLayoutParams();
        int x = params.x, y = params.y;

        // Going down at (50, 300) and moving to (90, 360) gives deltas of 40 and 60, which are
        // added to the window position.
        touch(handle, MotionEvent.ACTION_DOWN, 50, 300);
        touch(handle, MotionEvent.ACTION_MOVE, 90, 360);
        assertEquals(x + 40, params.x);
        assertEquals(y + 60, params.y);

        // The y delta here is −y − 200, which would put the panel's top at −200. The assertions
        // expect it clamped to 0 while x keeps its +40.
        touch(handle, MotionEvent.ACTION_MOVE, 90, 300 - y - 200);
        touch(handle, MotionEvent.ACTION_UP, 90, 300 - y - 200);
        assertEquals(x + 40, params.x);
        assertEquals(0, params.y);
        // The view root's own copy of the attributes also holds 0, so the clamped position reached
        // the window manager and not only the params object.
        assertEquals(0, ((WindowManager.LayoutParams) ReflectionHelpers.getField(panel.getViewRootImpl(), "mWindowAttributes")).y);
    }

    @Test
    public void closingThePanelShutsItsSpeechEngineDown() throws Exception {
        TestSupport.loadDictionaries();
        ServiceController<CBWatcherService> controller = Robolectric.buildService(CBWatcherService.class).create().startCommand(0, 1);
        service = controller.get();
        // The speech engine is created while the service starts, and this keeps the handle so its
        // shutdown can be checked after destroy.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shownView().findViewById(R.id.close_button).performClick();
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Robolectric only records stopSelf, so the test destroys the service itself before
        // checking the engine.
        controller.destroy();
        assertTrue(shadowOf(tts).isShutdown());
    }

    @Test
    public void draggingTheBubbleMovesItAndDoesNotRestoreThePanel() throws Exception {
        startServiceDirectly();
        View panel = shownView();
        panel.findViewById(R.id.iv_minimize).performClick();
        View bubble = shownView();
        View icon = bubble.findViewById(R.id.collapsed_iv);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) bubble.getLayoutParams();
        int x = params.x, y = params.y;

        touch(icon, MotionEvent.ACTION_DOWN, 100, 400);
        touch(icon, MotionEvent.ACTION_MOVE, 130, 420);
        // The deltas are +30 and +20, and after the up event the bubble is still the one overlay
        // shown, so a drag does not count as a tap.
        touch(icon, MotionEvent.ACTION_UP, 130, 420);

        assertEquals(x + 30, params.x);
        assertEquals(y + 20, params.y);
        assertEquals(bubble, shownView());
    }

    @Test
    public void thePanelFindsTheDictionariesWhenNothingHasLoadedThem() throws Exception {
        // The data unpacked as DictionaryActivity unpacks it, but no initDicts: the service's
        // QDictions has to load the dictionaries itself.
        Context context = RuntimeEnvironment.getApplication();
        // The files are unpacked into the same dict_data folder that home uses.
        ZipUtil.unzip(new ZipInputStream(context.getResources().openRawResource(R.raw.dictfolder)),
                new File(context.getFilesDir() + "/dict_data"));
        service = Robolectric.buildService(CBWatcherService.class).create().startCommand(0, 1).get();

        ListView list = shownView().findViewById(R.id.word_list);
        assertTrue(list.getCount() > 0);
        // A non-empty definition shows that entry contents were loaded, not only headwords.
        assertNotEquals("", ((Word) list.getAdapter().getItem(0)).getDefinition());
    }

    private void startServiceDirectly() throws Exception {
        TestSupport.loadDictionaries();
        service = Robolectric.buildService(CBWatcherService.class).create().startCommand(0, 1).get();
        // Idling lets the work posted at startup finish, so the panel's list is filled before the
        // test reads it.
        TestSupport.idle();
    }

    /** The service's overlays among the window manager's views: the panel or the bubble. */
    private List<View> windowViews() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        List<View> views = new ArrayList<>();
        for (View view : windowManager.getViews()) {
            // Windows that are neither the panel nor the bubble are ignored.
            if (view.findViewById(R.id.iv_move) != null || view instanceof RippleBackground) {
                views.add(view);
            }
        }
        return views;
    }

    /** The one overlay the service shows. */
    private View shownView() {
        List<View> views = windowViews();
        // The test fails if both the panel and the bubble are shown, or if neither is.
        assertEquals(1, views.size());
        return views.get(0);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        // The event goes straight to the view, bypassing the window, and recycle returns it to the
        // shared pool afterwards.
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }
}
