/*
 * Shows a filterable list of words in a RecyclerView, where the filter keeps only words with a
 * given letter count. The constructor stores the full list and points the displayed list at the
 * same object. The Filter from getFilter builds its result in performFiltering and swaps it in
 * through publishResults, which then refreshes the rows. Binding reads only the displayed list: it
 * strips parentheses from labels that contain them and marks the letters they point to in red,
 * colors words that have a definition or synonyms blue, and scales the text by the stored
 * preference. Each row's letter button shows a background color and a number icon, both looked up
 * by name from the letter count.
 */
package com.quarolor.android.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quarolor.android.R;
import com.quarolor.android.model.Word;
import com.quarolor.android.utils.SharedPref;

import java.util.ArrayList;
import java.util.List;

public class AdapterWordsList extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    private static final String TAG = "AdapterWordsList";
    private List<Word> wordsList;
    /**
     * This starts as the same list object as wordsList. The filter either sets it back to
     * wordsList or replaces it with a new list, on the UI thread in publishResults. Binding and
     * the item count read only this list.
     */
    private List<Word> wordsListFiltered;
    private OnItemClickListener mOnItemClickListener;
    private OnLettersClickListener mOnLettersClickListener;
    private Context ctx;
    private SharedPref sharedPref;
    /**
     * Relative size factor. The constructor replaces the default 1 with the stored preference, and
     * it is not read again.
     */
    private float textSize = 1;

    // Provide a suitable constructor (depends on the kind of dataset)
    public AdapterWordsList(Context context, List<Word> wL) {
        wordsList = wL;
        wordsListFiltered = wL;
        ctx = context;
        sharedPref = new SharedPref(ctx);
        textSize = sharedPref.getTextSize();
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    public void setOnLettersClickListener(final OnLettersClickListener mItemClickListener) {
        this.mOnLettersClickListener = mItemClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_word, parent, false);
        return new OriginalViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof OriginalViewHolder) {
            final OriginalViewHolder view = (OriginalViewHolder) holder;
            final Word p = wordsListFiltered.get(position);

            ArrayList<Integer> colorsList = new ArrayList<>();

            SpannableStringBuilder span1 = null;

            // In a label containing "(", the parentheses are dropped from the shown text, and the
            // character right after each "(" is recorded by its index in the text without
            // parentheses. Example: label "ho(u)se" gives the text "house" and offset 2, so the
            // red span later covers the "u". Words without such a label show p.word unchanged.
            if (p.label != null && p.label.contains("(")) {
                String word = p.label;

                span1 = new SpannableStringBuilder();
                int idx = 0;

                for (int i = 0; i < word.length(); i++) {
                    Character c = word.charAt(i);

                    if (c.equals('(') || c.equals(')')) {
                        if (c.equals('(')) {
                            colorsList.add(idx);
                        }
                    } else {
                        span1.append(word.charAt(i));
                        idx++;
                    }
                }
            } else {
                span1 = new SpannableStringBuilder(p.word);
            }

            // Whether a word has a definition or synonyms decides three things: this blue color
            // over the whole text, whether the accessor is visible, and whether the row responds
            // to taps.
            if (p.hasDefinition || p.hasSynonymous) {
                ForegroundColorSpan linkSpan = new ForegroundColorSpan(Color.parseColor("#2980b9"));
                span1.setSpan(linkSpan, 0, span1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // Each recorded offset gets its own one-character red span.
            if (colorsList.size() > 0) {
                for (int i=0; i < colorsList.size(); i++) {
                    int offset = colorsList.get(i);

                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#e74c3c"));
                    span1.setSpan(colorSpan, offset, offset + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            // The size span is added last and covers the full text, including the marked letters.
            RelativeSizeSpan sizeSpan = new RelativeSizeSpan(textSize);
            span1.setSpan(sizeSpan, 0, span1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            view.word.setText(span1);
            view.filter.setTag(p.letters);
            // Resource names are built from the letter count; for example, 5 gives "letter_5" and
            // "ic_number_5_black". getIdentifier returns 0 when no resource has that name.
            view.filter.setBackgroundResource(ctx.getResources().getIdentifier("letter_" + p.letters, "color", ctx.getPackageName()));
            view.filter.setImageResource(ctx.getResources().getIdentifier("ic_number_" + p.letters + "_black", "drawable", ctx.getPackageName()));

            view.filter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnLettersClickListener != null) {
                        mOnLettersClickListener.onLettersClick(v);
                    }
                }
            });

            if (p.hasDefinition || p.hasSynonymous) {
                view.accessor.setVisibility(View.VISIBLE);
                view.lyt_parent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position was captured at bind time, so it is checked against the
                        // current displayed list before reading, because the filter may have
                        // replaced that list since the row was bound.
                        if (mOnItemClickListener != null && wordsListFiltered != null && position < wordsListFiltered.size()) {
                            mOnItemClickListener.onItemClick(v, wordsListFiltered.get(position), position);
                        }
                    }
                });
            } else {
                // A reused holder may still carry a listener from an earlier binding, so it is
                // cleared here. The hidden accessor keeps its space in the layout because
                // INVISIBLE, unlike GONE, still takes part in layout.
                view.lyt_parent.setOnClickListener(null);
                view.accessor.setVisibility(View.INVISIBLE);
                view.word.setTextColor(Color.BLACK);
            }
        }
    }

    @Override
    public int getItemCount() {

        // Returns zero rows while no displayed list is set.
        if (wordsListFiltered != null) {
            return wordsListFiltered.size();
        }

        return 0;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // The constraint is the letter count as decimal text. An empty string restores the
                // full list, and text that Integer.parseInt cannot read throws
                // NumberFormatException.
                String charString = constraint.toString();
                List<Word> result;
                if (charString.isEmpty()) {
                    result = wordsList;
                } else {
                    List<Word> filteredList = new ArrayList<>();
                    int letters = Integer.parseInt(charString);
                    // Example: the constraint "4" keeps every word whose letters field is 4, in
                    // the full list's order. Filtering always starts from wordsList rather than
                    // from the previous result, so switching from "4" to "6" finds the six-letter
                    // words.
                    for (Word row : wordsList) {

                        // keep only words with the requested number of letters
                        if (row.letters == letters) {
                            filteredList.add(row);
                        }
                    }

                    result = filteredList;
                }

                // Built apart from wordsListFiltered, which the UI thread reads until publishResults.
                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // notifyDataSetChanged then binds every visible row again from the newly set list,
                // so earlier positions no longer apply.
                wordsListFiltered = (ArrayList<Word>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Looks up the row's views once when a row is inflated, so each bind only sets their contents
     * and listeners.
     */
    public static class OriginalViewHolder extends RecyclerView.ViewHolder {
        View lyt_parent;
        ImageButton filter;
        ImageButton accessor;
        TextView word;

        OriginalViewHolder(View v) {
            super(v);
            lyt_parent = v.findViewById(R.id.lyt_parent);
            filter = v.findViewById(R.id.filter);
            word = v.findViewById(R.id.word);

            accessor = v.findViewById(R.id.accessor);
        }
    }

    /**
     * Receives the tapped row, the Word bound at that position and the position, and is called
     * only for words that have a definition or synonyms.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, Word p, int position);
    }

    /**
     * Receives only the letter button; its tag holds the word's letter count.
     */
    public interface OnLettersClickListener {
        void onLettersClick(View view);
    }
}
