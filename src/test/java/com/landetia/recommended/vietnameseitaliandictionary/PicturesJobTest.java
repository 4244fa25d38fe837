/*
 * Checks how word pictures are fetched, shown and stored, on FlashCardActivity's image view and in
 * the lookup dialog opened from WordDetailActivity. A picture counts as shown when showsPicture
 * finds a bitmap that differs from the placeholder. Storage is judged by the image bytes
 * DBHelper.findWord returns. Loads are asynchronous, so the tests poll with TestSupport.waitFor
 * instead of asserting at once. openFlashCards reaches the cards through the home screen's
 * flash-card tile.
 */
package com.landetia.recommended.vietnameseitaliandictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.speech.tts.TextToSpeech;
import android.text.Spanned;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.landetia.recommended.vietnameseitaliandictionary.activity.DictionaryActivity;
import com.landetia.recommended.vietnameseitaliandictionary.model.DBHelper;
import com.landetia.recommended.vietnameseitaliandictionary.view.SpecialClickableSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Pictures from the image-search server (the stand-in stubs/server.py serves stubs/images/WORD.png):
 * flash cards show them and store them with the word, the detail card's lookup sheet shows them.
 */
@RunWith(RobolectricTestRunner.class)
public class PicturesJobTest {

    @Test
    public void aFlashCardShowsTheWordsPictureAndLaterCardsReadItFromTheDatabase() throws Exception {
        // The first deck has no stored picture and has to search. waitFor polls until the bytes
        // are saved and the view has left the placeholder.
        TestSupport.saveWord("mèo", 2);
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        ImageView picture = openFlashCards().findViewById(R.id.word_image);

        TestSupport.waitFor(() -> db.findWord("mèo").getImageSource() != null && showsPicture(picture));
        // Requiring more than zero bytes rules out an empty result being stored as a picture.
        assertTrue(db.findWord("mèo").getImageSource().length > 0);
        // CENTER_INSIDE marks a picture just fetched, against FIT_XY for one read back from the
        // database below.
        assertEquals(ImageView.ScaleType.CENTER_INSIDE, picture.getScaleType());

        // The next deck shows the stored picture, stretched, instead of searching again.
        ImageView stored = openFlashCards().findViewById(R.id.word_image);
        assertEquals(ImageView.ScaleType.FIT_XY, stored.getScaleType());
        TestSupport.waitFor(() -> showsPicture(stored));
    }

    @Test
    public void aWordWithoutPictureKeepsThePlaceholderAndStoresNothing() throws Exception {
        TestSupport.saveWord("xin", 2);
        ImageView picture = openFlashCards().findViewById(R.id.word_image);

        // A new target on the same view reads back the Glide request that view is loading. The
        // test can then wait until the search stops and see how it ended.
        Request search = new DrawableImageViewTarget(picture).getRequest();
        TestSupport.waitFor(() -> !search.isRunning());
        // Stopped but not complete means the load failed, so the view keeps the placeholder and
        // nothing is written.
        assertFalse(search.isComplete());
        assertFalse(showsPicture(picture));
        assertNull(new DBHelper(picture.getContext()).findWord("xin").getImageSource());
    }

    @Test
    public void aWordTappedInTheDetailCardShowsItsPictureInTheLookupSheet() throws Exception {
        // Type 1 puts nhà in History, so it appears as a home-screen row whose word view opens the
        // detail card.
        TestSupport.saveWord("nhà", 1);
        DictionaryActivity home = TestSupport.startHome().get();
        home.findViewById(R.id.view_word_row_item_word).performClick();
        // Robolectric records the started intent without launching it, so the detail activity is
        // built from it here.
        WordDetailActivity detail = Robolectric.buildActivity(WordDetailActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();

        // tap fires the clickable span over casa in the detail text. The lookup sheet is then
        // shown as a dialog once the looper idles.
        tap(detail.findViewById(R.id.txt_word_detail), "casa");
        TestSupport.idle();
        ImageView picture = ShadowDialog.getLatestDialog().findViewById(R.id.img_result_picture);
        TestSupport.waitFor(() -> showsPicture(picture));
    }

    /** Opens the favourites' flash cards from the home screen; the speech engine then reports ready. */
    private static FlashCardActivity openFlashCards() throws Exception {
        // Each call builds a fresh home screen, so the second deck in the first test is built anew
        // and reads the stored picture.
        DictionaryActivity home = TestSupport.startHome().get();
        home.findViewById(R.id.cv_flashcard).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        FlashCardActivity cards = Robolectric.buildActivity(FlashCardActivity.class, next).setup().get();
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        TestSupport.idle();
        return cards;
    }

    private static void tap(TextView text, String word) {
        // The text must be a Spanned with a SpecialClickableSpan over the word. indexOf takes its
        // first occurrence, and a word missing from the text gives a start of -1.
        Spanned spanned = (Spanned) text.getText();
        int start = spanned.toString().indexOf(word);
        spanned.getSpans(start, start + word.length(), SpecialClickableSpan.class)[0].onClick(text);
    }

    /** True once the view shows a loaded picture rather than the icn_imageunavailable placeholder. */
    private static boolean showsPicture(ImageView view) {
        // sameAs compares pixels, so a separate BitmapDrawable holding the placeholder image still
        // counts as no picture.
        Drawable shown = view.getDrawable();
        Bitmap placeholder = ((BitmapDrawable) view.getContext().getDrawable(R.drawable.icn_imageunavailable)).getBitmap();
        return shown instanceof BitmapDrawable && !((BitmapDrawable) shown).getBitmap().sameAs(placeholder);
    }
}
