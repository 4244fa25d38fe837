/*
 * Shows flash cards in an image slider, one history entry per page, each with an optional picture,
 * the word, a pronunciation and a short meaning, plus two buttons that speak the word at normal or
 * slow rate. The constructor starts a TextToSpeech engine and loads a table from dictionary name
 * to language code. When a button is tapped, speak uses that table to choose the voice for the
 * card's dictionary. The owning screen supplies cards through renewItems, addItem or deleteItem,
 * and each of these redraws the slider. The owner must call onDestroy to release the engine.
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

import com.landetia.recommended.vietnameseitaliandictionary.R;
import com.landetia.recommended.vietnameseitaliandictionary.model.TSHistory;
import com.landetia.recommended.vietnameseitaliandictionary.util.Utils;
import com.smarteist.autoimageslider.SliderViewAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SliderFlashCardDetailAdapter extends SliderViewAdapter<SliderFlashCardDetailAdapter.SliderAdapterDT> {

    private Context context;
    private TextToSpeech ttsp;
    /**
     * Maps a dictionary name to a language code and is filled once from the dict_voice_defaults
     * resource; a name with no entry falls back to the device locale in speak.
     */
    private Map<String, String> mapVoiceDefaults = new HashMap<>();
    private boolean ttspReady = false;
    private List<TSHistory> mSliderItems = new ArrayList<>();

    public SliderFlashCardDetailAdapter(Context context) {
        this.context = context;
        initTextToSpeech();

        // Each entry is "dictName,languageCode"
        String[] arrVoiceDefaults = context.getResources().getStringArray(R.array.dict_voice_defaults);
        for (int i = 0; i < arrVoiceDefaults.length; i++) {
            // The part before the first comma becomes the key and the second part the value; a
            // repeated dictionary name keeps the value from its last entry.
            String[] tmps = arrVoiceDefaults[i].split(",");
            mapVoiceDefaults.put(tmps[0], tmps[1]);
        }
    }

    private void initTextToSpeech() {
        // The engine binds asynchronously and onInit reports the outcome; ttspReady is set only
        // when the status is not an error.
        ttsp = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status != TextToSpeech.ERROR) {
                    ttspReady = true;
                }
            }
        });
    }

    public void renewItems(List<TSHistory> sliderItems) {
        // Keeps the caller's list itself rather than a copy, so later addItem and deleteItem calls
        // change that same list.
        this.mSliderItems = sliderItems;
        notifyDataSetChanged();
    }

    public void deleteItem(int position) {
        // Position must lie within 0..getCount()-1, otherwise the list throws.
        this.mSliderItems.remove(position);
        notifyDataSetChanged();
    }

    public void addItem(TSHistory sliderItem) {
        this.mSliderItems.add(sliderItem);
        notifyDataSetChanged();
    }

    public TSHistory getItem(int adapterPosition) {
        return this.mSliderItems.get(adapterPosition);
    }

    @Override
    public SliderAdapterDT onCreateViewHolder(ViewGroup parent) {
        return new SliderAdapterDT(LayoutInflater.from(parent.getContext()).inflate(R.layout.flashcard_detail_slider_layout_item, null));
    }

    @Override
    public void onBindViewHolder(final SliderAdapterDT viewHolder, int position) {

        final TSHistory sliderItem = mSliderItems.get(position);

        // The picture is stored as encoded bytes and decoded on each bind. A null picture sets a
        // transparent drawable so that a reused page does not keep the previous card's image.
        if (sliderItem.getImageSource() != null) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(sliderItem.getImageSource(), 0, sliderItem.getImageSource().length);
            viewHolder.flashCardImage.setImageBitmap(bitmap);
        } else {
            viewHolder.flashCardImage.setImageResource(android.R.color.transparent);
        }

        // Listeners are set again on every bind so each button speaks the item this holder
        // currently shows.
        viewHolder.ivNormalSpeak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                speak(sliderItem, 1.0f);
            }
        });

        viewHolder.ivSlowSpeak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A rate of 0.2 is one fifth of the engine's normal rate of 1.0.
                speak(sliderItem, 0.2f);
            }
        });

        viewHolder.wordView.setText(sliderItem.getWord());
        // A stored pronunciation wins. Otherwise one is extracted from the meaning text for
        // sequence types "h" and "m". Any other type leaves it empty, which hides the view.
        String sPronunciation = "";
        if (sliderItem.getPronunciation() != null && !"".contentEquals(sliderItem.getPronunciation())) {
            sPronunciation = sliderItem.getPronunciation();
        } else if ("h".equals(sliderItem.getSameTypeSequence())) {
            sPronunciation = Utils.getHtmlPronunciation(sliderItem.getWordMeaning());
        } else if ("m".equals(sliderItem.getSameTypeSequence())) {
            sPronunciation = Utils.getPronunciationSameTypeSequenceM(sliderItem.getWordMeaning());
        }
        if (!"".contentEquals(sPronunciation)) {
            viewHolder.pronunciationView.setVisibility(View.VISIBLE);
            viewHolder.pronunciationView.setText(sPronunciation);
        } else {
            viewHolder.pronunciationView.setVisibility(View.GONE);
        }

        // Only sequence types "m" and "h" produce a meaning; for any other type the meaning view
        // is hidden.
        String sMeaning = "";
        if ("m".equals(sliderItem.getSameTypeSequence())) {
            sMeaning = Utils.getImportantMeaningSameTypeSequenceM(sliderItem.getWordMeaning());
        } else if ("h".equals(sliderItem.getSameTypeSequence())) {
            sMeaning = Utils.getImportantMeaningSameTypeSequenceH(sliderItem.getWordMeaning());
        }
        if (!"".contentEquals(sMeaning)) {
            viewHolder.wordMeaningView.setVisibility(View.VISIBLE);
            viewHolder.wordMeaningView.setText(sMeaning);
        } else {
            viewHolder.wordMeaningView.setVisibility(View.GONE);
        }
    }

    private void speak(TSHistory sliderItem, float speechRate) {
        if (ttsp == null) {
            return;
        }
        Locale locSpeak;
        if (mapVoiceDefaults.get(sliderItem.getDictName()) != null) {
            locSpeak = new Locale(mapVoiceDefaults.get(sliderItem.getDictName()));
        } else {
            // For example, a dictionary with no mapped code on a device set to Italian speaks with
            // the Italian locale.
            locSpeak = context.getResources().getConfiguration().locale;
        }
        // If voice data is missing or the language is unsupported, a message is shown and the
        // system is asked to install voice data. Any exception from starting that request, such as
        // no app handling the action, is dropped so the tap simply ends.
        if (ttsp.isLanguageAvailable(locSpeak) == TextToSpeech.LANG_MISSING_DATA || ttsp.isLanguageAvailable(locSpeak) == TextToSpeech.LANG_NOT_SUPPORTED) {
            Toast.makeText(context, context.getResources().getString(R.string.language_not_supported), Toast.LENGTH_LONG).show();

            try {
                Intent intent = new Intent();
                intent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                context.startActivity(intent);
            } catch (Exception e) {
                // ignore exception
            }
        } else {
            // Language and rate are set before each utterance because both buttons share one
            // engine with different rates.
            ttsp.setLanguage(locSpeak);
            ttsp.setSpeechRate(speechRate);
            if (Utils.checkVolumeMute(context)) {
                Toast.makeText(context, context.getString(R.string.volume_is_off), Toast.LENGTH_SHORT).show();
            } else {
                // QUEUE_FLUSH cuts off speech still playing so repeated taps do not pile up. The
                // four-argument speak exists only from API 21; older versions use the
                // three-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ttsp.speak(sliderItem.getWord(), TextToSpeech.QUEUE_FLUSH, null, null);
                } else {
                    ttsp.speak(sliderItem.getWord(), TextToSpeech.QUEUE_FLUSH, null);
                }
            }
        }
    }

    @Override
    public int getCount() {
        return mSliderItems.size();
    }

    class SliderAdapterDT extends SliderViewAdapter.ViewHolder {

        View itemView;
        ImageView flashCardImage;
        ImageView ivNormalSpeak;
        ImageView ivSlowSpeak;
        TextView wordView;
        TextView pronunciationView;
        TextView wordMeaningView;

        public SliderAdapterDT(View itemView) {
            super(itemView);
            flashCardImage = itemView.findViewById(R.id.word_image);
            wordView = itemView.findViewById(R.id.word);
            ivNormalSpeak = itemView.findViewById(R.id.iv_normal_speak);
            ivSlowSpeak = itemView.findViewById(R.id.iv_slow_speak);
            pronunciationView = itemView.findViewById(R.id.word_pronunciation);
            wordMeaningView = itemView.findViewById(R.id.word_meaning);
            this.itemView = itemView;
        }
    }

    /**
     * Stops any speech in progress and frees the engine; the owner calls this when the slider's
     * screen goes away.
     */
    public void onDestroy() {
        if (ttsp != null) {
            ttsp.stop();
            ttsp.shutdown();
        }
    }
}
