/*
 * Schedules a daily repeating alarm that fires ReminderReceiver when reminders are enabled in
 * UserConfig, and otherwise cancels any such alarm. Both branches build the PendingIntent with the
 * same target class and Constants.REQUEST_CODE, so the intent looked up for cancelling matches the
 * one scheduled.
 */
package com.landetia.recommended.vietnameseitaliandictionary.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.landetia.recommended.vietnameseitaliandictionary.util.Constants;
import com.landetia.recommended.vietnameseitaliandictionary.util.UserConfig;

import java.util.Calendar;

public class DictionaryBootReceiver extends BroadcastReceiver {

    private static final String TAG_BOOT_BROADCAST_RECEIVER = "BOOT_BROADCAST_RECEIVER";

    @Override
    public void onReceive(Context context, Intent intent) {

        Toast.makeText(context, "Dictionary boot", Toast.LENGTH_SHORT).show();
        UserConfig config = new UserConfig(context);
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (config.isReminderEnable()) {
            // With FLAG_UPDATE_CURRENT, an existing matching PendingIntent is reused, and
            // AlarmManager replaces any earlier alarm set with it rather than adding a second one.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, Constants.REQUEST_CODE, new Intent(context, ReminderReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());

            int hour = config.getReminderHour();
            int minute = config.getReminderMinute();

            // Only hour and minute are replaced; seconds and milliseconds keep the current time's
            // values. At 09:15:42 with an 08:30 reminder this gives 08:30:42 today, which has
            // passed and so moves to tomorrow.
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, minute);
            // A time already passed today is first due tomorrow, not right after boot.
            if (cal.getTimeInMillis() < System.currentTimeMillis())
                cal.add(Calendar.DAY_OF_MONTH, 1);

            alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);
            Log.d(TAG_BOOT_BROADCAST_RECEIVER, String.format("Start reminder at %02d:%02d", hour, minute));
        } else {
            Intent updateServiceIntent = new Intent(context, ReminderReceiver.class);
            // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so nothing is
            // created just to be cancelled.
            PendingIntent pendingUpdateIntent = PendingIntent.getBroadcast(context, Constants.REQUEST_CODE, updateServiceIntent, PendingIntent.FLAG_NO_CREATE);

            // Cancel alarms
            if (pendingUpdateIntent != null) {
                alarmMgr.cancel(pendingUpdateIntent);
            }
        }
    }
}
