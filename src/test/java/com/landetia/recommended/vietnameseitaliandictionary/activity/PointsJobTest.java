/*
 * Robolectric tests that drive the home DictionaryActivity through its toolbar camera action and
 * its drawer camera-lookup item, and check the rewarded-point count kept in UserConfig. With
 * points, the toolbar action shows a bottom sheet, and each of its two entries spends one point:
 * camera lookup starts OcrCaptureActivity and photo capture shows an AlertDialog picker. With zero
 * points, an AlertDialog prompt appears instead. Declining the prompt does nothing, while
 * accepting shows the no-internet toast and opens nothing. The helpers below answer a dialog,
 * reach the two menus and read the next started activity.
 */
package com.landetia.recommended.vietnameseitaliandictionary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.navigation.NavigationView;
import com.landetia.recommended.vietnameseitaliandictionary.R;
import com.landetia.recommended.vietnameseitaliandictionary.TestSupport;
import com.landetia.recommended.vietnameseitaliandictionary.ocrreader.OcrCaptureActivity;
import com.landetia.recommended.vietnameseitaliandictionary.util.UserConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J12: camera lookups spend the points a user earned; with none, the rewarded-ad gate holds. */
@RunWith(RobolectricTestRunner.class)
public class PointsJobTest {

    /**
     * JUnit builds a new test instance for each test method, so each test gets its own handle on
     * the stored count. The first two tests set the count before starting home; the third sets
     * nothing and expects zero.
     */
    private final UserConfig points = new UserConfig(RuntimeEnvironment.getApplication());

    @Test
    public void eachCameraLookupSpendsOnePoint() throws Exception {
        // Two points cover both lookups below: the sheet entry takes the count from 2 to 1, and
        // the drawer item takes it from 1 to 0.
        points.setRewardedPoint(2);
        DictionaryActivity home = TestSupport.startHome().get();

        toolbarMenu(home).performIdentifierAction(R.id.action_camera, 0);
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        // Opening the sheet spends nothing; the point goes only when an entry is clicked.
        assertEquals(2, points.getRewardedPoint());
        sheet.findViewById(R.id.tv_camera_lookup).performClick();
        assertOpensCameraLookup(home);
        assertFalse(sheet.isShowing());
        assertEquals(1, points.getRewardedPoint());

        // The drawer item starts camera lookup directly, without the sheet, and still costs one
        // point.
        drawerMenu(home).performIdentifierAction(R.id.nav_cameralookup, 0);
        assertOpensCameraLookup(home);
        assertEquals(0, points.getRewardedPoint());
    }

    @Test
    public void capturingAPhotoSpendsOnePointToo() throws Exception {
        // With one point, the capture entry takes the count to 0, and the newest dialog is then
        // the picker rather than the sheet.
        points.setRewardedPoint(1);
        DictionaryActivity home = TestSupport.startHome().get();

        toolbarMenu(home).performIdentifierAction(R.id.action_camera, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_capture_photo).performClick();

        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker instanceof AlertDialog && picker.isShowing());
        assertEquals(0, points.getRewardedPoint());
    }

    @Test
    public void withNoPointsTheAdIsOfferedAndAsNoneFillsNothingOpens() throws Exception {
        DictionaryActivity home = TestSupport.startHome().get();

        // Declined: the prompt closes, nothing else happens.
        toolbarMenu(home).performIdentifierAction(R.id.action_camera, 0);
        // At zero points the camera action shows this prompt with the not-enough-points message in
        // place of the sheet.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.main_camera_dont_enough_point),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        answer(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertNull(ShadowToast.getLatestToast());

        // Accepted from the camera action and from the drawer: no ad fills, so no reward and nothing opens.
        toolbarMenu(home).performIdentifierAction(R.id.action_camera, 0);
        // The second tap shows the same dialog instance again, so the prompt is kept and reused,
        // not rebuilt.
        assertSame(confirm, ShadowDialog.getLatestDialog());
        answer(confirm, DialogInterface.BUTTON_POSITIVE);
        // No ad fills in the test, so accepting ends with the no-internet toast instead of a
        // reward.
        assertEquals(home.getString(R.string.main_camera_no_internet), ShadowToast.getTextOfLatestToast());
        drawerMenu(home).performIdentifierAction(R.id.nav_cameralookup, 0);
        answer((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // One toast from the toolbar path and one from the drawer path; declining added none.
        assertEquals(2, ShadowToast.shownToastCount());

        // The drawer path also reused the first prompt.
        assertSame(confirm, ShadowDialog.getLatestDialog());
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(0, points.getRewardedPoint());
    }

    /**
     * Expects the dialog to be showing, clicks the button, then runs the queued main-looper work
     * through TestSupport.idle before checking that it closed.
     */
    private static void answer(AlertDialog dialog, int button) {
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        TestSupport.idle();
        assertFalse(dialog.isShowing());
    }

    private static void assertOpensCameraLookup(DictionaryActivity home) {
        // getNextStartedActivity takes the intent off the shadow's queue, so each call checks the
        // next start; if nothing started, the null result makes this line throw.
        assertEquals(OcrCaptureActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    private static Menu toolbarMenu(DictionaryActivity home) {
        return ((Toolbar) home.findViewById(R.id.toolbar)).getMenu();
    }

    private static Menu drawerMenu(DictionaryActivity home) {
        return ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
    }
}
