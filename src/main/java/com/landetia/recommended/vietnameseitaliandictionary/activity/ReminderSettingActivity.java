/*
 * Lets the user pick a reminder time and a set of weekdays, which are stored through UserConfig,
 * and on saving schedules or cancels the reminder alarm. onCreate loads the saved hour, minute and
 * comma-separated day codes and shows them in the TimePicker and the seven day buttons. The
 * selected codes live in a local set that the button listeners toggle. Only the Save button writes
 * the time and that set back to UserConfig. It then reads the stored enable flag and either
 * enables the boot receiver and registers a daily repeating alarm for ReminderReceiver, or
 * disables the receiver and cancels that alarm. Exit and the toolbar up arrow leave without
 * saving.
 */
package com.landetia.recommended.vietnameseitaliandictionary.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.landetia.recommended.vietnameseitaliandictionary.R;
import com.landetia.recommended.vietnameseitaliandictionary.receiver.DictionaryBootReceiver;
import com.landetia.recommended.vietnameseitaliandictionary.receiver.ReminderReceiver;
import com.landetia.recommended.vietnameseitaliandictionary.util.Constants;
import com.landetia.recommended.vietnameseitaliandictionary.util.UserConfig;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class ReminderSettingActivity extends AppCompatActivity {
    private TimePicker reminderTimer;
    private Button btnExit;
    private Button btnSaveSettings;
    private UserConfig userConfig;
    private TextView tvDay2;
    private TextView tvDay3;
    private TextView tvDay4;
    private TextView tvDay5;
    private TextView tvDay6;
    private TextView tvDay7;
    private TextView tvSunDay;
    /**
     * Raw saved day string as read in onCreate, such as "2,5,8". It is parsed only there, and
     * later toggles do not update it.
     */
    private String days;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reminder_setting);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The up arrow enabled here is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.reminder_setting_activity));

        reminderTimer = (TimePicker)findViewById(R.id.reminder_time);
        btnExit = (Button)findViewById(R.id.btn_exit);
        btnSaveSettings = (Button)findViewById(R.id.btn_save_settings);
        tvDay2 = (TextView)findViewById(R.id.day_2);
        tvDay3 = (TextView)findViewById(R.id.day_3);
        tvDay4 = (TextView)findViewById(R.id.day_4);
        tvDay5 = (TextView)findViewById(R.id.day_5);
        tvDay6 = (TextView)findViewById(R.id.day_6);
        tvDay7 = (TextView)findViewById(R.id.day_7);
        tvSunDay = (TextView)findViewById(R.id.day_sun);



        // These values only seed the UI. Nothing is written back to UserConfig until Save is
        // pressed.
        userConfig = new UserConfig(ReminderSettingActivity.this);
        int hour = userConfig.getReminderHour();
        int minute = userConfig.getReminderMinute();
        days = userConfig.getReminderDays();

        // Holds the selected day codes 2 to 8, with 8 standing for the Sunday button. It is final
        // so the click listeners below can capture and change it. Being a set, it keeps each code
        // once no matter how often a button is toggled.
        final Set<Integer> daySet = new HashSet<Integer>();

        // An empty saved string splits into a single empty element, which the check skips, so no
        // saved days gives an empty set. A non-numeric piece would make parseInt throw. For
        // "2,5,8" the set becomes {2, 5, 8}.
        String[] arrayOfDays = days.split(",");
        for (String day: arrayOfDays){
            if(!"".contentEquals(day))
                daySet.add(Integer.parseInt(day));
        }

        // setHour and setMinute exist only from API 23. Older releases need the deprecated
        // setCurrentHour and setCurrentMinute, and the save handler mirrors this split when
        // reading.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            reminderTimer.setHour(hour);
            reminderTimer.setMinute(minute);
        } else {
            reminderTimer.setCurrentHour(hour);
            reminderTimer.setCurrentMinute(minute);
        }

        // Leaves without touching UserConfig, so any day toggles and time changes made on this
        // screen are dropped.
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        btnSaveSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int hour;
                int minute;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ){
                    hour = reminderTimer.getHour();
                    minute = reminderTimer.getMinute();
                } else{
                    hour = reminderTimer.getCurrentHour();
                    minute = reminderTimer.getCurrentMinute();
                }

                userConfig.setReminderHour(hour);
                userConfig.setReminderMinute(minute);

                // Joins the set with commas, putting a separator before every element except the
                // first. HashSet order is not defined, so {2, 5} may be stored as "2,5" or "5,2";
                // either works because onCreate rebuilds a set from it. An empty set stores an
                // empty string.
                StringBuilder setString = new StringBuilder();

                for (Integer day: daySet){
                    if(!"".contentEquals(setString.toString())){
                        setString.append(",");
                    }
                    setString.append(day);
                }

                userConfig.setReminderDays(setString.toString());

                // The enable flag is not changed on this screen. Its stored value decides between
                // scheduling and cancelling.
                boolean isEnable = userConfig.isReminderEnable();
                AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                if(isEnable) {
                    // Enables the DictionaryBootReceiver component so the system can deliver its
                    // broadcasts. DONT_KILL_APP keeps the running app alive while the component
                    // state changes.
                    ComponentName receiver = new ComponentName(ReminderSettingActivity.this, DictionaryBootReceiver.class);
                    PackageManager pm = getPackageManager();
                    pm.setComponentEnabledSetting(receiver,
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                            PackageManager.DONT_KILL_APP);
                    Intent notificationIntent = new Intent(ReminderSettingActivity.this, ReminderReceiver.class);
                    // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so cancel
                    // only runs on an alarm registered before. The match needs the same request
                    // code and an Intent aimed at ReminderReceiver, so these must stay identical
                    // to the ones used below.
                    PendingIntent existingAlarmIntent = PendingIntent.getBroadcast(ReminderSettingActivity.this, Constants.REQUEST_CODE, notificationIntent, PendingIntent.FLAG_NO_CREATE);
                    if (existingAlarmIntent != null)
                        am.cancel(existingAlarmIntent);
                    // FLAG_UPDATE_CURRENT returns a PendingIntent with the same identity as the
                    // one the cancel lookup finds, so scheduling and cancelling refer to one
                    // alarm.
                    PendingIntent alarmIntent = PendingIntent.getBroadcast(ReminderSettingActivity.this, Constants.REQUEST_CODE, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    // Hour and minute are set, seconds and milliseconds cleared. If that time has
                    // already passed today, the first trigger is tomorrow.
                    calendar.set(Calendar.HOUR_OF_DAY, userConfig.getReminderHour());
                    // Reads back the values saved a few lines above, so the alarm uses the time
                    // picked in this session.
                    calendar.set(Calendar.MINUTE, userConfig.getReminderMinute());
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    // For example, saving at 21:30 with a reminder at 08:15 gives today 08:15,
                    // which is earlier, so the first trigger becomes 08:15 tomorrow. A time equal
                    // to now is also pushed a day.
                    if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
                        calendar.add(Calendar.DAY_OF_MONTH, 1);
                    }

                    // RTC_WAKEUP uses wall-clock time and may wake the device, and INTERVAL_DAY
                    // repeats every 24 hours. The selected days are stored but not passed to this
                    // alarm, so it fires daily.
                    am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);
                } else if (!isEnable) {
                    // Disables the receiver component and cancels any registered alarm. If none
                    // exists, the lookup returns null and nothing is cancelled.
                    ComponentName receiver = new ComponentName(ReminderSettingActivity.this, DictionaryBootReceiver.class);
                    PackageManager pm = getPackageManager();
                    pm.setComponentEnabledSetting(receiver,
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                            PackageManager.DONT_KILL_APP);
                    Intent notificationIntent = new Intent(ReminderSettingActivity.this, ReminderReceiver.class);
                    PendingIntent existingAlarmIntent = PendingIntent.getBroadcast(ReminderSettingActivity.this, Constants.REQUEST_CODE, notificationIntent, PendingIntent.FLAG_NO_CREATE);
                    if (existingAlarmIntent != null)
                        am.cancel(existingAlarmIntent);
                }


                // Closes the screen once the settings are stored and the alarm is updated.
                onBackPressed();
            }
        });

        // Paints each day button from the loaded set so the first view matches the saved days.
        // Codes 2 to 7 map to tvDay2 to tvDay7, and 8 maps to tvSunDay.
        if(daySet.contains(2))
            tvDay2.setBackgroundResource(R.drawable.day_in_week_button_selected);
        else
            tvDay2.setBackgroundResource(R.drawable.day_in_week_button);

        if(daySet.contains(3))
            tvDay3.setBackgroundResource(R.drawable.day_in_week_button_selected);
        else
            tvDay3.setBackgroundResource(R.drawable.day_in_week_button);

        if(daySet.contains(4))
            tvDay4.setBackgroundResource(R.drawable.day_in_week_button_selected);
        else
            tvDay4.setBackgroundResource(R.drawable.day_in_week_button);

        if(daySet.contains(5))
            tvDay5.setBackgroundResource(R.drawable.day_in_week_button_selected);
        else
            tvDay5.setBackgroundResource(R.drawable.day_in_week_button);

        if(daySet.contains(6))
            tvDay6.setBackgroundResource(R.drawable.day_in_week_button_selected);
        else
            tvDay6.setBackgroundResource(R.drawable.day_in_week_button);

        if(daySet.contains(7))
            tvDay7.setBackgroundResource(R.drawable.day_in_week_button_selected);
        else
            tvDay7.setBackgroundResource(R.drawable.day_in_week_button);

        if(daySet.contains(8))
            tvSunDay.setBackgroundResource(R.drawable.day_in_week_button_selected);
        else
            tvSunDay.setBackgroundResource(R.drawable.day_in_week_button);

        // Each day listener flips its code in daySet and swaps the background to match, so the
        // button look and the set stay in step. The change only persists if Save is pressed
        // afterwards.
        tvDay2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(daySet.contains(2)){
                    daySet.remove(2);
                    tvDay2.setBackgroundResource(R.drawable.day_in_week_button);
                }else
                {
                    tvDay2.setBackgroundResource(R.drawable.day_in_week_button_selected);
                    daySet.add(2);
                }
            }
        });

        tvDay3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(daySet.contains(3)){
                    daySet.remove(3);
                    tvDay3.setBackgroundResource(R.drawable.day_in_week_button);
                }else
                {
                    tvDay3.setBackgroundResource(R.drawable.day_in_week_button_selected);
                    daySet.add(3);
                }
            }
        });

        tvDay4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(daySet.contains(4)){
                    daySet.remove(4);
                    tvDay4.setBackgroundResource(R.drawable.day_in_week_button);
                }else
                {
                    tvDay4.setBackgroundResource(R.drawable.day_in_week_button_selected);
                    daySet.add(4);
                }
            }
        });

        tvDay5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(daySet.contains(5)){
                    daySet.remove(5);
                    tvDay5.setBackgroundResource(R.drawable.day_in_week_button);
                }else
                {
                    tvDay5.setBackgroundResource(R.drawable.day_in_week_button_selected);
                    daySet.add(5);
                }
            }
        });

        tvDay6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(daySet.contains(6)){
                    daySet.remove(6);
                    tvDay6.setBackgroundResource(R.drawable.day_in_week_button);
                }else
                {
                    tvDay6.setBackgroundResource(R.drawable.day_in_week_button_selected);
                    daySet.add(6);
                }
            }
        });

        tvDay7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(daySet.contains(7)){
                    daySet.remove(7);
                    tvDay7.setBackgroundResource(R.drawable.day_in_week_button);
                }else
                {
                    tvDay7.setBackgroundResource(R.drawable.day_in_week_button_selected);
                    daySet.add(7);
                }
            }
        });

        tvSunDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(daySet.contains(8)){
                    daySet.remove(8);
                    tvSunDay.setBackgroundResource(R.drawable.day_in_week_button);
                }else
                {
                    tvSunDay.setBackgroundResource(R.drawable.day_in_week_button_selected);
                    daySet.add(8);
                }
            }
        });
    }

    /**
     * The toolbar up arrow behaves like the Exit button and leaves without saving. Other items
     * fall through to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
