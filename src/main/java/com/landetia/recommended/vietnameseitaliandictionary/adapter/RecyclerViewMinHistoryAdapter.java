/*
 * Backs a RecyclerView of saved history entries. Each non-null entry becomes a row with its word,
 * a shortened meaning and an image, and each null entry becomes a loading row. The adapter keeps
 * the caller's list itself rather than a copy, so removals here also change the caller's list. A
 * tap on a row's delete icon goes to the registered OnDeleteClickListener with the row's position.
 * The owner then calls deleteHistory or removeItem, which drop the record from DBHelper and from
 * the list. Tapping a row opens WordDetailActivity with the entry's fields, and decoded images are
 * cached by entry id.
 */
package com.landetia.recommended.vietnameseitaliandictionary.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.landetia.recommended.vietnameseitaliandictionary.DictionaryConstants;
import com.landetia.recommended.vietnameseitaliandictionary.R;
import com.landetia.recommended.vietnameseitaliandictionary.WordDetailActivity;
import com.landetia.recommended.vietnameseitaliandictionary.model.DBHelper;
import com.landetia.recommended.vietnameseitaliandictionary.model.TSHistory;
import com.landetia.recommended.vietnameseitaliandictionary.util.Constants;
import com.landetia.recommended.vietnameseitaliandictionary.util.UIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jsoup.internal.StringUtil;

public class RecyclerViewMinHistoryAdapter extends RecyclerView.Adapter {

	/**
	 * getItemViewType returns 1 for a null list entry and 0 otherwise, and onCreateViewHolder
	 * picks the row layout from that value.
	 */
	private final int VIEW_TYPE_ITEM = 0;
	private final int VIEW_TYPE_LOADING = 1;

	private Context mContext;
	private DBHelper mydb;
	private OnDeleteClickListener listener;
	private ArrayList<TSHistory> mDataModels;
	/**
	 * Decoded bitmaps keyed by history id, so an entry's image bytes are decoded only on its first
	 * bind and reused when rows are recycled.
	 */
	private Map<Integer, Bitmap> images = new HashMap<Integer, Bitmap>();

	public RecyclerViewMinHistoryAdapter(Context context,
	                                     ArrayList<TSHistory> dataSet) {
		this.mContext = context;
		this.mDataModels = dataSet;
		mydb = new DBHelper(context);
	}

	/**
	 * Must be set before any delete icon is tapped, because the click handler calls the listener
	 * without checking it.
	 */
	public void addListener(OnDeleteClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Deletes the database record by the entry's id first, then removes the list entry and redraws
	 * every row. A position outside the list throws from get before anything is deleted.
	 */
	public void deleteHistory(int position) {
		TSHistory history = mDataModels.get(position);
		Integer id = history.getId();
		mydb.deleteHistory(id);
		mDataModels.remove(position);
		notifyDataSetChanged();

	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
		// Rows of type 0 get the history item layout, and every other type gets the loading
		// layout.
		if (viewType == VIEW_TYPE_ITEM) {
			View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycle_folder_item, viewGroup, false);
			return new HistoryViewHolder(view);
		} else {
			View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_loading, viewGroup, false);
			return new LoadingViewHolder(view);
		}
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, final int position) {
		if (viewHolder instanceof HistoryViewHolder) {
			HistoryViewHolder holder = (HistoryViewHolder) viewHolder;

			final TSHistory history = mDataModels.get(position);
			String word = history.getWord();

			// Sequence types h and m with a meaning use UIUtil's type-specific short display, and
			// contentEquals picks which one.
			if (("h".equals(history.getSameTypeSequence()) || "m".equals(history.getSameTypeSequence()))
					&& history.getWordMeaning() != null) {
				if ("h".contentEquals(history.getSameTypeSequence())) {
					holder.meaningText.setText(UIUtil.getShortDisplayH(history.getWordMeaning()));
				} else if ("m".contentEquals(history.getSameTypeSequence())) {
					holder.meaningText.setText(UIUtil.getShortDisplayM(history.getWordMeaning()));
				}
			} else if (history.getWordMeaning() != null) {
				// Without an h or m sequence type, the meaning is treated as HTML. It is turned into
				// plain text, its whitespace is collapsed, and the result goes to UIUtil.subString
				// with 120. The flag form of fromHtml exists from API 24, and older devices use the
				// one-argument form.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					holder.meaningText.setText(UIUtil.subString(StringUtil.normaliseWhitespace(Html.fromHtml(history.getWordMeaning(), Html.FROM_HTML_MODE_LEGACY).toString()), DictionaryConstants.MAX_DISPLAY_LENGTH));
				}
				else {
					holder.meaningText.setText(UIUtil.subString(StringUtil.normaliseWhitespace(Html.fromHtml(history.getWordMeaning()).toString()), DictionaryConstants.MAX_DISPLAY_LENGTH));
				}
			} else if (history.getWordMeaning() == null) {
				holder.meaningText.setText("");
			}

			holder.wordText.setText(word);

			holder.historyItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
				}
			});

			holder.deleteImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// getAdapterPosition is read at tap time rather than using the bound position,
					// so the index stays correct after earlier removals shift the rows.
					listener.onDelete(holder.getAdapterPosition());
				}
			});

			if (history.getImageSource() != null) {
				// Decoding happens only when the id is not cached yet, and later binds read the
				// stored bitmap.
				if (!images.containsKey(history.getId())) {
					Bitmap convertedImage = BitmapFactory.decodeByteArray(history.getImageSource(), 0, history.getImageSource().length);
					images.put(history.getId(), convertedImage);
				}

				// The scale type is set in both branches because a recycled view may still carry
				// the other branch's setting.
				holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				holder.imageView.setImageBitmap(images.get(history.getId()));
			} else {
				holder.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				holder.imageView.setImageResource(R.drawable.icn_imageunavailable);
			}

			// FLAG_ACTIVITY_NEW_TASK lets startActivity work when mContext is not an Activity.
			// CLEAR_TOP finishes any activities above an existing WordDetailActivity in the task.
			holder.historyItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent wordDetailIntent = new Intent(mContext, WordDetailActivity.class);
					wordDetailIntent.putExtra(Constants.ACTIVITY_TITLE, history.getWord());
					wordDetailIntent.putExtra(Constants.WORD_CONTENT, history.getWordMeaning());
					wordDetailIntent.putExtra(Constants.WORD, history.getWord());
					wordDetailIntent.putExtra(Constants.DICT_NAME, history.getDictName());
					wordDetailIntent.putExtra(Constants.SAME_TYPE_SEQUENCE, history.getSameTypeSequence());
					wordDetailIntent.putExtra(Constants.DEFINITION, history.getDefinition());
					wordDetailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					wordDetailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(wordDetailIntent);
				}
			});
		} else if (viewHolder instanceof LoadingViewHolder) {
			// loading rows need no binding
		}
	}

	@Override
	public int getItemCount() {
		// A null list counts as empty, so no rows are requested.
		return mDataModels == null ? 0 : mDataModels.size();
	}

	@Override
	public int getItemViewType(int position) {
		// A null entry stands for the loading row, so the list may contain nulls for this purpose.
		return mDataModels.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
	}

	private class LoadingViewHolder extends RecyclerView.ViewHolder {
		ProgressBar progressBar;

		public LoadingViewHolder(@NonNull View itemView) {
			super(itemView);
			progressBar = itemView.findViewById(R.id.progressBar);
		}
	}

	public static class HistoryViewHolder extends RecyclerView.ViewHolder {
		public LinearLayout historyItem;
		public TextView wordText;
		public TextView meaningText;
		public ImageView deleteImageView;
		public ImageView imageView;


		public HistoryViewHolder(View view) {
			super(view);
			historyItem = view.findViewById(R.id.history_item);
			wordText = view.findViewById(R.id.listview_item_title);
			meaningText = view.findViewById(R.id.listview_item_short_description);
			deleteImageView = view.findViewById(R.id.delete_icon);
			imageView = view.findViewById(R.id.listview_image);
		}
	}

	public interface OnDeleteClickListener {
		public void onDelete(int position);
	}

	/**
	 * Unlike deleteHistory, this removes the list entry before deleting the record.
	 * notifyItemRemoved then updates only that row, so RecyclerView can animate it out.
	 */
	public void removeItem(int position) {
		TSHistory history = mDataModels.get(position);
		mDataModels.remove(position);
		mydb.deleteHistory(history.getId());
		notifyItemRemoved(position);
	}

	public void restoreItem(TSHistory historyItem, int position) {
	}

}
