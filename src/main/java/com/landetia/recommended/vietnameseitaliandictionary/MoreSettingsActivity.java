/*
 * Shows and saves the app's extra settings: the daily word reminder, media volume, text-to-speech
 * rate, flash card timing, auto slide, auto speak, and the voice and camera input languages.
 * onCreate binds the views, starts the speech engine and ads, and attaches the reminder switch and
 * the click handlers. onStart runs each time the screen becomes visible: it reloads every stored
 * value from UserConfig into the controls, rebuilds the folder spinner from DBHelper and attaches
 * the remaining listeners, so a return from ReminderSettingActivity shows fresh values. Listeners
 * write each change straight back, so there is no save step. The volume and speech rate bars both
 * play a sample phrase through the one shared TextToSpeech instance.
 */
package com.landetia.recommended.vietnameseitaliandictionary;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.landetia.recommended.vietnameseitaliandictionary.activity.ReminderSettingActivity;
import com.landetia.recommended.vietnameseitaliandictionary.model.DBHelper;
import com.landetia.recommended.vietnameseitaliandictionary.model.HistoryType;
import com.landetia.recommended.vietnameseitaliandictionary.receiver.DictionaryBootReceiver;
import com.landetia.recommended.vietnameseitaliandictionary.receiver.ReminderReceiver;
import com.landetia.recommended.vietnameseitaliandictionary.util.Constants;
import com.landetia.recommended.vietnameseitaliandictionary.util.UIUtil;
import com.landetia.recommended.vietnameseitaliandictionary.util.UserConfig;
import com.landetia.recommended.vietnameseitaliandictionary.util.Utils;

import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MoreSettingsActivity extends AppCompatActivity {

    Toolbar toolbar;
    private UserConfig userConfig;
    private TextView tvReminderSettings;
    private TextView tvDay2, tvDay3, tvDay4, tvDay5, tvDay6, tvDay7, tvSunDay;
    /**
     * Weekday numbers parsed from the comma-separated reminder day string. onStart clears and
     * refills it, so it always holds the most recent read from UserConfig.
     */
    private Set<Integer> daySet;
    private String days;
    private Switch svEnableWordReminder;
    private LinearLayout llWordReminder;
    private Spinner historyTypeSpinner;
    private SeekBar sbVolume;
    private Switch swAutoSlide, swAutoSpeak;
    private SeekBar sbSpeechRate;
    private TextView tvFlashCardInterval;
    private SeekBar sbFlashCardInterval;
    private Spinner voiceLanguageSpinner, cameraLanguageSpinner;
    /**
     * Voice input codes, read by spinner position: position n of voiceLanguageSpinner stores
     * extraLanguages[n].
     */
    private String[] extraLanguages;
    /**
     * Camera input codes, read by position in the same way for cameraLanguageSpinner.
     */
    private String[] languageCodes;
    private DBHelper mydb;
    private InterstitialAd mInterstitialAd;

    private  TextToSpeech textToSpeech;
    /**
     * Set only by the engine's asynchronous init callback. speak does nothing while it is false,
     * so bar movements made before the engine is ready stay silent.
     */
    private boolean ttspReady = false;

    private void initTextToSpeech() {
        textToSpeech = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // Any status other than ERROR counts as ready. A failed init leaves ttspReady
                // false for the life of the activity, because nothing retries it.
                if (status != TextToSpeech.ERROR) {
                    ttspReady = true;
                }
            }
        });
    }

    private AdView mAdView;
    private void initMobileAds() {
        // The completion callback ignores the status, and the ad loads below do not wait for it.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_settings);

        initTextToSpeech();

        initMobileAds();

        // Create the InterstitialAd and set the adUnitId (interstitial ad unit id created in admob).
        mInterstitialAd = new InterstitialAd(this);
        // Loaded once here and again in onAdClosed, so after each showing a fresh ad can be ready
        // for the next press of the home button.
        mInterstitialAd.setAdUnitId(getString(R.string.interestial_ads_id));

        // Create ad request.
        AdRequest adRequest = new AdRequest.Builder().build();

        // Begin loading your interstitial.
        mInterstitialAd.loadAd(adRequest);

        // Set Ad Listener to use the callbacks below
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Load the next interstitial.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {}

            @Override
            public void onAdLeftApplication() {}

            @Override
            public void onAdOpened() {}

            @Override
            public void onAdLoaded() {}

            @Override
            public void onAdClicked() {}
        });


        toolbar = findViewById(R.id.toolbar);
        // Used only in onStart, to list the folders for the reminder category spinner.
        mydb = new DBHelper(this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.moresettings);
        userConfig = new UserConfig(this);
        tvReminderSettings = findViewById(R.id.tv_reminder_settings);

        tvDay2 = findViewById(R.id.day_2);
        tvDay3 = findViewById(R.id.day_3);
        tvDay4 = findViewById(R.id.day_4);
        tvDay5 = findViewById(R.id.day_5);
        tvDay6 = findViewById(R.id.day_6);
        tvDay7 = findViewById(R.id.day_7);
        tvSunDay = findViewById(R.id.day_sun);


        svEnableWordReminder = findViewById(R.id.sv_enable_word_reminder);
        llWordReminder = findViewById(R.id.ll_word_reminder);
        historyTypeSpinner = findViewById(R.id.history_type_spinner);

        sbVolume = findViewById(R.id.sb_volume);
        swAutoSlide = findViewById(R.id.sw_auto_slide);
        swAutoSpeak = findViewById(R.id.sw_auto_speak);
        sbSpeechRate = findViewById(R.id.sb_speech_rate);
        tvFlashCardInterval = findViewById(R.id.tv_flashcard_interval);
        sbFlashCardInterval = findViewById(R.id.sb_flashcard_interval);
        voiceLanguageSpinner = findViewById(R.id.voice_language_spinner);
        cameraLanguageSpinner = findViewById(R.id.camera_language_spinner);

        extraLanguages = getResources().getStringArray(R.array.extra_languages);
        languageCodes = getResources().getStringArray(R.array.language_codes);

        days = userConfig.getReminderDays();
        daySet = new HashSet<>();
        // Example: "2,4,8" gives {2,4,8}. Empty pieces, such as the single piece from an empty
        // stored string, are skipped, but a non-numeric piece throws NumberFormatException.
        // onStart repeats this parse before it draws the day labels.
        for (String str : days.split(",")) {
            if ("".contentEquals((str))) continue;
            daySet.add(Integer.parseInt(str));
        }

        tvReminderSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(MoreSettingsActivity.this, ReminderSettingActivity.class);
                // With CLEAR_TOP, if a ReminderSettingActivity is already in the task, the
                // activities above it are closed instead of a second copy being stacked. The row
                // click below uses the same flags.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        });

        svEnableWordReminder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // onStart calls setChecked with the stored flag. This guard makes a callback that
                // matches the stored state return early, so only a real change reaches the alarm
                // code.
                if (b == userConfig.isReminderEnable()) return;
                userConfig.setReminderEnable(b);

                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

                if (b) {
                    // The boot receiver component is enabled only while reminders are on and
                    // disabled in the else branch. DONT_KILL_APP keeps the process alive while the
                    // component state changes.
                    ComponentName receiver = new ComponentName(MoreSettingsActivity.this, DictionaryBootReceiver.class);
                    getPackageManager().setComponentEnabledSetting(receiver,
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                            PackageManager.DONT_KILL_APP);

                    Intent intent = new Intent(MoreSettingsActivity.this, ReminderReceiver.class);
                    // Both branches build the same intent target and request code, so the cancel
                    // branch can match this PendingIntent. FLAG_UPDATE_CURRENT updates an existing
                    // match instead of creating a second one.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(MoreSettingsActivity.this, Constants.REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                    // The first trigger is today at the stored hour and minute, with seconds left
                    // as they are now; if that time has already passed, it is tomorrow. It then
                    // repeats about daily. Inexact repeating lets the system shift delivery.
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    int hour = userConfig.getReminderHour();
                    int minute = userConfig.getReminderMinute();
                    calendar.set(Calendar.HOUR_OF_DAY, hour);
                    calendar.set(Calendar.MINUTE, minute);
                    // Example: stored 07:30 and current time 09:00:15 give today 07:30:15. That is
                    // earlier than now, so the first trigger moves to tomorrow at 07:30:15.
                    if (calendar.getTimeInMillis() < System.currentTimeMillis())
                        calendar.add(Calendar.DAY_OF_MONTH, 1);
                    // The alarm repeats every day. daySet plays no part in scheduling here.
                    alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);

                } else {
                    ComponentName receiver = new ComponentName(MoreSettingsActivity.this, DictionaryBootReceiver.class);
                    getPackageManager().setComponentEnabledSetting(receiver,
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                            PackageManager.DONT_KILL_APP);

                    Intent intent = new Intent(MoreSettingsActivity.this, ReminderReceiver.class);
                    // FLAG_NO_CREATE returns null when no matching PendingIntent exists, for
                    // example when the reminder was never turned on, so cancel runs only on an
                    // existing one.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(MoreSettingsActivity.this, Constants.REQUEST_CODE, intent, PendingIntent.FLAG_NO_CREATE);
                    if (pendingIntent != null) {
                        alarmManager.cancel(pendingIntent);
                    }
                }
            }
        });

        llWordReminder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(MoreSettingsActivity.this, ReminderSettingActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        });

        tvFlashCardInterval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog and sbFlashCardInterval write the same UserConfig value.
                openFlashCardIntervalDialog();
            }
        });

        mAdView = findViewById(R.id.adView);
        AdRequest av = new AdRequest.Builder().build();
        // The banner loads once per onCreate, and all of its listener callbacks are empty.
        mAdView.loadAd(av);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdClicked() {
            }
        });
    }

    private void speak(String text, float speechRate) {
        // Returns silently until the init callback has marked the engine ready.
        if (textToSpeech == null || !ttspReady) return;
        // The speech locale always comes from the first entry of the dict_languages array,
        // whichever bar called speak.
        Locale locale = new Locale(getResources().getStringArray(R.array.dict_languages)[0]);
        if (textToSpeech.isLanguageAvailable(locale) != TextToSpeech.LANG_MISSING_DATA
                && textToSpeech.isLanguageAvailable(locale) != TextToSpeech.LANG_NOT_SUPPORTED) {

            textToSpeech.setLanguage(locale);
            textToSpeech.setSpeechRate(speechRate);

            // When the volume is muted, a toast replaces the speech.
            if (Utils.checkVolumeMute(MoreSettingsActivity.this)) {
                Toast.makeText(MoreSettingsActivity.this, getString(R.string.volume_is_off), Toast.LENGTH_SHORT).show();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // QUEUE_FLUSH drops any utterance still playing, so dragging a bar restarts
                    // the sample instead of queuing one per step. The four-argument form is used
                    // from Lollipop on, and the three-argument form below that.
                    textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
                } else {
                    textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null);
                }
            }
        } else {
            Toast.makeText(MoreSettingsActivity.this, getResources().getString(R.string.language_not_supported), Toast.LENGTH_LONG).show();
            // Asks the engine to install voice data. Any exception, such as no activity handling
            // the action, is swallowed so the settings screen keeps running.
            try {
                Intent installIntent = new Intent();
                installIntent.setAction(
                        TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                startActivity(installIntent);
            } catch (Exception ex) {}
        }
    }

    private void openFlashCardIntervalDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        ViewGroup viewGroup = findViewById(android.R.id.content);
        // Inflating against the content view with attachToRoot false lets the dialog layout's
        // parameters resolve without adding the layout to the activity.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.flashcard_interval_dialog, viewGroup, false);

        builder.setView(dialogView);
        final AlertDialog alertDialog = builder.create();
        // The transparent window background leaves only the inflated layout's own background
        // visible.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        TextView btnCancel = dialogView.findViewById(R.id.btn_cancel);
        TextView btnUpdate = dialogView.findViewById(R.id.btn_update_flashcard_interval);
        EditText edtFlashCardInterval = dialogView.findViewById(R.id.edt_flashcard_interval);
        // Prefilled with the stored interval so the user edits the current value.
        edtFlashCardInterval.setText(String.valueOf(userConfig.getFlashCardInterval()));

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // "15" stores 15. An empty or non-numeric entry throws and is caught, and "-3"
                    // parses and is stored as it is. sbFlashCardInterval keeps its old position
                    // until onStart runs again.
                    userConfig.setFlashCardInterval(Integer.parseInt(edtFlashCardInterval.getText().toString()));
                } catch (NumberFormatException e) {
                    // Keep the current interval when the input is not a number
                }
                alertDialog.dismiss();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reminder time
        int hour = userConfig.getReminderHour();
        int min = userConfig.getReminderMinute();

        // Pads both parts to two digits, so hour 9 and minute 5 show as "09:05".
        tvReminderSettings.setText(String.format("%02d:%02d", hour, min));

        // Day Reminder
        days = userConfig.getReminderDays();
        daySet.clear();
        for (String str : days.split(",")) {
            if ("".contentEquals((str))) continue;
            daySet.add(Integer.parseInt(str));
        }

        // Each label is bold in the selected colour when its number is in daySet. Numbers 2 to 7
        // style tvDay2 to tvDay7, and 8 styles the Sunday label.
        if (daySet.contains(2)) {
            tvDay2.setTextColor(getResources().getColor(R.color.day_selected));
            tvDay2.setTypeface(null, Typeface.BOLD);
        } else {
            tvDay2.setTextColor(getResources().getColor(R.color.day_not_selected));
            tvDay2.setTypeface(null, Typeface.NORMAL);
        }

        if (daySet.contains(3)) {
            tvDay3.setTextColor(getResources().getColor(R.color.day_selected));
            tvDay3.setTypeface(null, Typeface.BOLD);
        } else {
            tvDay3.setTextColor(getResources().getColor(R.color.day_not_selected));
            tvDay3.setTypeface(null, Typeface.NORMAL);
        }

        if (daySet.contains(4)) {
            tvDay4.setTextColor(getResources().getColor(R.color.day_selected));
            tvDay4.setTypeface(null, Typeface.BOLD);
        } else {
            tvDay4.setTextColor(getResources().getColor(R.color.day_not_selected));
            tvDay4.setTypeface(null, Typeface.NORMAL);
        }

        if (daySet.contains(5)) {
            tvDay5.setTextColor(getResources().getColor(R.color.day_selected));
            tvDay5.setTypeface(null, Typeface.BOLD);
        } else {
            tvDay5.setTextColor(getResources().getColor(R.color.day_not_selected));
            tvDay5.setTypeface(null, Typeface.NORMAL);
        }

        if (daySet.contains(6)) {
            tvDay6.setTextColor(getResources().getColor(R.color.day_selected));
            tvDay6.setTypeface(null, Typeface.BOLD);
        } else {
            tvDay6.setTextColor(getResources().getColor(R.color.day_not_selected));
            tvDay6.setTypeface(null, Typeface.NORMAL);
        }

        if (daySet.contains(7)) {
            tvDay7.setTextColor(getResources().getColor(R.color.day_selected));
            tvDay7.setTypeface(null, Typeface.BOLD);
        } else {
            tvDay7.setTextColor(getResources().getColor(R.color.day_not_selected));
            tvDay7.setTypeface(null, Typeface.NORMAL);
        }

        if (daySet.contains(8)) {
            tvSunDay.setTextColor(getResources().getColor(R.color.day_selected));
            tvSunDay.setTypeface(null, Typeface.BOLD);
        } else {
            tvSunDay.setTextColor(getResources().getColor(R.color.day_not_selected));
            tvSunDay.setTypeface(null, Typeface.NORMAL);
        }

        // Runs after daySet is refreshed. If the stored flag matches the switch, the listener
        // returns early and nothing is rescheduled.
        svEnableWordReminder.setChecked(userConfig.isReminderEnable());

        // Rebuilt on every onStart, so folders added on other screens appear here. spinnerArray
        // keeps the list order, so a spinner position indexes historyTypeList directly.
        List<HistoryType> historyTypeList = mydb.getAllHistoryTypes();
        String[] spinnerArray = new String[historyTypeList.size()];
        for (int i = 0; i < historyTypeList.size(); i++) {
            spinnerArray[i] = historyTypeList.get(i).getName();
        }
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this, R.layout.spinner_custom_color, spinnerArray);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // The stored category is a folder id: it selects the position of the folder with that id,
        // and onItemSelected writes that folder's id back. The first selection callback after
        // setAdapter therefore rewrites the same value.
        int reminderCategory = userConfig.getReminderCategory();
        historyTypeSpinner.setAdapter(spinnerArrayAdapter);
        historyTypeSpinner.setSelection(HistoryType.positionOf(historyTypeList, reminderCategory));
        historyTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Child 0 is the view that shows the current choice. It can be null before layout,
                // hence the check before recolouring it.
                if (parent.getChildAt(0) != null) {
                    ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                }

                userConfig.setReminderCategory(historyTypeList.get(position).getId());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // SeekBar.setMin exists only from API 26. Below that, the bar's minimum stays at 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            sbVolume.setMin(UIUtil.getMinVolume(this));
        }
        sbVolume.setMax(UIUtil.getMaxVolume(this));
        sbVolume.setProgress(UIUtil.getCurrentVolume(this));
        // This listener ignores the fromUser flag. Any progress change, including the refresh in
        // onPostResume when the value differs, sets the volume and plays the sample.
        sbVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                UIUtil.setVolume(MoreSettingsActivity.this, i);
                speak(getString(R.string.sample_text), 1.0f);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        swAutoSlide.setChecked(userConfig.isAutoSlideEnable());
        swAutoSlide.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                userConfig.setAutoSlide(b);
            }
        });

        swAutoSpeak.setChecked(userConfig.isAutoSpeak());
        swAutoSpeak.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                userConfig.setAutoSpeak(b);
            }
        });

        sbSpeechRate.setMax(10);
        // Maps the stored rate to tenths: 0.5 gives 5 and 1.0 gives 10. The cast truncates, so
        // 0.75 gives 7, and a rate above 1.0 is clamped by SeekBar to the maximum of 10.
        sbSpeechRate.setProgress((int)(10 * userConfig.getSpeechRate()));
        sbSpeechRate.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Progress 0 to 10 becomes a rate of 0.0 to 1.0. The sample is then spoken at the
                // value read back from UserConfig.
                userConfig.setSpeechRate((float) (i * 1.0 / 10));
                speak(getString(R.string.sample_text), userConfig.getSpeechRate());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // No maximum is set here, so the bar's range comes from its layout or SeekBar's default of
        // 100, and setProgress clamps the stored value to that range.
        sbFlashCardInterval.setProgress(userConfig.getFlashCardInterval());
        sbFlashCardInterval.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Writes on every step of a drag, not only when the drag ends.
                userConfig.setFlashCardInterval(i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        String voiceInputCode = userConfig.getSettingVoiceInput();
        int k = 0;
        // Linear search for the stored code. If nothing matches, k stays 0 and the first item is
        // selected.
        for (int i = 0; i < extraLanguages.length; i++) {
            if (voiceInputCode.contentEquals(extraLanguages[i])) {
                k = i;
                break;
            }
        }
        voiceLanguageSpinner.setSelection(k);
        voiceLanguageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                userConfig.setSettingVoiceInput(extraLanguages[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        String cameraInputCode = userConfig.getSettingCameraInput();
        k = 0;
        // The same search over languageCodes for the camera language, with k reset to 0 first.
        for (int i = 0; i < languageCodes.length; i++) {
            if (cameraInputCode.contentEquals(languageCodes[i])) {
                k = i;
                break;
            }
        }
        cameraLanguageSpinner.setSelection(k);
        cameraLanguageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                userConfig.setSettingCameraInput(languageCodes[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The ad is shown only if one has finished loading. The back navigation runs right
            // after in either case.
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            }

            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // textToSpeech is created at the start of onCreate, so it is set here, and shutting it
        // down releases the engine.
        textToSpeech.shutdown();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // The media volume can change through the hardware keys while this screen is away. With
        // the volume listener attached, a differing value also triggers that listener.
        sbVolume.setProgress(UIUtil.getCurrentVolume(this));
    }
}
