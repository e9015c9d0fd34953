/*
 * Settings entry that reformats its summary after the standard binding, giving it
 * right-to-left-aware direction, inherited alignment and room for many lines.
 */
package yar.eim.evvalor.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

/*
 * Preference whose summary may span up to 100 lines.
 */
public class LongSummaryPreference extends Preference
{
    public LongSummaryPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public LongSummaryPreference(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder)
    {
        super.onBindViewHolder(holder);

        // With no bound item view there is no summary to adjust.
        if (holder == null || holder.itemView == null)
            return;

        TextView textView = (TextView) holder.itemView
                .findViewById(android.R.id.summary);

        // Lays the summary out right to left if it contains any strong right-to-left character,
        // and left to right otherwise.
        textView.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);

        textView.setTextAlignment(View.TEXT_ALIGNMENT_INHERIT);

        textView.setMaxLines(100);
    }
}
