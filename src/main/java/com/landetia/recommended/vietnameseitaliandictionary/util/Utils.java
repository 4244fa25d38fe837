/*
 * Static helpers for a dictionary app. They resolve the dictionary folder from preferences and
 * find its ".ifo" file name. They read theme colors, ringer mode and orientation, turn history
 * records into Word items, and pull pronunciation and short meanings out of definition text.
 * Definitions come in several shapes: HTML tables with row ids (parsed with Jsoup), dash and
 * "<br>" text, "<br>"-separated lines, and text with "<k>" headwords. The methods share no state
 * except the ORANGE_500 fallback color, and they can be called in any order.
 */
package com.landetia.recommended.vietnameseitaliandictionary.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.landetia.recommended.vietnameseitaliandictionary.R;
import com.landetia.recommended.vietnameseitaliandictionary.model.DBHelper;
import com.landetia.recommended.vietnameseitaliandictionary.model.TSHistory;
import com.landetia.recommended.vietnameseitaliandictionary.model.Word;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Utils {

    /**
     * Fallback used by getColor when the theme gives no color for the requested attribute.
     */
    public static final int ORANGE_500 = Color.parseColor("#ff9800");

    /**
     * Uses the stored "prefs_key_source" path when it is non-empty and readable. Otherwise, if
     * external storage is mounted, it picks the "iDictonary" folder there and writes that path
     * back to preferences, so later calls take the else branch. It returns null when the stored
     * path is unusable and storage is not mounted.
     */
    public static String getRootDictFolder(SharedPreferences preferences) {
        String sdcardRoot = null;
        File file = new File( preferences.getString("prefs_key_source", "") );
        if (TextUtils.isEmpty(preferences.getString("prefs_key_source", ""))
                || (!file.canRead())) {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                sdcardRoot = Environment.getExternalStorageDirectory().toString() + "/iDictonary";
                preferences.edit().putString("prefs_key_source", sdcardRoot).apply();
            }
        } else {
            sdcardRoot = preferences.getString("prefs_key_source", "");
        }
        return sdcardRoot;
    }

    /**
     * Looks only at the top level of rootPath and returns the first regular file ending in ".ifo",
     * without the extension. listFiles has no fixed order, so with several such files the choice
     * is not stable. replace removes every ".ifo" in the name, so "a.ifo.ifo" gives "a". It
     * returns null when the folder is missing, can't be listed or has no match.
     */
    public static String getFileInfoName(String rootPath){
        File dir = new File(rootPath);
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files == null) return null;
            for (File f : files){
                if (f.isFile() && f.getName().endsWith(".ifo")){
                    return f.getName().replace(".ifo", "");
                }
            }
        }
        return null;
    }

    /**
     * The TypedArray must be recycled after reading. An attribute the theme leaves unset yields
     * ORANGE_500.
     */
    public static int getColor(Context context, int attr) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(new int[]{attr});
        int color = typedArray.getColor(0, ORANGE_500);
        typedArray.recycle();
        return color;
    }

    /**
     * A delimiter is added only once the output is non-empty, so leading empty strings vanish:
     * {"", "a", "b"} with "," gives "a,b". Empty strings later on still count: {"a", "", "b"}
     * gives "a,,b".
     */
    public static String implode(String[] ary, String delim) {
        StringBuilder out = new StringBuilder();
        for(String s : ary){
            if (!"".contentEquals(out.toString())) out.append(delim);
            out.append(s);
        }
        return out.toString();
    }

    /**
     * Copies each history record into a new Word, keeping input order. Favorite-typed records get
     * the favorite icon and every other type gets the star icon.
     */
    public static ArrayList<Word> convert(List<TSHistory> tsHistories){
        ArrayList<Word> res = new ArrayList<>();
        for (TSHistory ts: tsHistories){
            Word w = new Word();
            w.setMatched(ts.getWord());
            w.setContent(ts.getWordMeaning());
            w.setType(ts.getType());
            w.setDictName(ts.getDictName());
            w.setImageSource(ts.getType() == DBHelper.DB_FAVORITE_TYPE? R.drawable.icn_favorite:R.drawable.icn_star);
            w.setSameTypeSequence(ts.getSameTypeSequence());
            w.setPronunciation(ts.getPronunciation());
            w.setDefinition(ts.getDefinition());
            res.add(w);
            Log.d("LOG_TTMA", ts.getWord());
        }
        return res;
    }

    /**
     * Only the ringer mode is checked, so the result is true for both silent and vibrate, whatever
     * the media volume is.
     */
    public static boolean checkVolumeMute(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT || audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE;
    }

    /**
     * Tries four table rows in a fixed order: pa_T_cv_id, pa_ss_T_cv_id, pa_T_vc_id,
     * pa_ss_T_vc_id. It stops at the first row whose C_C cell exists. Plain rows return the cell
     * text unchanged, and it returns "" when none of the rows is present.
     */
    public static String getHtmlPronunciation(String definition) {
        String pronunciation = "";
        Document doc = Jsoup.parse(definition);
        Element e = doc.select("table tr#pa_T_cv_id td#C_C").first();
        if (e != null){
            pronunciation = e.text();
        } else{
            e = doc.select("table tr#pa_ss_T_cv_id td#C_C").first();
            // The "ss" rows drop the first and last character and add slashes, e.g. "[abc]"
            // becomes "/ abc /"; a cell shorter than two characters gives "".
            if (e != null) pronunciation = e.text().length() < 2 ? "" : "/ " + e.text().substring(1,e.text().length()-1) + " /";
            else {
                e = doc.select("table tr#pa_T_vc_id td#C_C").first();
                if (e != null) pronunciation = e.text();
                else{
                    e = doc.select("table tr#pa_ss_T_vc_id td#C_C").first();
                    // Same "ss" rule as above: "[abc]" becomes "/ abc /".
                    if (e != null) pronunciation = e.text().length() < 2 ? "" : "/ " + e.text().substring(1,e.text().length()-1) + " /";
                }
            }
        }
        return pronunciation;
    }



    /**
     * Takes the text after the first "-" up to the next "<br>" and cuts it at the first ";". For
     * "x<br>- a; b<br>- c" the span is " a; b" and the result is "a". A span without ";" is
     * returned untrimmed, so "- a<br>" gives " a". With no dash, the whole content is returned if
     * it is shorter than MAX_MEANING_LENGTH, and "" otherwise.
     */
    public static String getImportantMeaningHtml(String content) {
        int iFirstDash = content.indexOf("-");
        int iFirstBr = content.indexOf("<br>");
        // The "<br>" is searched again from the dash, so a "<br>" before the dash does not end the
        // span.
        if (iFirstDash!=-1) iFirstBr = content.indexOf("<br>", iFirstDash);

        if (((iFirstDash!=-1)&&(iFirstBr!=-1))&&(iFirstDash<iFirstBr)) {
            String res = content.substring(iFirstDash + 1, iFirstBr);
            if (res.contains(";")) return res.split(";")[0].trim();
            return res;
        }
        else if ((iFirstDash!=-1)&&(iFirstBr==-1)){
            String res = content.substring(iFirstDash + 1);
            if (res.contains(";")) return res.split(";")[0].trim();
            return res;
        }
        else if ((iFirstDash==-1)&&(content.length()<Constants.MAX_MEANING_LENGTH)) {
            return content;
        }
        else return "";
    }

    /**
     * Handles a line format where "<br>" separates lines. It skips blank lines and any line
     * holding "*", removes dashes and bracketed or braced parts, then returns the first non-blank
     * piece, untrimmed. It returns "" if no line yields a piece.
     */
    public static String getImportantMeaningSameTypeSequenceM(String definition) {
        String[] lines = definition.split("<br>");
        for (String it:lines){
            if ("".contentEquals(it.trim())) continue;
            if (it.contains("*")) {
                continue;
            }
            // Removes every dash. Each bracketed or braced part goes on its own, so "[a] b [c]"
            // keeps " b ". Splitting also happens on the CJK full stop and the full-width comma.
            String desc = it.replaceAll("-", "").trim().replaceAll("\\[.+?\\]", "").replaceAll("\\{.+?\\}", "");
            String[] arr = desc.split("[*;,。，]");
            for (String k : arr){
                if ("".contentEquals(k.trim())) continue;
                return k;
            }
        }
        return "";
    }

    /**
     * Uses the same cleanup as the single-meaning version, but collects every non-blank piece from
     * every line. Pieces are trimmed, and duplicates are dropped in first-seen order.
     */
    public static ArrayList<String> getImportantMeaningsSameTypeSequenceM(String content){
        ArrayList<String> res = new ArrayList<>();
        String[] lines = content.split("<br>");
        for (String it:lines){
            if ("".contentEquals(it.trim())) continue;
            if (it.contains("*")) {
                continue;
            }
            String desc = it.replaceAll("-", "").trim().replaceAll("\\[.+?\\]", "").replaceAll("\\{.+?\\}", "");
            String[] arr = desc.split("[*;,。，]");
            for (String k : arr){
                if ("".contentEquals(k.trim())) continue;
                if (!res.contains(k.trim())) res.add(k.trim());
            }
        }
        return res;
    }

    /**
     * Trace of "- a; b<br>- c": the first pass takes " a; b" and adds "a" and "b". prev then moves
     * to that "<br>", and the next dash span " c" runs to the end and adds "c", giving [a, b, c].
     * Pieces are trimmed and deduplicated.
     */
    public static ArrayList<String> getImportantMeaningsHtml(String definition) {
        int prev = 0, iFirstDash = 0, iFirstBr;
        ArrayList<String> res = new ArrayList<>();

        // Walk the definition from dash to dash, collecting the ";"-separated meanings up to the next <br>
        while (prev < definition.length()) {
            iFirstDash = definition.indexOf("-", prev);
            iFirstBr   = definition.indexOf("<br>", prev);
            if (iFirstDash!=-1) iFirstBr = definition.indexOf("<br>", iFirstDash);

            if (((iFirstDash!=-1)&&(iFirstBr!=-1))&&(iFirstDash<iFirstBr)){
                String desc = definition.substring(iFirstDash + 1, iFirstBr);
                String[] mean = desc.split(";");
                for (String k: mean) {
                    if (!res.contains(k.trim())) res.add(k.trim());
                }
            }
            else if ((iFirstDash!=-1)&&(iFirstBr==-1)){
                String desc = definition.substring(iFirstDash + 1);
                String[] mean = desc.split(";");
                for (String k: mean) {
                    if (!res.contains(k.trim())) res.add(k.trim());
                }
            }
            else if ((iFirstDash==-1)&&(prev==0)&&(definition.substring(prev).length()<Constants.MAX_MEANING_LENGTH)) {
                String mean = definition.substring(prev);
                if (!res.contains(mean)) res.add(mean);
            }
            // The next search starts at the <br> that closed this span. A span with no <br> runs
            // to the end, so the walk stops there, as it does when no dash is left.
            prev = iFirstDash + 1;
            if (prev <= iFirstBr){
                prev = iFirstBr;
            }
            if (iFirstDash == -1 || iFirstBr == -1) break;
        }
        return res;
    }

    /**
     * When a table exists, only its inner HTML is returned, after four Constants regex
     * replacements applied in order, so each later pattern sees the earlier output. Without a
     * table, the input is returned as given.
     */
    public static String preprocessHtml(String definition) {
        Document doc = Jsoup.parse(definition);
        Element table = doc.selectFirst("table");
        return (table != null)? table.html().replaceAll(Constants.REPLACE_MN_S, Constants.REPLACE_MN_D).replaceAll(Constants.REPLACE_TN_1_S, Constants.REPLACE_TN_1_D).replaceAll(Constants.REPLACE_TN_2_S, Constants.REPLACE_TN_2_D)
                .replaceAll(Constants.REPLACE_MH_S, Constants.REPLACE_MH_D):definition;
    }

    /**
     * The cv cells are tried first, with mn_ss_T_cv_id used only when mn_T_cv_id is absent; the vc
     * pair follows the same rule. The method returns the first piece with "N." numbering removed
     * and untrimmed: "1.casa; 2.home" gives "casa". A found cv cell ends the search unless its
     * text is only separators, which split to an empty array.
     */
    public static String getImportantMeaningSameTypeSequenceH(String definition) {
        Document doc = Jsoup.parse(definition);
        Element e = doc.selectFirst("table tr#mn_T_cv_id td#C_C");
        if (e != null){
            String[] arr = e.text().trim().split("[;,。，]");
            if (arr.length>0) return arr[0].replaceAll("\\d+\\.", "");
        }
        else {
            e = doc.selectFirst("table tr#mn_ss_T_cv_id td#C_C");
            if (e != null) {
                String[] arr = e.text().trim().split("[;,。，]");
                if (arr.length > 0) return arr[0].replaceAll("\\d+\\.", "");
            }
        }
        e = doc.selectFirst("table tr#mn_T_vc_id td#C_C");
        if (e != null) {
            String[] arr = e.text().trim().split("[;,。，]");
            if (arr.length>0) return arr[0].replaceAll("\\d+\\.", "");
        }
        else {
            e = doc.selectFirst("table tr#mn_ss_T_vc_id td#C_C");
            if (e != null) {
                String[] arr = e.text().trim().split("[;,。，]");
                if (arr.length > 0) return arr[0].replaceAll("\\d+\\.", "");
            }
        }
        return "";
    }

    /**
     * Walks every matching cell of all four rows in the order plain cv, ss cv, plain vc, ss vc.
     * Each cell is split on separators, numbering is stripped, and pieces are trimmed and
     * deduplicated, so earlier rows decide the order.
     */
    public static ArrayList<String> getImportantMeaningsSameTypeSequenceH(String definition){
        ArrayList<String> res = new ArrayList<>();
        Document doc = Jsoup.parse(definition);
        Elements s = doc.select("table tr#mn_T_cv_id td#C_C");
        for (Element e:s){
            if (e == null || "".contentEquals(e.text().trim())) continue;
            String[] arr = e.text().trim().split("[;,。，]");
            for (String a:arr){
                if ("".contentEquals(a.trim())) continue;
                String meaning = a.replaceAll("\\d+\\.", "").trim();
                if (!res.contains(meaning)) res.add(meaning);
            }
        }
        s = doc.select("table tr#mn_ss_T_cv_id td#C_C");
        for (Element e:s){
            if (e == null || "".contentEquals(e.text().trim())) continue;
            String[] arr = e.text().trim().split("[;,。，]");
            for (String a:arr){
                if ("".contentEquals(a.trim())) continue;
                String meaning = a.replaceAll("\\d+\\.", "").trim();
                if (!res.contains(meaning)) res.add(meaning);
            }
        }
        s = doc.select("table tr#mn_T_vc_id td#C_C");
        for (Element e:s){
            if (e == null || "".contentEquals(e.text().trim())) continue;
            String[] arr = e.text().trim().split("[;,。，]");
            for (String a:arr){
                if ("".contentEquals(a.trim())) continue;
                String meaning = a.replaceAll("\\d+\\.", "").trim();
                if (!res.contains(meaning)) res.add(meaning);
            }
        }
        s = doc.select("table tr#mn_ss_T_vc_id td#C_C");
        for (Element e:s){
            if (e == null || "".contentEquals(e.text().trim())) continue;
            String[] arr = e.text().trim().split("[;,。，]");
            for (String a:arr){
                if ("".contentEquals(a.trim())) continue;
                String meaning = a.replaceAll("\\d+\\.", "").trim();
                if (!res.contains(meaning)) res.add(meaning);
            }
        }
        return res;
    }

    public static String getPronunciationSameTypeSequenceM(String definition) {
        return "";
    }

    /**
     * The greedy "(.+)" means several "<k>…</k><br>" on one line are removed as one span, from the
     * first "<k>" to the last "</k><br>". The method returns the first non-blank piece without
     * "[", untrimmed. If there is none, it returns the whole text left after the removal.
     */
    public static String getImportantMeaningSameTypeSequenceX(String definition) {
        String res = definition.replaceAll("<k>(.+)</k><br>", "");
        String[] arr = res.split("[;,]");
        for (String s:arr){
            if ("".contentEquals(s.trim())) continue;
            if (s.trim().contains("[")) continue;
            return s;
        }
        return res;
    }

    /**
     * Same removal and split as the single version. It collects every qualifying piece untrimmed
     * and without deduplication, and returns an empty list when none qualifies.
     */
    public static ArrayList<String> getImportantMeaningsSameTypeSequenceX(String definition){
        ArrayList<String> res = new ArrayList<>();
        String str = definition.replaceAll("<k>(.+)</k><br>", "");
        String[] arr = str.split("[;,]");
        for (String s:arr){
            if ("".contentEquals(s.trim())) continue;
            if (s.trim().contains("[")) continue;
            res.add(s);
        }
        return res;
    }


    /**
     * Any exception while reading the configuration is reported as not landscape.
     */
    public static boolean getLandscapeOrientation(Context context) {
        int orientation = -1;
        try {
            orientation = context.getResources().getConfiguration().orientation;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return Configuration.ORIENTATION_LANDSCAPE == orientation;
    }

    public static void setAnimation(Context context, View view) {
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        view.startAnimation(animation);
    }
}
