package com.landetia.recommended.vietnameseitaliandictionary.view;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.landetia.recommended.vietnameseitaliandictionary.adapter.ClickWordDelegate;

import java.util.ArrayList;

/**
 * Span over one word of a meaning text. A tap hands the word and the phrases that follow it to
 * the delegate; with a null delegate the tap does nothing. It is drawn like the text around it.
 */
public class SpecialClickableSpan extends ClickableSpan {
    private String word;
    private ArrayList<String> nextTokens;
    private ClickWordDelegate delegate;

    public SpecialClickableSpan(String word, ArrayList<String> nextTokens, ClickWordDelegate delegate) {
        this.word = word;
        this.nextTokens = nextTokens;
        this.delegate = delegate;
    }

    @Override
    public void onClick(View widget) {
        if (delegate != null) {
            delegate.click(word, nextTokens);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // No link colour and no underline: the word keeps the colour of the surrounding text.
    }
}
