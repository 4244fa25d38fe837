/*
 * Supplies flash-card pages to an image slider, one per TSHistory entry, each showing the word,
 * image, pronunciation and meaning. Two buttons on each card speak the word through a TextToSpeech
 * engine created in the constructor, at normal or slow rate. The voice language for each
 * dictionary comes from the dict_voice_defaults array, read once into a map. Tapping the word or
 * the image opens FlashCardActivity for that word. The owner replaces or edits the list through
 * renewItems, addItem and deleteItem, each of which refreshes all pages, and calls onDestroy to
 * release the engine.
 */
package com.landetia.recommended.vietnameseitaliandictionary.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.landetia.recommended.vietnameseitaliandictionary.FlashCardActivity;
import com.landetia.recommended.vietnameseitaliandictionary.R;
import com.landetia.recommended.vietnameseitaliandictionary.model.DBHelper;
import com.landetia.recommended.vietnameseitaliandictionary.model.TSHistory;
import com.landetia.recommended.vietnameseitaliandictionary.util.Constants;
import com.landetia.recommended.vietnameseitaliandictionary.util.Utils;
import com.smarteist.autoimageslider.SliderViewAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SliderFlashCardAdapter extends SliderViewAdapter<SliderFlashCardAdapter.SliderAdapterVH> {

	private Context context;
	private TextToSpeech ttsp;
	/**
	 * Maps a dictionary name to the language string that speak passes to Locale.
	 */
	private Map<String, String> mapVoiceDefaults = new HashMap<String, String>();
	private List<TSHistory> mSliderItems = new ArrayList<>();

	public SliderFlashCardAdapter(Context context) {
		this.context = context;
		initTextToSpeech();
		String[] listVoiceDefaults = context.getResources().getStringArray(R.array.dict_voice_defaults);
		// Each array item is split on commas into a key and a value, and parts beyond the second
		// are ignored. For example, "dictA,it" maps dictA to "it". An item without a comma throws
		// ArrayIndexOutOfBoundsException here.
		for (int i = 0; i < listVoiceDefaults.length; i++) {
			String[] parts = listVoiceDefaults[i].split(",");
			mapVoiceDefaults.put(parts[0], parts[1]);
		}
	}

	private void initTextToSpeech() {
		// The init status is not inspected, and speak checks only that the engine object exists.
		ttsp = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
			}
		});
	}

	public void renewItems(List<TSHistory> sliderItems) {
		// Keeps the given list itself, so later addItem and deleteItem calls modify the caller's
		// list.
		this.mSliderItems = sliderItems;
		notifyDataSetChanged();
	}

	public void deleteItem(int position) {
		this.mSliderItems.remove(position);
		notifyDataSetChanged();
	}

	public void addItem(TSHistory sliderItem) {
		this.mSliderItems.add(sliderItem);
		notifyDataSetChanged();
	}

	public TSHistory getItem(int position) {
		return mSliderItems.get(position);
	}

	@Override
	public SliderAdapterVH onCreateViewHolder(ViewGroup parent) {
		return new SliderAdapterVH(LayoutInflater.from(parent.getContext()).inflate(R.layout.flashcard_slider_layout_item, null));
	}

	@Override
	public void onBindViewHolder(SliderAdapterVH viewHolder, int position) {

		TSHistory sliderItem = mSliderItems.get(position);

		// The image is decoded again on every bind, because nothing is cached here.
		if (sliderItem.getImageSource() != null) {
			Bitmap convertedImage = BitmapFactory.decodeByteArray(sliderItem.getImageSource(), 0, sliderItem.getImageSource().length);
			viewHolder.flashCardImage.setImageBitmap(convertedImage);
		} else {
			viewHolder.flashCardImage.setImageResource(R.drawable.icn_imageunavailable);
			viewHolder.flashCardImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		}

		final SliderAdapterVH holder = viewHolder;

		holder.ivNormalSpeak.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The rate 1.0 is the engine's normal speed, and the slow button's 0.2 is one
				// fifth of it.
				speak(sliderItem, 1.0f);
				Utils.setAnimation(context, holder.ivNormalSpeak);
			}
		});

		holder.ivSlowSpeak.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				speak(sliderItem, 0.2f);
				Utils.setAnimation(context, holder.ivSlowSpeak);
			}
		});

		viewHolder.wordView.setText(sliderItem.getWord());
		// The word and the image both open FlashCardActivity with the word and the favorite
		// history type.
		viewHolder.wordView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, FlashCardActivity.class);
				intent.putExtra(Constants.WORD, sliderItem.getWord());
				intent.putExtra(Constants.HISTORY_TYPE, DBHelper.DB_FAVORITE_TYPE);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		});
		viewHolder.flashCardImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, FlashCardActivity.class);
				intent.putExtra(Constants.WORD, sliderItem.getWord());
				intent.putExtra(Constants.HISTORY_TYPE, DBHelper.DB_FAVORITE_TYPE);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		});

		// A stored non-empty pronunciation is shown as is.
		if (sliderItem.getPronunciation() != null && !"".contentEquals(sliderItem.getPronunciation())) {
			viewHolder.pronunciationView.setVisibility(View.VISIBLE);
			viewHolder.pronunciationView.setText(sliderItem.getPronunciation());
		} else {
			String pronunciation = "";

			if (sliderItem.getPronunciation() != null && !"".contentEquals(sliderItem.getPronunciation())) {
				pronunciation = sliderItem.getPronunciation();
			} else if (sliderItem.getSameTypeSequence() != null && sliderItem.getWordMeaning() != null) {
				if ("h".contentEquals(sliderItem.getSameTypeSequence())) {
					pronunciation = Utils.getHtmlPronunciation(sliderItem.getWordMeaning());
				} else if ("m".contentEquals(sliderItem.getSameTypeSequence())) {
					pronunciation = Utils.getPronunciationSameTypeSequenceM(sliderItem.getWordMeaning());
				}
			}

			if (!"".contentEquals(pronunciation)) {
				viewHolder.pronunciationView.setVisibility(View.VISIBLE);
				viewHolder.pronunciationView.setText(pronunciation);
			} else {
				viewHolder.pronunciationView.setVisibility(View.GONE);
			}
		}

		// A stored definition wins. Without one, the key meaning is extracted from the word
		// meaning for types m and h, and the view is hidden when nothing is found.
		if (sliderItem.getDefinition() == null) {

			String meaning = "";

			if (sliderItem.getSameTypeSequence() != null && sliderItem.getWordMeaning() != null) {
				if ("m".contentEquals(sliderItem.getSameTypeSequence())) {
					meaning = Utils.getImportantMeaningSameTypeSequenceM(sliderItem.getWordMeaning());
				} else if ("h".contentEquals(sliderItem.getSameTypeSequence())) {
					meaning = Utils.getImportantMeaningSameTypeSequenceH(sliderItem.getWordMeaning());
				}
			}

			if (!"".contentEquals(meaning)) {
				viewHolder.wordMeaningView.setVisibility(View.VISIBLE);
				viewHolder.wordMeaningView.setText(meaning);
			} else {
				viewHolder.wordMeaningView.setVisibility(View.GONE);
			}

		} else {
			viewHolder.wordMeaningView.setVisibility(View.VISIBLE);
			viewHolder.wordMeaningView.setText(sliderItem.getDefinition());
		}
	}

	/**
	 * Picks a locale from the dictionary map, falling back to the device configuration's locale.
	 * If the engine reports missing data or no support, speak shows a message, tries to open the
	 * TTS data installer and stops. Otherwise it sets the language and rate and speaks the word
	 * unless the volume check returns true.
	 */
	private void speak(TSHistory sliderItem, float value) {

		if (ttsp == null) {
			return;
		}

		Locale ttsLanguage = null;

		if (mapVoiceDefaults.get(sliderItem.getDictName()) != null) {
			ttsLanguage = new Locale(mapVoiceDefaults.get(sliderItem.getDictName()));
		} else {
			ttsLanguage = context.getResources().getConfiguration().locale;
		}

		if (ttsp.isLanguageAvailable(ttsLanguage) == TextToSpeech.LANG_MISSING_DATA ||
				ttsp.isLanguageAvailable(ttsLanguage) == TextToSpeech.LANG_NOT_SUPPORTED) {

			Toast.makeText(context, context.getResources().getString(R.string.language_not_supported), Toast.LENGTH_LONG).show();

			// Any exception from starting the installer, such as no activity handling the action,
			// is swallowed, so the tap ends with only the message.
			try {
				Intent installIntent = new Intent();
				installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
				context.startActivity(installIntent);
			} catch (Exception ignored) {
			}
			return;
		}

		ttsp.setLanguage(ttsLanguage);
		ttsp.setSpeechRate(value);

		if (Utils.checkVolumeMute(context)) {
			Toast.makeText(context, context.getString(R.string.volume_is_off), Toast.LENGTH_SHORT).show();
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// QUEUE_FLUSH drops whatever is playing or queued, so repeated taps restart the
				// word. The four-argument form exists from API 21, and older devices use the
				// three-argument form.
				ttsp.speak(sliderItem.getWord(), TextToSpeech.QUEUE_FLUSH, null, null);
			} else {
				ttsp.speak(sliderItem.getWord(), TextToSpeech.QUEUE_FLUSH, null);
			}
		}
	}

	@Override
	public int getCount() {
		// Page count follows the current list, so renewItems must not be given null.
		return mSliderItems.size();
	}

	class SliderAdapterVH extends SliderViewAdapter.ViewHolder {

		View itemView;
		ImageView flashCardImage, ivNormalSpeak, ivSlowSpeak;
		TextView wordView;
		TextView pronunciationView;
		TextView wordMeaningView;

		public SliderAdapterVH(View itemView) {
			super(itemView);
			flashCardImage = itemView.findViewById(R.id.flashcard_image);
			wordView = itemView.findViewById(R.id.word);
			ivNormalSpeak = itemView.findViewById(R.id.iv_normal_speak);
			ivSlowSpeak = itemView.findViewById(R.id.iv_slow_speak);
			pronunciationView = itemView.findViewById(R.id.word_pronunciation);
			wordMeaningView = itemView.findViewById(R.id.word_meaning);
			this.itemView = itemView;
		}
	}

	/**
	 * Call this from the owner's teardown. stop halts the current utterance and shutdown releases
	 * the engine's resources.
	 */
	public void onDestroy() {
		if (ttsp != null) {
			ttsp.stop();
			ttsp.shutdown();
		}
	}

}
