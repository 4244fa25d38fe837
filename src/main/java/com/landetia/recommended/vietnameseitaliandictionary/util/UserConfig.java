/*
 * Typed getters and setters over one private SharedPreferences file named by a string resource.
 * Each setter writes a single key and calls commit(), so the value is on disk when the setter
 * returns but the calling thread blocks meanwhile. Getters supply a fixed default when a key is
 * absent. Most keys come from Constants; auto-slide and rewarded points use literal keys.
 */
package com.landetia.recommended.vietnameseitaliandictionary.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.landetia.recommended.vietnameseitaliandictionary.R;

public class UserConfig {
    /**
     * Kept only to read the string arrays that supply the voice and camera input defaults.
     */
    private Context context;
    private SharedPreferences sharedPref;

    public UserConfig(Context context) {
        this.context = context;
        // MODE_PRIVATE limits the file to this app.
        sharedPref = context.getSharedPreferences(
                context.getString(R.string.preference_file), Context.MODE_PRIVATE);
    }

    public boolean isAutoSlideEnable() {
        return sharedPref.getBoolean("setting_auto_slide", false);
    }

    public void setAutoSlide(boolean value) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("setting_auto_slide", value);
        // commit() writes synchronously and returns whether it succeeded; that result is not
        // checked here.
        editor.commit();
    }

    public String getRecentSrcText() {
        return sharedPref.getString(Constants.RECENT_SRC_TEXT, "");
    }

    public void setRecentSrcText(String value) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(Constants.RECENT_SRC_TEXT, value);
        editor.commit();
    }

    public String getRecentDstText() {
        return sharedPref.getString(Constants.RECENT_DST_TEXT, "");
    }

    public void setRecentDstText(String value) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(Constants.RECENT_DST_TEXT, value);
        editor.commit();
    }

    public int getReminderHour() {
        return sharedPref.getInt(Constants.REMINDER_HOUR, 0);
    }

    public void setReminderHour(int hour) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(Constants.REMINDER_HOUR, hour);
        editor.commit();
    }

    public int getReminderMinute() {
        return sharedPref.getInt(Constants.REMINDER_MINUTE, 0);
    }

    public void setReminderMinute(int minute) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(Constants.REMINDER_MINUTE, minute);
        editor.commit();
    }

    /**
     * Days are stored as one string whose format is set by callers; an empty string means unset.
     */
    public String getReminderDays() {
        return sharedPref.getString(Constants.REMINDER_DAYS, "");
    }

    public void setReminderDays(String days) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(Constants.REMINDER_DAYS, days);
        editor.commit();
    }

    public boolean isReminderEnable() {
        return sharedPref.getBoolean(Constants.REMINDER_ENABLE, false);
    }

    public void setReminderEnable(boolean enable) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(Constants.REMINDER_ENABLE, enable);
        editor.commit();
    }

    public int getReminderCategory() {
        // Category 2 is used until one is saved.
        return sharedPref.getInt(Constants.REMINDER_CATEGORY, 2);
    }

    public void setReminderCategory(int category) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(Constants.REMINDER_CATEGORY, category);
        editor.commit();
    }

    public float getSpeechRate() {
        // A rate of 1.0 is used until the user changes it.
        return sharedPref.getFloat(Constants.SETTING_SPEECH_RATE, 1.0f);
    }

    public void setSpeechRate(float value) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putFloat(Constants.SETTING_SPEECH_RATE, value);
        editor.commit();
    }

    public boolean isAutoSpeak() {
        // Auto-speak, recent, flash-card and translate views are all on by default.
        return sharedPref.getBoolean(Constants.SETTING_AUTO_SPEAK, true);
    }

    public void setAutoSpeak(boolean value) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(Constants.SETTING_AUTO_SPEAK, value);
        editor.commit();
    }

    public boolean isRecentShow() {
        return sharedPref.getBoolean(Constants.RECENT_SHOW, true);
    }

    public void setRecentShow(boolean value) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(Constants.RECENT_SHOW, value);
        editor.commit();
    }

    public boolean isFlashCardShow() {
        return sharedPref.getBoolean(Constants.FLASHCARD_SHOW, true);
    }

    public void setFlashCardShow(boolean value) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(Constants.FLASHCARD_SHOW, value);
        editor.commit();
    }

    public boolean isTranslateShow() {
        return sharedPref.getBoolean(Constants.TRANSLATE_SHOW, true);
    }

    public void setTranslateShow(boolean value) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(Constants.TRANSLATE_SHOW, value);
        editor.commit();
    }

    public int getFlashCardInterval() {
        // The interval defaults to 6 when never saved.
        return sharedPref.getInt(Constants.SETTING_FLASHCARD_INTERVAL, 6);
    }

    public void setFlashCardInterval(int value) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(Constants.SETTING_FLASHCARD_INTERVAL, value);
        editor.commit();
    }

    public int getRewardedPoint() {
        // Stored under a literal key rather than a Constants key.
        return sharedPref.getInt("rewarded_point", 0);
    }

    public void setRewardedPoint(int value) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("rewarded_point", value);
        editor.commit();
    }

    public int getHighScore() {
        // Defaults to Integer.MAX_VALUE, not 0, when no score has been saved.
        return sharedPref.getInt(Constants.MATCH_GAME_HIGH_SCORE, Integer.MAX_VALUE);
    }

    public void setHighScore(int value) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(Constants.MATCH_GAME_HIGH_SCORE, value);
        editor.commit();
    }

    public String getSettingVoiceInput() {
        // Defaults to the first entry of extra_languages, so that array must not be empty.
        String[] languages = context.getResources().getStringArray(R.array.extra_languages);
        return sharedPref.getString(Constants.SETTING_VOICE_INPUT, languages[0]);
    }

    public void setSettingVoiceInput(String value) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(Constants.SETTING_VOICE_INPUT, value);
        editor.commit();
    }

    public String getSettingCameraInput() {
        // Defaults to the first entry of language_codes, so that array must not be empty.
        String[] languageCodes = context.getResources().getStringArray(R.array.language_codes);
        return sharedPref.getString(Constants.SETTING_CAMERA_INPUT, languageCodes[0]);
    }

    public void setSettingCameraInput(String value) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(Constants.SETTING_CAMERA_INPUT, value);
        editor.commit();
    }
}
