/*
 * Runs a timed pairing game in which up to six rows of one lesson type are drawn at random and
 * their words and definitions are spread face up over twelve buttons. onCreate and restartGame
 * build the board the same way and record each word-to-definition pair in mapResults. One shared
 * click listener collects two selections, checks them against mapResults in either order, and
 * clears matched cards after a short delay. tickTokRunner counts hundredths of a second on
 * gameTimer from board setup until the last pair matches. showRestartDialog then scores the run,
 * stores a better time in UserConfig, and offers to rebuild the board or leave.
 */
package com.landetia.recommended.vietnameseitaliandictionary.activity;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.landetia.recommended.vietnameseitaliandictionary.R;
import com.landetia.recommended.vietnameseitaliandictionary.model.DBHelper;
import com.landetia.recommended.vietnameseitaliandictionary.model.TSHistory;
import com.landetia.recommended.vietnameseitaliandictionary.util.Constants;
import com.landetia.recommended.vietnameseitaliandictionary.util.UserConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class MatchGameActivity extends AppCompatActivity {
    /**
     * Twelve cards, two per pair for six pairs; board setup always produces exactly this many
     * strings.
     */
    private Button[] btnCards;
    private Toolbar toolbar;
    private int type;
    private DBHelper mydb;
    /**
     * Every row of the lesson type, loaded once in onCreate and reshuffled for each game.
     */
    private ArrayList<TSHistory> allHistories;
    private ArrayList<TSHistory> lstItems;
    /**
     * Index into btnCards of the first tapped card, or -1 when none is selected;
     * second_select_index works the same way, and both return to -1 only in the delayed check or a
     * restart.
     */
    private int first_select_index = -1;
    private int second_select_index = -1;
    /**
     * Created while the activity is constructed, on the UI thread, so the delayed match check runs
     * on that thread and can change the buttons.
     */
    private Handler processHandler = new Handler();
    /**
     * Keyed by word, valued by definition, so two cards match when either one's text is a key
     * whose value is the other's text. If two rows share a word, the later put replaces the
     * earlier definition.
     */
    private HashMap<String, String> mapResults = new HashMap<String, String>();
    private UserConfig userConfig;
    private Handler gameTimer = new Handler();
    /**
     * Whole seconds, with remainSecond holding hundredths; together they form the score, e.g. 12
     * and 34 give 1234.
     */
    private int second = 0;
    private int remainSecond = 0;
    /**
     * Number of real pairs on the board, from 0 to 6; the game ends when nOfCorrect reaches it.
     */
    private int nOfQuestions = 0;
    private int nOfCorrect = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_match_game);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("0,0 s");
        userConfig = new UserConfig(this);
        mydb = new DBHelper(this);

        btnCards = new Button[12];
        btnCards[0] = findViewById(R.id.btn_card_1);
        btnCards[1] = findViewById(R.id.btn_card_2);
        btnCards[2] = findViewById(R.id.btn_card_3);
        btnCards[3] = findViewById(R.id.btn_card_4);

        btnCards[4] = findViewById(R.id.btn_card_5);
        btnCards[5] = findViewById(R.id.btn_card_6);
        btnCards[6] = findViewById(R.id.btn_card_7);
        btnCards[7] = findViewById(R.id.btn_card_8);

        btnCards[8] = findViewById(R.id.btn_card_9);
        btnCards[9] = findViewById(R.id.btn_card_10);
        btnCards[10] = findViewById(R.id.btn_card_11);
        btnCards[11] = findViewById(R.id.btn_card_12);

        // One listener per card captures its index; disabled cards fire no clicks, so hidden or
        // matched cards cannot be selected.
        for (int i = 0; i < btnCards.length; i++) {
            final int currentIndex = i;
            btnCards[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    view.setBackgroundResource(R.drawable.grid_selected_corner);
                    // The first tap of a pair only highlights the card and records its index.
                    if (first_select_index == -1) {
                        first_select_index = currentIndex;
                    } else {
                        // A tap while both indices are set, that is during the delayed check, only
                        // changes that card's background and is not recorded.
                        if (second_select_index == -1) {
                            second_select_index = currentIndex;
                            final String text1 = btnCards[first_select_index].getText().toString();
                            final String text2 = btnCards[second_select_index].getText().toString();
                            // The pair matches in either order, word then definition or the
                            // reverse. Tapping the same card twice makes text1 equal text2, which
                            // counts as a match only if some word is stored with itself as its
                            // definition.
                            if (mapResults.containsKey(text1) && mapResults.get(text1).contentEquals(text2) || mapResults.containsKey(text2) && mapResults.get(text2).contentEquals(text1)) {
                                nOfCorrect++;
                                // Scoring happens at once, before the delayed hide, so the last
                                // match stops the clock and opens the dialog immediately.
                                if (nOfCorrect == nOfQuestions) {
                                    //Finish the game
                                    gameTimer.removeCallbacks(tickTokRunner);
                                    showRestartDialog();
                                }
                            } else {
                                // Only the second card is marked wrong; the first keeps its
                                // selected look until the delayed reset.
                                btnCards[second_select_index].setBackgroundResource(R.drawable.grid_incorrect_corner);
                            }

                            // After 10 ms the comparison is repeated on the captured texts.
                            // Matched cards are hidden, disabled and emptied, mismatched ones get
                            // the normal background back, and only then are both indices cleared
                            // so the next pair can start.
                            processHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (mapResults.containsKey(text1) && mapResults.get(text1).contentEquals(text2) || mapResults.containsKey(text2) && mapResults.get(text2).contentEquals(text1)) {
                                        btnCards[first_select_index].setBackgroundResource(R.drawable.match_grid_invisible);
                                        btnCards[second_select_index].setBackgroundResource(R.drawable.match_grid_invisible);
                                        btnCards[first_select_index].setEnabled(false);
                                        btnCards[first_select_index].setText("");
                                        btnCards[second_select_index].setEnabled(false);
                                        btnCards[second_select_index].setText("");
                                    } else {
                                        btnCards[first_select_index].setBackgroundResource(R.drawable.lesson_corner);
                                        btnCards[second_select_index].setBackgroundResource(R.drawable.lesson_corner);
                                    }
                                    first_select_index = -1;
                                    second_select_index = -1;
                                }
                            }, 10L);
                        }
                    }
                }
            });
        }

        // Falls back to DBHelper.DB_HISTORY_TYPE when the intent carries no type.
        type = getIntent().getIntExtra(Constants.HISTORY_TYPE, DBHelper.DB_HISTORY_TYPE);
        allHistories = mydb.getAllHistoriesByType("", type);
        // Shuffling before taking the first six rows picks a random subset when the lesson has
        // more than six.
        Collections.shuffle(allHistories);

        lstItems = new ArrayList<>();
        int itemCount = 0;
        for (TSHistory h : allHistories) {
            lstItems.add(h);
            nOfQuestions++;
            mapResults.put(h.getWord(), h.getDefinition());
            itemCount++;
            if (itemCount == 6) {
                break;
            }
        }

        // Placeholder rows pad the list to six so that exactly twelve strings come out, one per
        // button; e.g. four real rows give eight texts and four empty strings.
        while (lstItems.size() < 6) {
            lstItems.add(new TSHistory());
        }

        ArrayList<String> words = new ArrayList<>();
        // A null word or definition becomes an empty string, which the loop below turns into a
        // hidden card.
        for (TSHistory h : lstItems) {
            if (h.getWord() != null) {
                words.add(h.getWord());
            } else {
                words.add("");
            }

            if (h.getDefinition() != null) {
                words.add(h.getDefinition());
            } else {
                words.add("");
            }
        }

        // Words and definitions are mixed into one list, so the two cards of a pair land in random
        // positions.
        Collections.shuffle(words);
        for (int i = 0; i < words.size(); i++) {
            // Empty strings become disabled, invisible cards. With no rows at all, every card is
            // hidden and nOfQuestions stays 0, so no match can finish the game while the clock
            // keeps running.
            if (!"".contentEquals(words.get(i))) {
                btnCards[i].setText(words.get(i));
            } else {
                btnCards[i].setBackgroundResource(R.drawable.match_grid_invisible);
                btnCards[i].setText("");
                btnCards[i].setEnabled(false);
            }
        }
        // Starts the clock. tickTokRunner then reposts itself until it is removed when the last
        // pair is matched or the screen is destroyed.
        gameTimer.postDelayed(tickTokRunner, 10);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            //Respond to a click on the "Up" arrow button in the app bar
            case android.R.id.home:
                //This is called when the Home (Up) button is pressed in the action bar.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //Update timer every 10 ms (hundredths of a second)
    private Runnable tickTokRunner = new Runnable() {
        @Override
        public void run() {
            // The title shows the value before the increment, e.g. second 3 and remainSecond 7
            // give 3,07 s, and 100 hundredths roll over into one second. The count follows
            // executed ticks rather than reading a clock, so late ticks make it fall behind real
            // time.
            getSupportActionBar().setTitle(String.format("%d,%02d s", second, remainSecond));
            remainSecond++;

            if (remainSecond == 100) {
                remainSecond = 0;
                second++;
            }

            // The runnable reposts itself, so it keeps running until removeCallbacks is called on
            // gameTimer.
            gameTimer.postDelayed(tickTokRunner, 10);
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the self-reposting tick so it no longer runs and sets the title after the screen
        // is destroyed.
        gameTimer.removeCallbacks(tickTokRunner);
    }

    /**
     * Rebuilds the board the way onCreate does, but first undoes what the finished game left
     * behind: the counters, the disabled buttons and the invisible backgrounds of matched cards.
     */
    private void restartGame() {
        nOfCorrect = 0;
        nOfQuestions = 0;
        second = 0;
        remainSecond = 0;

        // All twelve are re-enabled because matched and empty cards were disabled; empty ones are
        // disabled again below.
        for (Button b : btnCards) {
            b.setEnabled(true);
        }

        Collections.shuffle(allHistories);
        lstItems = new ArrayList<>();
        int itemCount = 0;
        for (TSHistory h : allHistories) {
            lstItems.add(h);
            nOfQuestions++;
            mapResults.put(h.getWord(), h.getDefinition());
            itemCount++;
            if (itemCount == 6) {
                break;
            }
        }

        while (lstItems.size() < 6) {
            lstItems.add(new TSHistory());
        }

        ArrayList<String> words = new ArrayList<>();
        for (TSHistory h : lstItems) {
            if (h.getWord() != null) {
                words.add(h.getWord());
            } else {
                words.add("");
            }

            if (h.getDefinition() != null) {
                words.add(h.getDefinition());
            } else {
                words.add("");
            }
        }

        Collections.shuffle(words);
        for (int i = 0; i < words.size(); i++) {
            if (!"".contentEquals(words.get(i))) {
                btnCards[i].setText(words.get(i));
                // Unlike in onCreate, this is needed here because matched cards still carry the
                // invisible background.
                btnCards[i].setBackgroundResource(R.drawable.lesson_corner);
            } else {
                btnCards[i].setBackgroundResource(R.drawable.match_grid_invisible);
                btnCards[i].setText("");
                btnCards[i].setEnabled(false);
            }
        }

        first_select_index = -1;
        second_select_index = -1;
        // The tick was removed when the last pair matched, so posting it here starts a single
        // clock again from zero.
        gameTimer.postDelayed(tickTokRunner, 10);
    }

    private void showRestartDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MatchGameActivity.this);
        ViewGroup viewGroup = findViewById(android.R.id.content);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.finish_match_game_dialog, viewGroup, false);

        dialogBuilder.setView(dialogView);

        final AlertDialog alertDialog = dialogBuilder.create();
        // Outside touches do not close the dialog, but back still cancels it, which the cancel
        // listener below treats as leaving the screen.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        Button btnRestart = dialogView.findViewById(R.id.btn_restart);
        Button btnExit = dialogView.findViewById(R.id.btn_exit);
        TextView tvCongratulation = dialogView.findViewById(R.id.tv_congratulation);

        // The score is in hundredths, e.g. 12 s and 34 hundredths give 1234. It is saved only when
        // strictly lower than the stored value, so an equal time gets the try-harder message.
        int currentScore = second * 100 + remainSecond;
        if (currentScore < userConfig.getHighScore()) {
            // Both messages are format strings that take the seconds and the hundredths.
            tvCongratulation.setText(String.format(getString(R.string.finish_learning_match_game), second, remainSecond));
            userConfig.setHighScore(currentScore);
        } else {
            tvCongratulation.setText(String.format(getString(R.string.tryharder_learning_match_game), second, remainSecond));
        }

        btnRestart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View btn) {
                alertDialog.dismiss();
                restartGame();
            }
        });

        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View btn) {
                alertDialog.dismiss();
                // Exit and cancel both leave through onBackPressed, the same path as the Up arrow.
                onBackPressed();
            }
        });

        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                alertDialog.dismiss();
                onBackPressed();
            }
        });
    }
}
