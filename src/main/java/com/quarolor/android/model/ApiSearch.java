/*
 * The search part of an API reply: the query and its result lists. Gson leaves each list null when
 * absent, and each flag false.
 */
package com.quarolor.android.model;

import java.util.List;

public class ApiSearch {
    public String query;
    public List<ApiWord> answers;
    public List<ApiWord> synonymous;
    public List<ApiDefinition> definitions;
    public List<ApiWord> words;
    public boolean green_button;
    public boolean red_button;
}
