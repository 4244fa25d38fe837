/*
 * Posts a notification for a random saved word when the reminder alarm fires, but only on the days
 * chosen in UserConfig. The word comes from DBHelper.random for the configured category, and its
 * type name from getHistoryType. The day setting is a comma-separated list of numbers, turned into
 * a set and matched against today's Calendar day. The notification title is the word plus its
 * pronunciation. The body is a shortened plain-text form of the meaning, or the definition when
 * one is present.
 */
package com.landetia.recommended.vietnameseitaliandictionary.receiver;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.Html;

import androidx.core.app.NotificationManagerCompat;

import com.landetia.recommended.vietnameseitaliandictionary.model.DBHelper;
import com.landetia.recommended.vietnameseitaliandictionary.model.HistoryType;
import com.landetia.recommended.vietnameseitaliandictionary.model.TSHistory;
import com.landetia.recommended.vietnameseitaliandictionary.util.Constants;
import com.landetia.recommended.vietnameseitaliandictionary.util.UIUtil;
import com.landetia.recommended.vietnameseitaliandictionary.util.UserConfig;
import com.landetia.recommended.vietnameseitaliandictionary.util.Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.jsoup.internal.StringUtil;

public class ReminderReceiver extends BroadcastReceiver {

    private DBHelper mydb;

    private UserConfig userConfig;

    @Override
    public void onReceive(Context context, Intent intent) {

        mydb = new DBHelper(context);
        userConfig = new UserConfig(context);
        // random can return null, so type lookup and notification both check tsHistory first.
        TSHistory tsHistory = mydb.random(userConfig.getReminderCategory());

        HistoryType type = tsHistory != null ? mydb.getHistoryType(tsHistory.getType()) : null;

        String weekStr = userConfig.getReminderDays();
        // Empty pieces are skipped, so "2,4," gives {2, 4} and an empty setting gives an empty
        // set, in which case no day matches and nothing is posted.
        String[] splitWeekStr = weekStr.split(",");
        Set<Integer> listDay = new HashSet<>();

        for (String aSplitWeekStr : splitWeekStr) {
            if (!"".contentEquals(aSplitWeekStr))
                listDay.add(Integer.parseInt(aSplitWeekStr));
        }

        Calendar current = Calendar.getInstance();
        current.setTimeInMillis(new Date().getTime());

        // Calendar numbers days Sunday=1 through Saturday=7, so Monday (2) matches a stored 2
        // directly.
        int dayOfWeek = current.get(Calendar.DAY_OF_WEEK);
        boolean isInDay = false;

        // Sunday is stored as 8 in the reminder days setting
        if (dayOfWeek == Calendar.SUNDAY && listDay.contains(8) || (dayOfWeek != Calendar.SUNDAY && listDay.contains(dayOfWeek))) {
            isInDay = true;
        }

        if (tsHistory != null && isInDay) {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

            // With a non-empty pronunciation the title becomes word, a space, then pronunciation;
            // a null or empty one leaves just the word.
            String titleDef = tsHistory.getWord();
            if (tsHistory.getPronunciation()!=null && !"".contentEquals(tsHistory.getPronunciation())) {
                titleDef += " " + tsHistory.getPronunciation();
            }
            // The meaning's HTML is preprocessed, rendered to plain text, whitespace is collapsed,
            // then UIUtil.subString shortens it with a limit of 40.
            String meaningHtml = Html.fromHtml(Utils.preprocessHtml(tsHistory.getWordMeaning())).toString();
            meaningHtml = StringUtil.normaliseWhitespace(meaningHtml);
            meaningHtml = UIUtil.subString(meaningHtml, 40);

            // A non-empty definition replaces the shortened meaning entirely, rather than being
            // appended to it.
            if (tsHistory.getDefinition() != null && !"".contentEquals(tsHistory.getDefinition())) {
                meaningHtml = tsHistory.getDefinition();
            }
            final Notification notification = UIUtil.buildForegroundNotification(context, tsHistory.getType(), tsHistory.getWord(), titleDef, meaningHtml, tsHistory.getImageSource(), type.getName());

            // A fixed id, so each reminder replaces the previous notification instead of stacking.
            // NOTIFY_ID, not FOREGROUND_ID, so it never replaces the quick dictionary's notification.
            notificationManager.notify(Constants.NOTIFY_ID, notification);
        }
    }
}
