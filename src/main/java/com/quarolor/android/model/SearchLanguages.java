/*
 * Builds both maps once in the constructor from the two parallel arrays, so each instance carries
 * its own copies.
 */
package com.quarolor.android.model;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The languages the search API supports: code to name, code to index, and the names and codes
 * aligned by index.
 */
public class SearchLanguages {

    public String[] codesList = {"ca", "de", "en", "es", "fr", "it", "pt"};
    public String[] namesList = {"Catal\u00e0", "Deutsch", "English", "Espa\u00f1ol", "Fran\u00e7ais", "Italiano", "Portugu\u00eas"};
    /**
     * LinkedHashMap keeps the codes in array order, ca through pt, for anything built from it.
     */
    public Map<String, String> list = new LinkedHashMap<>();
    /**
     * Gives a code's position, for example "fr" to 4, for selecting it in a list built from
     * namesList.
     */
    public Map<String, Integer> listIndex = new HashMap<>();

    public SearchLanguages() {
        // namesList is read at each index of codesList, so it must be at least as long or the
        // constructor throws.
        for (int i = 0; i < codesList.length; i++) {
            list.put(codesList[i], namesList[i]);
            listIndex.put(codesList[i], i);
        }
    }
}
