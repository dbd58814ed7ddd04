/*
 * Shows the word history in a RecyclerView, with one row per Word of the list given to the
 * constructor. Each bind writes the word at the preference-based relative text size and picks the
 * row icon from the entry's history type, looking up the drawable by name. The icon button sends
 * taps to the letters listener with the word in its tag. Taps on the word, or anywhere else on the
 * row, both go to the item listener with the entry and its position.
 */
package com.quarolor.android.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import com.quarolor.android.R;
import com.quarolor.android.model.Word;
import com.quarolor.android.utils.AutoResizeTextView;
import com.quarolor.android.utils.SharedPref;

import java.util.List;

public class AdapterHistoryList extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Word> wordsList;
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
    public AdapterHistoryList(Context context, List<Word> wL) {
        wordsList = wL;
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

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history, parent, false);
        return new OriginalViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof OriginalViewHolder) {
            final OriginalViewHolder view = (OriginalViewHolder) holder;
            final Word p = wordsList.get(position);

            SpannableStringBuilder span1 = new SpannableStringBuilder(p.word);

            RelativeSizeSpan sizeSpan = new RelativeSizeSpan(textSize);
            span1.setSpan(sizeSpan, 0, span1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            view.word.setText(span1);
            // The letters listener receives only the button, so the word travels in its tag.
            view.filter.setTag(p.word);

            // Entries of type "search" get the search icon, and every other value, compared
            // case-sensitively, gets the book icon. historyType must not be null because equals is
            // called on it. getIdentifier returns 0 when no drawable has that name.
            if (p.historyType.equals("search")) {
                view.filter.setImageResource(ctx.getResources().getIdentifier("ic_search_black_24dp", "drawable", ctx.getPackageName()));
            } else {
                view.filter.setImageResource(ctx.getResources().getIdentifier("ic_book_white_24dp", "drawable", ctx.getPackageName()));
            }

            view.filter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnLettersClickListener != null) {
                        mOnLettersClickListener.onLettersClick(v);
                    }
                }
            });

            // The word view and the row get the same handling, so a tap on the word reaches the
            // item listener just like a tap elsewhere on the row.
            view.word.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        // Reads the entry from the list with the position captured at bind time.
                        mOnItemClickListener.onItemClick(v, wordsList.get(position), position);
                    }
                }
            });

            view.lyt_parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(v, wordsList.get(position), position);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return wordsList.size();
    }

    /**
     * Looks up the row's views once when a row is inflated, so each bind only sets their contents.
     */
    public static class OriginalViewHolder extends RecyclerView.ViewHolder {
        View lyt_parent;
        AutoResizeTextView word;
        ImageButton filter;

        OriginalViewHolder(View v) {
            super(v);
            lyt_parent = v.findViewById(R.id.lyt_parent);
            filter = v.findViewById(R.id.history_icon);
            word = v.findViewById(R.id.history_word);
        }
    }

    /**
     * Receives the tapped word or row view, the bound Word and its position.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, Word p, int position);
    }

    /**
     * Receives only the icon button; the word is in its tag.
     */
    public interface OnLettersClickListener {
        void onLettersClick(View view);
    }
}
