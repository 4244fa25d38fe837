/*
 * Robolectric tests for the daily word reminder. ReminderSettingActivity saves hour, minute and
 * weekdays into UserConfig. Saving with reminders on, or turning on the switch in
 * MoreSettingsActivity, sets one repeating RTC_WAKEUP alarm with a one-day interval aimed at
 * ReminderReceiver and enables DictionaryBootReceiver. On a chosen weekday the receiver posts one
 * notification for a word from the chosen folder, and the boot receiver sets the alarm again after
 * ACTION_BOOT_COMPLETED. Days are stored as comma-separated numbers from Monday 2 to Sunday 8;
 * storedDay builds them and storedDays reads them back.
 */
package com.landetia.recommended.vietnameseitaliandictionary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.speech.tts.TextToSpeech;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.landetia.recommended.vietnameseitaliandictionary.FlashCardActivity;
import com.landetia.recommended.vietnameseitaliandictionary.MoreSettingsActivity;
import com.landetia.recommended.vietnameseitaliandictionary.R;
import com.landetia.recommended.vietnameseitaliandictionary.TestSupport;
import com.landetia.recommended.vietnameseitaliandictionary.model.DBHelper;
import com.landetia.recommended.vietnameseitaliandictionary.receiver.DictionaryBootReceiver;
import com.landetia.recommended.vietnameseitaliandictionary.receiver.ReminderReceiver;
import com.landetia.recommended.vietnameseitaliandictionary.util.Constants;
import com.landetia.recommended.vietnameseitaliandictionary.util.UserConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * J27 and J28: the reminder's time and weekdays, the daily alarm they set, the notification it
 * brings on a chosen day and the boot receiver that sets the alarm again.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final UserConfig userConfig = new UserConfig(app);
    /**
     * Shadows of the application's own system services, so alarms the code schedules and
     * notifications it posts can be read and fired here.
     */
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
    /**
     * The enabled state of this component shows whether the reminder is armed: enabled after
     * saving with reminders on, disabled after saving with them off.
     */
    private final ComponentName bootReceiver = new ComponentName(app, DictionaryBootReceiver.class);

    @Test
    public void theTimeAndDaysAreSavedAndTheDailyAlarmIsSetForThem() {
        // The reminder is switched on first so that saving arms the alarm; the third test leaves
        // it off and expects no alarm.
        userConfig.setReminderEnable(true);
        ActivityController<MoreSettingsActivity> controller = Robolectric.buildActivity(MoreSettingsActivity.class).setup();
        MoreSettingsActivity settings = controller.get();
        ReminderSettingActivity reminder = openReminderSetting(settings);
        TimePicker time = reminder.findViewById(R.id.reminder_time);
        time.setHour(7);
        time.setMinute(30);
        reminder.findViewById(R.id.day_3).performClick();
        reminder.findViewById(R.id.day_sun).performClick();
        reminder.findViewById(R.id.btn_save_settings).performClick();

        assertTrue(reminder.isFinishing());
        assertEquals(7, userConfig.getReminderHour());
        assertEquals(30, userConfig.getReminderMinute());
        assertEquals(new HashSet<>(Arrays.asList(3, 8)), storedDays());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(bootReceiver));
        assertDailyReminderAlarmAt(7, 30);

        // Back on the settings screen, the new time and days show.
        controller.pause().stop().restart().resume();
        assertEquals("07:30", ((TextView) settings.findViewById(R.id.tv_reminder_settings)).getText().toString());
        int selected = settings.getResources().getColor(R.color.day_selected);
        assertEquals(selected, ((TextView) settings.findViewById(R.id.day_3)).getCurrentTextColor());
        assertEquals(selected, ((TextView) settings.findViewById(R.id.day_sun)).getCurrentTextColor());
        assertEquals(settings.getResources().getColor(R.color.day_not_selected),
                ((TextView) settings.findViewById(R.id.day_2)).getCurrentTextColor());
    }

    @Test
    public void aTimeAlreadyPastTodayIsSetForTomorrow() {
        userConfig.setReminderEnable(true);
        ReminderSettingActivity reminder = openReminderSetting(Robolectric.buildActivity(MoreSettingsActivity.class).setup().get());
        TimePicker time = reminder.findViewById(R.id.reminder_time);
        // 00:00 has already passed when the test runs, so the trigger must fall tomorrow. For
        // example, a save at 14:20 gives a trigger about 9 h 40 min ahead, which lies after now
        // and within one day.
        time.setHour(0);
        time.setMinute(0);
        // now is taken before the click, so a correct trigger is strictly later than it.
        long now = System.currentTimeMillis();
        reminder.findViewById(R.id.btn_save_settings).performClick();

        assertDailyReminderAlarmAt(0, 0);
        long at = alarms.peekNextScheduledAlarm().getTriggerAtMs();
        assertTrue(at > now && at <= now + AlarmManager.INTERVAL_DAY);
        // A remainder of 0 modulo 60000 means the seconds and milliseconds of the trigger were
        // zeroed.
        assertEquals(0, at % 60000);
    }

    @Test
    public void exitLeavesWithoutSavingAndWithRemindersOffSaveSetsNoAlarm() {
        // The stored 9:15 and Monday (2) seed the picker; exiting must leave them unchanged.
        userConfig.setReminderHour(9);
        userConfig.setReminderMinute(15);
        userConfig.setReminderDays("2");
        MoreSettingsActivity settings = Robolectric.buildActivity(MoreSettingsActivity.class).setup().get();

        ReminderSettingActivity reminder = openReminderSetting(settings);
        TimePicker time = reminder.findViewById(R.id.reminder_time);
        assertEquals(9, (int) time.getHour());
        assertEquals(15, (int) time.getMinute());
        time.setHour(22);
        reminder.findViewById(R.id.day_2).performClick();
        reminder.findViewById(R.id.day_4).performClick();
        reminder.findViewById(R.id.btn_exit).performClick();
        assertTrue(reminder.isFinishing());
        assertEquals(9, userConfig.getReminderHour());
        assertEquals("2", userConfig.getReminderDays());

        // The reminder was never switched on in this test, so this save writes the hour but
        // schedules nothing and disables the boot receiver.
        reminder = openReminderSetting(settings);
        ((TimePicker) reminder.findViewById(R.id.reminder_time)).setHour(22);
        reminder.findViewById(R.id.btn_save_settings).performClick();
        assertEquals(22, userConfig.getReminderHour());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(bootReceiver));
    }

    @Test
    public void onAChosenDayTheAlarmPostsAWordOfTheChosenFolderWhoseTapOpensItsFlashCard() throws Exception {
        // insertType adds a folder and its id is used as the reminder folder. casa goes to folder
        // 2 and gatto to the new folder, so only gatto can be chosen.
        int animals = new DBHelper(app).insertType("Animals").getId();
        TestSupport.saveWord("casa", 2, 1000);
        TestSupport.saveWord("gatto", animals, 2000);
        // storedDay(0) is today's number, so the reminder is due when it fires.
        userConfig.setReminderDays(String.valueOf(storedDay(0)));

        // The folder and the switch on the settings screen arm the alarm; it goes off.
        MoreSettingsActivity settings = Robolectric.buildActivity(MoreSettingsActivity.class).setup().get();
        Spinner folder = settings.findViewById(R.id.history_type_spinner);
        folder.setSelection(animals - 1);
        TestSupport.idle();
        // The switch arms the alarm. Firing it delivers the broadcast to ReminderReceiver, and
        // idle lets that work finish.
        settings.findViewById(R.id.sv_enable_word_reminder).performClick();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        TestSupport.idle();

        assertEquals(1, notifications.size());
        Notification notification = notifications.getNotification(Constants.NOTIFY_ID);
        // The title joins the word and its pronunciation, the text is its meaning and the sub text
        // is the folder name. saveWord passed none of these except the word.
        assertEquals("gatto /ˈɡat.to/", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("mèo", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Animals", notification.extras.getString(Notification.EXTRA_SUB_TEXT));

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("gatto", tap.getStringExtra("word"));
        FlashCardActivity cards = Robolectric.buildActivity(FlashCardActivity.class, tap).setup().get();
        // The captured text-to-speech init listener is called with SUCCESS before the card's word
        // view is read.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("gatto", ((TextView) cards.findViewById(R.id.word)).getText().toString());
        assertEquals(animals, ((Spinner) cards.findViewById(R.id.history_type_spinner)).getSelectedItemPosition() + 1);
    }

    @Test
    public void eachReminderReplacesTheLastOneAndItsTapOpensItsOwnWord() throws Exception {
        TestSupport.saveWord("mèo", 1, 1000);
        TestSupport.saveWord("gatto", 2, 2000);
        userConfig.setReminderDays(String.valueOf(storedDay(0)));

        // Two runs, for folder 1 and then folder 2, both post under Constants.NOTIFY_ID, so only
        // the second notification remains.
        userConfig.setReminderCategory(1);
        remind();
        userConfig.setReminderCategory(2);
        remind();

        assertEquals(1, notifications.size());
        Notification notification = notifications.getNotification(Constants.NOTIFY_ID);
        assertEquals("gatto /ˈɡat.to/", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Favorites", notification.extras.getString(Notification.EXTRA_SUB_TEXT));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("gatto", tap.getStringExtra("word"));
        // The tap intent carries the folder as history_type along with the word, here folder 2.
        assertEquals(2, tap.getIntExtra("history_type", -1));
    }

    @Test
    public void onAnotherDayOrWithAnEmptyFolderNothingIsPosted() throws Exception {
        TestSupport.saveWord("gatto", 2);
        // One and two days from today never give today's number, so the receiver posts nothing.
        userConfig.setReminderDays(storedDay(1) + "," + storedDay(2));
        remind();
        assertEquals(0, notifications.size());

        userConfig.setReminderDays(String.valueOf(storedDay(0)));
        // A fresh folder has no words, so even on a due day there is nothing to post.
        userConfig.setReminderCategory(new DBHelper(app).insertType("Empty").getId());
        remind();
        assertEquals(0, notifications.size());
    }

    @Test
    public void afterARebootTheBootReceiverSetsTheAlarmAgain() {
        userConfig.setReminderHour(6);
        userConfig.setReminderMinute(5);
        MoreSettingsActivity settings = Robolectric.buildActivity(MoreSettingsActivity.class).setup().get();
        settings.findViewById(R.id.sv_enable_word_reminder).performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(bootReceiver));

        // A reboot clears the alarms; the system then tells the enabled boot receiver.
        app.getSystemService(AlarmManager.class).cancel(alarms.peekNextScheduledAlarm().operation);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestSupport.idle();

        assertDailyReminderAlarmAt(6, 5);
    }

    @Test
    public void aReminderTimeAlreadyPastTodayIsFirstDueTomorrow() {
        // The same past-midnight case as above, reached this time through the settings switch and
        // then through the boot receiver. Both paths must give a trigger not before now.
        userConfig.setReminderHour(0);
        userConfig.setReminderMinute(0);
        long now = System.currentTimeMillis();
        MoreSettingsActivity settings = Robolectric.buildActivity(MoreSettingsActivity.class).setup().get();
        settings.findViewById(R.id.sv_enable_word_reminder).performClick();
        assertDailyReminderAlarmAt(0, 0);
        assertTrue(alarms.peekNextScheduledAlarm().getTriggerAtMs() >= now);

        app.getSystemService(AlarmManager.class).cancel(alarms.peekNextScheduledAlarm().operation);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestSupport.idle();
        assertDailyReminderAlarmAt(0, 0);
        assertTrue(alarms.peekNextScheduledAlarm().getTriggerAtMs() >= now);
    }

    /**
     * Clicks the reminder row and takes the intent it started off the queue, then builds
     * ReminderSettingActivity from that intent so that it reads the stored values.
     */
    private static ReminderSettingActivity openReminderSetting(MoreSettingsActivity settings) {
        settings.findViewById(R.id.ll_word_reminder).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(ReminderSettingActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ReminderSettingActivity.class, next).setup().get();
    }

    /** What the daily alarm broadcasts: the reminder receiver runs. */
    private void remind() {
        // An explicit intent makes ReminderReceiver run without waiting for the alarm; idle runs
        // the delivery.
        app.sendBroadcast(new Intent(app, ReminderReceiver.class));
        TestSupport.idle();
    }

    private void assertDailyReminderAlarmAt(int hour, int minute) {
        // Exactly one alarm must be scheduled, so setting the reminder again replaces the earlier
        // alarm rather than adding one.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        // The hour and minute are read in the default time zone, the same zone Calendar uses for
        // the stored time.
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(minute, at.get(Calendar.MINUTE));
        assertEquals(ReminderReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    private Set<Integer> storedDays() {
        Set<Integer> days = new HashSet<>();
        // For example, a stored "3,8" gives {3, 8}; a set makes the order of stored days
        // irrelevant.
        for (String day : userConfig.getReminderDays().split(",")) {
            days.add(Integer.parseInt(day));
        }
        return days;
    }

    /** The stored number of the weekday that many days from today: Monday 2 to Saturday 7, Sunday 8. */
    private static int storedDay(int fromToday) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, fromToday);
        int dow = day.get(Calendar.DAY_OF_WEEK);
        // Calendar numbers Sunday 1 and Monday 2 to Saturday 7, so only Sunday is remapped. If
        // today is Saturday, storedDay(1) lands on Sunday and gives 8.
        return dow == Calendar.SUNDAY ? 8 : dow;
    }

}
