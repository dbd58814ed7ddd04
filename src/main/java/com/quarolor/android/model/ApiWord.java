/*
 * One word of a search reply as Gson reads it; Word copies every field except isDayAnswer.
 */
package com.quarolor.android.model;

public class ApiWord {
    public String word;
    /** The word with the letters found wrapped in parentheses, e.g. "C(A)T". */
    public String label;
    public boolean hasDefinition;
    public boolean hasSynonymous;
    public boolean isDayAnswer;
}
