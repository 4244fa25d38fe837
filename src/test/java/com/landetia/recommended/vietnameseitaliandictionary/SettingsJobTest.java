/*
 * Checks that MoreSettingsActivity stores each choice through UserConfig, and that the screens
 * reading a setting act on the stored value. This covers the flash cards' auto-slide, interval and
 * auto-speak, the home screen's voice and camera languages, the seek bars, the interval dialog,
 * the daily reminder and the reminder folder. Settings are changed by clicking views, typing into
 * dialogs or moving spinners and bars. They are then read back from a UserConfig on the
 * application context, or from an activity rebuilt or resumed through its controller. Time-based
 * effects are measured by advancing the paused main looper.
 */
package com.landetia.recommended.vietnameseitaliandictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.landetia.recommended.vietnameseitaliandictionary.activity.DictionaryActivity;
import com.landetia.recommended.vietnameseitaliandictionary.model.DBHelper;
import com.landetia.recommended.vietnameseitaliandictionary.receiver.DictionaryBootReceiver;
import com.landetia.recommended.vietnameseitaliandictionary.receiver.ReminderReceiver;
import com.landetia.recommended.vietnameseitaliandictionary.util.UserConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

/** J26: each setting is stored and used by the screen that reads it; the reminder switch arms the alarm. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

    /**
     * Built on the application context, this reads the same stored settings the screens write.
     */
    private final UserConfig userConfig = new UserConfig(RuntimeEnvironment.getApplication());

    @Test
    public void autoSlideIntervalAndAutoSpeakChosenFromTheFlashCardsApplyOnReturn() throws Exception {
        TestSupport.saveWord("casa", 2, 1000);
        TestSupport.saveWord("gatto", 2, 2000);
        ShadowTextToSpeech.addLanguageAvailability(Locale.ITALIAN);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FlashCardActivity.class).putExtra("history_type", 2);
        // The controller is kept so the same cards activity can be stopped while settings are in
        // front and restarted afterwards, as on coming back from another screen.
        ActivityController<FlashCardActivity> controller = Robolectric.buildActivity(FlashCardActivity.class, intent).setup();
        FlashCardActivity cards = controller.get();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // At default settings the newest card, gatto, is read as soon as the engine is ready.
        assertEquals("gatto", shadowOf(tts).getLastSpokenText());

        shadowOf(cards).clickMenuItem(R.id.nav_setting);
        Intent next = shadowOf(cards).getNextStartedActivity();
        // The cards are paused and stopped here, as an activity going to the background would be
        // while settings are shown.
        controller.pause().stop();
        MoreSettingsActivity settings = Robolectric.buildActivity(MoreSettingsActivity.class, next).setup().get();
        // The switches start at their defaults, off for auto-slide and on for auto-speak, so one
        // click each turns sliding on and speaking off.
        settings.findViewById(R.id.sw_auto_slide).performClick();
        settings.findViewById(R.id.sw_auto_speak).performClick();
        setInterval(settings, "2");
        // The up arrow finishes the settings screen, leading back to the cards.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());

        // Back on the flash cards: sliding every two seconds, silently.
        shadowOf(tts).clearLastSpokenText();
        controller.restart().resume();
        assertTrue(((Switch) cards.findViewById(R.id.icon_switch)).isChecked());
        // With a two-second interval, gatto is still there at one second. The tick at two seconds
        // moves to casa, and the one at four wraps back to gatto, while the cleared spoken text
        // stays null.
        idleSeconds(1);
        assertEquals("gatto", text(cards, R.id.word));
        idleSeconds(1);
        assertEquals("casa", text(cards, R.id.word));
        idleSeconds(2);
        assertEquals("gatto", text(cards, R.id.word));
        assertNull(shadowOf(tts).getLastSpokenText());

        // Leaving the screen stops the slides.
        controller.pause().stop();
        // Four seconds is two intervals and would have moved the deck twice, so gatto still
        // showing means the timer stopped.
        idleSeconds(4);
        assertEquals("gatto", text(cards, R.id.word));
    }

    @Test
    public void theVoiceAndCameraLanguagesChosenReachTheHomeScreen() throws Exception {
        MoreSettingsActivity settings = Robolectric.buildActivity(MoreSettingsActivity.class).setup().get();
        // Position 1 in each spinner stores the code asserted below, it-IT for voice input and vie
        // for the camera.
        select(settings.findViewById(R.id.voice_language_spinner), 1);
        select(settings.findViewById(R.id.camera_language_spinner), 1);
        assertEquals("it-IT", userConfig.getSettingVoiceInput());
        assertEquals("vie", userConfig.getSettingCameraInput());

        userConfig.setRewardedPoint(1);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DictionaryActivity home = TestSupport.startHome().get();
        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_mic, 0);
        // The mic action starts speech recognition for a result, and its language extra is the
        // stored voice setting.
        Intent asked = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals("it-IT", asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

        // No OCR engine reads Vietnamese yet, so capturing a photo first offers to download its data.
        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_camera, 0);
        // After capture is chosen, the latest dialog is the download offer, and its text is read
        // from the standard message view.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_capture_photo).performClick();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.download_ocr_data_message),
                ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void theBarsStoreVolumeSpeechRateAndIntervalAndTheScreenShowsThemAgain() throws Exception {
        // A Vietnamese voice is registered so the sample can be spoken when the rate bar moves.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("vi"));
        ActivityController<MoreSettingsActivity> controller = Robolectric.buildActivity(MoreSettingsActivity.class).setup();
        MoreSettingsActivity settings = controller.get();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The settings screen has its own engine, the last one created. It is told ready here so
        // that bar moves can speak.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        // Each move of the speech-rate bar reads the sample at the new rate.
        ((SeekBar) settings.findViewById(R.id.sb_speech_rate)).setProgress(5);
        // Progress 5 gives rate 0.5, a tenth per step, which is stored and sent to the engine as
        // 50 hundredths.
        assertEquals(0.5f, userConfig.getSpeechRate(), 0);
        assertEquals(settings.getString(R.string.sample_text), shadowOf(tts).getLastSpokenText());
        assertEquals(50, ((Bundle) ReflectionHelpers.getField(tts, "mParams")).getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        ((SeekBar) settings.findViewById(R.id.sb_volume)).setProgress(3);
        // The volume bar sets the music stream itself, so it is checked on AudioManager and not in
        // UserConfig.
        assertEquals(3, settings.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC));
        ((SeekBar) settings.findViewById(R.id.sb_flashcard_interval)).setProgress(10);
        assertEquals(10, userConfig.getFlashCardInterval());

        // After stop and restart the bars show the stored values again: 5, 3 and 10.
        controller.pause().stop().restart().resume();
        assertEquals(5, ((SeekBar) settings.findViewById(R.id.sb_speech_rate)).getProgress());
        assertEquals(3, ((SeekBar) settings.findViewById(R.id.sb_volume)).getProgress());
        assertEquals(10, ((SeekBar) settings.findViewById(R.id.sb_flashcard_interval)).getProgress());
    }

    @Test
    public void leavingTheSettingsShutsTheirSpeechEngineDown() {
        // The engine is never reported ready, and destroying the screen still shuts it down.
        ActivityController<MoreSettingsActivity> controller = Robolectric.buildActivity(MoreSettingsActivity.class).setup();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        controller.pause().stop().destroy();
        assertTrue(shadowOf(tts).isShutdown());
    }

    @Test
    public void theIntervalDialogTakesANumberAndIgnoresText() {
        MoreSettingsActivity settings = Robolectric.buildActivity(MoreSettingsActivity.class).setup().get();

        setInterval(settings, "abc");
        // The interval starts at 6. Non-numeric or empty text leaves 6 stored, and 15 replaces it.
        assertEquals(6, userConfig.getFlashCardInterval());
        setInterval(settings, "");
        assertEquals(6, userConfig.getFlashCardInterval());
        setInterval(settings, "15");
        assertEquals(15, userConfig.getFlashCardInterval());

        // Reopening the dialog fills it with the stored 15. Cancel closes it and drops the typed
        // 9.
        settings.findViewById(R.id.tv_flashcard_interval).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("15", ((EditText) dialog.findViewById(R.id.edt_flashcard_interval)).getText().toString());
        ((EditText) dialog.findViewById(R.id.edt_flashcard_interval)).setText("9");
        dialog.findViewById(R.id.btn_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(15, userConfig.getFlashCardInterval());
    }

    @Test
    public void theReminderSwitchArmsTheDailyAlarmAndTheBootReceiverAndTurnsThemOff() {
        // 8 and 45 are shown zero-padded as 08:45 and become the alarm's hour and minute.
        userConfig.setReminderHour(8);
        userConfig.setReminderMinute(45);
        MoreSettingsActivity settings = Robolectric.buildActivity(MoreSettingsActivity.class).setup().get();
        ShadowAlarmManager alarms = shadowOf(settings.getSystemService(AlarmManager.class));
        PackageManager pm = settings.getPackageManager();
        ComponentName boot = new ComponentName(settings, DictionaryBootReceiver.class);
        Switch reminder = settings.findViewById(R.id.sv_enable_word_reminder);
        assertEquals("08:45", text(settings, R.id.tv_reminder_settings));
        assertFalse(reminder.isChecked());

        // The boot receiver is enabled together with the alarm. The second click undoes both and
        // leaves no alarm scheduled.
        reminder.performClick();
        assertTrue(userConfig.isReminderEnable());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(boot));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        // Only the hour and minute are compared, since the day the trigger falls on depends on the
        // current clock.
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(8, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, at.get(Calendar.MINUTE));
        assertEquals(ReminderReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        reminder.performClick();
        assertFalse(userConfig.isReminderEnable());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(boot));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void theReminderFolderIsStoredByItsIdAfterAnEarlierFolderIsDeleted() {
        // Deleting Beta leaves Alfa and Gamma with a gap in their ids. After History and
        // Favorites, the spinner holds Alfa at position 2 and Gamma at 3.
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        db.insertType("Alfa");
        int beta = db.insertType("Beta").getId();
        int gamma = db.insertType("Gamma").getId();
        db.deleteType(beta);

        MoreSettingsActivity settings = Robolectric.buildActivity(MoreSettingsActivity.class).setup().get();
        select(settings.findViewById(R.id.history_type_spinner), 3);
        // The stored value is Gamma's id rather than position 3, and a fresh screen maps it back
        // to the Gamma entry.
        assertEquals(gamma, userConfig.getReminderCategory());
        MoreSettingsActivity again = Robolectric.buildActivity(MoreSettingsActivity.class).setup().get();
        assertEquals("Gamma", ((Spinner) again.findViewById(R.id.history_type_spinner)).getSelectedItem());
    }

    /** Types the interval into the dialog that the interval label opens, and presses update. */
    private static void setInterval(MoreSettingsActivity settings, String typed) {
        // The interval label opens the dialog, which is then found as the latest dialog shown.
        settings.findViewById(R.id.tv_flashcard_interval).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_flashcard_interval)).setText(typed);
        dialog.findViewById(R.id.btn_update_flashcard_interval).performClick();
        // Update closes the dialog whether or not the typed text was a number.
        assertFalse(dialog.isShowing());
    }

    /** Picks a spinner entry; the selection reaches its listener after the next layout, as on a phone. */
    private static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        TestSupport.idle();
    }


    private static void idleSeconds(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
