/*
 * Shows a list of TSHistory entries as RecyclerView rows: a null entry in the list becomes a
 * loading row and any other entry becomes a word row. Each word row shows the word, a short
 * meaning built from the stored meaning according to its same-type sequence, and an image that is
 * decoded once per id and cached in a map. Taps on a row open the detail or flash card screen,
 * speak the word through the TextToSpeech engine held by the adapter, move the entry to another
 * history type, or delete it. Moves and deletes first write to the database through DBHelper, then
 * change the list and notify the RecyclerView. The list passed in is stored, not copied, so the
 * caller's list changes with it, and onDestroy should be called to stop the engine and close an
 * open delete dialog.
 */
package com.landetia.recommended.vietnameseitaliandictionary.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.landetia.recommended.vietnameseitaliandictionary.DictionaryConstants;
import com.landetia.recommended.vietnameseitaliandictionary.FlashCardActivity;
import com.landetia.recommended.vietnameseitaliandictionary.R;
import com.landetia.recommended.vietnameseitaliandictionary.WordDetailActivity;
import com.landetia.recommended.vietnameseitaliandictionary.model.DBHelper;
import com.landetia.recommended.vietnameseitaliandictionary.model.HistoryType;
import com.landetia.recommended.vietnameseitaliandictionary.model.TSHistory;
import com.landetia.recommended.vietnameseitaliandictionary.util.Constants;
import com.landetia.recommended.vietnameseitaliandictionary.util.UIUtil;
import com.landetia.recommended.vietnameseitaliandictionary.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jsoup.internal.StringUtil;

/**
 * The type Recycler view history adapter.
 */
public class RecyclerViewHistoryAdapter extends RecyclerView.Adapter {

    /**
     * The M context.
     */
    private Context mContext;
    /**
     * The M db helper.
     */
    private DBHelper mydb;
    /**
     * The M data models.
     */
    private ArrayList<TSHistory> mDataModels;
    /**
     * The Images.
     */
    private Map<Integer, Bitmap> images;
    /**
     * The Ttsp.
     */
    TextToSpeech ttsp;
    /**
     * getItemViewType returns this value for any non-null entry, and onCreateViewHolder inflates
     * the word layout for it.
     */
    private final int VIEW_TYPE_ITEM = 0;
    /**
     * getItemViewType returns this value for a null entry, and onCreateViewHolder inflates the
     * progress layout for it.
     */
    private final int VIEW_TYPE_LOADING = 1;
    /**
     * Receives the row position when the delete icon is tapped. The adapter removes nothing itself
     * on that tap, so any removal is up to this listener.
     */
    private OnDeleteClickListener listener;
    /**
     * Holds the last delete confirmation shown, so onDestroy can dismiss it if it is still open.
     * The move dialog is a local variable and is not kept here.
     */
    private AlertDialog dialog;
    /**
     * Optional. It is called after an entry moves to another history type; when it is null,
     * nothing outside the adapter is told.
     */
    public FragmentRefresher refresher;
    public LoadMoreDelegate loadMoreDelegate;
    /**
     * The Map voice defaults.
     */
    private Map<String, String> mapVoiceDefaults = new HashMap<String, String>();

    /**
     * Instantiates a new Recycler view history adapter.
     *
     * @param context    the context
     * @param dataModels the data models
     */
    public RecyclerViewHistoryAdapter(Context context, ArrayList<TSHistory> dataModels) {
        // This constructor leaves ttsp null and mapVoiceDefaults empty, so speak returns at once
        // and the speaker icon does nothing.
        images = new HashMap<>();
        mContext = context;
        mDataModels = dataModels;
        // Each adapter opens its own DBHelper on the given context, and every delete and move in
        // this class goes through it.
        mydb = new DBHelper(context);
    }

    /**
     * Instantiates a new Recycler view history adapter.
     *
     * @param context    the context
     * @param dataModels the data models
     * @param ttsp       the ttsp
     */
    public RecyclerViewHistoryAdapter(Context context, ArrayList<TSHistory> dataModels, TextToSpeech ttsp) {
        images = new HashMap<>();
        mContext = context;
        mDataModels = dataModels;
        mydb = new DBHelper(context);
        this.ttsp = ttsp;
        // Each entry must hold at least one comma. The text before it becomes the dictionary-name
        // key and the text after it becomes the language passed to new Locale in speak. For
        // example, "A,b" maps dictionary A to language b. Text after a second comma is ignored,
        // and a later entry with the same key replaces an earlier one.
        String[] dictVoiceDefault = mContext.getResources().getStringArray(R.array.dict_voice_defaults);
        for (int j = 0; j < dictVoiceDefault.length; j++) {
            String[] values = dictVoiceDefault[j].split(",");
            mapVoiceDefaults.put(values[0], values[1]);
        }

    }

    /**
     * Speak.
     *
     * @param tsHistory the ts history
     * @param speed     the speed
     */
    private void speak(TSHistory tsHistory, float speed) {
        // Without an engine nothing can be spoken, so the tap is ignored without any message.
        if (ttsp == null)
            return;
        if (tsHistory == null)
            return;

        // The locale comes from the dictionary's entry in mapVoiceDefaults when there is one, and
        // otherwise from the app's current configuration locale.
        Locale locale;
        if (mapVoiceDefaults.get(tsHistory.getDictName()) != null) {
            locale = new Locale(mapVoiceDefaults.get(tsHistory.getDictName()));
        } else {
            locale = mContext.getResources().getConfiguration().locale;
        }
        // Either result means this voice cannot speak. A toast is shown and the engine's
        // data-install screen is opened; any exception from startActivity, such as no activity
        // handling the action, is swallowed, and the word is not spoken.
        if ((ttsp.isLanguageAvailable(locale) == TextToSpeech.LANG_MISSING_DATA) ||
                (ttsp.isLanguageAvailable(locale) == TextToSpeech.LANG_NOT_SUPPORTED)) {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.language_not_supported), Toast.LENGTH_LONG).show();
            try {
                Intent installIntent = new Intent();
                installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                mContext.startActivity(installIntent);
            } catch (Exception ignored) {
            }
            return;
        }

        // Language and rate are set on the shared engine on every call, because the same engine
        // speaks words from different dictionaries at whatever speed the caller passes.
        ttsp.setLanguage(locale);
        ttsp.setSpeechRate(speed);

        // When the volume is muted, only a short toast appears and nothing is queued.
        if (Utils.checkVolumeMute(mContext)) {
            Toast.makeText(mContext, mContext.getString(R.string.volume_is_off), Toast.LENGTH_SHORT).show();
        } else {
            // API 21 added the speak overload that takes a Bundle and an utterance id, and older
            // versions use the HashMap overload. QUEUE_FLUSH drops anything still being spoken, so
            // tapping a second word cuts off the first.
            if (Build.VERSION.SDK_INT >= 21)
                ttsp.speak(tsHistory.getWord(), TextToSpeech.QUEUE_FLUSH, null, null);
            else ttsp.speak(tsHistory.getWord(), TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    /**
     * Add listener.
     *
     * @param listener the listener
     */
    public void addListener(OnDeleteClickListener listener) {
        // Only one listener is kept, and a later call replaces the earlier one.
        this.listener = listener;
    }

    /**
     * Delete history.
     *
     * @param position the position
     */
    public void deleteHistory(int position) {
        // The position must hold a non-null entry. Its database id is deleted first, then the
        // entry leaves the list.
        Integer historyId = mDataModels.get(position).getId();
        /* Delete history with id that was got above */
        mydb.deleteHistory(historyId);
        mDataModels.remove(position);
        // Rebinds every row, unlike removeItem, which notifies only the removed position.
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than VIEW_TYPE_ITEM gets the loading layout.
        if (viewType == VIEW_TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recycle_bookmark_item, parent, false);
            return new HistoryViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_loading, parent, false);
            return new LoadingViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder baseHolder, final int position) {
        // Only word rows receive content and listeners; loading rows are left as they were
        // inflated.
        if (baseHolder instanceof HistoryViewHolder) {
            final HistoryViewHolder holder = ((HistoryViewHolder) baseHolder);
            final TSHistory tsHistory = mDataModels.get(position);
            // A null entry here leaves the holder's views unset and returns before any listener is
            // attached.
            if (tsHistory == null) {
                notifyItemChanged(position, mDataModels.size());
                return;
            }
            String title = tsHistory.getWord();
            // The short meaning depends on the same-type sequence. "h" and "m" go to their own
            // UIUtil helpers. Any other value, including null, is parsed as HTML, flattened to
            // text, has its whitespace collapsed by jsoup and is cut to MAX_DISPLAY_LENGTH.
            if (tsHistory.getWordMeaning() != null) {
                String shortDisplay = "";
                // Calling equals on the literal keeps a null sequence from throwing and sends it
                // to the HTML branch.
                if ("h".equals(tsHistory.getSameTypeSequence())) {
                    shortDisplay = UIUtil.getShortDisplayH(tsHistory.getWordMeaning());
                    holder.meaningText.setText(shortDisplay);
                } else if ("m".equals(tsHistory.getSameTypeSequence())) {
                    shortDisplay = UIUtil.getShortDisplayM(tsHistory.getWordMeaning());
                    holder.meaningText.setText(shortDisplay);
                } else {
                    // On API 24 and later, FROM_HTML_MODE_LEGACY parses the same way as the
                    // one-argument fromHtml used below. For example, "<b>casa</b>   <i>house</i>"
                    // becomes "casa house" once tags are dropped and the run of spaces is
                    // collapsed.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        shortDisplay = StringUtil.normaliseWhitespace(Html.fromHtml(tsHistory.getWordMeaning(), Html.FROM_HTML_MODE_LEGACY).toString());
                        holder.meaningText.setText(UIUtil.subString(shortDisplay, DictionaryConstants.MAX_DISPLAY_LENGTH));
                    } else {
                        shortDisplay = StringUtil.normaliseWhitespace(Html.fromHtml(tsHistory.getWordMeaning()).toString());
                        holder.meaningText.setText(UIUtil.subString(shortDisplay, DictionaryConstants.MAX_DISPLAY_LENGTH));
                    }
                }
            }
            holder.wordText.setText(title);
            holder.historyItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
            holder.deleteImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at the tap, as rows above may have gone since binding.
                    // The listener must be set through addListener before a tap, because it is
                    // called without a null check.
                    listener.onDelete(holder.getAdapterPosition());
                }
            });
            // Each image is decoded once per entry id and kept in the images map for the life of
            // the adapter, so scrolling back to a row reuses its bitmap. Bitmaps are not removed
            // from the map when an entry is deleted or moved.
            if (tsHistory.getImageSource() != null) {
                if (!images.containsKey(tsHistory.getId())) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(tsHistory.getImageSource(), 0, tsHistory.getImageSource().length);
                    images.put(tsHistory.getId(), bitmap);
                }
                // Both branches set the scale type because holders are recycled between rows with
                // and without images. A real image is cropped to fill the view, while the
                // placeholder is fitted inside it.
                holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.imageView.setImageBitmap(images.get(tsHistory.getId()));
            } else {
                holder.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                holder.imageView.setImageResource(R.drawable.icn_imageunavailable);
            }
            // Send to flash card screen
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The flash card screen receives only the word and its history type. NEW_TASK
                    // lets mContext start it even when mContext is not an Activity.
                    Intent intent = new Intent(mContext, FlashCardActivity.class);
                    intent.putExtra(Constants.WORD, tsHistory.getWord());
                    intent.putExtra(Constants.HISTORY_TYPE, tsHistory.getType());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                }
            });
            // Speak the word
            holder.speakView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Plays the tap animation on the icon, then speaks at the normal rate of 1.0.
                    Utils.setAnimation(mContext, holder.speakView);
                    speak(tsHistory, 1.0f);
                }
            });

            holder.historyItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
            holder.meaningText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The meaning text and the word text open the same detail screen with the same
                    // extras, so a change to one listener has to be copied to the other.
                    Intent intent = new Intent(mContext, WordDetailActivity.class);
                    intent.putExtra(Constants.ACTIVITY_TITLE, tsHistory.getWord());
                    intent.putExtra(Constants.WORD_CONTENT, tsHistory.getWordMeaning());
                    intent.putExtra(Constants.WORD, tsHistory.getWord());
                    intent.putExtra(Constants.DICT_NAME, tsHistory.getDictName());
                    intent.putExtra(Constants.SAME_TYPE_SEQUENCE, tsHistory.getSameTypeSequence());
                    intent.putExtra(Constants.DEFINITION, tsHistory.getDefinition());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                }
            });
            holder.wordText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mContext, WordDetailActivity.class);
                    intent.putExtra(Constants.ACTIVITY_TITLE, tsHistory.getWord());
                    intent.putExtra(Constants.WORD_CONTENT, tsHistory.getWordMeaning());
                    intent.putExtra(Constants.WORD, tsHistory.getWord());
                    intent.putExtra(Constants.DICT_NAME, tsHistory.getDictName());
                    intent.putExtra(Constants.SAME_TYPE_SEQUENCE, tsHistory.getSameTypeSequence());
                    intent.putExtra(Constants.DEFINITION, tsHistory.getDefinition());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                }
            });
            // Move the word to another history type
            holder.ivMoveToFolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each tap builds a new dialog listing every history type from the database,
                    // so types added elsewhere show up without reloading the adapter.
                    Utils.setAnimation(mContext, holder.ivMoveToFolder);
                    final Dialog dialog = new Dialog(mContext);
                    dialog.setContentView(R.layout.history_type_dialog);
                    dialog.setTitle(mContext.getString(R.string.select_history_type));

                    ListView lvTypes = dialog.findViewById(R.id.lv_type_selection);
                    // Build the list of history types to choose from
                    final List<HistoryType> lstTypes = mydb.getAllHistoryTypes();
                    int num = lstTypes.size();
                    String[] texts = new String[num];
                    for (int i = 0; i < lstTypes.size(); i++) {
                        // add_to is a format string that takes one argument, filled here with the
                        // type's name.
                        texts[i] = String.format(mContext.getString(R.string.add_to), lstTypes.get(i).getName());
                    }
                    // The labels are copied into a list because that is what the ArrayAdapter is
                    // given here.
                    final ArrayList<String> saveTypeId = new ArrayList<>();
                    for (int j = 0; j < texts.length; j++) {
                        saveTypeId.add(texts[j]);
                    }
                    lvTypes.setAdapter(new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1, saveTypeId));
                    lvTypes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int selectPos, long l) {
                            // Update type again.
                            if (tsHistory.getType() != lstTypes.get(selectPos).getId().intValue()) {
                                mydb.updateTypeHistory(tsHistory.getWord(), lstTypes.get(selectPos).getId());
                                // Rows above may have gone since this row was bound, so its
                                // position is read now and checked before removing.
                                int current = holder.getAdapterPosition();
                                if (current < mDataModels.size()) {
                                    if (mDataModels.get(current) != null) {
                                        mDataModels.remove(current);
                                    }
                                }
                                dialog.dismiss();

                                // The refresher runs after the list has changed and before this
                                // adapter's own notify calls.
                                if (refresher != null) {
                                    refresher.refresh();
                                }
                                // notifyDataSetChanged comes after the item notifications and
                                // rebinds every row anyway.
                                notifyItemRemoved(current);
                                notifyItemRangeChanged(current, mDataModels.size());
                                notifyDataSetChanged();
                            } else {
                                dialog.dismiss();
                            }
                        }
                    });
                    dialog.show();
                }
            });

            // Delete history of word
            holder.ivDeleteHistory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Delete history
                    Utils.setAnimation(mContext, holder.ivDeleteHistory);
                    // The built dialog is kept in the field so onDestroy can close it; a second
                    // confirmation replaces the reference to the first.
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
                    dialog = dialogBuilder.setMessage(String.format(mContext.getResources().getString(R.string.remove_history), tsHistory.getWord()))
                            .setPositiveButton(mContext.getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The database row goes first, by id. Cancel closes the dialog
                                    // without touching the database or the list.
                                    mydb.deleteHistory(tsHistory.getId());
                                    // The entry is removed by object, not by index, so the right
                                    // row goes even if the list has shifted since binding. The
                                    // notify calls use the row's position as it is now.
                                    int current = holder.getAdapterPosition();
                                    mDataModels.remove(tsHistory);
                                    // notifyItemRangeChanged from current rebinds the rows below,
                                    // so the positions their listeners later read match the
                                    // shorter list.
                                    notifyItemRemoved(current);
                                    notifyItemRangeChanged(current, mDataModels.size());
                                    dialogInterface.dismiss();
                                }
                            }).setNegativeButton(mContext.getResources().getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            })
                            .show();
                }
            });
        } else if (baseHolder instanceof LoadingViewHolder) {
        }
    }

    /**
     * The type History view holder.
     */
    public static class HistoryViewHolder extends RecyclerView.ViewHolder {
        /**
         * The Item UI container.
         */
        public LinearLayout historyItem;
        /**
         * The Word text.
         */
        public TextView wordText;
        /**
         * The Meaning text.
         */
        public TextView meaningText;
        /**
         * The Delete image view.
         */
        public ImageView deleteImageView;
        /**
         * The Image view.
         */
        public ImageView imageView;
        /**
         * The Speak view.
         */
        public ImageView speakView;
        /**
         * The Iv move to folder.
         */
        public ImageView ivMoveToFolder;

        /**
         * The row's delete button, which asks for confirmation before removing the entry, unlike
         * deleteImageView, which hands the position to the listener.
         */
        public ImageView ivDeleteHistory;

        /**
         * Instantiates a new History view holder.
         *
         * @param v the v
         */
        public HistoryViewHolder(View v) {
            super(v);
            // Every child view is looked up once, when the holder is created, so binding a
            // recycled holder does not search the view tree again.
            historyItem = v.findViewById(R.id.history_item);
            wordText = v.findViewById(R.id.listview_item_title);
            meaningText = v.findViewById(R.id.listview_item_short_description);
            deleteImageView = v.findViewById(R.id.delete_icon);
            imageView = v.findViewById(R.id.listview_image);
            speakView = v.findViewById(R.id.listview_speak);
            ivMoveToFolder = v.findViewById(R.id.listview_move_to_folder);
            ivDeleteHistory = v.findViewById(R.id.listview_delete);
        }
    }

    /**
     * The type Loading view holder.
     */
    private class LoadingViewHolder extends RecyclerView.ViewHolder {
        /**
         * The Progress bar.
         */
        public ProgressBar progressBar;

        /**
         * Instantiates a new Loading view holder.
         *
         * @param itemView the item view
         */
        public LoadingViewHolder(View itemView) {
            // Keeps the progress bar from the loading layout; onBindViewHolder does nothing with
            // it.
            super(itemView);
            this.progressBar = itemView.findViewById(R.id.progressBar);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty instead of throwing.
        return mDataModels == null ? 0 : mDataModels.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The position must be within the list; a null entry there marks a loading row.
        return mDataModels.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    /**
     * Remove item.
     *
     * @param position the position
     */
    public void removeItem(int position) {
        // Unlike deleteHistory, the entry leaves the list before its database row is deleted, and
        // only the removed position is notified, so RecyclerView can animate that single removal.
        TSHistory item = mDataModels.get(position);
        mDataModels.remove(position);
        mydb.deleteHistory(item.getId());
        notifyItemRemoved(position);
    }

    /**
     * Takes an entry and a position but changes neither the list nor the database.
     */
    public void restoreItem(TSHistory item, int position) {
    }

    /**
     * On destroy.
     */
    public void onDestroy() {
        // Stops and shuts down the engine given to the constructor, so this adapter cannot speak
        // again afterwards. With the one-argument constructor there is no engine to stop.
        if (ttsp != null) {
            ttsp.stop();
            ttsp.shutdown();
        }
        // Only the delete confirmation is tracked here; a move dialog that is still open is not
        // dismissed.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * The interface On delete click listener.
     */
    public interface OnDeleteClickListener {
        /**
         * On delete.
         *
         * @param position the position
         */
        void onDelete(int position);
    }
}
