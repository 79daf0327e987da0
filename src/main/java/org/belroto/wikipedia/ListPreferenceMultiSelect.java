/*
 * Builds a multi-choice dialog from the entry values, checking the ones in the stored string. On
 * OK it joins the checked values back into one string, in entry order. mChecked is filled each
 * time the dialog opens, and the checkbox listener changes it until onDialogClosed reads it.
 */
package org.belroto.wikipedia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;

import java.util.Arrays;
import java.util.List;

/**
 * A ListPreference in which several entries can be checked; their values are stored in one
 * string, joined by SEPARATOR.
 */
public class ListPreferenceMultiSelect extends ListPreference {
	private static final String SEPARATOR = ",";
	private boolean[] mChecked;

	public ListPreferenceMultiSelect(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		CharSequence[] values = getEntryValues();
		List<String> stored = Arrays.asList(parseStoredValue(getValue()));
		// For entry values {en, fr, de} and stored "en,de", this gives {true, false, true}.
		mChecked = new boolean[values.length];
		for (int i = 0; i < values.length; i++) {
			mChecked[i] = stored.contains(values[i].toString());
		}
		builder.setMultiChoiceItems(getEntries(), mChecked,
				new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						mChecked[which] = isChecked;
					}
				});
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (!positiveResult) {
			return;
		}
		// Continuing that example with fr also checked gives "en,fr,de". With nothing checked, the
		// stored value becomes the empty string.
		StringBuilder value = new StringBuilder();
		CharSequence[] values = getEntryValues();
		for (int i = 0; i < values.length; i++) {
			if (mChecked[i]) {
				if (value.length() > 0) {
					value.append(SEPARATOR);
				}
				value.append(values[i]);
			}
		}
		// A change listener can refuse the new value, which is then not stored.
		if (callChangeListener(value.toString())) {
			setValue(value.toString());
		}
	}

	/** The values stored by this preference; none for an empty or missing value. */
	public static String[] parseStoredValue(String value) {
		if (TextUtils.isEmpty(value)) {
			return new String[0];
		}
		return value.split(SEPARATOR);
	}
}
