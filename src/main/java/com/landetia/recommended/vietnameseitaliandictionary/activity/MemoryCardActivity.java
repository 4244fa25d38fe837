/*
 * Runs a flashcard review over the saved history entries of one type that are still marked not
 * known. onCreate loads those entries through DBHelper, moves to the word named in the intent and
 * wires the listeners. The speech engine's init callback then shows the first card or, with no
 * entries, the restart dialog. Swiping left records the card as known in the database and
 * advances, swiping right only advances, and on the last card either swipe opens the restart
 * dialog. All handlers share histories, currentIndex, the two session counters and the flip flag
 * mIsBackVisible.
 */
package com.landetia.recommended.vietnameseitaliandictionary.activity;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.landetia.recommended.vietnameseitaliandictionary.R;
import com.landetia.recommended.vietnameseitaliandictionary.model.DBHelper;
import com.landetia.recommended.vietnameseitaliandictionary.model.TSHistory;
import com.landetia.recommended.vietnameseitaliandictionary.util.Constants;
import com.landetia.recommended.vietnameseitaliandictionary.util.UserConfig;
import com.landetia.recommended.vietnameseitaliandictionary.util.Utils;
import com.landetia.recommended.vietnameseitaliandictionary.view.OnSwipeTouchListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MemoryCardActivity extends AppCompatActivity {
    /**
     * The two animator sets serve both flip directions: before each flip their targets are
     * swapped, so the face leaving gets mSetRightOut and the face arriving gets mSetLeftIn.
     */
    private AnimatorSet mSetRightOut;
    private AnimatorSet mSetLeftIn;
    private View mCardFrontLayout;
    private View mCardBackLayout;
    private BottomSheetDialog helpDialog;
    private FrameLayout flCard;
    private TextView tvCurrentItem, tvWord, tvDefinition;
    private TextView tvNotKnownWord;
    private TextView tvKnownWord;
    private TextToSpeech ttsp;
    private ImageView ivHelp;
    private ImageView ivClose;
    private ArrayList<TSHistory> histories;
    private DBHelper mydb;
    /**
     * Maps a dictionary name to a language code for speech, filled in onCreate from a string array
     * of comma-separated pairs.
     */
    private Map<String, String> mapVoiceDefaults = new HashMap<>();
    private UserConfig userConfig;
    /**
     * Set only when the engine's init reports anything other than ERROR; it gates automatic speech
     * in displayCurrentItem, while the speaker buttons do not check it.
     */
    private boolean ttspReady = false;
    private AdView mAdView;
    private int type;
    /**
     * Position in histories; the swipe handlers and nextItem keep it between 0 and size - 1, and
     * shuffle and reload put it back to 0 when the list is not empty.
     */
    private int currentIndex = 0;
    /**
     * True while the back face is showing; each tap on the word or definition flips the card and
     * toggles it.
     */
    private boolean mIsBackVisible = false;
    private SeekBar sbCurrentItem;
    /**
     * Session counts of cards swiped left and right; they are not stored, and shuffle and
     * reloadMemoryCard reset them to zero. showRestartDialog compares knownWord with the list
     * size.
     */
    private int knownWord = 0;
    private int notKnownWord = 0;
    private ImageView ivSpeakNormal, ivSpeakSlow, ivShuffle;
    private Button helpOk;

    /**
     * Starts the ads SDK with an empty completion callback; the banner request later in onCreate
     * does not wait for it.
     */
    private void initMobileAds() {
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
    }

    private void changeCameraDistance() {
        // Scaling by density keeps the distance in proportion to pixel size, e.g. density 2.0
        // gives 16000; a distant camera lessens the perspective stretch of the card while it
        // turns.
        int distance = 8000;
        float scale = getResources().getDisplayMetrics().density * distance;
        mCardFrontLayout.setCameraDistance(scale);
        mCardBackLayout.setCameraDistance(scale);
    }

    /**
     * Builds the engine on the application context. The first card is shown from the init
     * callback, so display waits for the engine; on ERROR ttspReady stays false and the card is
     * still shown, only without automatic speech.
     */
    private void initTextToSpeech() {
        ttsp = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status != TextToSpeech.ERROR) {
                    ttspReady = true;
                }
                if (histories.size() > 0) {
                    displayCurrentItem();
                } else {
                    showRestartDialog();
                }
            }
        });
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_memory_card);
        initMobileAds();
        helpDialog = new BottomSheetDialog(this, R.style.SheetDialog);
        helpDialog.setContentView(R.layout.memory_card_help_dialog);
        helpOk = helpDialog.findViewById(R.id.btn_ok);
        tvWord = findViewById(R.id.word);
        tvDefinition = findViewById(R.id.definition);
        mSetRightOut = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.out_animation);
        mSetLeftIn = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.in_animation);
        mCardFrontLayout = findViewById(R.id.card_front);
        mCardBackLayout = findViewById(R.id.card_back);
        tvCurrentItem = findViewById(R.id.tv_current_item);
        sbCurrentItem = findViewById(R.id.sb_current_item);
        flCard = findViewById(R.id.fl_card);
        ivSpeakSlow = findViewById(R.id.iv_speak_slow);
        ivSpeakNormal = findViewById(R.id.iv_speak_normal);
        ivClose = findViewById(R.id.iv_close);
        tvKnownWord = findViewById(R.id.tv_known_word);
        tvNotKnownWord = findViewById(R.id.tv_not_known_word);
        ivHelp = findViewById(R.id.iv_help);
        ivShuffle = findViewById(R.id.iv_shuffle);
        userConfig = new UserConfig(this);
        Intent intent = getIntent();
        // A missing extra falls back to DBHelper.DB_HISTORY_TYPE; this type is reused by every
        // reload and by the reset in showRestartDialog.
        type = intent.getIntExtra(Constants.HISTORY_TYPE, DBHelper.DB_HISTORY_TYPE);
        String[] dictVoices = getResources().getStringArray(R.array.dict_voice_defaults);
        // Each array entry must contain a comma: the text before the first comma is the key and
        // the text after it, up to any next comma, is the value; an entry without a comma makes
        // keyValue[1] throw.
        for (int i = 0; i < dictVoices.length; i++) {
            String[] keyValue = dictVoices[i].split(",");
            mapVoiceDefaults.put(keyValue[0], keyValue[1]);
        }
        mydb = new DBHelper(this);
        // Loads entries of this type in the DB_NOT_KNOWN state; a left swipe writes
        // DB_ALREADY_KNOWN for its entry, a state this query does not ask for.
        histories = mydb.getAllHistoriesByTypeMemorized("", type, DBHelper.DB_NOT_KNOWN);
        currentIndex = 0;
        String word = intent.getStringExtra(Constants.WORD);
        // Starts at the first entry whose word equals the intent's word; with no word or no match
        // the review starts at index 0.
        for (int i = 0; i < histories.size(); i++) {
            if (word != null) {
                if (histories.get(i).getWord().contentEquals(word)) {
                    currentIndex = i;
                    break;
                }
            }
        }
        changeCameraDistance();
        // mIsBackVisible is still false here, so the else branch runs and sets the starting state:
        // back face turned away, front face in view.
        if (mIsBackVisible) {
            mSetRightOut.setTarget(mCardFrontLayout);
            mSetLeftIn.setTarget(mCardBackLayout);
            mSetRightOut.start();
            mSetLeftIn.start();
        } else {
            mSetRightOut.setTarget(mCardBackLayout);
            mSetLeftIn.setTarget(mCardFrontLayout);
            mSetRightOut.start();
            mSetLeftIn.start();
        }
        // The label is 1-based: index 2 in a list of 10 shows 3/10, with the seek bar at 3 of 10.
        sbCurrentItem.setProgress(currentIndex + 1);
        sbCurrentItem.setMax(histories.size());
        // With an empty list the label is not set here; the init callback opens the restart dialog
        // for that case.
        if (histories.size() > 0) {
            tvCurrentItem.setText(
                String.format(
                    "%d/%d", currentIndex + 1, histories.size()
                )
            );
        }
        // Tapping either the word or the definition runs the same flip, turning the card from
        // whichever face is showing.
        tvWord.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                if (!mIsBackVisible) {
                    mSetRightOut.setTarget(mCardFrontLayout);
                    mSetLeftIn.setTarget(mCardBackLayout);
                    mSetRightOut.start();
                    mSetLeftIn.start();
                    mIsBackVisible = true;
                } else {
                    mSetRightOut.setTarget(mCardBackLayout);
                    mSetLeftIn.setTarget(mCardFrontLayout);
                    mSetRightOut.start();
                    mSetLeftIn.start();
                    mIsBackVisible = false;
                }
            }
        });
        tvDefinition.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                if (!mIsBackVisible) {
                    mSetRightOut.setTarget(mCardFrontLayout);
                    mSetLeftIn.setTarget(mCardBackLayout);
                    mSetRightOut.start();
                    mSetLeftIn.start();
                    mIsBackVisible = true;
                } else {
                    mSetRightOut.setTarget(mCardBackLayout);
                    mSetLeftIn.setTarget(mCardFrontLayout);
                    mSetRightOut.start();
                    mSetLeftIn.start();
                    mIsBackVisible = false;
                }
            }
        });
        // The whole card frame takes swipes: left means known, right means keep learning.
        flCard.setOnTouchListener(new OnSwipeTouchListener(this) {
            @Override public void onSwipeLeft() {
                super.onSwipeLeft();
                // Not on the last card, the known state is written before advancing. E.g. with 5
                // cards at index 2, entry 2 is marked, the index becomes 3 and knownWord goes up
                // by one.
                if (currentIndex < histories.size() - 1) {
                    mydb.updateMemorized(histories.get(currentIndex), DBHelper.DB_ALREADY_KNOWN);
                    nextItem();
                    knownWord++;
                    tvKnownWord.setText(String.format(getString(R.string.learning_memory_card_mark_known), knownWord));
                } else {
                    // With no card left there is nothing to record; the restart dialog still shows.
                    if (histories.size() > 0) {
                        mydb.updateMemorized(histories.get(currentIndex), DBHelper.DB_ALREADY_KNOWN);
                        knownWord++;
                        tvKnownWord.setText(String.format(getString(R.string.learning_memory_card_mark_known), knownWord));
                    }
                    showRestartDialog();
                }
            }

            @Override public void onSwipeRight() {
                super.onSwipeRight();
                // A right swipe writes nothing, so the entry keeps its not-known state and is
                // loaded again by reloadMemoryCard.
                if (currentIndex < histories.size() - 1) {
                    nextItem();
                    notKnownWord++;
                    tvNotKnownWord.setText(String.format(getString(R.string.learning_memory_card_mark_keep_learning), notKnownWord));
                } else {
                    // On the last card the count is still raised, so the label includes this card
                    // before the restart dialog opens.
                    notKnownWord++;
                    tvNotKnownWord.setText(String.format(getString(R.string.learning_memory_card_mark_keep_learning), notKnownWord));
                    showRestartDialog();
                }
            }
        });
        ivSpeakNormal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Manual speech at normal rate; unlike automatic speech it shows a toast when the
                // volume is muted.
                speak(1f);
                Utils.setAnimation(getApplicationContext(), ivSpeakNormal);
            }
        });
        ivSpeakSlow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 0.2f speaks at a fifth of the normal rate.
                speak(0.2f);
                Utils.setAnimation(getApplicationContext(), ivSpeakSlow);
            }
        });
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing goes through the back-press path rather than finishing directly.
                onBackPressed();
            }
        });
        ivHelp.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                Utils.setAnimation(getApplicationContext(), ivHelp);
                if (helpDialog != null) {
                    helpDialog.show();
                    // Set after show so the sheet opens fully expanded instead of at its peek
                    // height.
                    helpDialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });
        helpOk.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                if (helpDialog != null && helpDialog.isShowing()) {
                    helpDialog.dismiss();
                }
            }
        });
        ivShuffle.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                shuffle();
                Utils.setAnimation(getApplicationContext(), ivShuffle);
            }
        });
        // The banner loads with a default request; every listener callback is empty, so load
        // failures pass silently.
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdListener() {
            @Override public void onAdLoaded() {
            }

            @Override public void onAdFailedToLoad(int i) {
            }

            @Override public void onAdOpened() {
            }

            @Override public void onAdClicked() {
            }

            @Override public void onAdLeftApplication() {
            }

            @Override public void onAdClosed() {
            }
        });
        // Started last; its callback reads histories and the card views, all assigned above.
        initTextToSpeech();
    }

    /**
     * Reorders only the in-memory list, not the database, and starts the session over with
     * counters at zero and the index at 0. An empty list shows 0/0 and the restart dialog, and
     * displayCurrentItem then clears the card.
     */
    private void shuffle() {
        Collections.shuffle(histories);
        knownWord = 0;
        notKnownWord = 0;
        if (histories.size() > 0) {
            currentIndex = 0;
            sbCurrentItem.setProgress(currentIndex + 1);
            sbCurrentItem.setMax(histories.size());
            tvCurrentItem.setText(
                String.format(
                    "%d/%d", currentIndex + 1, histories.size()
                )
            );
        } else {
            tvCurrentItem.setText("0/0");
            showRestartDialog();
        }
        tvKnownWord.setText(String.format(getString(R.string.learning_memory_card_mark_known), knownWord));
        tvNotKnownWord.setText(String.format(getString(R.string.learning_memory_card_mark_keep_learning), notKnownWord));
        displayCurrentItem();
    }

    private void reloadMemoryCard() {
        // Queries again, so entries given DB_ALREADY_KNOWN by left swipes drop out: of 10 cards
        // with 4 swiped left, 6 come back. The rest of the body matches shuffle.
        histories = mydb.getAllHistoriesByTypeMemorized("", type, DBHelper.DB_NOT_KNOWN);
        knownWord = 0;
        notKnownWord = 0;
        if (histories.size() > 0) {
            currentIndex = 0;
            sbCurrentItem.setProgress(currentIndex + 1);
            sbCurrentItem.setMax(histories.size());
            tvCurrentItem.setText(
                String.format(
                    "%d/%d", currentIndex + 1, histories.size()
                )
            );
        } else {
            tvCurrentItem.setText("0/0");
            showRestartDialog();
        }
        tvKnownWord.setText(String.format(getString(R.string.learning_memory_card_mark_known), knownWord));
        tvNotKnownWord.setText(String.format(getString(R.string.learning_memory_card_mark_keep_learning), notKnownWord));
        displayCurrentItem();
    }

    /**
     * Builds the end-of-round dialog anew on each call. The layout is inflated against the content
     * view for its layout params but not attached, since the dialog holds it.
     */
    private void showRestartDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        ViewGroup viewGroup = findViewById(android.R.id.content);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.start_memory_card_dialog, viewGroup, false);
        builder.setView(dialogView);
        final AlertDialog alertDialog = builder.create();
        // Touches outside the dialog do not dismiss it.
        alertDialog.setCanceledOnTouchOutside(false);
        // A transparent window background lets the inflated layout's own shape show.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();
        Button btnContinue = dialogView.findViewById(R.id.btn_continue);
        // Continue is hidden when every card in the current list was swiped known, e.g. 8 of 8; an
        // empty list also gives 0 == 0, leaving only reset.
        if (knownWord == histories.size()) {
            btnContinue.setVisibility(View.GONE);
        }
        Button btnReset = dialogView.findViewById(R.id.btn_reset);
        TextView tvCongratulation = dialogView.findViewById(R.id.tv_congratulation);
        tvCongratulation.setText(String.format(getString(R.string.finish_learning_memory_card), knownWord, histories.size()));
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                // Continue reloads only the entries still not known.
                reloadMemoryCard();
            }
        });
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The database update for this type runs before the reload, so the new query sees
                // its result.
                mydb.updateNotKnown(type);
                alertDialog.dismiss();
                reloadMemoryCard();
            }
        });
    }

    /**
     * Speaks the current word for a speaker button. The voice comes from the dictionary-name map,
     * falling back to the app's configured locale.
     */
    private void speak(float rate) {
        if (histories.size() == 0) {
            return;
        }
        TSHistory tsHistory = histories.get(currentIndex);
        Locale dictLocale;
        if (mapVoiceDefaults.get(tsHistory.getDictName()) != null) {
            dictLocale = new Locale(mapVoiceDefaults.get(tsHistory.getDictName()));
        } else {
            dictLocale = getResources().getConfiguration().locale;
        }
        // Missing data or an unsupported language leads to the else branch, which shows a toast
        // and asks the system to install speech data; a failure to start that screen is ignored.
        if (ttsp.isLanguageAvailable(dictLocale) != TextToSpeech.LANG_MISSING_DATA
            && ttsp.isLanguageAvailable(dictLocale) != TextToSpeech.LANG_NOT_SUPPORTED) {
            ttsp.setLanguage(dictLocale);
            ttsp.setSpeechRate(rate);
            // Muted volume gets a toast instead of speech.
            if (Utils.checkVolumeMute(this)) {
                Toast.makeText(this, getString(R.string.volume_is_off), Toast.LENGTH_SHORT).show();
            } else {
                // QUEUE_FLUSH drops any utterance still playing, so a quick second tap restarts
                // the word. API 21 and up use the four-argument form, older releases the
                // three-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ttsp.speak(tsHistory.getWord(), TextToSpeech.QUEUE_FLUSH, null, null);
                } else {
                    ttsp.speak(tsHistory.getWord(), TextToSpeech.QUEUE_FLUSH, null);
                }
            }
        } else {
            Toast.makeText(this, getResources().getString(R.string.language_not_supported), Toast.LENGTH_LONG).show();
            try {
                Intent installIntent = new Intent();
                installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                startActivity(installIntent);
            } catch (Exception ignored) {
                // ignore error
            }
        }
    }

    /**
     * Does nothing on the last index; the swipe handlers check the same bound first and open the
     * restart dialog instead.
     */
    private void nextItem() {
        if (currentIndex < histories.size() - 1) {
            currentIndex++;
            displayCurrentItem();
        }
    }

    /**
     * Renders histories[currentIndex] onto both faces, updates the counter and seek bar, and may
     * speak the word. It is called after engine init, advance, shuffle and reload.
     */
    private void displayCurrentItem() {
        String definition = "";
        if (histories.size() > 0) {
            TSHistory tsHistory = histories.get(currentIndex);
            tvWord.setText(tsHistory.getWord());
            // A stored definition is used as is; without one, a short meaning is extracted from
            // the raw word meaning according to its same-type sequence, M or H, and any other
            // sequence leaves the definition empty.
            if (tsHistory.getDefinition() == null) {
                if (Constants.SAMETYPESEQUENCE_M.contentEquals(tsHistory.getSameTypeSequence())) {
                    definition = Utils.getImportantMeaningSameTypeSequenceM(tsHistory.getWordMeaning());
                } else if (Constants.SAMETYPESEQUENCE_H.contentEquals(tsHistory.getSameTypeSequence())) {
                    definition = Utils.getImportantMeaningSameTypeSequenceH(tsHistory.getWordMeaning());
                }
                tvDefinition.setText(definition);
            } else {
                tvDefinition.setText(tsHistory.getDefinition());
            }
            tvCurrentItem.setText(
                String.format(
                    "%d/%d", currentIndex + 1, histories.size()
                )
            );
            sbCurrentItem.setProgress(currentIndex + 1);
            // Automatic speech needs both the engine ready and the user setting on, so it never
            // runs before init completes.
            if (ttspReady && userConfig.isAutoSpeak()) {
                autoSpeak(1f);
            }
        } else {
            // An empty list clears both faces but leaves the counter label and seek bar as they
            // were.
            tvWord.setText("");
            tvDefinition.setText("");
        }
    }

    /**
     * Same voice choice and language check as speak, but it stays silent without a toast when
     * muted. It has no empty-list guard; its one caller runs it only with a non-empty list.
     */
    private void autoSpeak(float rate) {
        TSHistory tsHistory = histories.get(currentIndex);
        Locale dictLocale;
        if (mapVoiceDefaults.get(tsHistory.getDictName()) != null) {
            dictLocale = new Locale(mapVoiceDefaults.get(tsHistory.getDictName()));
        } else {
            dictLocale = getResources().getConfiguration().locale;
        }
        if (ttsp.isLanguageAvailable(dictLocale) != TextToSpeech.LANG_MISSING_DATA
            && ttsp.isLanguageAvailable(dictLocale) != TextToSpeech.LANG_NOT_SUPPORTED) {
            ttsp.setLanguage(dictLocale);
            ttsp.setSpeechRate(rate);
            if (!Utils.checkVolumeMute(this)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ttsp.speak(tsHistory.getWord(), TextToSpeech.QUEUE_FLUSH, null, null);
                } else {
                    ttsp.speak(tsHistory.getWord(), TextToSpeech.QUEUE_FLUSH, null);
                }
            }
        } else {
            Toast.makeText(this, getResources().getString(R.string.language_not_supported), Toast.LENGTH_LONG).show();
            try {
                Intent installIntent = new Intent();
                installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                startActivity(installIntent);
            } catch (Exception ignored) {
                // ignore error
            }
        }
    }

    /**
     * Dismissed here so the bottom sheet's window is not leaked when the activity is destroyed
     * while it is open. The speech engine is shut down so its service connection is released.
     */
    @Override protected void onDestroy() {
        super.onDestroy();
        if (helpDialog != null && helpDialog.isShowing()) {
            helpDialog.dismiss();
        }
        ttsp.shutdown();
    }
}
