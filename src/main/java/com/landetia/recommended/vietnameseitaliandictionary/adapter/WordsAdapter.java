/*
 * Fills a list view with saved words; each row shows the word, a short description and an icon
 * that toggles the word between favorite and plain history. Rows are reused through a ViewHolder
 * kept in the row's tag. Every bind sets new click listeners that capture the current word.
 * Tapping the word or the description opens WordDetailActivity with the word's fields as extras.
 * Tapping the icon changes the Word object, writes it back through DBHelper and calls the optional
 * refresher so the owning screen can update.
 */
package com.landetia.recommended.vietnameseitaliandictionary.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.landetia.recommended.vietnameseitaliandictionary.R;
import com.landetia.recommended.vietnameseitaliandictionary.WordDetailActivity;
import com.landetia.recommended.vietnameseitaliandictionary.model.DBHelper;
import com.landetia.recommended.vietnameseitaliandictionary.model.Word;
import com.landetia.recommended.vietnameseitaliandictionary.util.Constants;
import com.landetia.recommended.vietnameseitaliandictionary.util.UIUtil;
import com.landetia.recommended.vietnameseitaliandictionary.util.Utils;

import java.util.ArrayList;
import java.util.Date;

import org.jsoup.internal.StringUtil;

public class WordsAdapter extends BaseAdapter {

    Context context;
    private ArrayList<Word> mDataModels;
    private DBHelper mydb;
    /**
     * Optional; when set, its refresh() runs after every favorite toggle.
     */
    public FlashCardRefresher refresher;

    public WordsAdapter(Context context, ArrayList<Word> data) {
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
        // The position doubles as the id, so ids shift when rows are inserted or removed.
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

        // A new row is inflated only when the list offers no view to reuse. Its child views are
        // looked up once and kept in the tag, so later binds skip findViewById.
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

        // Listeners are replaced on each bind so that a reused row acts on the word at its current
        // position.
        viewHolder.txtWord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, WordDetailActivity.class);
                intent.putExtra(Constants.ACTIVITY_TITLE, word.getMatched());
                intent.putExtra(Constants.WORD_CONTENT, word.getContent());
                intent.putExtra(Constants.WORD, word.getMatched());
                intent.putExtra(Constants.DICT_NAME, word.getDictName());
                intent.putExtra(Constants.DEFINITION, word.getDefinition());
                intent.putExtra(Constants.SAME_TYPE_SEQUENCE, word.getSameTypeSequence());
                // CLEAR_TOP reuses an existing detail screen and removes any screens above it;
                // NEW_TASK allows the start from a context that is not an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });

        viewHolder.txtShortDesc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, WordDetailActivity.class);
                intent.putExtra(Constants.ACTIVITY_TITLE, word.getMatched());
                intent.putExtra(Constants.WORD_CONTENT, word.getContent());
                intent.putExtra(Constants.WORD, word.getMatched());
                intent.putExtra(Constants.DICT_NAME, word.getDictName());
                intent.putExtra(Constants.DEFINITION, word.getDefinition());
                intent.putExtra(Constants.SAME_TYPE_SEQUENCE, word.getSameTypeSequence());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });

        viewHolder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The icon animation starts first. Then the type flips: a favorite drops to
                // history type with the star icon, and any other type becomes favorite.
                Utils.setAnimation(context, viewHolder.icon);
                // Toggle between favorite (2) and bookmark (1)
                if (word.getType() == DBHelper.DB_FAVORITE_TYPE) {
                    word.setType(DBHelper.DB_HISTORY_TYPE);
                    word.setImageSource(R.drawable.icn_star);
                } else {
                    word.setImageSource(R.drawable.icn_favorite);
                    word.setType(DBHelper.DB_FAVORITE_TYPE);
                }

                // Persists the new type with the current time. The Word in the list is changed as
                // well, so later binds of this row show the new icon.
                mydb.insertOrUpdateHistory(word.getDictName(), word.getMatched(), word.getContent(), "", "",
                        new Date().getTime(), word.getType(), word.getDefinition(), word.getPronunciation(), word.getSameTypeSequence());

                // The icon is set directly here because the adapter is not notified of the change.
                viewHolder.icon.setImageResource(word.getImageSource());

                if (refresher != null) {
                    refresher.refresh();
                }
            }
        });

        viewHolder.txtWord.setText(word.getMatched());
        // Sequence types "h" and "m" use their own short-display helpers. Any other content is
        // parsed as HTML into plain text, its whitespace collapsed, then cut to
        // MAX_MEANING_LENGTH.
        if (("h".equals(word.getSameTypeSequence()) || "m".equals(word.getSameTypeSequence()))
                && word.getContent() != null) {
            if ("h".contentEquals(word.getSameTypeSequence())) {
                viewHolder.txtShortDesc.setText(UIUtil.getShortDisplayH(word.getContent()));
            } else if ("m".contentEquals(word.getSameTypeSequence())) {
                viewHolder.txtShortDesc.setText(UIUtil.getShortDisplayM(word.getContent()));
            }
        } else if (word.getContent() != null) {
            // Html.fromHtml with a mode flag exists only from API 24; older versions use the
            // single-argument form.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                viewHolder.txtShortDesc.setText(UIUtil.subString(StringUtil.normaliseWhitespace(Html.fromHtml(word.getContent(), Html.FROM_HTML_MODE_LEGACY).toString()), Constants.MAX_MEANING_LENGTH));
            } else {
                viewHolder.txtShortDesc.setText(UIUtil.subString(StringUtil.normaliseWhitespace(Html.fromHtml(word.getContent()).toString()), Constants.MAX_MEANING_LENGTH));
            }
        } else if (word.getContent() == null) {
            // Null content clears the text so a reused row does not keep the previous word's
            // description.
            viewHolder.txtShortDesc.setText("");
        }

        // The icon comes from the drawable id stored on the word, so it reflects the last toggle.
        viewHolder.icon.setImageResource(word.getImageSource());

        return convertView;
    }
}
