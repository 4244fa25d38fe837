/*
 * Robolectric tests of the home screen's flash-card slider, which shows words saved in folder 2.
 * The tests check the card's word, pronunciation and meaning; speaking, which needs a voice for
 * the language and an audible ringer; and FlashCardActivity opening at the card's word with
 * history_type 2. They also check that the slider cycles only the five newest such words and that
 * the section hides when folder 2 is empty.
 */
package com.landetia.recommended.vietnameseitaliandictionary.activity;

import static com.landetia.recommended.vietnameseitaliandictionary.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;

import com.landetia.recommended.vietnameseitaliandictionary.FlashCardActivity;
import com.landetia.recommended.vietnameseitaliandictionary.R;
import com.landetia.recommended.vietnameseitaliandictionary.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** J5: the home slider cycles the newest favourites, speaks them and opens their flash cards. */
@RunWith(RobolectricTestRunner.class)
public class HomeFlashCardJobTest {

    @Test
    public void theSliderShowsAFavouriteSpeaksItAndOpensItsFlashCards() throws Exception {
        TestSupport.saveWord("casa", 2);
        // An available Italian voice lets the card's speak button actually speak casa.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ITALIAN);
        DictionaryActivity home = TestSupport.startHome().get();

        assertEquals(View.VISIBLE, home.findViewById(R.id.ll_flashcard).getVisibility());
        View card = home.findViewById(R.id.imageSlider);
        assertEquals("casa", text(card, R.id.word));
        assertEquals("/ˈka.sa/", text(card, R.id.word_pronunciation));
        assertTrue(text(card, R.id.word_meaning).contains("nhà"));

        card.findViewById(R.id.iv_normal_speak).performClick();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals("casa", tts.getLastSpokenText());
        // The word is spoken as Italian, with language code "it".
        assertEquals("it", tts.getCurrentLanguage().getLanguage());

        // Tapping the card's word and tapping the section header both open the flash cards at
        // casa.
        card.findViewById(R.id.word).performClick();
        assertOpensFlashCardsAt(home, "casa");
        home.findViewById(R.id.flashcard_header).performClick();
        assertOpensFlashCardsAt(home, "casa");
    }

    @Test
    public void theSliderCyclesOnlyTheNewestFiveFavourites() throws Exception {
        String[] favourites = {"mèo", "chó", "nhà", "sách", "nước", "cảm ơn"};
        // Times 1000000 to 1000005 make cảm ơn the newest favourite; xin chào is newer still but
        // goes to folder 1, so it must never show.
        long time = 1000000;
        for (String word : favourites) {
            TestSupport.saveWord(word, 2, time++);
        }
        TestSupport.saveWord("xin chào", 1, time);
        DictionaryActivity home = TestSupport.startHome().get();

        // The slider cycles forward and back every six seconds: newest first, "mèo" never shows.
        View slider = home.findViewById(R.id.imageSlider);
        List<String> shown = new ArrayList<>();
        // Six reads 6 s apart: the five newest going forward (cảm ơn to chó), then back one step
        // to nhà; mèo, the oldest, is never shown.
        for (int i = 0; i < 6; i++) {
            shown.add(text(slider, R.id.word));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        }
        assertEquals(Arrays.asList("cảm ơn", "nước", "sách", "nhà", "chó", "nhà"), shown);
    }

    @Test
    public void withoutFavouritesTheFlashCardSectionIsHidden() throws Exception {
        // The only saved word is in folder 1, so there are no favourites and the section is GONE
        // while ll_main stays visible.
        TestSupport.saveWord("nhà", 1);
        DictionaryActivity home = TestSupport.startHome().get();

        assertEquals(View.VISIBLE, home.findViewById(R.id.ll_main).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.ll_flashcard).getVisibility());
    }

    @Test
    public void speakingNeedsTheVoiceDataAndTheSoundOn() throws Exception {
        TestSupport.saveWord("nhà", 2);
        DictionaryActivity home = TestSupport.startHome().get();
        View slider = home.findViewById(R.id.imageSlider);
        // Taken before any clicks, this is the speech engine the home screen made when it started.
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());

        // No Vietnamese voice on the phone: the user is told and sent to install the voice data.
        slider.findViewById(R.id.iv_slow_speak).performClick();
        assertEquals(home.getString(R.string.language_not_supported), ShadowToast.getTextOfLatestToast());
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(home).getNextStartedActivity().getAction());
        // Nothing was spoken because Vietnamese had no voice yet.
        assertNull(tts.getLastSpokenText());

        // With the voice but the phone silenced, nothing is spoken either.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("vi"));
        // A voice is now available but the ringer is silent, so the volume warning shows instead
        // of speech.
        home.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        slider.findViewById(R.id.iv_normal_speak).performClick();
        assertEquals(home.getString(R.string.volume_is_off), ShadowToast.getTextOfLatestToast());
        assertNull(tts.getLastSpokenText());
    }


    private static void assertOpensFlashCardsAt(DictionaryActivity home, String word) {
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(FlashCardActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(word, intent.getStringExtra("word"));
        // The flash cards open on folder 2 as history_type.
        assertEquals(2, intent.getIntExtra("history_type", 0));
    }
}
