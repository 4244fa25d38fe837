/*
 * A plain data holder for one stored word: the word and its meaning, the two language fields, an
 * optional image, the folder type, and the dictionary data that a Word also carries (dictionary
 * name, definition, pronunciation, sametypesequence). It has no logic. The accessors do no
 * checking, so every value, null included, is kept exactly as given.
 */
package com.landetia.recommended.vietnameseitaliandictionary.model;

/**
 * One row of the history table: a saved word with the folder (type) it belongs to.
 */
public class TSHistory {
    /**
     * Boxed, so it can be null, unlike the primitive createdDate and type, which start at 0.
     */
    Integer id;
    String word;
    String wordMeaning;
    String fromLanguage;
    String toLanguage;
    long createdDate;
    int type;
    String definition;
    /**
     * getImageSource hands back this same array rather than a copy, so a change made to it shows
     * in this object.
     */
    byte[] imageSource;
    String dictName;
    String pronunciation;
    String sameTypeSequence;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public String getWordMeaning() {
        return wordMeaning;
    }

    public void setWordMeaning(String wordMeaning) {
        this.wordMeaning = wordMeaning;
    }

    public String getFromLanguage() {
        return fromLanguage;
    }

    public void setFromLanguage(String fromLanguage) {
        this.fromLanguage = fromLanguage;
    }

    public String getToLanguage() {
        return toLanguage;
    }

    public void setToLanguage(String toLanguage) {
        this.toLanguage = toLanguage;
    }

    public void setCreatedDate(long createdDate) {
        this.createdDate = createdDate;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getDefinition() {
        return definition;
    }

    public void setDefinition(String definition) {
        this.definition = definition;
    }

    public byte[] getImageSource() {
        return imageSource;
    }

    public void setImageSource(byte[] imageSource) {
        this.imageSource = imageSource;
    }

    public String getDictName() {
        return dictName;
    }

    public void setDictName(String dictName) {
        this.dictName = dictName;
    }

    public String getPronunciation() {
        return pronunciation;
    }

    public void setPronunciation(String pronunciation) {
        this.pronunciation = pronunciation;
    }

    public String getSameTypeSequence() {
        return sameTypeSequence;
    }

    public void setSameTypeSequence(String sameTypeSequence) {
        this.sameTypeSequence = sameTypeSequence;
    }
}
