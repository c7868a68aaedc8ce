package com.lanrivia.app;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Checkbox preference whose title may wrap onto several lines instead of being cut to one.
 */
public class CustomCheckboxPreference
    extends CheckBoxPreference
{

    /*********** CONSTRUCTORS ************/

    /**
     * Constructor
     *
     * @param Context context
     */
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    /**
     * Constructor
     *
     * @param Context context
     * @param AttributeSet attrs
     */
    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor
     *
     * @param Context context
     * @param AttributeSet attrs
     * @param int defStyleAttr
     */
    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Constructor
     *
     * @param Context context
     * @param AttributeSet attrs
     * @param int defStyleAttr
     * @param int defStyleRes
     */
    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    /******************************** METHODS ************************/

    /**
     * Set title multiline to true
     *
     * @param PreferenceViewHolder holder
     */
    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // Runs on every bind, since holders are reused. The null check covers layouts without a
        // title view.
        final TextView title = (TextView) holder.findViewById(android.R.id.title);
        if (title != null) {
            title.setSingleLine(false);
        }
    }
}
