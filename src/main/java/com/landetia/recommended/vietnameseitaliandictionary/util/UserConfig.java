package com.landetia.recommended.vietnameseitaliandictionary.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.landetia.recommended.vietnameseitaliandictionary.R;

/**
 * Wraps one private preferences file named by R.string.preference_file. Every setter uses
 * commit(), which writes synchronously on the calling thread; its boolean result is ignored. The
 * key strings must stay unchanged, or stored values fall back to their defaults.
 */
public class UserConfig {
    private Context context;
    private SharedPreferences sharedPref;

    /**
     * The context is kept because the voice and camera getters look up resource arrays later.
     */
    public UserConfig(Context context) {
        this.context = context;
        sharedPref = context.getSharedPreferences(
                context.getString(R.string.preference_file), Context.MODE_PRIVATE);
    }

    public boolean isAutoSlideEnable() {
        return sharedPref.getBoolean("setting_auto_slide", false);
    }

    public void setAutoSlide(boolean value) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("setting_auto_slide", value);
        editor.commit();
    }

    public String getRecentSrcText() {
        return sharedPref.getString("recent_src_text", "");
    }

    public void setRecentSrcText(String value) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("recent_src_text", value);
        editor.commit();
    }

    public String getRecentDstText() {
        return sharedPref.getString("recent_dst_text", "");
    }

    public void setRecentDstText(String value) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("recent_dst_text", value);
        editor.commit();
    }

    /**
     * Hour and minute both default to 0, so a reminder never set reads as 00:00.
     */
    public int getReminderHour() {
        return sharedPref.getInt("reminder_hour", 0);
    }

    public void setReminderHour(int hour) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("reminder_hour", hour);
        editor.commit();
    }

    public int getReminderMinute() {
        return sharedPref.getInt("reminder_minute", 0);
    }

    public void setReminderMinute(int minute) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("reminder_minute", minute);
        editor.commit();
    }

    /**
     * Stored as one string, with the format chosen by callers. An empty string means nothing has
     * been saved.
     */
    public String getReminderDays() {
        return sharedPref.getString("reminder_days", "");
    }

    public void setReminderDays(String days) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("reminder_days", days);
        editor.commit();
    }

    public boolean isReminderEnable() {
        return sharedPref.getBoolean("reminder_enable", false);
    }

    public void setReminderEnable(boolean enable) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("reminder_enable", enable);
        editor.commit();
    }

    /**
     * With nothing stored, category 2 is used.
     */
    public int getReminderCategory() {
        return sharedPref.getInt("reminder_category", 2);
    }

    public void setReminderCategory(int category) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("reminder_category", category);
        editor.commit();
    }

    public float getSpeechRate() {
        return sharedPref.getFloat("setting_speech_rate", 1.0f);
    }

    public void setSpeechRate(float value) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putFloat("setting_speech_rate", value);
        editor.commit();
    }

    public boolean isAutoSpeak() {
        // Auto speak, recent, flashcard and translate display all default to on, while auto slide
        // and the reminder default to off.
        return sharedPref.getBoolean("setting_auto_speak", true);
    }

    public void setAutoSpeak(boolean value) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("setting_auto_speak", value);
        editor.commit();
    }

    public boolean isRecentShow() {
        return sharedPref.getBoolean("recent_show", true);
    }

    public void setRecentShow(boolean value) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("recent_show", value);
        editor.commit();
    }

    public boolean isFlashCardShow() {
        return sharedPref.getBoolean("flashcard_show", true);
    }

    public void setFlashCardShow(boolean value) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("flashcard_show", value);
        editor.commit();
    }

    public boolean isTranslateShow() {
        return sharedPref.getBoolean("translate_show", true);
    }

    public void setTranslateShow(boolean value) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("translate_show", value);
        editor.commit();
    }

    /**
     * The default is 6 when nothing is stored; the unit is set by the caller.
     */
    public int getFlashCardInterval() {
        return sharedPref.getInt("setting_flashcard_interval", 6);
    }

    public void setFlashCardInterval(int value) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("setting_flashcard_interval", value);
        editor.commit();
    }

    public int getRewardedPoint() {
        return sharedPref.getInt("rewarded_point", 0);
    }

    public void setRewardedPoint(int value) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("rewarded_point", value);
        editor.commit();
    }

    /**
     * With no stored value this returns Integer.MAX_VALUE, not 0, so callers must not read it as a
     * real score.
     */
    public int getHighScore() {
        return sharedPref.getInt("match_game_high_score", Integer.MAX_VALUE);
    }

    public void setHighScore(int value) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("match_game_high_score", value);
        editor.commit();
    }

    /**
     * The default is the first entry of R.array.extra_languages, which must not be empty. The
     * camera setting uses a different array.
     */
    public String getSettingVoiceInput() {
        String[] language_codes = context.getResources().getStringArray(R.array.extra_languages);
        return sharedPref.getString("setting_voice_input", language_codes[0]);
    }

    public void setSettingVoiceInput(String value) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("setting_voice_input", value);
        editor.commit();
    }

    /**
     * The default is the first entry of R.array.language_codes, which must not be empty.
     */
    public String getSettingCameraInput() {
        String[] language_codes = context.getResources().getStringArray(R.array.language_codes);
        return sharedPref.getString("setting_camera_input", language_codes[0]);
    }

    public void setSettingCameraInput(String value) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("setting_camera_input", value);
        editor.commit();
    }
}
