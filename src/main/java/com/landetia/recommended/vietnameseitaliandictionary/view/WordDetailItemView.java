/*
 * A LinearLayout that shows one dictionary entry: the dictionary's display name, the definition
 * text with its words made tappable, and speaker icons that read the matched word aloud through a
 * shared TextToSpeech. The constructors inflate the layout and build one bottom sheet per view.
 * init then fills the text, using one of three cleanup paths picked by the word's same-type
 * sequence, and attaches ClickableSpans whose delegate is this view. click looks up the tapped
 * word, or a phrase the user picks from a list, in the QDictions set. It fills the reused bottom
 * sheet with nested entry views and loads a picture with Glide. The sheet is dismissed when the
 * view leaves the window.
 */
package com.landetia.recommended.vietnameseitaliandictionary.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.landetia.recommended.vietnameseitaliandictionary.R;
import com.landetia.recommended.vietnameseitaliandictionary.WordDetailActivity;
import com.landetia.recommended.vietnameseitaliandictionary.adapter.ClickWordDelegate;
import com.landetia.recommended.vietnameseitaliandictionary.model.Word;
import com.landetia.recommended.vietnameseitaliandictionary.util.QDictions;
import com.landetia.recommended.vietnameseitaliandictionary.util.UIUtil;
import com.landetia.recommended.vietnameseitaliandictionary.util.UserConfig;
import com.landetia.recommended.vietnameseitaliandictionary.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jsoup.nodes.Element;

public class WordDetailItemView extends LinearLayout implements ClickWordDelegate {
    private TextView tvMeaning, tvDictName;
    private LinearLayout llSpeak;
    private UserConfig userConfig;
    /**
     * Dictionary key to display name, paired by index from two string arrays in the constructor;
     * init reads it for the title, and a key with no entry gives a null title.
     */
    private Map<String, String> mapCustomNames = new HashMap<>();
    /**
     * Only the constructors that take a TextToSpeech set this; the speak handlers built in init
     * use it, and click passes it on to nested entry views.
     */
    private TextToSpeech ttsp;
    /**
     * Dictionary set that click searches; only the four-argument constructor sets it, and click
     * returns without a lookup while it is null.
     */
    QDictions dictions;
    /**
     * One bottom sheet per view, built in the constructor; each lookup in click replaces its entry
     * list and rebinds its listeners, and onDetachedFromWindow dismisses it.
     */
    private BottomSheetDialog contextDictionaryDialog;
    private ImageView ivCollapse;
    /**
     * Rows of dict_voice_mappings; init splits each on commas, treating the first field as a
     * dictionary-name prefix, the second as the base language, and every field after the first as
     * a voice to offer.
     */
    String[] voiceMappings;
    private Bitmap inBitmap;
    /**
     * Prefix for the picture lookup; click appends the URL-encoded word and hands the result to
     * Glide.
     */
    private String TTMA_SEARCH_URI = "http://search.example/api/v1/search?q=";

    public WordDetailItemView() {
        super(null);
    }

    public WordDetailItemView(Context context) {
        this(context, null);
    }

    /**
     * The attrs argument is ignored: null is passed to the two-argument constructor, which does
     * all setup, and then the speech engine is stored. click uses this form for nested entries, so
     * those get no dictions.
     */
    public WordDetailItemView(Context context, AttributeSet attrs, TextToSpeech ttsp) {
        this(context, null);
        this.ttsp = ttsp;
    }

    /**
     * Same chaining as above, and it also stores the dictionary set that click needs for lookups.
     */
    public WordDetailItemView(Context context, AttributeSet attrs, TextToSpeech ttsp, QDictions dictions) {
        this(context, null);
        this.ttsp = ttsp;
        this.dictions = dictions;
    }


    /**
     * All setup happens here, and every other constructor with a Context chains into it.
     */
    public WordDetailItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        userConfig = new UserConfig(context);

        //Inflate xml file for this View
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the layout's children become children of this LinearLayout;
        // that is why findViewById on this view finds them below.
        inflater.inflate(R.layout.word_detail_item, this, true);

        //Style this ViewGroup
        setOrientation(LinearLayout.VERTICAL);
        // addView(child, index) keeps a child's existing params, so the nested entries added in
        // click keep these margins. A parent that supplies its own params replaces them.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int resultMargin = getResources().getDimensionPixelSize(R.dimen.result_margin);
        int resultPadding = getResources().getDimensionPixelSize(R.dimen.result_padding);
        layoutParams.setMargins(resultMargin, resultMargin, resultMargin, resultMargin);
        setLayoutParams(layoutParams);
        setPadding(resultPadding, resultPadding, resultPadding, resultPadding);
        setBackgroundResource(R.drawable.result_background);

        tvDictName = findViewById(R.id.txt_dict_name_title);
        tvMeaning = findViewById(R.id.txt_word_detail);
        llSpeak = findViewById(R.id.ll_speak);
        voiceMappings = getResources().getStringArray(R.array.dict_voice_mappings);
        ivCollapse = findViewById(R.id.iv_collapse);

        // The title and the collapse icon share one handler, so tapping either flips the same
        // state.
        tvDictName.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });

        ivCollapse.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });

        // Not cancelable, so the back key and outside taps do not close the sheet; only its close
        // button or onDetachedFromWindow dismiss it.
        contextDictionaryDialog = new BottomSheetDialog(getContext(), R.style.SheetDialog);
        contextDictionaryDialog.setContentView(R.layout.mini_dictionary_dialog);
        contextDictionaryDialog.setCancelable(false);

        // Both arrays are read by the same index, so customDictNames needs at least as many items
        // as dictNames or the loop throws; a repeated key keeps the last name.
        String[] dictNames = context.getResources().getStringArray(R.array.dict_sort_arrays);
        String[] customDictNames = context.getResources().getStringArray(R.array.dict_custom_name_arrays);
        for (int i = 0; i < dictNames.length; i++) {
            mapCustomNames.put(dictNames[i], customDictNames[i]);
        }
    }

    //Show or Hide word details
    private void toggle() {
        // tvMeaning's visibility is the only state; the speak row and the icon follow it, so they
        // stay in step only while all changes go through here.
        if (tvMeaning.getVisibility() == View.GONE) {
            tvMeaning.setVisibility(View.VISIBLE);
            llSpeak.setVisibility(VISIBLE);
            ivCollapse.setImageResource(R.drawable.ic_show);
        } else {
            tvMeaning.setVisibility(View.GONE);
            llSpeak.setVisibility(GONE);
            ivCollapse.setImageResource(R.drawable.icn_expand);
        }
    }

    /**
     * Two-argument form. It has no semicolon in its separator set, and it always passes this view
     * as delegate with following phrases. It cuts meaning into runs that lie between separator
     * characters. For "to run" it spans "to" with getNextToken(meaning, 2, 3), then sets a
     * zero-length span at the space, then spans "run".
     */
    private void setClickableSpan(String meaning, SpannableString ss) {
        String separateText = " @/-=+()!:,*+\n\"&";
        int start = 0;
        while (start < meaning.length()) {
            int end = start;
            while (end < meaning.length() && separateText.indexOf(meaning.charAt(end)) == -1)
                ++end;
            SpecialClickableSpan myClickableSpan = new SpecialClickableSpan(
                    meaning.substring(start, end), getNextToken(meaning, end, 3), this);
            ss.setSpan(myClickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // A run of length zero means start sits on a separator, so the loop steps past it one
            // character; otherwise it resumes at the separator that ended the run.
            if (start == end)
                start = end + 1;
            else
                start = end;
        }
    }

    // Collects up to tokenNumber phrases after startPos, each one extending the previous by one word;
    // stops early once a separator ends a word
    private ArrayList<String> getNextToken(String doc, int startPos, int tokenNumber) {
        // Words are split only on spaces; a character from this set inside a word cuts the word
        // there and sets end, so the current phrase is the last one.
        String separateText = "@/-=+()!:,*+;&()=\n\"'。";
        ArrayList<String> nextToken = new ArrayList<>();
        int count = 0;
        boolean end = false;
        while (startPos < doc.length()) {
            int endPos = startPos;
            // For "to run fast now" with startPos 2, the space at 2 gives an empty word and is
            // skipped. Then "run", "fast" and "now" give ["run", "run fast", "run fast now"]. With
            // "to run, fast" the comma stops at "run" and gives ["run"].
            while (endPos < doc.length() && doc.charAt(endPos) != ' ') {
                if (separateText.indexOf(doc.charAt(endPos)) != -1) {
                    end = true;
                    break;
                }
                endPos++;
            }
            int nextPos;
            // An empty word, made by a space or by a separator at startPos, moves one character on
            // so the loop always progresses.
            if (startPos == endPos)
                nextPos = startPos + 1;
            else
                nextPos = endPos;
            // The limit is checked before the next word is read, so at most tokenNumber phrases
            // are returned.
            if (count >= tokenNumber)
                break;
            String s = "";
            if (endPos >= startPos)
                s = doc.substring(startPos, endPos);
            // Blank words add nothing, so runs of spaces do not create repeated phrases. A
            // separator at the very start sets end but adds no phrase, so scanning goes on: "to
            // (x)" from 2 yields ["x"].
            if (!"".contentEquals(s.trim())) {
                s = "";
                // Each new phrase is the previous phrase plus a space and this word, so every item
                // extends the one before it.
                if (nextToken.size() > 0) {
                    s += nextToken.get(nextToken.size() - 1);
                    s += " ";
                }
                s += doc.substring(startPos, endPos);
                nextToken.add(s.replaceAll("\n", "").replaceAll("\"", ""));
                if (end)
                    break;
                count++;
            }
            startPos = nextPos;
        }
        return nextToken;
    }

    /**
     * Used by init for the "m" and "x" sequences. When clickable is false, each span gets a null
     * delegate rather than this view, and the span text and phrase lists are built the same way.
     */
    private void setClickableSpan(String meaning, SpannableString ss, boolean clickable) {
        String separateText = " @/-=+()!:,*+;\n\"&。，";
        int start = 0;
        while (start < meaning.length()) {
            int end = start;
            while (end < meaning.length() && separateText.indexOf(meaning.charAt(end)) == -1)
                ++end;
            boolean standsAlone = true;
            // A run stands alone when it ends the text or is followed by one of =!:,;\n&。，. Then
            // it gets no following phrases and click looks it up at once. In "go, now" the run
            // "go" stands alone; in "go now" it gets ["now"] and click offers a choice.
            if (end < meaning.length() && "=!:,;\n&。，".indexOf(meaning.charAt(end)) == -1)
                standsAlone = false;
            SpecialClickableSpan myClickableSpan = null;
            if (clickable) {
                if (standsAlone) {
                    myClickableSpan = new SpecialClickableSpan(
                            meaning.substring(start, end), new ArrayList<String>(), this);
                } else {
                    myClickableSpan = new SpecialClickableSpan(
                            meaning.substring(start, end), getNextToken(meaning, end, 3), this);
                }
            } else {
                if (standsAlone) {
                    myClickableSpan = new SpecialClickableSpan(
                            meaning.substring(start, end), new ArrayList<String>(), null);
                } else {
                    myClickableSpan = new SpecialClickableSpan(
                            meaning.substring(start, end), getNextToken(meaning, end, 3), null);
                }
            }
            // EXCLUSIVE_EXCLUSIVE keeps a span from growing over text inserted at its edges;
            // zero-length spans at separators are set too.
            ss.setSpan(myClickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (start == end)
                start = end + 1;
            else
                start = end;
        }
    }

    // Makes words clickable, then colors and indents each line according to the id of its source element
    private void setClickableSpanStyle(String content, String meaning, SpannableString ss, boolean clickable) {
        // Parsed from the raw HTML rather than the display string. The line pass below reads them
        // in order, one element per line of meaning, so elements must hold at least that many
        // items.
        ArrayList<Element> elements = UIUtil.getNormalizeElementsH(content);
        String separateText = " @/-=+()!:,*+;\n\"&。，";
        int start = 0;
        while (start < meaning.length()) {
            int end = start;
            while (end < meaning.length() && separateText.indexOf(meaning.charAt(end)) == -1)
                ++end;
            boolean standsAlone = true;
            if (end < meaning.length() && "=!:,;\n&。，".indexOf(meaning.charAt(end)) == -1)
                standsAlone = false;
            SpecialClickableSpan myClickableSpan = null;
            if (clickable) {
                if (standsAlone) {
                    myClickableSpan = new SpecialClickableSpan(
                            meaning.substring(start, end), new ArrayList<String>(), this);
                } else {
                    myClickableSpan = new SpecialClickableSpan(
                            meaning.substring(start, end), getNextToken(meaning, end, 3), this);
                }
            } else {
                if (standsAlone) {
                    myClickableSpan = new SpecialClickableSpan(
                            meaning.substring(start, end), new ArrayList<String>(), null);
                } else {
                    myClickableSpan = new SpecialClickableSpan(
                            meaning.substring(start, end), getNextToken(meaning, end, 3), null);
                }
            }
            ss.setSpan(myClickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (start == end)
                start = end + 1;
            else
                start = end;
        }
        // Second pass: styles each line of meaning by the id of the element at the same position.
        // The first line pairs with elements.get(0).
        int startPos = 0, elementIdx = -1;
        String colorText = "#000000";
        int color = 0;
        // With no newline in meaning, the loop never runs and only the click spans from the first
        // pass apply.
        int endPos = meaning.indexOf("\n");
        while (endPos != -1) {
            elementIdx++;
            Element element = elements.get(elementIdx);
            String id = element.attr("id");
            // pa ids get only a color; tl and mn ids below also get bold; mh and tn ids get a
            // color and a left indent.
            if ("pa_T_vc_id".contentEquals(id) || "pa_ss_T_vc_id".contentEquals(id)
                    || "pa_T_cv_id".contentEquals(id) || "pa_ss_T_cv_id".contentEquals(id)) {
                String text = element.text();
                int indexPosition = 0;
                if (startPos < meaning.length()) {
                    // Styles the first place the element's text appears at or after the current
                    // line's start, so an earlier copy of the same text is not colored.
                    indexPosition = meaning.indexOf(text, startPos);
                    int endIndex = text.length() + indexPosition;
                    colorText = getResources().getString(R.string.pa_color_text);
                    color = Color.parseColor(colorText);
                    ss.setSpan(new ForegroundColorSpan(color), indexPosition, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            if ("tl_T_vc_id".contentEquals(id) || "tl_ss_T_vc_id".contentEquals(id)
                    || "tl_T_cv_id".contentEquals(id) || "tl_ss_T_cv_id".contentEquals(id)) {
                String text = element.text();
                int indexPosition = 0;
                if (startPos < meaning.length()) {
                    indexPosition = meaning.indexOf(text, startPos);
                    int endIndex = text.length() + indexPosition;
                    colorText = getResources().getString(R.string.tl_color_text);
                    color = Color.parseColor(colorText);
                    ss.setSpan(new ForegroundColorSpan(color), indexPosition, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ss.setSpan(new StyleSpan(Typeface.BOLD), indexPosition, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                }
            }
            if ("mn_T_vc_id".contentEquals(id) || "mn_ss_T_vc_id".contentEquals(id)
                    || "mn_T_cv_id".contentEquals(id) || "mn_ss_T_cv_id".contentEquals(id)) {
                String text = element.text();
                int indexPosition = 0;
                if (startPos < meaning.length()) {
                    indexPosition = meaning.indexOf(text, startPos);
                    int endIndex = text.length() + indexPosition;
                    colorText = getResources().getString(R.string.mn_T_color_text);
                    color = Color.parseColor(colorText);
                    ss.setSpan(new ForegroundColorSpan(color), indexPosition, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ss.setSpan(new StyleSpan(Typeface.BOLD), indexPosition, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            if ("mh_T_vc_id".contentEquals(id) || "mh_n_T_vc_id".contentEquals(id)
                    || "tn_mh_T_vc_id".contentEquals(id) || "tn_mh_n_T_vc_id".contentEquals(id)
                    || "tn_T_vc_id".contentEquals(id) || "tn_n_T_vc_id".contentEquals(id)

                    || "mh_ss_T_vc_id".contentEquals(id) || "mh_ss_n_T_vc_id".contentEquals(id)
                    || "tn_ss_mh_T_vc_id".contentEquals(id) || "tn_ss_mh_n_T_vc_id".contentEquals(id)
                    || "tn_ss_T_vc_id".contentEquals(id) || "tn_ss_n_T_vc_id".contentEquals(id)

                    || "mh_T_cv_id".contentEquals(id) || "mh_n_T_cv_id".contentEquals(id)
                    || "tn_mh_T_cv_id".contentEquals(id) || "tn_mh_n_T_cv_id".contentEquals(id)
                    || "tn_T_cv_id".contentEquals(id) || "tn_n_T_cv_id".contentEquals(id)

                    || "mh_ss_T_cv_id".contentEquals(id) || "mh_ss_n_T_cv_id".contentEquals(id)
                    || "tn_ss_mh_T_cv_id".contentEquals(id) || "tn_ss_mh_n_T_cv_id".contentEquals(id)
                    || "tn_ss_T_cv_id".contentEquals(id) || "tn_ss_n_T_cv_id".contentEquals(id)) {
                String text = element.text();
                int indexPosition = 0;
                if (startPos < meaning.length()) {
                    indexPosition = meaning.indexOf(text, startPos);
                    int endIndex = text.length() + indexPosition;
                    int marginLeft = 0;
                    // Black is only a start value: the switch below has a case for each of the 24
                    // ids that let control into this block, so every one sets its own color and
                    // margin.
                    colorText = "#000000";
                    color = Color.parseColor(colorText);
                    switch (id) {
                        case "mh_T_vc_id":
                        case "mh_ss_T_vc_id":
                        case "mh_T_cv_id":
                        case "mh_ss_T_cv_id":
                            colorText = getResources().getString(R.string.mh_T_color_text);
                            marginLeft = getResources().getDimensionPixelSize(R.dimen.mh_padding_left);
                            break;
                        case "mh_n_T_vc_id":
                        case "mh_ss_n_T_vc_id":
                        case "mh_n_T_cv_id":
                        case "mh_ss_n_T_cv_id":
                            colorText = getResources().getString(R.string.mh_n_T_color_text);
                            marginLeft = getResources().getDimensionPixelSize(R.dimen.mh_n_padding_left);
                            break;
                        case "tn_mh_T_vc_id":
                        case "tn_ss_mh_T_vc_id":
                        case "tn_mh_T_cv_id":
                        case "tn_ss_mh_T_cv_id":
                            colorText = getResources().getString(R.string.tn_mh_T_color_text);
                            marginLeft = getResources().getDimensionPixelSize(R.dimen.tn_mh_padding_left);
                            break;
                        case "tn_mh_n_T_vc_id":
                        case "tn_ss_mh_n_T_vc_id":
                        case "tn_mh_n_T_cv_id":
                        case "tn_ss_mh_n_T_cv_id":
                            colorText = getResources().getString(R.string.tn_mh_n_T_color_text);
                            marginLeft = getResources().getDimensionPixelSize(R.dimen.tn_mh_n_padding_left);
                            break;
                        case "tn_T_vc_id":
                        case "tn_ss_T_vc_id":
                        case "tn_T_cv_id":
                        case "tn_ss_T_cv_id":
                            colorText = getResources().getString(R.string.tn_T_color_text);
                            marginLeft = getResources().getDimensionPixelSize(R.dimen.tn_padding_left);
                            break;
                        case "tn_n_T_vc_id":
                        case "tn_ss_n_T_vc_id":
                        case "tn_n_T_cv_id":
                        case "tn_ss_n_T_cv_id":
                            colorText = getResources().getString(R.string.tn_n_T_color_text);
                            marginLeft = getResources().getDimensionPixelSize(R.dimen.tn_n_padding_left);
                            break;
                    }
                    color = Color.parseColor(colorText);
                    ss.setSpan(new ForegroundColorSpan(color), indexPosition, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // LeadingMarginSpan indents the paragraphs the span covers by marginLeft
                    // pixels, which gives the nesting depth of each kind of line.
                    ss.setSpan(new LeadingMarginSpan.Standard(marginLeft), indexPosition, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            // startPos moves to the newline just handled. When no newline is left, endPos becomes
            // the last index, so the text after the final newline still gets a pass. For "a\nb\nc"
            // the passes use elements 0, 1 and 2. For "a\nb\n" the loop stops after element 1,
            // because startPos reaches the last index.
            startPos = endPos;
            if (endPos == meaning.length() - 1)
                break;
            else
                endPos = meaning.indexOf("\n", startPos + 1);
            if (endPos == -1)
                endPos = meaning.length() - 1;
        }
    }

    /**
     * Fills this view from one Word. Call it once per view, because each call appends another set
     * of voice controls to llSpeak. clickable chooses whether spans report taps to click.
     */
    public void init(final Word word, final boolean clickable) {
        tvDictName.setText(mapCustomNames.get(word.getDictName()));
        // A null or "m" sequence strips HTML, "h" keeps styling through setClickableSpanStyle, and
        // "x" strips XDXF. Any other sequence leaves tvMeaning's text unchanged.
        if(word.getSameTypeSequence() == null || "m".contentEquals(word.getSameTypeSequence())) {
            SpannableString ss = new SpannableString(UIUtil.removeHtml4Span(word.getContent()));
            // The cleaned string is rebuilt here rather than read from ss; it must match the text
            // of ss exactly, or the span offsets will not line up.
            setClickableSpan(UIUtil.removeHtml4Span(word.getContent()), ss, clickable);
            tvMeaning.setText(ss);
            // LinkMovementMethod is what routes taps on ClickableSpans; without it the spans show
            // but do not respond.
            tvMeaning.setMovementMethod(LinkMovementMethod.getInstance());
        } else if(word.getSameTypeSequence() != null && "h".contentEquals(word.getSameTypeSequence())) {
            SpannableString ss = new SpannableString(UIUtil.getNormalizeDisplayH(word.getContent()));
            setClickableSpanStyle(word.getContent(),UIUtil.getNormalizeDisplayH(word.getContent()),ss, clickable);
            tvMeaning.setText(ss);
            tvMeaning.setMovementMethod(LinkMovementMethod.getInstance());
        } else if(word.getSameTypeSequence() == null || "x".contentEquals(word.getSameTypeSequence())) {
            SpannableString ss = new SpannableString(UIUtil.removeXdxf4Span(word.getContent()));
            setClickableSpan(UIUtil.removeXdxf4Span(word.getContent()), ss, clickable);
            tvMeaning.setText(ss);
            tvMeaning.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // For dictionary "D1" and row "D1,it,CH", country becomes "it" and voices become ["it",
        // "CH"]. Matching uses startsWith, so a row for a longer name with the same prefix also
        // matches. With several matching rows the voices pile up, and country comes from the last
        // row.
        List<String> voices = new ArrayList<>();
        String country = "";
        for (String voicePair : voiceMappings) {
            if (voicePair.startsWith(word.getDictName())) {
                String[] dictVoiceSupported = voicePair.split(",");
                for (int i = 0; i < dictVoiceSupported.length; i++) {
                    if (i > 0) {
                        voices.add(dictVoiceSupported[i]);
                    }
                    if (i == 1) {
                        country = dictVoiceSupported[i];
                    }
                }
            }
        }
        int voiceSize = getResources().getDimensionPixelSize(R.dimen.voice_size);

        final String currentLanguage = country;
        // Tapping the text speaks the matched word in the base language only.
        tvMeaning.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Locale locale = new Locale(currentLanguage);
                // On missing data or an unsupported language, a toast is shown and the TTS data
                // installer is started. Any exception from startActivity, such as there being no
                // installer, is ignored.
                if (ttsp.isLanguageAvailable(locale) == TextToSpeech.LANG_MISSING_DATA
                        || ttsp.isLanguageAvailable(locale) == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Toast.makeText(getContext(),
                            getResources().getString(R.string.language_not_supported), Toast.LENGTH_LONG).show();
                    try {
                        Intent installIntent = new Intent();
                        installIntent.setAction(
                                TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                        getContext().startActivity(installIntent);
                    } catch (Exception ex) {
                    }
                } else {
                    float speechRate = userConfig.getSpeechRate();
                    ttsp.setLanguage(locale);
                    ttsp.setSpeechRate(speechRate);
                    // When the volume is muted, this handler stays silent; the speaker icons show
                    // a toast instead.
                    if (!Utils.checkVolumeMute(getContext())) {
                        // API 21 and above use the four-argument speak with no params or utterance
                        // id. QUEUE_FLUSH cuts off anything already being spoken.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            ttsp.speak(word.getMatched(), TextToSpeech.QUEUE_FLUSH, null, null);
                        } else {
                            //noinspection deprecation
                            ttsp.speak(word.getMatched(), TextToSpeech.QUEUE_FLUSH, null);
                        }
                    }
                }
            }
        });
        // Each voice gets a text label followed by a speaker icon in llSpeak, in the order of the
        // mapping row.
        for (String voice : voices) {
            TextView tvLang = new TextView(getContext());
            tvLang.setText(voice);
            LinearLayout.LayoutParams langParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tvLang.setGravity(Gravity.CENTER_VERTICAL);
            langParam.gravity = Gravity.CENTER_VERTICAL;
            tvLang.setLayoutParams(langParam);
            llSpeak.addView(tvLang);
            final ImageView iv = new ImageView(getContext());
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(voiceSize, voiceSize);
            iconParams.gravity = Gravity.CENTER_VERTICAL;
            iv.setLayoutParams(iconParams);
            iv.setImageResource(R.drawable.ic_volume_up);
            llSpeak.addView(iv);
            final Locale locale;
            // A voice equal to the base language gives a plain language locale. Any other voice is
            // used as the country part, so "CH" with base "it" gives Locale("it", "CH").
            if (currentLanguage.contentEquals(voice))
                locale = new Locale(currentLanguage);
            else
                locale = new Locale(currentLanguage, voice);
            iv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The icon animates on every tap, even when the language then turns out to be
                    // unavailable.
                    Utils.setAnimation(getContext(), iv);
                    if (ttsp.isLanguageAvailable(locale) == TextToSpeech.LANG_MISSING_DATA
                            || ttsp.isLanguageAvailable(locale) == TextToSpeech.LANG_NOT_SUPPORTED) {
                        Toast.makeText(getContext(),
                                getResources().getString(R.string.language_not_supported), Toast.LENGTH_LONG).show();
                        try {
                            Intent installIntent = new Intent();
                            installIntent.setAction(
                                    TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                            getContext().startActivity(installIntent);
                        } catch (Exception ex) {
                        }
                    } else {
                        float speechRate = userConfig.getSpeechRate();
                        ttsp.setLanguage(locale);
                        ttsp.setSpeechRate(speechRate);
                        if (Utils.checkVolumeMute(getContext())) {
                            Toast.makeText(getContext(), getContext().getString(R.string.volume_is_off),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                ttsp.speak(word.getMatched(), TextToSpeech.QUEUE_FLUSH, null, null);
                            } else {
                                //noinspection deprecation
                                ttsp.speak(word.getMatched(), TextToSpeech.QUEUE_FLUSH, null);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Receives a tapped word and the phrases that follow it. With tokenList ["run", "run fast"]
     * and word "to", the choices are "to", "to run" and "to run fast". A single choice skips the
     * list and looks the word up at once.
     */
    @Override
    public void click(final String word, ArrayList<String> tokenList) {
        // The chooser dialog is built before the branch, but it is only shown when there is more
        // than one choice.
        final Dialog d = new Dialog(getContext());
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.suggest_words_dialog);

        final ArrayList<String> dataList = new ArrayList<>();
        dataList.add(word);
        for (String s : tokenList)
            dataList.add(word + " " + s);
        if (dataList.size() == 1) {
            // Nested entry views have no dictions, so taps that reach this point in them end here.
            if (dictions == null) return;
            final List<Word> words = dictions.lookupRawWordInDicts(word);
            if (words.size() <= 0) {
                Toast.makeText(getContext(), String.format(getResources().getString(R.string.word_not_found), word), Toast.LENGTH_SHORT).show();
                return;
            }

            // The same sheet serves every lookup, so its old entries are removed first.
            LinearLayout llWordDetail = contextDictionaryDialog.findViewById(R.id.ll_word_detail);
            contextDictionaryDialog.setCancelable(false);
            llWordDetail.removeAllViews();

            int idx = 0;
            for (Word w : words) {
                // Nested entries share the speech engine and get init(w, false), so their spans
                // carry no delegate.
                WordDetailItemView wordDetailItemView = new WordDetailItemView(getContext(), null, ttsp);
                wordDetailItemView.init(w, false);
                // Inserting at a growing index keeps entries in the order the lookup returned
                // them.
                llWordDetail.addView(wordDetailItemView, idx);
                idx++;
            }
            final ImageView ivClose = contextDictionaryDialog.findViewById(R.id.close_button);
            final ImageView ivMaximized = contextDictionaryDialog.findViewById(R.id.iv_maximized);
            final ImageView ivCollapse = contextDictionaryDialog.findViewById(R.id.iv_picture_collapse);

            TextView tvWord = contextDictionaryDialog.findViewById(R.id.tv_word);
            tvWord.setText(word);
            ivClose.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    contextDictionaryDialog.dismiss();
                }
            });

            // Maximize opens WordDetailActivity for the first result only, passing its fields as
            // extras.
            ivMaximized.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (words.size() <= 0)
                        return;
                    Word word = words.get(0);
                    Intent intent = new Intent(getContext(), WordDetailActivity.class);
                    intent.putExtra("activity_title", word.getMatched());
                    intent.putExtra("word_content", word.getContent());
                    intent.putExtra("word", word.getMatched());
                    intent.putExtra("dict_name", word.getDictName());
                    intent.putExtra("same_type_sequence", word.getSameTypeSequence());
                    intent.putExtra("definition", word.getDefinition());
                    getContext().startActivity(intent);
                }
            });
            ImageView imageResult = contextDictionaryDialog.findViewById(R.id.img_result_picture);
            TextView tvPictureTitle = contextDictionaryDialog.findViewById(R.id.picture_dict_title);
            TextView tvGoogleCopyright = contextDictionaryDialog.findViewById(R.id.google_copyright);
            // The placeholder and the error image are the same drawable, so a failed load looks
            // the same as one still pending.
            RequestOptions requestOptions = new RequestOptions()
                    .centerCrop()
                    .placeholder(R.drawable.icn_imageunavailable)
                    .error(R.drawable.icn_imageunavailable);
            try {
                Uri uri = Uri.parse(TTMA_SEARCH_URI + URLEncoder.encode(word, "UTF-8"));
                Glide.with(getContext())
                        .load(uri)
                        .apply(requestOptions)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                // Returning false lets Glide go on and set the error drawable.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                // An animated picture comes as another Drawable; it is shown as it is.
                                if (!(resource instanceof BitmapDrawable)) {
                                    return false;
                                }
                                Bitmap bitmap = ((BitmapDrawable) resource).getBitmap();
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                stream.toByteArray();
                                // Returning false lets Glide put the drawable into imageResult as
                                // usual.
                                return false;
                            }
                        })
                        .into(imageResult);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The title and the collapse icon both show or hide the picture and its attribution
            // text together. The icon drawables are the reverse of toggle's: icn_expand here means
            // the picture is visible. These listeners are replaced on each lookup, so only the
            // latest ones act.
            tvPictureTitle.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (imageResult.getVisibility() == View.GONE) {
                        tvGoogleCopyright.setVisibility(VISIBLE);
                        imageResult.setVisibility(VISIBLE);
                        ivCollapse.setImageResource(R.drawable.icn_expand);
                    } else {
                        tvGoogleCopyright.setVisibility(View.GONE);
                        imageResult.setVisibility(GONE);
                        ivCollapse.setImageResource(R.drawable.ic_show);
                    }
                }
            });

            ivCollapse.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (imageResult.getVisibility() == View.GONE) {
                        tvGoogleCopyright.setVisibility(VISIBLE);
                        imageResult.setVisibility(VISIBLE);
                        ivCollapse.setImageResource(R.drawable.icn_expand);
                    } else {
                        tvGoogleCopyright.setVisibility(View.GONE);
                        imageResult.setVisibility(GONE);
                        ivCollapse.setImageResource(R.drawable.ic_show);
                    }
                }
            });
            // Forcing STATE_EXPANDED opens the whole sheet at once rather than at its peek height.
            contextDictionaryDialog.show();
            contextDictionaryDialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        } else {
            // Each choice is shown as plain text in a simple_list_item_1 row, in dataList order.
            ListView lvWords = d.findViewById(R.id.lv_words_selection);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, dataList);
            lvWords.setAdapter(adapter);
            lvWords.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The chooser closes before the lookup, so a phrase with no match leaves only
                    // the toast.
                    d.dismiss();
                    if (dictions == null)
                        return;
                    // From here the single-word path repeats, using the chosen phrase both for the
                    // lookup and for the picture.
                    final List<Word> words = dictions.lookupRawWordInDicts(dataList.get(position));
                    if (words.size() <= 0) {
                        Toast.makeText(getContext(), String.format(getResources().getString(R.string.word_not_found), dataList.get(position)), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    LinearLayout llWordDetail = contextDictionaryDialog.findViewById(R.id.ll_word_detail);
                    contextDictionaryDialog.setCancelable(false);
                    llWordDetail.removeAllViews();
                    int idx = 0;
                    for (Word w : words) {
                        WordDetailItemView wordDetailItemView = new WordDetailItemView(getContext(), null, ttsp);
                        wordDetailItemView.init(w, false);
                        llWordDetail.addView(wordDetailItemView, idx);
                        idx++;
                    }
                    final ImageView ivClose = contextDictionaryDialog.findViewById(R.id.close_button);
                    final ImageView ivMaximized = contextDictionaryDialog.findViewById(R.id.iv_maximized);
                    final ImageView ivCollapse = contextDictionaryDialog.findViewById(R.id.iv_picture_collapse);
                    TextView tvWord = contextDictionaryDialog.findViewById(R.id.tv_word);
                    tvWord.setText(dataList.get(position));
                    ivClose.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            contextDictionaryDialog.dismiss();
                        }
                    });

                    ivMaximized.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (words.size() <= 0)
                                return;
                            Word word = words.get(0);
                            Intent intent = new Intent(getContext(), WordDetailActivity.class);
                            intent.putExtra("activity_title", word.getMatched());
                            intent.putExtra("word_content", word.getContent());
                            intent.putExtra("word", word.getMatched());
                            intent.putExtra("dict_name", word.getDictName());
                            intent.putExtra("same_type_sequence", word.getSameTypeSequence());
                            intent.putExtra("definition", word.getDefinition());
                            getContext().startActivity(intent);
                        }
                    });
                    ImageView imageResult = contextDictionaryDialog.findViewById(R.id.img_result_picture);
                    TextView tvPictureTitle = contextDictionaryDialog.findViewById(R.id.picture_dict_title);
                    TextView tvGoogleCopyright = contextDictionaryDialog.findViewById(R.id.google_copyright);
                    RequestOptions requestOptions = new RequestOptions()
                            .centerCrop()
                            .placeholder(R.drawable.icn_imageunavailable)
                            .error(R.drawable.icn_imageunavailable);
                    try {
                        Uri uri = Uri.parse(TTMA_SEARCH_URI + URLEncoder.encode(dataList.get(position), "UTF-8"));
                        Glide.with(getContext())
                                .load(uri)
                                .apply(requestOptions)
                                .listener(new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                        if (!(resource instanceof BitmapDrawable)) {
                                            return false;
                                        }
                                        Bitmap bitmap = ((BitmapDrawable) resource).getBitmap();
                                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                        stream.toByteArray();
                                        return false;
                                    }
                                })
                                .into(imageResult);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    tvPictureTitle.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (imageResult.getVisibility() == View.GONE) {
                                tvGoogleCopyright.setVisibility(VISIBLE);
                                imageResult.setVisibility(VISIBLE);
                                ivCollapse.setImageResource(R.drawable.icn_expand);
                            } else {
                                tvGoogleCopyright.setVisibility(View.GONE);
                                imageResult.setVisibility(GONE);
                                ivCollapse.setImageResource(R.drawable.ic_show);
                            }
                        }
                    });

                    ivCollapse.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (imageResult.getVisibility() == View.GONE) {
                                tvGoogleCopyright.setVisibility(VISIBLE);
                                imageResult.setVisibility(VISIBLE);
                                ivCollapse.setImageResource(R.drawable.icn_expand);
                            } else {
                                tvGoogleCopyright.setVisibility(View.GONE);
                                imageResult.setVisibility(GONE);
                                ivCollapse.setImageResource(R.drawable.ic_show);
                            }
                        }
                    });
                    contextDictionaryDialog.show();
                    contextDictionaryDialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);

                }
            });
            // The bottom sheet opens only later, from the item click handler.
            d.show();
        }

    }

    /**
     * Dismisses the sheet when this view leaves the window, so it does not outlive the view; a
     * dialog still showing after its window is gone is reported as a leaked window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (contextDictionaryDialog != null && contextDictionaryDialog.isShowing()) {
            contextDictionaryDialog.dismiss();
        }
    }


}
