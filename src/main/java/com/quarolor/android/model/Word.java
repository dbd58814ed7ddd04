/*
 * Turns an API word or a typed string into a list item and counts its letters at construction.
 * Because of that, letters stays fixed even if word is changed later.
 */
package com.quarolor.android.model;

/**
 * A word shown in a result list or in the search history.
 */
public class Word {
    public String word;
    public String label;
    /** Number of letters in the word (spaces, hyphens and apostrophes are not counted). */
    public int letters;
    public boolean hasDefinition;
    public boolean hasSynonymous;
    /** "search", "history", "definition", or the result section type ("match", "synonymous"). */
    public String historyType = "search";

    /**
     * Used for typed text: label stays null and both flags stay false.
     */
    public Word(String word) {
        this.word = word;
        this.letters = countLetters(word);
    }

    /**
     * historyType takes the caller's type instead of the "search" default.
     */
    public Word(ApiWord w, String type) {
        this.word = w.word;
        this.label = w.label;
        this.hasDefinition = w.hasDefinition;
        this.hasSynonymous = w.hasSynonymous;
        this.historyType = type;
        this.letters = countLetters(w.word);
    }

    /**
     * Character.isLetter counts accented letters but not digits or punctuation: "ARC-EN-CIEL"
     * gives 9, and null gives 0.
     */
    private static int countLetters(String s) {
        int count = 0;
        if (s != null) {
            for (int i = 0; i < s.length(); i++) {
                if (Character.isLetter(s.charAt(i))) count++;
            }
        }
        return count;
    }
}
