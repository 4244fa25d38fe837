/*
 * Fills a list view with words; each row shows the word, a short description and a favorite icon.
 * Rows reuse a ViewHolder kept in the row's tag, and each bind sets new listeners that capture the
 * current word. Tapping the word or the description hands the Word to the optional
 * WordDetailRefresher instead of opening a screen. Tapping the icon flips the word between
 * favorite and history and writes it through DBHelper.
 */
package com.landetia.recommended.vietnameseitaliandictionary.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.landetia.recommended.vietnameseitaliandictionary.R;
import com.landetia.recommended.vietnameseitaliandictionary.model.DBHelper;
import com.landetia.recommended.vietnameseitaliandictionary.model.Word;
import com.landetia.recommended.vietnameseitaliandictionary.util.Constants;
import com.landetia.recommended.vietnameseitaliandictionary.util.UIUtil;

import java.util.ArrayList;
import java.util.Date;

import org.jsoup.internal.StringUtil;

public class WordsInstantAdapter extends BaseAdapter {

    Context context;
    private ArrayList<Word> mDataModels;
    private DBHelper mydb;
    /**
     * Optional; it receives the tapped word, and taps on the text do nothing while it is null.
     */
    public WordDetailRefresher refresher;

    public WordsInstantAdapter(Context context, ArrayList<Word> data) {
        this.context = context;
        this.mDataModels = data;
        this.mydb = new DBHelper(context);
    }

    @Override
    public int getCount() {
        return mDataModels.size();
    }

    @Override
    public Object getItem(int position) {
        return mDataModels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids are not stable when the data changes.
        return position;
    }

    private static class ViewHolder {
        TextView txtWord;
        TextView txtShortDesc;
        ImageView icon;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        final Word word = mDataModels.get(position);

        final ViewHolder viewHolder;

        // A row is inflated only when no view is offered for reuse. Its child views are looked up
        // once and kept in the tag.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.bookmark_listview_item, parent, false);

            viewHolder.txtWord = convertView.findViewById(R.id.listview_item_title);
            viewHolder.txtShortDesc = convertView.findViewById(R.id.listview_item_short_description);
            viewHolder.icon = convertView.findViewById(R.id.listview_image);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Listeners are replaced on every bind so that a reused row reports the word at its
        // current position.
        viewHolder.txtWord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (refresher != null) {
                    refresher.viewDetail(word);
                }
            }
        });

        viewHolder.txtShortDesc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (refresher != null) {
                    refresher.viewDetail(word);
                }
            }
        });

        viewHolder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggle between favorite (2) and bookmark (1)
                if (word.getType() == DBHelper.DB_FAVORITE_TYPE) {
                    // A favorite returns to history type with the star icon; any other type
                    // becomes favorite with the favorite icon.
                    word.setType(DBHelper.DB_HISTORY_TYPE);
                    word.setImageSource(R.drawable.icn_star);
                } else {
                    word.setImageSource(R.drawable.icn_favorite);
                    word.setType(DBHelper.DB_FAVORITE_TYPE);
                }

                // Persists the new type with the current time. The Word in the list changes too,
                // so later binds show the same icon; no refresher is called after this.
                mydb.insertOrUpdateHistory(word.getDictName(), word.getMatched(), word.getContent(), "", "",
                        new Date().getTime(), word.getType(), word.getDefinition(), word.getPronunciation(), word.getSameTypeSequence());

                viewHolder.icon.setImageResource(word.getImageSource());
            }
        });

        viewHolder.txtWord.setText(word.getMatched());
        // Cases are checked in order. Null content gives an empty description, which also clears a
        // reused row. Sequence types "h" and "m" then use their helpers. Anything else is parsed
        // as HTML into plain text, its whitespace collapsed, and cut to MAX_MEANING_LENGTH.
        if (word.getContent() == null) {
            viewHolder.txtShortDesc.setText("");
        } else if ("h".equals(word.getSameTypeSequence())) {
            viewHolder.txtShortDesc.setText(UIUtil.getShortDisplayH(word.getContent()));
        } else if ("m".equals(word.getSameTypeSequence())) {
            viewHolder.txtShortDesc.setText(UIUtil.getShortDisplayM(word.getContent()));
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            viewHolder.txtShortDesc.setText(UIUtil.subString(StringUtil.normaliseWhitespace(Html.fromHtml(word.getContent(), Html.FROM_HTML_MODE_LEGACY).toString()), Constants.MAX_MEANING_LENGTH));
        } else {
            viewHolder.txtShortDesc.setText(UIUtil.subString(StringUtil.normaliseWhitespace(Html.fromHtml(word.getContent()).toString()), Constants.MAX_MEANING_LENGTH));
        }

        viewHolder.icon.setImageResource(word.getImageSource());

        return convertView;
    }
}
