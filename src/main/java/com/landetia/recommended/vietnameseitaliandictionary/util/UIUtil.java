/*
 * Static helpers for the dictionary's screens. They cover word-boundary truncation, rounded-corner
 * bitmaps, dp/px conversion, a network check, the flash-card notification, music-stream volume,
 * and turning dictionary entry markup into short or normalized display text. No state is shared
 * between calls; each method takes what it needs, mostly a Context for system services. HTML
 * entries are parsed with Jsoup, while `<br>`-delimited entries are split by hand, and
 * getShortDisplayM uses subString to clip each of its lines.
 */
package com.landetia.recommended.vietnameseitaliandictionary.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.landetia.recommended.vietnameseitaliandictionary.FlashCardActivity;
import com.landetia.recommended.vietnameseitaliandictionary.R;

import java.text.BreakIterator;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class UIUtil {

    /**
     * Returns text unchanged when it fits; otherwise cuts at the first word boundary after index
     * number so no word is split. For "hello world" with number 3, following(3) is 5, giving
     * "hello". Since length > number here, the offset is inside the text, and text must be
     * non-null with number >= 0.
     */
    public static String subString(String text, int number) {
        if (text.length() <= number) {
            return text;
        } else {
            BreakIterator boundary = BreakIterator.getWordInstance();
            boundary.setText(text);
            return text.substring(0, boundary.following(number));
        }
    }

    /**
     * Paints an opaque rounded rectangle as a mask, then draws the source over it so only pixels
     * inside the mask remain and the corners turn transparent. pixels is used as both the x and y
     * corner radius.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
        // ARGB_8888 keeps an alpha channel, which the transparent corners need.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
                .getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectF = new RectF(rect);
        float roundPx = pixels;

        paint.setAntiAlias(true);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // SRC_IN keeps source pixels only where the mask already drew, so this must be set after
        // drawRoundRect; set earlier, the mask itself would be drawn onto an empty canvas and
        // leave nothing.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Divides by the screen density, for example 300 px at density 2.0 gives 150 dp.
     */
    public static float convertPxToDp(Context context, float px) {
        float density = context.getResources().getDisplayMetrics().density;
        return px / density;
    }

    /**
     * Inverse of convertPxToDp: 150 dp at density 2.0 gives 300 px.
     */
    public static float convertDpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return dp * density;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // False when there is no active network; true also while still connecting, so a request
        // can still fail.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Builds a notification whose tap opens FlashCardActivity carrying the category and word as
     * extras, with the title, text, large icon and spotlightText as subtext.
     */
    public static Notification buildForegroundNotification(Context context,
                                                           int category, String word, String notificationTitle, String notificationText, byte[] fileData, String spotlightText) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(context, FlashCardActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.putExtra(Constants.HISTORY_TYPE, category);
        notificationIntent.putExtra(Constants.WORD, word);
        // Request code 0 with FLAG_UPDATE_CURRENT makes each call reuse the same PendingIntent and
        // overwrite its extras with the latest word.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The app icon is the default large icon; fileData, when given, replaces it with the
        // decoded image, and decodeByteArray yields null for bytes it cannot decode.
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.app_icon);
        if(fileData != null) {
            icon = BitmapFactory.decodeByteArray(fileData, 0, fileData.length);
        }
        // From Android O every notification needs a channel, so the channel is created before the
        // builder refers to CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(Constants.CHANNEL_ID,
                    "CBDictonary Channel", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("Dictionary channel");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new Notification.Builder(context, Constants.CHANNEL_ID)
                    .setContentTitle(notificationTitle)
                    .setContentText(notificationText)
                    .setSmallIcon(R.mipmap.notification)
                    .setLargeIcon(icon)
                    .setTicker(context.getString(R.string.foreground_ticker))
                    .setContentIntent(pendingIntent)
                    .setShowWhen(true)
                    .setSubText(spotlightText).build();
        } else {
            // Before O, channels do not exist and the compat builder ignores the channel ID; this
            // branch also marks the notification ongoing and sets priority, which the O branch
            // does not.
            NotificationCompat.Builder notification =
                    new NotificationCompat.Builder(context, Constants.CHANNEL_ID);
            notification.setOngoing(true)
                    .setContentTitle(notificationTitle)
                    .setContentText(notificationText)
                    .setSmallIcon(R.mipmap.notification)
                    .setLargeIcon(icon)
                    .setTicker(context.getString(R.string.foreground_ticker))
                    .setContentIntent(pendingIntent)
                    .setShowWhen(true)
                    .setSubText(spotlightText)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT);

            return notification.build();
        }
    }

    public static int getMaxVolume(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // All volume helpers work on STREAM_MUSIC only.
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public static int getCurrentVolume(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public static void setVolume(Context context, int desiredVolume) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Flags 0 changes the volume without showing the system volume UI or playing a sound.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, desiredVolume, 0);
    }

    public static int getMinVolume(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int min = 0;
        // getStreamMinVolume exists only from API 28; older versions report 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            min = audioManager.getStreamMinVolume(AudioManager.STREAM_MUSIC);
        }
        return min;
    }

    public static String removeHtml4Span(String htmlText) {
        // Only the exact tag `<br>` becomes a newline; every other tag stays in the string.
        return htmlText.replace("<br>", "\n");
    }

    public static String removeXdxf4Span(String xdxfText) {
        // . does not cross newlines and .+ is greedy, so on one line everything from the first
        // `<k>` to the last `</k><br>` is removed, e.g. "`<k>ciao</k><br>hello`" becomes "hello".
        return xdxfText.replaceAll("<k>(.+)</k><br>","");
    }

    /**
     * Builds a short summary from the first matching td#C_C cell of up to four row groups. For
     * each group the plain row id is tried first and the _ss_ variant only when it is absent. The
     * two pa cells are joined with no separator, each mn cell is preceded by a newline, and the
     * result is empty when nothing matches.
     */
    public static String getShortDisplayH(String strDisplay) {
        Document doc = Jsoup.parse(strDisplay);
        Element element;
        StringBuilder builder = new StringBuilder();
        element = doc.select("table tr#pa_T_cv_id td#C_C").first();
        if(element != null) {
            builder.append(element.text());
        } else {
            element = doc.select("table tr#pa_ss_T_cv_id td#C_C").first();
            if(element != null) {
                builder.append(element.text());
            }
        }

        element = doc.select("table tr#pa_T_vc_id td#C_C").first();
        if(element != null) {
            builder.append(element.text());
        } else {
            element = doc.select("table tr#pa_ss_T_vc_id td#C_C").first();
            if(element != null) {
                builder.append(element.text());
            }
        }

        element = doc.selectFirst("table tr#mn_T_cv_id td#C_C");
        if(element != null) {
            builder.append("\n");
            builder.append(element.text());
        } else {
            element = doc.selectFirst("table tr#mn_ss_T_cv_id td#C_C");
            if(element != null) {
                builder.append("\n");
                builder.append(element.text());
            }
        }

        element = doc.selectFirst("table tr#mn_T_vc_id td#C_C");
        if(element != null) {
            builder.append("\n");
            builder.append(element.text());
        } else {
            element = doc.selectFirst("table tr#mn_ss_T_vc_id td#C_C");
            if(element != null) {
                builder.append("\n");
                builder.append(element.text());
            }
        }

        return builder.toString();
    }

    /**
     * Keeps at most three `<br>`-separated lines, skipping blank ones and any containing "@".
     * Bracketed parts are stripped from each kept line, which is then clipped near 20 characters
     * at a word boundary, and the lines are joined with newlines.
     */
    public static String getShortDisplayM(String strDisplay) {
        StringBuilder builder = new StringBuilder();
        String[] elements = strDisplay.split("<br>");
        int i = 0;
        for (String element : elements) {
            if("".contentEquals(element.trim()))
                continue;
            if(element.trim().contains("@"))
                continue;

            // Adds a newline only between lines, never before the first.
            if(!"".contentEquals(builder.toString())) {
                builder.append("\n");
            }
            element = element.trim();
            // The lazy .+? removes each [..] span separately instead of everything from the first
            // [ to the last ].
            element = element.replaceAll("\\[.+?\\]", "");
            // Also drops one optional space and comma after a {..} span, so "{f} casa" becomes
            // "casa".
            element = element.replaceAll("\\{.+?\\}([ ])?[,]?", "");

            element = subString(element, 20);
            builder.append(element);
            ++i;
            // i counts appended lines, so the loop stops after the third.
            if(i > 2) break;
        }
        // A lone "-" counts as no content.
        if(builder.toString().trim().contentEquals("-"))
            return "";

        return builder.toString();
    }

    /**
     * Joins the text of every non-empty row of the first table, one row per line, then applies the
     * four Constants replacements in order to the joined text. The input must contain a table,
     * since first() yields null when none matches.
     */
    public static String getNormalizeDisplayH(String strDisplay) {
        Document doc = Jsoup.parse(strDisplay);
        StringBuilder builder = new StringBuilder();
        Element table = doc.select("table").first();
        Elements elements = table.select("tr");
        for(Element element: elements) {
            if("".contentEquals(element.text())) continue;
            if(!"".contentEquals(builder.toString())) {
                builder.append("\n");
            }
            builder.append(element.text());
        }

        return builder.toString()
                .replaceAll(Constants.REPLACE_MN_S, Constants.REPLACE_MN_D)
                .replaceAll(Constants.REPLACE_TN_1_S, Constants.REPLACE_TN_1_D)
                .replaceAll(Constants.REPLACE_TN_2_S, Constants.REPLACE_TN_2_D)
                .replaceAll(Constants.REPLACE_MH_S, Constants.REPLACE_MH_D);
    }

    /**
     * Applies the same four replacements, but to the raw markup before parsing, so they can act on
     * tags and attributes as well as text. Returns the non-empty row elements rather than their
     * text.
     */
    public static ArrayList<Element> getNormalizeElementsH(String strDisplay) {
        Document doc = Jsoup.parse(strDisplay
                .replaceAll(Constants.REPLACE_MN_S, Constants.REPLACE_MN_D)
                .replaceAll(Constants.REPLACE_TN_1_S, Constants.REPLACE_TN_1_D)
                .replaceAll(Constants.REPLACE_TN_2_S, Constants.REPLACE_TN_2_D)
                .replaceAll(Constants.REPLACE_MH_S, Constants.REPLACE_MH_D));
        ArrayList<Element> result = new ArrayList<>();
        Element table = doc.select("table").first();
        Elements elements = table.select("tr");
        for(Element element: elements) {
            if("".contentEquals(element.text())) continue;
            result.add(element);
        }

        return result;
    }
}
