/*
 * Grades the definition the learner types for one lesson word. initData must run with a word
 * before any check, because checkAnswer reads currentHistory; it also clears the answered flag and
 * re-enables the input, so one view can serve each word in turn. The Check button and the
 * keyboard's Done action both lead to checkAnswer. That method locks the input and reports once:
 * next(true) after a short pause, or next(false) only when Continue is tapped in the dialog that
 * shows the right definition.
 */
package com.landetia.recommended.vietnameseitaliandictionary.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.landetia.recommended.vietnameseitaliandictionary.R;
import com.landetia.recommended.vietnameseitaliandictionary.model.TSHistory;

/**
 * Learning question that shows one word and takes its definition typed in. The view grades the
 * answer itself and reports it once through testListener: a right answer at once, a wrong one
 * after the right answer has been shown, as ChoiceTestView does in learning mode.
 */
public class LearnWritingView extends LinearLayout {
    private TextView tvWord;
    private EditText edtAnswer;
    private Button btnCheck;
    private TSHistory currentHistory;
    /**
     * Set once the answer has been graded, so the listener hears about this word only once.
     */
    private boolean answered = false;

    public NextTestListener testListener;

    public LearnWritingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_learn_writing, this, true);
        tvWord = findViewById(R.id.view_learn_writing_word);
        edtAnswer = findViewById(R.id.view_learn_writing_answer);
        btnCheck = findViewById(R.id.view_learn_writing_check);

        btnCheck.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAnswer();
            }
        });
        edtAnswer.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only Done starts a check, and returning true consumes it; any other action
                // returns false and keeps its default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    checkAnswer();
                    return true;
                }
                return false;
            }
        });
    }

    public void initData(TSHistory currentHistory) {
        this.currentHistory = currentHistory;
        answered = false;
        tvWord.setText(currentHistory.getWord());
        edtAnswer.setText("");
        edtAnswer.setEnabled(true);
        btnCheck.setEnabled(true);
    }

    private void checkAnswer() {
        // Stops a second report, for example Done pressed after Check has already graded the word.
        if (answered) {
            return;
        }
        String answer = edtAnswer.getText().toString().trim();
        // The match is exact and case-sensitive after trimming both sides: "casa " matches "casa",
        // but "Casa" does not. An empty answer, or a word with no definition, is always wrong.
        boolean correct = !"".contentEquals(answer) && currentHistory.getDefinition() != null
                && answer.contentEquals(currentHistory.getDefinition().trim());
        // Set before any listener call, so this word is reported only once.
        answered = true;
        edtAnswer.setEnabled(false);
        btnCheck.setEnabled(false);
        // The Handler posts to the looper of the thread running this method, so the listener runs
        // there 300 ms later.
        if (correct) {
            edtAnswer.setTextColor(getResources().getColor(R.color.choice_option_selected));
            // The short delay lets the marked answer show before the next word replaces it.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // testListener is read when the delay ends, so it is the listener set at that
                    // moment that is told.
                    if (testListener != null) {
                        testListener.next(true);
                    }
                }
            }, 300);
        } else {
            // The listener is not told yet; it hears next(false) only from the dialog's Continue.
            showIncorrectDialog(answer);
        }
    }

    private void showIncorrectDialog(String yourAnswer) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.choice_test_incorrect_dialog, null);
        dialog.setView(dialogView);
        final AlertDialog alertDialog = dialog.create();

        // Only Continue closes the dialog, and it is what moves on.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        // A transparent window background leaves only the inflated layout's own background
        // visible.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        TextView tvContinue = dialogView.findViewById(R.id.tv_continue);
        TextView tvCorrectAnswer = dialogView.findViewById(R.id.tv_correct_answer);
        TextView tvYourAnswer = dialogView.findViewById(R.id.tv_your_answer);
        TextView tvDialogWord = dialogView.findViewById(R.id.tv_word);
        tvDialogWord.setText(currentHistory.getWord());
        // The stored definition is shown as it is, without the trim used in grading.
        tvCorrectAnswer.setText(currentHistory.getDefinition());
        tvYourAnswer.setText(yourAnswer);
        tvContinue.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing first means the dialog is already closed when the listener moves on
                // to the next word.
                alertDialog.dismiss();
                if (testListener != null) {
                    testListener.next(false);
                }
            }
        });
    }
}
