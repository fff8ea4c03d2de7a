/*
 * Lets a checkbox preference title wrap onto several lines by turning off single-line mode on the
 * bound title view; the constructors only pass their arguments through to CheckBoxPreference.
 */
package com.welsatix.acc;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomCheckboxPreference(Context context) {
		super(context);
	}

	@Override
	public final void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		// The title view is looked up on each bind, and a layout without android.R.id.title is
		// skipped by the null check.
		final TextView title = (TextView) holder.findViewById(android.R.id.title);
		if (title != null)
			title.setSingleLine(false);
	}
}
