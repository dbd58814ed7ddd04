/*
 * One definition entry of a search reply, filled by Gson from the API JSON.
 */
package com.quarolor.android.model;

import java.util.List;

public class ApiDefinition {
    public String word;
    /** Definition lines; a "---" line separates the synonyms that follow. */
    public List<String> lines;
}
