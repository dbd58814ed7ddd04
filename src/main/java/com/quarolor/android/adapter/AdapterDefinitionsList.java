/*
 * Shows a list of word definitions in a RecyclerView, with one row per ApiDefinition from the list
 * given to the constructor. Each bind builds a title by formatting a string resource with the
 * entry's word. It also turns the entry's lines into simple HTML that Html.fromHtml renders as
 * bullets, with a bold heading where a separator line appears. Both texts carry a RelativeSizeSpan
 * taken from SharedPref. Taps on the title and on the content go to optional listeners, which can
 * be set at any time because each click reads the listener field only when the tap happens.
 */
package com.quarolor.android.adapter;

import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quarolor.android.R;
import com.quarolor.android.model.ApiDefinition;
import com.quarolor.android.utils.AutoResizeTextView;
import com.quarolor.android.utils.SharedPref;

import java.util.List;

public class AdapterDefinitionsList extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<ApiDefinition> defList;
    private OnContentClickListener mOnContentClickListener;
    private OnTitleClickListener mOnTitleClickListener;
    private Context ctx;
    private SharedPref sharedPref;
    /**
     * Relative size factor for the title span. The constructor replaces the default 1 with the
     * stored preference and never reads it again, so a later preference change reaches the title
     * only through a new adapter.
     */
    private float textSize = 1;

    // Provide a suitable constructor (depends on the kind of dataset)
    public AdapterDefinitionsList(Context context, List<ApiDefinition> wL) {
        defList = wL;
        ctx = context;
        sharedPref = new SharedPref(ctx);
        textSize = sharedPref.getTextSize();
    }

    public void setOnContentClickListener(final OnContentClickListener mItemClickListener) { this.mOnContentClickListener = mItemClickListener; }

    public void setOnTitleClickListener(final OnTitleClickListener mItemClickListener) { this.mOnTitleClickListener = mItemClickListener; }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_definition, parent, false);
        return new OriginalViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof OriginalViewHolder) {
            final OriginalViewHolder view = (OriginalViewHolder) holder;
            final ApiDefinition d = defList.get(position);

            String defOf = ctx.getResources().getString(R.string.definition_of);

            String title = String.format(defOf, d.word);

            SpannableStringBuilder stringBuilder = new SpannableStringBuilder(title);

            RelativeSizeSpan sizeSpan = new RelativeSizeSpan(textSize);
            stringBuilder.setSpan(sizeSpan, 0, stringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            view.title.setText(stringBuilder);
            // The title listener receives only the view, so the word goes in the tag for the
            // receiver to read back.
            view.title.setTag(d.word);
            view.title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnTitleClickListener != null) {
                        mOnTitleClickListener.onTitleClick(v);
                    }
                }
            });
            view.title.resizeText();

            StringBuilder lines = new StringBuilder();

            // Example: lines ["to walk", "---", "go", "stroll"] give "• to walk<br/>", then the
            // bold synonym heading, then "• stroll<br/>". "go" is dropped because only lines
            // longer than two characters become bullets. A "---" line in any letter case inserts
            // the heading, and a null or empty list leaves the content empty.
            if (d.lines != null && !d.lines.isEmpty()) {

                for (int j=0; j < d.lines.size(); j++) {
                    String line = d.lines.get(j);

                    if (line.equalsIgnoreCase("---")) {
                        String synOf = ctx.getResources().getString(R.string.synonymous_for);
                        String formatted = String.format(synOf, d.word);
                        lines.append("<br/><b>").append(formatted).append(" :</b><br/>");
                    } else if (line.length() > 2) {
                        lines.append("\u2022 ").append(line).append("<br/>");
                    }
                }
            }

            Spannable spannable = new SpannableString(Html.fromHtml(lines.toString()));

            // Unlike the title, the content size is read from preferences on every bind, so a
            // changed setting shows here once rows are bound again.
            sizeSpan = new RelativeSizeSpan(sharedPref.getTextSize());
            spannable.setSpan(sizeSpan, 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            view.content.setText(spannable, TextView.BufferType.SPANNABLE);

            view.content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnContentClickListener != null) {
                        // Uses the position captured at bind time and reads the definition from
                        // the list again when the tap happens.
                        mOnContentClickListener.onContentClick(v, defList.get(position), position);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return defList.size();
    }

    /**
     * Looks up the row's views once when a row is inflated, so each bind only sets their contents.
     */
    public static class OriginalViewHolder extends RecyclerView.ViewHolder {
        View lyt_parent;
        View title_lyt;
        AutoResizeTextView title;
        TextView content;

        OriginalViewHolder(View v) {
            super(v);
            lyt_parent = v.findViewById(R.id.lyt_parent);
            title_lyt = v.findViewById(R.id.definition_title_lyt);
            title = v.findViewById(R.id.definition_title);
            content = v.findViewById(R.id.definition_content);
        }
    }

    /**
     * Receives the tapped content view together with the definition and position bound to that
     * row.
     */
    public interface OnContentClickListener {
        void onContentClick(View view, ApiDefinition p, int position);
    }

    /**
     * Receives only the tapped title view; the word is in its tag.
     */
    public interface OnTitleClickListener {
        void onTitleClick(View view);
    }
}
