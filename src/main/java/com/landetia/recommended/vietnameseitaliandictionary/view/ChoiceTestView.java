/*
 * Shows a word with up to four shuffled definition options: the correct definition and up to three
 * others taken from the database entries of the same type. Build it with the four-argument
 * constructor so the database helper is set, then call initData before any tap or checkAnswer. A
 * tap highlights the chosen option and stores its text. In learning mode, a correct tap notifies
 * listener and testListener with true after 300 ms. A wrong tap opens a dialog after 300 ms, and
 * the dialog's continue button notifies them with false. checkAnswer grades the stored choice
 * without depending on the tap handlers.
 */
package com.landetia.recommended.vietnameseitaliandictionary.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.landetia.recommended.vietnameseitaliandictionary.R;
import com.landetia.recommended.vietnameseitaliandictionary.model.DBHelper;
import com.landetia.recommended.vietnameseitaliandictionary.model.TSHistory;

import java.util.ArrayList;
import java.util.Collections;

public class ChoiceTestView extends LinearLayout {
    private TextView tvAnswer1, tvAnswer2, tvAnswer3, tvAnswer4, tvWord;
    private DBHelper mydb;
    private TSHistory currentHistory;
    /**
     * Overwritten on each tap, so only the latest selection is shown in the dialog and graded by
     * checkAnswer.
     */
    private String yourChoice = "";
    /**
     * When false, a tap only highlights and records the choice. No delayed step is posted, so the
     * caller has to advance, for example after calling checkAnswer.
     */
    private boolean isLearning = true;
    /** Runs the step after a tap; a later tap replaces a step still waiting. */
    private final Handler handler = new Handler();

    /**
     * Public fields set by the caller; either may be null. When both are set, both are notified on
     * each advance.
     */
    public NextLearningListener listener;
    public NextTestListener testListener;

    public ChoiceTestView() {
        super(null);
    }

    public ChoiceTestView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, the layout's views become children of this LinearLayout, so the
        // option and word views can be found from the returned view.
        View view = inflater.inflate(R.layout.choice_test_view, this, true);
        tvAnswer1 = view.findViewById(R.id.tv_answer_1);
        tvAnswer2 = view.findViewById(R.id.tv_answer_2);
        tvAnswer3 = view.findViewById(R.id.tv_answer_3);
        tvAnswer4 = view.findViewById(R.id.tv_answer_4);
        tvWord = view.findViewById(R.id.tv_word);
    }

    public ChoiceTestView(Context context) {
        this(context, null);
    }

    /**
     * Inflates through the two-argument constructor with null attributes. It then sets the helper
     * that initData queries and the mode that decides whether taps advance on their own.
     */
    public ChoiceTestView(Context context, AttributeSet attrs, DBHelper mydb, boolean isLearning) {
        this(context, null);
        this.mydb = mydb;
        this.isLearning = isLearning;
    }

    public void initData(TSHistory currentHistory) {
        tvWord.setText(currentHistory.getWord());
        this.currentHistory = currentHistory;
        // Every entry of the same type is fetched and shuffled, so a different set of distractors
        // can appear on each call.
        ArrayList<TSHistory> histories = mydb.getAllHistoriesByType("", currentHistory.getType());
        Collections.shuffle(histories);
        int distractorCount = 0;
        ArrayList<String> choices = new ArrayList<>();
        choices.add(currentHistory.getDefinition());
        for (TSHistory his : histories) {
            // Entries with a null definition or the same text as the correct one are skipped. If
            // the correct definition is null, no distractor is added and only one option is shown.
            if (his.getDefinition() != null && currentHistory.getDefinition() != null) {
                if (!currentHistory.getDefinition().contentEquals(his.getDefinition())) {
                    choices.add(his.getDefinition());
                    distractorCount++;
                }
            }
            // Stops at three distractors, so there are at most four choices. With only two usable
            // entries the loop ends on its own and three options are shown.
            if (distractorCount == 3) {
                break;
            }
        }

        Collections.shuffle(choices);

        // All options are hidden first so that texts from the previous word do not stay visible
        // when this word has fewer choices.
        tvAnswer1.setVisibility(GONE);
        tvAnswer2.setVisibility(GONE);
        tvAnswer3.setVisibility(GONE);
        tvAnswer4.setVisibility(GONE);

        // Choice i fills option i + 1. Options past choices.size() stay hidden and cannot be
        // tapped even though they get the listener.
        for (int i = 0; i < choices.size(); i++) {
            if (i == 0) {
                tvAnswer1.setVisibility(VISIBLE);
                tvAnswer1.setText(choices.get(i));
            }

            if (i == 1) {
                tvAnswer2.setVisibility(VISIBLE);
                tvAnswer2.setText(choices.get(i));
            }

            if (i == 2) {
                tvAnswer3.setVisibility(VISIBLE);
                tvAnswer3.setText(choices.get(i));
            }

            if (i == 3) {
                tvAnswer4.setVisibility(VISIBLE);
                tvAnswer4.setText(choices.get(i));
            }
        }

        tvAnswer1.setOnClickListener(tvOnClick);
        tvAnswer2.setOnClickListener(tvOnClick);
        tvAnswer3.setOnClickListener(tvOnClick);
        tvAnswer4.setOnClickListener(tvOnClick);
    }

    private OnClickListener tvOnClick = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Resets background, tick icon and text colour on all four options, so only the tapped
            // one looks selected.
            tvAnswer1.setBackgroundResource(R.drawable.choice_option_corners_normal);
            tvAnswer2.setBackgroundResource(R.drawable.choice_option_corners_normal);
            tvAnswer3.setBackgroundResource(R.drawable.choice_option_corners_normal);
            tvAnswer4.setBackgroundResource(R.drawable.choice_option_corners_normal);

            tvAnswer1.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
            tvAnswer2.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
            tvAnswer3.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
            tvAnswer4.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);

            tvAnswer1.setTextColor(Color.parseColor("#373737"));
            tvAnswer2.setTextColor(Color.parseColor("#373737"));
            tvAnswer3.setTextColor(Color.parseColor("#373737"));
            tvAnswer4.setTextColor(Color.parseColor("#373737"));

            yourChoice = ((TextView) view).getText().toString();

            ((TextView) view).setBackgroundResource(R.drawable.choice_option_corners_selected);
            ((TextView) view).setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_tick_24), null);
            ((TextView) view).setTextColor(getResources().getColor(R.color.choice_option_selected));
            handler.removeCallbacksAndMessages(null);
            // Exact string comparison between the tapped text and the definition decides the
            // branch.
            if (((TextView) view).getText().toString().equals(currentHistory.getDefinition())) {
                if (isLearning) {
                    // The 300 ms delay keeps the selected highlight visible before the next
                    // question replaces it.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.next();
                            }
                            if (testListener != null) {
                                testListener.next(true);
                            }
                        }
                    }, 300);
                }
            } else {
                // A wrong answer waits the same 300 ms and then opens the dialog. Advancing
                // happens only from the dialog's continue button.
                if (isLearning) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showIncorrectDialog();
                        }
                    }, 300);
                }
            }
        }
    };

    private void showIncorrectDialog(){
        AlertDialog.Builder dialog;
        dialog = new AlertDialog.Builder(this.getContext());
        ViewGroup viewGroup = findViewById(android.R.id.content);
        View dialogView = LayoutInflater.from(this.getContext()).inflate(R.layout.choice_test_incorrect_dialog, viewGroup, false);
        dialog.setView(dialogView);
        final AlertDialog alertDialog = dialog.create();

        // Touching outside does not close the dialog. The continue button is the path that
        // dismisses it and notifies the listeners.
        alertDialog.setCanceledOnTouchOutside(false);
        // A transparent window background lets the inflated layout's own background shape show.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        TextView tvContinue = dialogView.findViewById(R.id.tv_continue);
        TextView tvCorrectAnswer = dialogView.findViewById(R.id.tv_correct_answer);
        TextView tvYourAnswer = dialogView.findViewById(R.id.tv_your_answer);
        TextView tvWord = dialogView.findViewById(R.id.tv_word);
        // These views belong to dialogView, not this view, so the shared field name tvWord is
        // shadowed here.
        tvWord.setText(currentHistory.getWord());
        tvCorrectAnswer.setText(currentHistory.getDefinition());
        tvYourAnswer.setText(yourChoice);
        tvContinue.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses first so the dialog is gone before the listeners load the next
                // question. Both listeners are told the answer was wrong.
                alertDialog.dismiss();
                if (listener != null) {
                    listener.next();
                }

                if (testListener != null) {
                    testListener.next(false);
                }
            }
        });
    }

    /**
     * Returns false until an option has been tapped, because yourChoice starts empty, and for a
     * word without definition. Requires initData to have run first.
     */
    public boolean checkAnswer() {
        return currentHistory.getDefinition() != null && currentHistory.getDefinition().trim().contentEquals(yourChoice.trim());
    }
}
