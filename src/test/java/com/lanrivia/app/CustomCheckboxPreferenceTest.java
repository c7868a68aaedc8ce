/*
 * Checks under Robolectric that binding a CustomCheckboxPreference to a row turns off single-line
 * mode on the row's title view, and that binding a row with no title view completes without
 * throwing. Each test builds the row by hand and wraps it with
 * PreferenceViewHolder.createInstanceForTests, so no layout inflation is involved.
 */
package com.lanrivia.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.preference.PreferenceViewHolder;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    private final CustomCheckboxPreference preference = new CustomCheckboxPreference(RuntimeEnvironment.getApplication());

    @Test
    public void bindLetsTheTitleWrap() {
        LinearLayout row = new LinearLayout(RuntimeEnvironment.getApplication());
        TextView title = new TextView(RuntimeEnvironment.getApplication());
        // The title view gets the framework title id and starts single-line, so the later
        // assertFalse passes only if binding found this view and changed it.
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        row.addView(title);
        preference.setTitle("A long title that needs more than one line");
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
        assertFalse(title.isSingleLine());
    }

    @Test
    public void bindWithoutTitleViewDoesNotFail() {
        LinearLayout row = new LinearLayout(RuntimeEnvironment.getApplication());
        // The row has no children at all, so this binding finds no title; the check is that the
        // call returns and adds nothing to the row.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
        assertTrue(row.getChildCount() == 0);
    }
}
