/*
 * Fills one home-screen row from a TSHistory record and wires its taps. The constructor inflates
 * the row layout into this horizontal LinearLayout and keeps the three child views. initData must
 * come after it, since it sets the text, picks the icon and installs the listeners on those views.
 * The icon's listener flips the record's type in memory, writes it through the DBHelper given to
 * the constructor, redraws the icon from the new type and then tells the optional refresher.
 * Tapping the word or the meaning opens the detail screen, with the record's fields as extras.
 */
package com.landetia.recommended.vietnameseitaliandictionary.view;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landetia.recommended.vietnameseitaliandictionary.DictionaryConstants;
import com.landetia.recommended.vietnameseitaliandictionary.R;
import com.landetia.recommended.vietnameseitaliandictionary.WordDetailActivity;
import com.landetia.recommended.vietnameseitaliandictionary.adapter.FlashCardRefresher;
import com.landetia.recommended.vietnameseitaliandictionary.model.DBHelper;
import com.landetia.recommended.vietnameseitaliandictionary.model.TSHistory;
import com.landetia.recommended.vietnameseitaliandictionary.util.UIUtil;
import com.landetia.recommended.vietnameseitaliandictionary.util.Utils;

import org.jsoup.internal.StringUtil;

/**
 * One recent word on the home screen: the word, a short meaning and the favourite icon. Tapping
 * the text opens WordDetailActivity; tapping the icon moves the word between History (1) and
 * Favorites (2).
 */
public class WordRowItemView extends LinearLayout {
    private TextView tvWord;
    private TextView tvMeaning;
    private ImageView ivFavorite;
    private DBHelper mydb;
    private TSHistory history;
    /**
     * Optional; told after each move between History and Favorites.
     */
    public FlashCardRefresher refresher;

    /**
     * mydb is read only by the favourite toggle, so it has to be non-null by the time that icon is
     * tapped.
     */
    public WordRowItemView(Context context, AttributeSet attrs, DBHelper mydb) {
        super(context, attrs);
        this.mydb = mydb;
        setOrientation(LinearLayout.HORIZONTAL);
        // Inflating with attachToRoot true makes this view the parent of the layout's children,
        // which is why findViewById on this view finds them right after.
        LayoutInflater.from(context).inflate(R.layout.view_word_row_item, this, true);
        tvWord = findViewById(R.id.view_word_row_item_word);
        tvMeaning = findViewById(R.id.view_word_row_item_meaning);
        ivFavorite = findViewById(R.id.view_word_row_item_favorite);
    }

    /**
     * Must run before any tap. The listeners and showFavoriteIcon all read the record set here,
     * and a later call replaces the listeners, so taps then act on the new record.
     */
    public void initData(final TSHistory history) {
        this.history = history;
        tvWord.setText(history.getWord());

        // Shortened the way the history lists do it: "h" and "m" use their own short forms, other
        // content is read as HTML and cut at a word boundary after 120 characters.
        if (history.getSameTypeSequence() != null && history.getWordMeaning() != null) {
            if ("h".contentEquals(history.getSameTypeSequence())) {
                tvMeaning.setText(UIUtil.getShortDisplayH(history.getWordMeaning()));
            } else if ("m".contentEquals(history.getSameTypeSequence())) {
                tvMeaning.setText(UIUtil.getShortDisplayM(history.getWordMeaning()));
            }
        } else if (history.getWordMeaning() != null) {
            // FROM_HTML_MODE_LEGACY exists only from API 24 (N). Older devices use the
            // one-argument fromHtml, which parses in the same legacy way. Either way the plain
            // text has its whitespace runs collapsed before it is cut to MAX_DISPLAY_LENGTH.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                tvMeaning.setText(UIUtil.subString(StringUtil.normaliseWhitespace(Html.fromHtml(history.getWordMeaning(), Html.FROM_HTML_MODE_LEGACY).toString()), DictionaryConstants.MAX_DISPLAY_LENGTH));
            } else {
                tvMeaning.setText(UIUtil.subString(StringUtil.normaliseWhitespace(Html.fromHtml(history.getWordMeaning()).toString()), DictionaryConstants.MAX_DISPLAY_LENGTH));
            }
        } else {
            // With no meaning at all the row shows an empty line under the word instead of any
            // earlier text.
            tvMeaning.setText("");
        }

        showFavoriteIcon();

        // One listener serves both text views, so either tap opens the same detail screen. The
        // word goes in twice, once as the title and once as the word.
        OnClickListener openDetail = new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), WordDetailActivity.class);
                intent.putExtra("activity_title", history.getWord());
                intent.putExtra("word_content", history.getWordMeaning());
                intent.putExtra("word", history.getWord());
                intent.putExtra("dict_name", history.getDictName());
                intent.putExtra("same_type_sequence", history.getSameTypeSequence());
                intent.putExtra("definition", history.getDefinition());
                // NEW_TASK lets startActivity work when getContext() is not an Activity. CLEAR_TOP
                // brings back an existing WordDetailActivity in the task and finishes anything
                // above it, so repeated taps do not stack copies.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }
        };
        tvWord.setOnClickListener(openDetail);
        tvMeaning.setOnClickListener(openDetail);

        ivFavorite.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The type is changed in memory first, so the database write and showFavoriteIcon
                // below both read the new value.
                Utils.setAnimation(getContext(), ivFavorite);
                // A favourite goes back to History; any other word becomes a favourite.
                if (history.getType() == DBHelper.DB_FAVORITE_TYPE) {
                    history.setType(DBHelper.DB_HISTORY_TYPE);
                } else {
                    history.setType(DBHelper.DB_FAVORITE_TYPE);
                }
                // The write comes before the refresh, so a refresher that reloads from the
                // database already sees the new type.
                mydb.updateTypeHistory(history.getWord(), history.getType());
                showFavoriteIcon();
                if (refresher != null) {
                    refresher.refresh();
                }
            }
        });
    }

    /**
     * Any type other than DB_FAVORITE_TYPE, History or any other folder, shows the plain star.
     */
    private void showFavoriteIcon() {
        ivFavorite.setImageResource(history.getType() == DBHelper.DB_FAVORITE_TYPE ? R.drawable.icn_favorite : R.drawable.icn_star);
    }
}
