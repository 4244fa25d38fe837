/*
 * Shows the words saved in one history folder as flash cards, one card at a time, with the word,
 * its pronunciation, a short definition and an image, and can read the word aloud. onCreate loads
 * the folder named by the intent and wires the spinner, the swipe gestures, the two speak buttons
 * and the auto-slide switch, then starts text to speech, whose init callback draws the first card.
 * Every card change sets currentIndex and then calls displayCurrentItem, which redraws the card
 * and may speak the word. Auto-slide is a Runnable that reposts itself on a Handler: onStart
 * schedules it when the setting is on, and onStop and onDestroy remove it. A banner ad and an
 * interstitial ad are loaded on create, and the interstitial is shown when the user navigates up.
 */
package com.landetia.recommended.vietnameseitaliandictionary;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.landetia.recommended.vietnameseitaliandictionary.activity.LessonDetailActivity;
import com.landetia.recommended.vietnameseitaliandictionary.model.DBHelper;
import com.landetia.recommended.vietnameseitaliandictionary.model.HistoryType;
import com.landetia.recommended.vietnameseitaliandictionary.model.TSHistory;
import com.landetia.recommended.vietnameseitaliandictionary.util.UserConfig;
import com.landetia.recommended.vietnameseitaliandictionary.util.Utils;
import com.landetia.recommended.vietnameseitaliandictionary.view.OnSwipeTouchListener;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FlashCardActivity extends AppCompatActivity {

    private DBHelper mydb;
    private UserConfig userConfig;
    private TextToSpeech ttsp;
    private TextView wordView;
    private TextView pronunciationView;
    private TextView wordMeaningView;
    private ImageView wordImageView;
    private ArrayList<TSHistory> histories;
    /**
     * Position in histories of the card on screen; any code that replaces histories must reset it
     * so it stays within the list.
     */
    private int currentIndex = 0;
    /**
     * Maps a dictionary name to the language code used to build the speech Locale, filled from the
     * dict_voice_defaults resource.
     */
    private Map<String, String> mapVoiceDefaults = new HashMap<>();
    private Spinner historyTypeSpinner;
    private List<HistoryType> lstTypes;
    /**
     * Makes the second spinner listener ignore its first callback, which comes from the
     * setSelection call in onCreate for the folder already loaded.
     */
    private boolean firstSelected = true;
    private ImageView ivNormalSpeak;
    private ImageView ivSlowSpeak;
    private AdView mAdView;
    private InterstitialAd mInterstitialAd;
    /**
     * Set only when the speech engine starts without error; displayCurrentItem checks it before
     * speaking automatically.
     */
    private boolean ttspReady = false;

    private void initMobileAds() {
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
    }

    /**
     * The engine starts asynchronously, so the first card is drawn from onInit rather than from
     * onCreate, and it is drawn whether or not the engine started.
     */
    private void initTextToSpeech() {
        ttsp = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if(status != TextToSpeech.ERROR) {
                    ttspReady = true ;
                }
                displayCurrentItem();
            }
        });
    }

    /**
     * Built in onCreate; on each run it moves to the next card and posts itself again, so a single
     * post keeps the slides going until the callbacks are removed.
     */
    private Runnable autoSlideRunner = null;

    private Handler autoSlideHandler;
    private Switch iconSwitch;
    private HistoryType currentType;
    private LinearLayout llFlashCardDetail;
    private RequestOptions options;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flash_card);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mydb = new DBHelper(this);

        initMobileAds();

        // Interstitial ads
        mInterstitialAd = new InterstitialAd(this);
        // The interstitial is loaded here so that it may be ready when the user presses Up.
        mInterstitialAd.setAdUnitId(getString(R.string.interestial_ads_id));
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        options = new RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.icn_imageunavailable)
                .error(R.drawable.icn_imageunavailable);

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {

            }

            @Override
            public void onAdFailedToLoad(int i) {

            }

            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdClicked() {

            }

            @Override
            public void onAdLeftApplication() {

            }

            @Override
            public void onAdClosed() {
                // A shown interstitial cannot be shown again, so a fresh one is requested as soon
                // as it closes.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });

        mAdView = findViewById(R.id.adView);

        AdRequest adRequest = new AdRequest.Builder().build();

        // The banner is loaded only when the layout contains an adView.
        if (mAdView != null) {
            mAdView.loadAd(adRequest);
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {

                }

                @Override
                public void onAdFailedToLoad(int i) {

                }

                @Override
                public void onAdOpened() {

                }

                @Override
                public void onAdClicked() {

                }

                @Override
                public void onAdLeftApplication() {

                }

                @Override
                public void onAdClosed() {
                }
            });
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.flashcard);

        // userConfig is assigned below, which works because the runner only runs after a delay.
        autoSlideRunner = new Runnable() {
            @Override
            public void run() {
                // The interval is read again on every tick, so a changed setting applies from the
                // next slide; it is in seconds and becomes milliseconds below.
                int interval = userConfig.getFlashCardInterval();

                nextItem();

                autoSlideHandler.postDelayed(FlashCardActivity.this.autoSlideRunner, interval * 1000);
            }
        };

        autoSlideHandler = new Handler();

        userConfig = new UserConfig(this);

        wordImageView = findViewById(R.id.word_image);
        wordView = findViewById(R.id.word);
        wordMeaningView = findViewById(R.id.word_meaning);
        historyTypeSpinner = findViewById(R.id.history_type_spinner);
        ivNormalSpeak = findViewById(R.id.iv_normal_speak);
        ivSlowSpeak = findViewById(R.id.iv_slow_speak);
        llFlashCardDetail = findViewById(R.id.ll_flashcard_detail);
        pronunciationView = findViewById(R.id.word_pronunciation);

        // The folder id comes from the intent and falls back to DBHelper.DB_HISTORY_TYPE when the
        // extra is missing.
        int type = getIntent().getIntExtra("history_type", DBHelper.DB_HISTORY_TYPE);
        currentType = mydb.getHistoryType(type);

        String[] arrVoiceDefaults = getResources().getStringArray(R.array.dict_voice_defaults);

        for (int i = 0; i < arrVoiceDefaults.length; i++) {
            // Each entry must have the form name,code; a later entry with the same name overwrites
            // the earlier one in the map.
            String[] str = arrVoiceDefaults[i].split(",");
            mapVoiceDefaults.put(str[0], str[1]);
        }

        // The spinner labels follow the order of lstTypes, so a spinner position is also an index
        // into lstTypes.
        lstTypes = mydb.getAllHistoryTypes();
        String[] strTypes = new String[lstTypes.size()];

        for (int i = 0; i < lstTypes.size(); i++) {
            strTypes[i] = lstTypes.get(i).getName();
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_custom_color, strTypes);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        historyTypeSpinner.setAdapter(adapter);

        historyTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                ((TextView) adapterView.getChildAt(0)).setTextColor(0xFFFFFF);

                currentType = lstTypes.get(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // The cards are loaded for the intent's folder id, not for the spinner position.
        histories = mydb.getAllHistoriesByType("", type);

        iconSwitch = findViewById(R.id.icon_switch);
        currentIndex = 0;
        String word = getIntent().getStringExtra("word");

        // Starts on the first card whose word matches the word extra exactly; with no extra or no
        // match it stays at card 0.
        for (int i = 0; i < histories.size(); i++) {
            if (word != null && histories.get(i).getWord().contentEquals(word)) {
                currentIndex = i;
                break;
            }
        }

        // Spinner positions follow lstTypes order, so the type is selected at the position of the
        // folder with its id, or at position 0 when no folder has it.
        historyTypeSpinner.setSelection(HistoryType.positionOf(lstTypes, type));
        // This listener replaces the one set above and reloads the cards whenever the user picks
        // another folder.
        historyTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (!firstSelected) {
                    histories = mydb.getAllHistoriesByType("", lstTypes.get(i).getId());
                    currentType = lstTypes.get(i);

                    // A non-empty folder restarts at its first card, while an empty folder hides
                    // the card panel.
                    if (histories.size() > 0) {
                        currentIndex = 0;
                        displayCurrentItem();
                    } else {
                        llFlashCardDetail.setVisibility(View.GONE);
                    }
                }

                firstSelected = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        ivSlowSpeak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rate 0.2 is the slow reading and 1 the normal reading on the next button.
                speak(0.2f);
                Utils.setAnimation(getApplicationContext(), ivSlowSpeak);
            }
        });

        ivNormalSpeak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                speak(1f);
                Utils.setAnimation(getApplicationContext(), ivNormalSpeak);
            }
        });

        // Turning the switch on schedules the first slide after one interval; turning it off
        // removes the pending run, and both store the choice in UserConfig.
        iconSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    autoSlideHandler.removeCallbacks(autoSlideRunner);
                    userConfig.setAutoSlide(false);
                } else {
                    int interval = userConfig.getFlashCardInterval();

                    autoSlideHandler.postDelayed(FlashCardActivity.this.autoSlideRunner, interval * 1000);
                    userConfig.setAutoSlide(true);
                }
            }
        });

        // A right swipe moves forward and a left swipe moves back.
        llFlashCardDetail.setOnTouchListener(new OnSwipeTouchListener(this) {
            @Override
            public void onSwipeRight() {
                super.onSwipeRight();

                nextItem();
            }

            @Override
            public void onSwipeLeft() {
                super.onSwipeLeft();

                prevItem();
            }
        });

        // Started last, so every view and listener that onInit's displayCurrentItem uses is
        // already set.
        initTextToSpeech();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // setChecked fires the switch listener only when the state changes, which may post the
        // runner and store the setting again.
        if(userConfig.isAutoSlideEnable())
            iconSwitch.setChecked(true);
        else
            iconSwitch.setChecked(false);

        if (userConfig.isAutoSlideEnable()) {
            // Removing first drops any run the switch listener just posted, so only one chain of
            // slides is scheduled.
            autoSlideHandler.removeCallbacks(autoSlideRunner);

            autoSlideHandler.postDelayed(autoSlideRunner, userConfig.getFlashCardInterval() * 1000);
        }
    }

    /**
     * Moves forward with wrap-around: with 3 cards, index 2 goes to 0.
     */
    private void nextItem() {
        if (histories.size() > 0) {
            currentIndex = (currentIndex + 1) % histories.size();

            displayCurrentItem();
        }
    }

    /**
     * Moves back with wrap-around: index 0 goes to the last card, for example 2 when there are 3
     * cards.
     */
    private void prevItem() {
        if (currentIndex > 0) {
            currentIndex--;
        } else {
            currentIndex = histories.size() - 1;
        }

        displayCurrentItem();
    }

    /**
     * Same locale lookup and speech as speak(float) but for a given card, returning at once while
     * the engine is null.
     */
    private void speak(TSHistory history, float rate) {
        if(ttsp==null)
            return;
        Locale locale;

        if (mapVoiceDefaults.get(history.getDictName()) != null) {
            locale = new Locale(mapVoiceDefaults.get(history.getDictName()));
        }
        else {
            locale = getResources().getConfiguration().locale;
        }

        if (ttsp.isLanguageAvailable(locale) != TextToSpeech.LANG_MISSING_DATA && ttsp.isLanguageAvailable(locale) != TextToSpeech.LANG_NOT_SUPPORTED) {
            ttsp.setLanguage(locale);
            ttsp.setSpeechRate(rate);

            if (Utils.checkVolumeMute(this)) {
                Toast.makeText(this, getString(R.string.volume_is_off), Toast.LENGTH_SHORT).show();
            }
            else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ttsp.speak(history.getWord(), TextToSpeech.QUEUE_FLUSH, null, null);
                } else {
                    ttsp.speak(history.getWord(), TextToSpeech.QUEUE_FLUSH, null);
                }
            }
        }
        else {
            Toast.makeText(this, getResources().getString(R.string.language_not_supported), Toast.LENGTH_LONG).show();

            try {
                Intent installIntent = new Intent();
                installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                startActivity(installIntent);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Speaks the current card's word at the given rate, warning with a toast when the volume is
     * muted and offering the speech data installer when the language is unavailable.
     */
    private void speak(float rate) {
        TSHistory history = histories.get(currentIndex);
        Locale locale;

        // A dictionary with no mapped code is spoken in the device's configured locale.
        if (mapVoiceDefaults.get(history.getDictName()) != null) {
            locale = new Locale(mapVoiceDefaults.get(history.getDictName()));
        }
        else {
            locale = getResources().getConfiguration().locale;
        }

        // Missing data and unsupported language are the two results treated as unusable; every
        // other result sets the language and rate before speaking.
        if (ttsp.isLanguageAvailable(locale) != TextToSpeech.LANG_MISSING_DATA && ttsp.isLanguageAvailable(locale) != TextToSpeech.LANG_NOT_SUPPORTED) {
            ttsp.setLanguage(locale);
            ttsp.setSpeechRate(rate);

            if (Utils.checkVolumeMute(this)) {
                Toast.makeText(this, getString(R.string.volume_is_off), Toast.LENGTH_SHORT).show();
            }
            else {
                // QUEUE_FLUSH drops any speech still playing; Lollipop and later use the overload
                // that takes an utterance id, passed here as null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ttsp.speak(history.getWord(), TextToSpeech.QUEUE_FLUSH, null, null);
                } else {
                    ttsp.speak(history.getWord(), TextToSpeech.QUEUE_FLUSH, null);
                }
            }
        }
        else {
            // Language not support
            Toast.makeText(this, getResources().getString(R.string.language_not_supported), Toast.LENGTH_LONG).show();
            // Opens the platform screen for installing speech data; any exception from starting it
            // is caught so the flash cards stay open.
            try {
                Intent installIntent = new Intent();
                installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                startActivity(installIntent);

            } catch (Exception e) {

            }

        }
    }

    /**
     * Same as speak(float) except that a muted volume skips speaking without a toast, since this
     * runs on every card shown, including each auto slide.
     */
    private void autoSpeak(float rate) {
        TSHistory history = histories.get(currentIndex);
        Locale locale;

        if (mapVoiceDefaults.get(history.getDictName()) != null) {
            locale = new Locale(mapVoiceDefaults.get(history.getDictName()));
        }
        else {
            locale = getResources().getConfiguration().locale;
        }

        if (ttsp.isLanguageAvailable(locale) != TextToSpeech.LANG_MISSING_DATA && ttsp.isLanguageAvailable(locale) != TextToSpeech.LANG_NOT_SUPPORTED) {
            ttsp.setLanguage(locale);
            ttsp.setSpeechRate(rate);

            if (!Utils.checkVolumeMute(this)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ttsp.speak(history.getWord(), TextToSpeech.QUEUE_FLUSH, null, null);
                } else {
                    ttsp.speak(history.getWord(), TextToSpeech.QUEUE_FLUSH, null);
                }
            }
        }
        else {
            // Language not support
            Toast.makeText(this, getResources().getString(R.string.language_not_supported), Toast.LENGTH_LONG).show();
            try {
                Intent installIntent = new Intent();
                installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                startActivity(installIntent);

            } catch (Exception e) {

            }

        }
    }

    private void displayCurrentItem() {
        // With no cards the panel is hidden instead of indexing into an empty list.
        if (histories.size() > 0) {
            llFlashCardDetail.setVisibility(View.VISIBLE);
            TSHistory history = histories.get(currentIndex);

            String strPronunciation = history.getPronunciation();
            String strDefinition = history.getDefinition();

            String pronunciation = "";
            String definition = "";

            // A stored pronunciation wins; otherwise it is parsed from the raw meaning according
            // to the sequence code, where only h and m are handled and any other code leaves it
            // empty.
            if (strPronunciation != null && !"".contentEquals(history.getPronunciation()))
                pronunciation = history.getPronunciation();
            else if (history.getSameTypeSequence() != null && history.getWordMeaning() != null) {
                if ("h".contentEquals(history.getSameTypeSequence()))
                    pronunciation = Utils.getHtmlPronunciation(history.getWordMeaning());
                else if ("m".contentEquals(history.getSameTypeSequence()))
                    pronunciation = Utils.getPronunciationSameTypeSequenceM(history.getWordMeaning());
            }

            pronunciationView.setText(pronunciation);

            // The definition follows the same order: the stored definition first, then the parser
            // that matches sequence code m or h.
            if (strDefinition != null && !"".contentEquals(history.getDefinition()))
                definition = history.getDefinition();
            else if (history.getSameTypeSequence() != null && history.getWordMeaning() != null) {
                if ("m".contentEquals(history.getSameTypeSequence()))
                    definition = Utils.getImportantMeaningSameTypeSequenceM(history.getWordMeaning());
                else if ("h".contentEquals(history.getSameTypeSequence()))
                    definition = Utils.getImportantMeaningSameTypeSequenceH(history.getWordMeaning());
            }

            wordMeaningView.setText(definition);

            // A card with a stored image source loads it as a bitmap stretched to fill the view.
            if (history.getImageSource() != null) {
                Glide.with(this)
                        .asBitmap()
                        .load(history.getImageSource())
                        .placeholder(R.drawable.icn_imageunavailable)
                        .into(wordImageView);

                wordImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            } else {
                // Without a stored image the placeholder is shown first, then an image is looked
                // up online by the URL-encoded word.
                wordImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                wordImageView.setImageResource(R.drawable.icn_imageunavailable);

                try {
                    Uri uri;
                    // UTF-8 is a charset every Java platform supports, so the catch below does not
                    // run in practice.
                    uri = Uri.parse("http://images.example/api/v1/search?q=" + URLEncoder.encode(history.getWord(), "UTF-8"));

                    Glide.with(this)
                            .load(uri)
                            .apply(options)
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    // Cache the downloaded image in the database; an animated image, another
                                    // kind of drawable, is only shown.
                                    if (!(resource instanceof BitmapDrawable)) return false;
                                    // Only bitmap drawables reach this point, so the cast holds.
                                    Bitmap bitmap = ((BitmapDrawable) resource).getBitmap();
                                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                    // Re-encoded as JPEG at quality 100 before it is handed to the
                                    // database.
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                    byte[] image = stream.toByteArray();

                                    // Stored against the word, not the card's id, through
                                    // DBHelper.updateImageHistory.
                                    mydb.updateImageHistory(history.getWord(), image);
                                    // Returning false lets Glide still place the image into the
                                    // view.
                                    return false;
                                }
                            })
                            .into(wordImageView);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            wordView.setText(history.getWord());

            // Speaks automatically only once the engine is ready and the user enabled auto speak,
            // so the first card drawn from onInit can be spoken.
            if(ttspReady && userConfig.isAutoSpeak()) {
                autoSpeak(1);
            }
        } else {
            llFlashCardDetail.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_flashcard, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.nav_listview:
                Intent mgIntent = new Intent(this, YourWordsActivity.class);

                // getSelectedItemPosition returns -1 when nothing is selected, so the id is added
                // only for a valid position and the list screen gets no folder extra otherwise.
                int position = historyTypeSpinner.getSelectedItemPosition();
                if (position >= 0 && position < lstTypes.size()) {
                    mgIntent.putExtra("history_type", lstTypes.get(position).getId());
                }
                // CLEAR_TOP removes activities above an existing instance of the target, so the
                // user returns to it instead of stacking copies.
                mgIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mgIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(mgIntent);
                return true;
            case R.id.nav_lesson:
                Intent lsIntent = new Intent(this, LessonDetailActivity.class);
                // Without a current folder the lesson opens the favorite folder with an empty
                // name.
                lsIntent.putExtra("history_type", currentType != null ? currentType.getId().intValue() : DBHelper.DB_FAVORITE_TYPE);
                lsIntent.putExtra("type_name", currentType != null ? currentType.getName() : "");
                lsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                lsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(lsIntent);
                return true;
            case R.id.nav_setting:
                startActivity(new Intent(this, MoreSettingsActivity.class));
                return true;
            case android.R.id.home:
                // The ad is shown only when it has finished loading; otherwise the user simply
                // goes back.
                if (mInterstitialAd.isLoaded() ) {
                    mInterstitialAd.show();
                }
                // Up behaves like the back button, and it still runs when the interstitial is
                // shown.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        autoSlideHandler.removeCallbacks(autoSlideRunner);
        // Releases the speech engine bound in initTextToSpeech; the pending slide is removed first
        // so it cannot run on a closed screen.
        ttsp.shutdown();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Stops the slides while the screen is hidden; onStart schedules them again if auto slide
        // is still enabled.
        if(autoSlideHandler!=null)
            autoSlideHandler.removeCallbacks(autoSlideRunner);
    }
}
