/*
 * Used as an Android InputFilter: for each edit it drops disallowed characters from the inserted
 * text and leaves the rest of the field alone.
 */
package com.quarolor.android.utils;

import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

/**
 * Keeps letters only. With withPattern, also keeps what a clue or a pattern needs: '?' for an
 * unknown letter, spaces, apostrophes and hyphens. Applied after InputFilter.AllCaps.
 */
public class SearchInputFilter implements InputFilter {

    private final boolean withPattern;

    public SearchInputFilter(boolean withPattern) {
        this.withPattern = withPattern;
    }

    private boolean isCharAllowed(char c) {
        // Character.isLetter accepts accented and non-Latin letters too, so É or ß pass.
        if (Character.isLetter(c)) return true;
        return withPattern && (c == '?' || c == ' ' || c == '\'' || c == '-');
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        boolean keepOriginal = true;
        StringBuilder sb = new StringBuilder(end - start);
        // With withPattern false, typing "L'EAU 2" inserts "LEAU"; with it true, "L'EAU " is kept
        // and only the 2 is dropped.
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (isCharAllowed(c)) {
                sb.append(c);
            } else {
                keepOriginal = false;
            }
        }
        // null tells the framework to accept the insertion unchanged, so nothing is rebuilt when
        // nothing was removed.
        if (keepOriginal) return null;
        // Styled input is returned as a SpannableString so that spans on the inserted text are
        // carried over.
        if (source instanceof Spanned) {
            SpannableString sp = new SpannableString(sb);
            TextUtils.copySpansFrom((Spanned) source, start, sb.length(), null, sp, 0);
            return sp;
        }
        return sb;
    }
}
