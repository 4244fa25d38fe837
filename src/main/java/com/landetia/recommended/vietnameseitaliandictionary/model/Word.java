/*
 * Holds one dictionary entry as plain mutable fields, each with a getter and setter and no checks.
 * WordListFragment sets the image resource and type on search results before listing them.
 */
package com.landetia.recommended.vietnameseitaliandictionary.model;

public class Word {
    /**
     * Fields keep Java defaults until set, so strings start as null and ints as 0.
     */
    String content;
    String matched;
    /**
     * Drawable resource id, such as R.drawable.icn_star set on search results.
     */
    int imageSource;
    String msg;
    String dictName;
    /**
     * Integer type code; search results carry DBHelper.DB_HISTORY_TYPE here.
     */
    int type;
    String definition;
    String pronunciation;
    String sameTypeSequence;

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

    public String getDefinition() {
        return definition;
    }

    public void setDefinition(String definition) {
        this.definition = definition;
    }

    public int getImageSource() {
        return imageSource;
    }

    /**
     * The value stored is the image resource id, not the type.
     */
    public void setImageSource(int imageSource) {
        this.imageSource = imageSource;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getMatched() {
        return matched;
    }

    public void setMatched(String matched) {
        this.matched = matched;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getDictName() {
        return dictName;
    }

    public void setDictName(String dictName) {
        this.dictName = dictName;
    }
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
