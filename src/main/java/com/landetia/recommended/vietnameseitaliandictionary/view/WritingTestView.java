package com.landetia.recommended.vietnameseitaliandictionary.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landetia.recommended.vietnameseitaliandictionary.R;
import com.landetia.recommended.vietnameseitaliandictionary.model.TSHistory;

/**
 * Test question that shows one word and takes its definition typed in. It grades nothing by
 * itself: the screen's Next button asks checkAnswer().
 */
public class WritingTestView extends LinearLayout {
    private TextView tvWord;
    private EditText edtAnswer;
    private TSHistory currentHistory;

    /**
     * Set by the test screen like on the other test views; this view never calls it, since the
     * screen's Next button grades the answer.
     */
    public NextTestListener testListener;

    public WritingTestView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_writing_test, this, true);
        tvWord = findViewById(R.id.view_writing_test_word);
        edtAnswer = findViewById(R.id.view_writing_test_answer);
    }

    public void initData(TSHistory currentHistory) {
        this.currentHistory = currentHistory;
        tvWord.setText(currentHistory.getWord());
        edtAnswer.setText("");
    }

    /**
     * True when the typed text, trimmed, equals the word's definition; an empty answer is always
     * wrong.
     */
    public boolean checkAnswer() {
        String answer = edtAnswer.getText().toString().trim();
        if ("".contentEquals(answer) || currentHistory.getDefinition() == null) {
            return false;
        }
        return answer.contentEquals(currentHistory.getDefinition().trim());
    }
}
