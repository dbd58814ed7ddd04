/*
 * Shows a list of UserError entries in a RecyclerView, with one row per entry of the list given to
 * the constructor. Each bind writes the entry's definition and answer at the preference-based
 * relative text size and shows or hides a localized reason line. It also stores the definition as
 * the tag of both the accessor button and the row layout. Taps on the button go to the title
 * listener, and taps on the row go to the item listener with the entry and its position. If a
 * listener is not set, its tap does nothing.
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
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quarolor.android.R;
import com.quarolor.android.model.UserError;
import com.quarolor.android.utils.SharedPref;

import java.util.List;

public class AdapterErrorsList extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<UserError> errorsList;
    private OnItemClickListener mOnItemClickListener;
    private OnTitleClickListener mOnTitleClickListener;
    private Context ctx;
    private SharedPref sharedPref;
    /**
     * Relative size factor for both texts. The constructor replaces the default 1 with the stored
     * preference, and it is not read again afterwards.
     */
    private float textSize = 1;

    // Provide a suitable constructor (depends on the kind of dataset)
    public AdapterErrorsList(Context context, List<UserError> wL) {
        errorsList = wL;
        ctx = context;
        sharedPref = new SharedPref(ctx);
        textSize = sharedPref.getTextSize();
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) { this.mOnItemClickListener = mItemClickListener; }

    public void setOnTitleClickListener(final OnTitleClickListener mItemClickListener) { this.mOnTitleClickListener = mItemClickListener; }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_error, parent, false);
        return new OriginalViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof OriginalViewHolder) {
            final OriginalViewHolder view = (OriginalViewHolder) holder;
            final UserError e = errorsList.get(position);

            // A new builder is made on every bind, and its span covers the whole definition text;
            // the answer below gets the same treatment with its own span.
            SpannableStringBuilder errorDef = new SpannableStringBuilder(e.definition);
            RelativeSizeSpan sizeSpan = new RelativeSizeSpan(textSize);
            errorDef.setSpan(sizeSpan, 0, errorDef.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            view.errorDefinition.setText(errorDef);

            SpannableStringBuilder errorAns = new SpannableStringBuilder(e.answer);
            errorAns.setSpan(new RelativeSizeSpan(textSize), 0, errorAns.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            view.errorAnswer.setText(errorAns);

            // Reason codes: a null or empty reason hides the view, and "O" or "N" (in any case)
            // shows it with its localized text. Any other value sets no text and does not change
            // visibility.
            if (e.reason == null || e.reason.isEmpty()) {
                view.errorReason.setVisibility(View.GONE);
            } else if (e.reason.equalsIgnoreCase("O")) {
                view.errorReason.setVisibility(View.VISIBLE);
                view.errorReason.setText(ctx.getResources().getString(R.string.error_reason_o));
            } else if (e.reason.equalsIgnoreCase("N")) {
                view.errorReason.setVisibility(View.VISIBLE);
                view.errorReason.setText(ctx.getResources().getString(R.string.error_reason_n));
            }

            // The title listener receives only the button, so the definition goes in its tag so
            // the receiver can tell which entry was tapped.
            view.errorAccessor.setTag(e.definition);

            view.errorAccessor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnTitleClickListener != null) {
                        mOnTitleClickListener.onTitleClick(v);
                    }
                }
            });

            // The row carries the same tag, although its listener also receives the entry
            // directly.
            view.layoutView.setTag(e.definition);

            view.layoutView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        // Reads the entry from the list with the position captured at bind time.
                        mOnItemClickListener.onItemClick(v, errorsList.get(position), position);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return errorsList.size();
    }

    /**
     * Looks up the row's views once when a row is inflated, so each bind only sets their text,
     * tags and visibility.
     */
    public static class OriginalViewHolder extends RecyclerView.ViewHolder {
        View layoutView;
        TextView errorDefinition;
        TextView errorAnswer;
        TextView errorReason;
        ImageButton errorAccessor;

        OriginalViewHolder(View v) {
            super(v);
            layoutView = v.findViewById(R.id.lyt_parent);
            errorDefinition = v.findViewById(R.id.error_definition);
            errorAnswer = v.findViewById(R.id.error_answer);
            errorReason = v.findViewById(R.id.error_reason);
            errorAccessor = v.findViewById(R.id.error_accessor);
        }
    }

    /**
     * Receives the tapped row view, the bound error and its position.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, UserError p, int position);
    }

    /**
     * Receives only the accessor button; the definition is in its tag.
     */
    public interface OnTitleClickListener {
        void onTitleClick(View view);
    }
}
